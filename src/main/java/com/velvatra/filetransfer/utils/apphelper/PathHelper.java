/*
 * Drives the path bar at the top of the screen: it turns a folder path into a row of clickable
 * folder buttons separated by arrows, and in shortcut, recycle-bin, favourite and search modes it
 * shows a title label instead. showButtons rebuilds the row and pushes the path onto mPathStack.
 * getPreviousPath(boolean) and removeLastPathFromStack pop that stack for back navigation, and the
 * search-root checks compare its size with a stored pivot. mCurrentMode picks which of pathScroll
 * or layoutLabelShortcut the slide animations and visibility changes act on. Clicks on a path
 * segment are passed to the registered listener with that segment's full path.
 */
package com.velvatra.filetransfer.utils.apphelper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velvatra.filetransfer.MainActivity;
import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.models.ShortcutItem;
import com.velvatra.filetransfer.tasks.DeleteRestoreTask;
import com.velvatra.filetransfer.utils.FileUtils;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.StorageUtils;
import com.velvatra.filetransfer.utils.UXUtils;

import java.io.File;
import java.util.ArrayList;

public class PathHelper {
    private static final String TAG = PathHelper.class.getSimpleName();

    private AppCompatActivity   mActivity = null;
    private Resources           mResources = null;

    /**
     * Empty means no path is shown. It is set by showButtons, showTitleShortcut, resetRoot and
     * removeLastPathFromStack.
     */
    private String              mCurrentPath = "";

    /** the folder name buttons in path show on the top */
    private ArrayList<Button>       folderButtons = new ArrayList<Button>();
    /**
     * Index of the next pooled button to hand out. It is reset to 0 on every rebuild so earlier
     * buttons are reused, and the pool only ever grows.
     */
    private int                     lastUsedFolderButton = 0;

    private ArrayList<ImageView>    arrowButtons = new ArrayList<>();  // lưu các mũi tên
    /**
     * Index of the next pooled arrow, reset and reused the same way as lastUsedFolderButton.
     */
    private int                     lastUsedArrowButton = 0;    // vì muốn tái sử dùng lại cho nhẹ

    private HorizontalScrollView    pathScroll = null;

    private LinearLayout            viewLayoutPathTo = null;   // parent layout of button in path on the top
    /** params of buttons in the path */
    private LinearLayout.LayoutParams buttonParams = null;

    private Drawable                arrow = null;   // arrow drawn between path buttons
    /** button shown for the "/" root path */
    private ImageButton             buttonRoot = null;

    /**
     * Visited paths, oldest first, with the last entry being the current path. Its size is what
     * canGoBack, reachToRootShortcut and the search pivot checks compare against.
     */
    private ArrayList<String> mPathStack = new ArrayList<>();

    private ViewGroup               layoutLabelShortcut = null; // show instead of scrollHorPath khi o SHORTCUT
    private TextView                tvNameShortcut;
    private TextView                tvDescribeShortcut;


    private OnPathHelperListener    listener = null;

    public interface OnPathHelperListener {
        void onButtonPathClicked(String path);
    }

    public enum Mode {NONE, STANDARD, SHORTCUT, RECYCLE_BIN, FAVOURITE, SEARCH, FTP};
    /**
     * mCurrentMode selects the animation and visibility target. mPrevSearchMode keeps the last
     * non-SEARCH mode, mPrevSearchMode2 the last mode that is neither SEARCH nor STANDARD, and
     * mPrevContentMode is only stored and returned here.
     */
    private Mode mCurrentMode = Mode.NONE;
    private Mode mPrevSearchMode = Mode.NONE;
    private Mode mPrevSearchMode2 = Mode.NONE;
    private Mode mPrevContentMode = Mode.NONE;

    /** stack size at which a search reaches its root */
    private int mSearchPivot = 0;
    /**
     * One-shot flag. reachToRootSearch2 sets it when the stack is one above the pivot, and the
     * next reachToRootSearch consumes it and returns true once.
     */
    private boolean isReachToRootSearch2 = false;


    /**
     * Looks views up by id from the activity, so the activity's content view must already be set.
     * The single root button and the shared layout params are created here once.
     */
    public PathHelper(AppCompatActivity activity) {
        mActivity = activity;
        mResources = mActivity.getResources();

        viewLayoutPathTo = activity.findViewById(R.id.buttons_path);
        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pathScroll = mActivity.findViewById(R.id.scroll_path);
        pathScroll.setSmoothScrollingEnabled(true);
        // buttonParams is one shared object, so this gravity applies to every folder button, arrow
        // and the root button.
        buttonParams.gravity =Gravity.CENTER_VERTICAL;
        arrow = mResources.getDrawable(R.drawable.ic_arrow_right);
        Drawable root = mResources.getDrawable(R.drawable.ic_root);
        buttonRoot = new ImageButton(mActivity);
        buttonRoot.setImageDrawable(root);
        buttonRoot.setBackgroundColor(Color.TRANSPARENT);
        buttonRoot.setLayoutParams(buttonParams);
        layoutLabelShortcut = mActivity.findViewById(R.id.layout_label_shortcut);
        tvNameShortcut = mActivity.findViewById(R.id.tv_name_shortcut);
        tvDescribeShortcut = mActivity.findViewById(R.id.tv_describe_shortcut);

    }

    /**
     * Drops the activity, resources, views and pooled widgets; the path stack and the modes are
     * left untouched.
     */
    public void clear() {
        mActivity = null;
        mResources = null;
        mCurrentPath = "";

        if (folderButtons != null) {
            folderButtons.clear();
            folderButtons = null;
        }

        lastUsedFolderButton = 0;

        if (arrowButtons != null) {
            arrowButtons.clear();
            arrowButtons = null;
        }

        lastUsedArrowButton = 0;

        if (viewLayoutPathTo != null) {
            viewLayoutPathTo.removeAllViews();
            viewLayoutPathTo = null;
        }

        buttonParams = null;

        arrow = null;

        if (buttonRoot != null) {
            buttonRoot.setImageDrawable(null);
            buttonRoot = null;
        }

        pathScroll = null;
    }

    public Mode getCurrentMode() {
        return mCurrentMode;
    }

    public Mode getPrevSearchMode() {
        return mPrevSearchMode;
    }

    public Mode getPrevSearchMode2() {
        return mPrevSearchMode2;
    }

    ////////////////////////
    public void showLayout(boolean show, Mode displayInMode) {

        // Example: SHORTCUT then SEARCH leaves both previous modes at SHORTCUT. A later STANDARD
        // sets mPrevSearchMode to STANDARD, while mPrevSearchMode2 stays SHORTCUT.
        mCurrentMode = displayInMode;
        if (displayInMode != Mode.SEARCH) {
            mPrevSearchMode = displayInMode;
        }

        if (displayInMode != Mode.SEARCH &&
                displayInMode != Mode.STANDARD) {
            mPrevSearchMode2 = displayInMode;
        }


        if (!show) {
            viewLayoutPathTo.setVisibility(View.GONE);
            layoutLabelShortcut.setVisibility(View.GONE);
        } else {
            // In shortcut-like modes the title label replaces the breadcrumb row.
            if (!isPathLayoutShown()) {
                viewLayoutPathTo.setVisibility(View.GONE);
                layoutLabelShortcut.setVisibility(View.VISIBLE);
            } else {
                Flog.d(TAG, "hide layoutLabelShortcut");
                layoutLabelShortcut.setVisibility(View.GONE);
                viewLayoutPathTo.setVisibility(View.VISIBLE);

                // In STANDARD the label slides up, and its listener sets it GONE when the
                // animation ends.
                if (displayInMode == Mode.STANDARD) {
                    animateDisplay(false, layoutLabelShortcut);
                }
            }
        }
        // If the view for the current mode is hidden, clearAnimate() slides it back in; a layout
        // being hidden stays hidden.
        if (show) clearAnimate();
    }

    /**
     * True for NONE, STANDARD and FTP, the modes that show the breadcrumb row.
     */
    private boolean isPathLayoutShown() {
        return (mCurrentMode != Mode.SHORTCUT
                && mCurrentMode != Mode.RECYCLE_BIN
                && mCurrentMode != Mode.FAVOURITE
                && mCurrentMode != Mode.SEARCH);
    }

    /**
     * Reuses the pooled button at lastUsedFolderButton, or creates and appends one. Example: a
     * 3-folder path after a 5-folder one reuses the first three, and the other two stay pooled but
     * detached.
     */
    private Button createFolderButton(String name) {
        Button f = null;

        if (lastUsedFolderButton >= folderButtons.size()) {
            f = new Button(mActivity);
            f.setTextColor(ContextCompat.getColor(mActivity, android.R.color.white));
            f.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimension(R.dimen.font_size_small));
            // Removing the transformation keeps folder names in their own letter case instead of
            // the button's default all-caps.
            f.setTransformationMethod(null);
            f.setLayoutParams(buttonParams);
            // Background is cleared here; handleButtonClicked later gives it the click-effect
            // background.
            f.setBackgroundResource(0);

            folderButtons.add(f);
        } else {
            f = folderButtons.get(lastUsedFolderButton);
        }

        f.setText(name);

        lastUsedFolderButton++;
        return f;
    }

    /**
     * Same pooling scheme as createFolderButton; every arrow shares the one arrow drawable.
     */
    private ImageView createArrow() {
        ImageView a = null;

        if (lastUsedArrowButton >= arrowButtons.size()){
            a = new ImageView(mActivity);
            a.setImageDrawable(arrow);
            a.setLayoutParams(buttonParams);

            arrowButtons.add(a);
        } else {
            a = arrowButtons.get(lastUsedArrowButton);
        }

        lastUsedArrowButton++;

        return a;
    }

    public void showTitleSearch(ShortcutItem item) {
        setTextTile(item);
    }

    private void setTextTile(ShortcutItem item) {
        tvNameShortcut.setText(item.title);
        setTextCount(item.numberOf);
    }

    public void setTextCount(int numberOf) {
        // Wraps the formatted count in parentheses.
        String numItem = "(" + FileUtils.getTextOnNumItems(mActivity, numberOf) + ")";
        tvDescribeShortcut.setText(numItem);
    }

    /**
     * Sets the label texts and resets the stack to one entry for the download or recycle-bin
     * icons. Any other icon leaves the stack empty and mCurrentPath unchanged.
     */
    public void showTitleShortcut(ShortcutItem item) {
        setTextTile(item);

        initStackIfNeeds();
        mPathStack.clear();

        // trong khi do showButtons cung co appendPathStack()
        switch (item.resIcon) {
            case R.drawable.ic_dowload:

                mCurrentPath = FileUtils.getFileDownloads().getAbsolutePath();

                appendPathStack(mCurrentPath);

                break;


            case R.drawable.ic_recy:

                mCurrentPath = DeleteRestoreTask.getPathToRecycleBinDir();

                appendPathStack(mCurrentPath);

                break;

        }

    }

    private void appendPathStack(String directorySlices) {
        mPathStack.add(directorySlices);
    }

    private void initStackIfNeeds() {
        if (mPathStack == null) {
            mPathStack = new ArrayList<>();
        }
    }

    /* the last path in stack is current path now    */
    public void showButtons(String path, boolean canResetStack) {
        // Reshows the current mode's view before the rebuild in case it was slid away.
        clearAnimate();

        initStackIfNeeds();

        // True starts a fresh history holding only this path.
        if (canResetStack) {
            mPathStack.clear();     // remove all path, and add the current one.
        }


        // A null or empty path only clears mCurrentPath; the views and stack are kept.
        if (path != null && !path.equals("")) {
            mCurrentPath = path;


            Flog.d(TAG, "mPathStack " + (mPathStack.size() - 1) + ": " + mCurrentPath);

            // Keeps one copy when the top already equals the path. Example: with [/a, /a/b],
            // showing /a/b stays [/a, /a/b], while showing /a/b/c gives three entries.
            if (mPathStack.size() > 0) {
                int indexEnd = mPathStack.size() - 1;
            if (mPathStack.get(indexEnd).equals(mCurrentPath)) {
                mPathStack.remove(indexEnd);
            }
            }

            appendPathStack(mCurrentPath);  // chinh la path hien tai

            String[] labels = FileUtils.getFolderNamesInPath(path);
            String[] paths;

            // If splitting fails, getPreviousPath(true) pops the just-pushed entry and returns the
            // new top. When that folder exists, the row is rebuilt for it recursively; otherwise
            // the old row remains.
            try {
                paths = FileUtils.getPathsInPath(path);
            } catch (Exception e) {
                e.printStackTrace();

            String attempPrevPath = getPreviousPath(true);
                if (attempPrevPath != null && new File(attempPrevPath).exists()) {
                    showButtons(attempPrevPath, canResetStack);
                }

                return;
            }

            // Both pools restart at index 0 and all children are detached before re-adding.
            lastUsedFolderButton = 0;
            lastUsedArrowButton = 0;
            viewLayoutPathTo.removeAllViews();

            // labels[i] pairs with paths[i], and "/" uses the root image button. Arrows go only
            // between segments, so 3 labels give 3 buttons and 2 arrows.
            for (int i = 0; i < labels.length; i++) {
                Flog.d(TAG, "path at " + i + ": label=" + labels[i]
                + "_fpath=" + paths[i]);
                    if(paths[i].equals("/")){
                        handleButtonClicked(buttonRoot, paths[i]);
                        viewLayoutPathTo.addView(buttonRoot);
                    } else {
                        Button button = createFolderButton(labels[i]);
                        handleButtonClicked(button, paths[i]);
                        viewLayoutPathTo.addView(button);
                    }

                if ((labels.length - i) != 1) {
                    viewLayoutPathTo.addView(createArrow());
                }
            }

            // Scrolls to the right end so the deepest folder stays visible.
            sendScroll(pathScroll);

        } else {
            mCurrentPath = "";
        }
    }

    /**
     * Each listener captures its segment's full path. The root button is re-bound on each rebuild,
     * replacing its earlier listener.
     */
    private void handleButtonClicked(View button, final String path) {
        button.setBackgroundResource(R.drawable.bg_effect_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onButtonPathClicked(path);
                }
            }
        });
    }

    public String getCurrentPath() {
        return mCurrentPath;
    }

    /**
     * Posts the scroll 100 ms later on the current thread's looper, so it runs after this call has
     * added the new buttons.
     */
    private void sendScroll(final HorizontalScrollView scroll) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * Needs at least two entries: the current path plus one to return to.
     */
    public boolean canGoBack() {
        return (mPathStack.size() > 1) ? true : false;
    }

    public PathHelper setListener(OnPathHelperListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Works on the string alone and leaves the stack untouched. "/storage/emulated/0" gives
     * "/storage/emulated", while "/storage" has its only separator at index 0 and gives null.
     */
    public String getPreviousPath(String currPath){
        if(!currPath.contains(File.separator)) { return null; }

        int nextSlash = currPath.lastIndexOf(File.separator);

        if (0 >= nextSlash) {
            return null;
        }

        String prevPath = currPath.substring(0, nextSlash);
        Flog.d(TAG, "prevPath123=" + prevPath);

        return prevPath;
    }


    /**
     * Returns the second-to-last entry, and with delete also pops the top. Example: [/a, /a/b,
     * /a/b/c] returns /a/b and leaves [/a, /a/b], so showing /a/b next finds it on top and does
     * not duplicate it.
     */
    public String getPreviousPath(boolean delete){
        if(mPathStack.size() <= 1)
            return null;
        // return the former path in stack

        int curr = mPathStack.size() - 1;
        int prev = mPathStack.size() - 2;

        String path = mPathStack.get(prev);

        if(delete){
            mPathStack.remove(curr);
        }

        return path;
    }

    /**
     * Empties the stack and sets the first storage directory, or "" when none is found, as current
     * path without pushing it.
     */
    public void resetRoot(Context context) {
        resetStack();

        ArrayList<String> roots = StorageUtils.getStorageDirectories(context);
        if (roots != null && roots.size() > 0)
            mCurrentPath = roots.get(0);
        else
            mCurrentPath = "";
    }

    public void resetStack() {
        initStackIfNeeds();
        mPathStack.clear();
    }

    /**
     * Recolours both views, then reshows the current mode's view if it is hidden.
     */
    public void setColorViews(int color) {
        UXUtils.setColorViews(color, layoutLabelShortcut, pathScroll);


        clearAnimate();
    }

    /**
     * The listener applies the final visibility only when the slide ends.
     */
    private void animateDisplay(boolean show, final View target) {
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        if (show) {
            UXUtils.animSlideDown(target, listener, true);
        } else {
            UXUtils.animSlideUp(target, listener, true);
        }
    }

    public void animate(boolean show, boolean status) {
        // The target is chosen from the mode at call time, but show() re-reads the mode when the
        // animation ends. If the mode changes meanwhile, the visibility lands on the new mode's
        // view.
        View target = isPathLayoutShown() ? pathScroll : layoutLabelShortcut;

        Flog.d(TAG, "animation target="+target);

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                show(show);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        if (show) {
            UXUtils.animSlideDown(target, listener, status);
        } else {
            UXUtils.animSlideUp(target, listener, status);
        }
    }

    private void show(boolean show) {
        int visibilty = show ? View.VISIBLE : View.GONE;

        if (isPathLayoutShown()) {
            pathScroll.setVisibility(visibilty);
        } else {
            layoutLabelShortcut.setVisibility(visibilty);
        }
    }


    /**
     * Stops any running animation on the current mode's view. If that view is not visible, it
     * starts a slide-down whose end makes it visible.
     */
    private void clearAnimate() {
        View target = isPathLayoutShown() ? pathScroll : layoutLabelShortcut;

        if (target == pathScroll) {
            Flog.d(TAG, "clearAnimation_pathScroll=" + pathScroll.getAnimation() + "_show=" + (pathScroll.getVisibility() == View.VISIBLE));
        } else {
            Flog.d(TAG, "clearAnimation_layoutLabelShortcut=" + layoutLabelShortcut.getAnimation() + "_show=" + (layoutLabelShortcut.getVisibility() == View.VISIBLE));
        }

        target.clearAnimation();

        if (target.getVisibility() != View.VISIBLE) {
            animate(true, true);
        }
    }

    /**
     * Logs each stack entry with its index only when on is true.
     */
    public void debug(boolean on) {
        if (!on) return;

        // display stack
        for (int i = 0; i < mPathStack.size(); i++) {
            String p = mPathStack.get(i);
            Flog.d(TAG, "stack path " + i +"=" + p);
        }
    }

    /**
     * True for an empty or single-entry stack.
     */
    public boolean reachToRootShortcut() {
        return (mPathStack.size() <= 1 ? true : false);
    }

    /**
     * Example: with pivot 2 and stack size 2 this returns true. A pending flag from
     * reachToRootSearch2 also gives true once and is cleared.
     */
    public boolean reachToRootSearch() {

        if (isReachToRootSearch2) {
            isReachToRootSearch2 = false;
            return true;
        }

        return mPathStack.size() == mSearchPivot ? true : false;
    }

    /** func nay dung khi go back o mode SEACH ( no dua vao dinh path cuoi ) */
    public boolean reachToRootSearch2() {
        if (isReachToRootSearch2) {
            return false;
        }

        // mien kiem tra xem co len den pivot hay khong
        isReachToRootSearch2 = mPathStack.size() == mSearchPivot + 1;

        return isReachToRootSearch2;
    }

    public void setIsReachToRootSearch2(boolean value) {
        this.isReachToRootSearch2 = value;
    }

    public int getSearchPivot() {
        return this.mSearchPivot;
    }

    public void setSearchPivot(int value) {
        this.mSearchPivot = value;
    }

    public void setSearchPivotLastest() {
        // The current stack size becomes the search root, so backing out to this depth counts as
        // reaching it.
        this.mSearchPivot = mPathStack.size();
        Flog.d(TAG, "setSearchPivotLastest="+mSearchPivot);
    }

    public Mode getPrevContentMode() {
        return mPrevContentMode;
    }
    public void setPrevContentMode(Mode value) {
        mPrevContentMode = value;
    }


    /**
     * Pops the top entry and makes the new top current, or MainActivity.PATH_INTERNAL_STORAGE once
     * the stack is empty. An empty stack is left as is.
     */
    public void removeLastPathFromStack() {
        if (mPathStack != null && mPathStack.size() > 0) {
            int iLastPath = mPathStack.size() - 1;
            mPathStack.remove(iLastPath);

            String prevPath;

            if (mPathStack.size() <= 0) {
                prevPath = MainActivity.PATH_INTERNAL_STORAGE;
            } else {
                prevPath = mPathStack.get(mPathStack.size() - 1);
            }

            mCurrentPath = prevPath;
        }
    }

}
