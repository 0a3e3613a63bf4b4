/*
 * Drives the main file list screen: it binds a RecyclerView, its empty-state view and a
 * SwipeRefreshLayout found in the activity, and fills the list from background tasks. loadlist,
 * loadlistQuickAccess and loadlistSearch each show the refresh spinner, cancel any running load or
 * search task, then start a new task on the thread-pool executor. Their callbacks go through
 * onLoadFinished, which refills the shared mList in place and redraws the adapter. Clicks, long
 * clicks, pull-to-refresh and scroll-direction changes are passed on to the single
 * OnLoadListHelperListener. The constructor needs those views already present in the activity's
 * layout, since it looks them up by id.
 */
package com.velvatra.filetransfer.utils.apphelper;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.adapters.FileAdapter;
import com.velvatra.filetransfer.adapters.ShortcutsAdapter;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.tasks.LoadFilesListTask;
import com.velvatra.filetransfer.tasks.SearchTask;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.Contants;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.SharedPrefUtil;
import com.velvatra.filetransfer.utils.SortUtil;
import com.velvatra.filetransfer.utils.UXUtils;

import java.util.ArrayList;

public class LoadListHelper implements FileAdapter.OnFileAdapterListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = LoadListHelper.class.getSimpleName();

    /**
     * Receives item clicks, quick-access counts, pull-to-refresh and scroll-direction events;
     * while it is null those events are dropped. It can be set directly or through setListener.
     */
    public OnLoadListHelperListener listener = null;

    private AppCompatActivity mActivity = null;
    private Resources mResources = null;
    private RecyclerView mListView;
    private ViewGroup mNoFilesView;
    private ImageView mIconFile;
    private FileAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LoadFilesListTask loadFilesListTask;
    private SearchTask searchTask;

    /**
     * The same list object is handed to every FileAdapter built in setAdapter. onLoadFinished
     * refills it in place and never reassigns it.
     */
    private ArrayList<FileItem> mList = new ArrayList<>();
    private StaggeredGridLayoutManager mLayoutManager;
    /**
     * Largest fully visible item position, captured on each item click that has a listener; read
     * back through getPrevPosition.
     */
    private int mPrevLastVisiblePosition = 0;
    /**
     * NONE means no quick-access type is active. This value is handed to SearchTask, so a search
     * runs under whichever type was last loaded.
     */
    private int mCurShortcutType = ShortcutsAdapter.NONE;

    public LoadListHelper(AppCompatActivity activity) {
        mActivity = activity;
        mResources = mActivity.getResources();
        mSwipeRefreshLayout = activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        final int colorPrimary = AppUtils.COLOR_PRIMARY_APP;
        mSwipeRefreshLayout.setColorSchemeColors(colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mNoFilesView = activity.findViewById(R.id.nofilelayout);
        mIconFile = mNoFilesView.findViewById(R.id.image);
        mListView = activity.findViewById(R.id.listView);
        // The stored int is used as an index into FileAdapter.ViewMode.values(), so it must be a
        // valid ordinal of that enum.
        final int viewMode = SharedPrefUtil.getInstance().getInt(Contants.PREFERENCE_VIEW_MODE, FileAdapter.DEFAULT_POSITION_LIST_NORMAL_ICON_IN_ENUM);
        // Fixed size is requested only here at construction; later view-mode changes pass false
        // and leave the earlier setting in place.
        setRecyclerview(FileAdapter.ViewMode.values()[viewMode],true);
        handleScrollRecyclerView();
    }

    /**
     * onScrolled keeps the latest dy. When the list starts settling, the sign of that dy sets the
     * direction, and the listener hears about it only when it differs from lastHideBar. Example:
     * lastHideBar is false and a fling ends with dy=12, so scrollUp is true, the listener gets
     * true and lastHideBar becomes true; a second fling with dy=8 sends nothing.
     */
    private void handleScrollRecyclerView() {
        mScrollCallback = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Flog.d(TAG, "onScrollStateChanged: newState=" + newState);
                // Only the SETTLING state is checked, so a drag that is released without a fling
                // never reports a direction.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    final boolean scrollUp = (mLastDy > 0);
                    Flog.d("RecyclerView_scrolled:", scrollUp ? "scroll up!" : "scroll down!");
                    if (listener !=null && lastHideBar !=scrollUp) {
                        listener.onScrollRecyclerView(scrollUp);
                    }
                    lastHideBar = scrollUp;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastDy = dy;
                Flog.d(TAG, "onScrolled: dx=" + dx + "_dy=" + dy);
            }
        };
        mListView.addOnScrollListener(mScrollCallback);
    }

    /**
     * Detaches the scroll listener added in the constructor; after this call, scroll-direction
     * events stop reaching the listener.
     */
    public void clear() {
        if (mListView !=null) {
            if (mScrollCallback !=null) {
                mListView.removeOnScrollListener(mScrollCallback);
            }
        }
    }

    /**
     * Each call builds a new FileAdapter over the shared mList and installs it, so mAdapter always
     * refers to the adapter the RecyclerView is showing.
     */
    private void setAdapter(FileAdapter.ViewMode viewMode) {
        mAdapter = new FileAdapter(mActivity, mList).setViewMode(viewMode).setListener(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Returns at once unless debug is true; otherwise it logs each item with its index between two
     * marker lines.
     */
    public static void debugList(boolean debug, String tag, ArrayList<FileItem> mList) {
        if(!debug)return;
        Flog.d(tag, "------------------DEBUG LIST---------------------");
        for (int i=0;i<mList.size();i++) {
            final FileItem item = mList.get(i);
            Flog.d(tag, "item " + i+": " + item);
        }
        Flog.d(tag, "------------------END LIST---------------------");
    }

    public void changeViewMode(FileAdapter.ViewMode viewMode) {
        mAdapter.setViewMode(viewMode);
        setRecyclerview(viewMode,false);
    }

    /**
     * The three list modes install a one-column layout inside the switch and leave span at 0. The
     * grid modes only pick a column count, and the block after the switch installs it. Example:
     * GRID_NORMAL sets span to FileAdapter.COLS_NORMAL, so a staggered grid with that many
     * vertical columns is set. Every path ends by rebuilding the adapter.
     */
    private void setRecyclerview(FileAdapter.ViewMode viewMode,boolean fixedsize) {
        if (fixedsize) {
            mListView.setHasFixedSize(true);
        }
        int span = 0;
        switch (viewMode) {
            case LIST_SMALL:
            case LIST_NORMAL:
            case LIST_LARGE:
                // list modes use a single column
                mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                //set layoutManager
                mListView.setLayoutManager(mLayoutManager);
                break;
            case GRID_SMALL:
                span = FileAdapter.COLS_SMALL;
                break;
            case GRID_NORMAL:
                span = FileAdapter.COLS_NORMAL;
                break;
            case GRID_LARGE:
                span = FileAdapter.COLS_LARGE;
                break;
        }
        if (span !=0) {
            // grid modes use span columns
            mLayoutManager = new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL);
            //set layoutManager
            mListView.setLayoutManager(mLayoutManager);
        }
        setAdapter(viewMode);
    }

    public void showLayout(boolean show) {
        mSwipeRefreshLayout.setVisibility(show? View.VISIBLE: View.GONE);
    }

    /**
     * The spinner is shown before the task starts and is hidden in onLoadFinished.
     * positionScrollTo is applied only after the new rows have replaced the old ones.
     */
    public void loadlist(final String path, final int positionScrollTo) {
        resetAnimation();
        mSwipeRefreshLayout.setRefreshing(true);
        cancelTask();
        loadFilesListTask = new LoadFilesListTask(mActivity, path).setListener(new LoadFilesListTask.OnAsyncTaskFinished<ArrayList<FileItem>>() {
            @Override
            public void onAsyncTaskFinished(ArrayList<FileItem> files) {
                // The flag is false, so this call logs nothing.
                debugList(false,"setAdapter"+"123456ds",files);
                onLoadFinished(files);
                scrollListView(positionScrollTo);
            }
        });
        loadFilesListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An empty list is not scrolled: laid out with a pending position and no item, the layout
     * manager keeps stale span lines and the next long list draws no row.
     */
    private void scrollListView(int positionScrollTo) {
        if (mList.isEmpty()) return;
        mLayoutManager.scrollToPosition(positionScrollTo);
    }

    public int getCurShortcutType() {
        return mCurShortcutType;
    }

    /**
     * Read by loadlistSearch, so a later search is scoped to the type set here or by resetType.
     */
    private void setCurShortcutType(int mCurShortcutType) {
        this.mCurShortcutType = mCurShortcutType;
    }

    /**
     * The search runs under mCurShortcutType, which is the type of the last quick-access load, or
     * NONE after resetType. Incremental hits are forwarded to the caller's listener as they
     * arrive. The final result goes through onSearchFinished.
     */
    public void loadlistSearch(final String query, String path, final SearchTask.SearchTaskListener<ArrayList<FileItem>> listener) {
        resetAnimation();
        mSwipeRefreshLayout.setRefreshing(true);
        cancelTask();
        Flog.d(TAG, "loadlistQuickAccess 3=" + mCurShortcutType);
        searchTask = new SearchTask(mActivity, path, query, mCurShortcutType).setListener(new SearchTask.SearchTaskListener<ArrayList<FileItem>>() {
            @Override
            public void onUpdateSearch(FileItem fileItem, String query) {
                if (listener !=null) {
                    listener.onUpdateSearch(fileItem,query);
                }
            }

            @Override
            public void onPostSearch(ArrayList<FileItem> result) {
                Flog.d(TAG, "refreshSearch_listener:b= " + listener);
                onSearchFinished(result,listener);
            }
        });
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Last scroll direction sent to the listener; resetAnimation sets it back to false at the
     * start of every load, so the next settled upward scroll is reported again.
     */
    private boolean lastHideBar = false;
    private RecyclerView.OnScrollListener mScrollCallback = null;
    /**
     * dy from the most recent onScrolled call; its sign sets the direction reported when scrolling
     * settles.
     */
    private int mLastDy = 0;
    private void resetAnimation() {
        lastHideBar = false;
    }

    /**
     * Sorts the result in place, shows it, scrolls to the top, and then gives the same sorted list
     * to the caller's listener, so the listener sees the order on screen.
     */
    private void onSearchFinished(ArrayList<FileItem> result,SearchTask.SearchTaskListener<ArrayList<FileItem>> listener) {
        Flog.d(TAG, "onSearchFinished: size=" + result.size()+"_listenner="+listener);
        SortUtil.sort(result);
        onLoadFinished(result);
        scrollListView(0);
        if (listener !=null) {
            listener.onPostSearch(result);
        }
    }

    /**
     * Shows the results already held by the last SearchTask again without running a new search;
     * loadlistSearch must have run before this is called.
     */
    public void refreshSearch(SearchTask.SearchTaskListener<ArrayList<FileItem>> listener) {
        ArrayList<FileItem> result = searchTask.getListSearched();
        Flog.d(TAG,"refreshSearch_listener:a= "+listener);
        onSearchFinished(result,listener);
    }

    /**
     * The type is recorded before the task starts, so a search started later uses it even if this
     * load is still running. After the list is shown, the listener gets the number of files found.
     */
    public void loadlistQuickAccess(final int type, final int positionScrollTo) {
        resetAnimation();
        setCurShortcutType(type);
        Flog.d(TAG, "loadlistQuickAccess 1=" + mCurShortcutType);
        mSwipeRefreshLayout.setRefreshing(true);
        cancelTask();
        loadFilesListTask = new LoadFilesListTask(mActivity, type).setListener(new LoadFilesListTask.OnAsyncTaskFinished<ArrayList<FileItem>>() {
            @Override
            public void onAsyncTaskFinished(ArrayList<FileItem> files) {
                onLoadFinished(files);
                scrollListView(positionScrollTo);
                if (listener !=null) {
                    listener.onLoadListQuickAccessFinished(files.size());
                }
            }
        });
        loadFilesListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only a task whose status is RUNNING is cancelled; a PENDING or FINISHED task is left as it
     * is.
     */
    private void cancelTask() {
        if (loadFilesListTask !=null) {
            if (loadFilesListTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadFilesListTask.cancel(true);
            }
        }
        if (searchTask!=null) {
            if (searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                searchTask.cancel(true);
            }
        }

    }

    /**
     * The empty view is chosen before the list is replaced. showNoFiles disables pull-to-refresh
     * when the result is empty, but the last line sets it again from the adapter mode, so the
     * final enabled state depends only on that mode.
     */
    private void onLoadFinished(ArrayList<FileItem> files) {
        showNoFiles((files == null || files.size() <= 0));
        mList.clear();
        mList.addAll(files);
        mAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);
        enableSwipRefreshLayout(isEnableSwipRefreshLayout());
    }


    /**
     * Pull-to-refresh is allowed only while the adapter mode is FileAdapter.Mode.NONE.
     */
    private boolean isEnableSwipRefreshLayout() {
        return getMode() == FileAdapter.Mode.NONE;
    }

    /**
     * The empty view and the list are never visible together.
     */
    private void showNoFiles(boolean show) {
        mNoFilesView.setVisibility(show?View.VISIBLE:View.GONE);
        mListView.setVisibility(show?View.GONE: View.VISIBLE);
        mSwipeRefreshLayout.setEnabled(!show);
    }


    /**
     * Every row is redrawn so the change in selection shows at once.
     */
    public void toggleSelectAll(boolean b) {
        mAdapter.toggleSelectAll(b);
        mAdapter.notifyDataSetChanged();
    }

    public void cancelSelect() {
        mAdapter.cancelSelected();
    }

    public void switchMode(FileAdapter.Mode mode) {
        mAdapter.setModeFHandler(mode);
    }

    public ArrayList<FileItem> getFilesSelected() {
        return mAdapter.getFilesSelected();
    }

    /**
     * Returns at once unless debug is true; otherwise it logs the selected files and their count.
     */
    public void debug(boolean debug) {
        if(!debug)return;
        final ArrayList<FileItem> list = getFilesSelected();
        Flog.d("getFilesSelected123","----------------LIST FILE SELECTED-------------size="+list.size());
        for (int i=0;i<list.size();i++) {
            final FileItem fileItem = list.get(i);
            Flog.d("getFilesSelected123","Item " +i+": \t"+fileItem);
        }
        Flog.d("getFilesSelected123","----------------END FILE SELECTED------------------");
    }

    public ArrayList<Integer> getIndicesSelected() {
        return mAdapter.getIndicesSelected();
    }

    public ArrayList<FileItem> getAllFiles() {
        return mAdapter.getAllFiles();
    }

    /**
     * Before forwarding the click, it records the furthest fully visible position across all
     * spans. This is skipped entirely when no listener is set.
     */
    @Override
    public void onItemFileClicked(int position, FileItem item) {
        if (listener !=null) {
            // An empty array makes findMax return 0 when there is no layout manager.
            final int[] noPositions = new int[0];
            mPrevLastVisiblePosition = findMax(mLayoutManager !=null?mLayoutManager.findLastCompletelyVisibleItemPositions(null):noPositions);
            listener.onItemFileClicked(item);
        }
    }

    /**
     * Returns 0 for a null or empty array, otherwise the largest entry. StaggeredGridLayoutManager
     * puts -1 for a span with no fully visible item, so [-1, -1] gives -1, and [7, 9, 8] gives 9.
     */
    private static int findMax(int[] lastPositions) {
        int max = 0;
        if (lastPositions == null || lastPositions.length <=0) {
            return max;
        }
        max = lastPositions[0];
        for (int value : lastPositions) {
            if (max <= value) {
                max = value;
            }
        }
        return max;
    }

    @Override
    public void onItemFileLongClicked(int position, FileItem item) {
        if (listener!=null) {
            listener.onItemFileLongClicked(item);
        }
    }

    public LoadListHelper setListener(OnLoadListHelperListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Callbacks to the screen that owns the list; onScrollRecyclerView gets true when the last
     * settled scroll had a positive dy.
     */
    public interface OnLoadListHelperListener {
        void onItemFileClicked(FileItem item);
        void onLoadListQuickAccessFinished(int size);

        void onItemFileLongClicked(FileItem fileItem);

        void onSwipeRefresh();

        void onScrollRecyclerView(boolean hideBar);
    }

    public int getPrevPosition() {
        return mPrevLastVisiblePosition;
    }

    /**
     * Pull-to-refresh only notifies the listener; any reload must come from the listener.
     */
    @Override
    public void onRefresh() {
        if (listener !=null) {
            listener.onSwipeRefresh();
        }
    }

    public void enableSwipRefreshLayout(boolean b) {
        mSwipeRefreshLayout.setEnabled(b);
    }

    public FileAdapter.Mode getMode() {
        return mAdapter.getMode();
    }

    /**
     * Acts on the most recent load task, whether it was a path load or a quick-access load.
     */
    public void changeSortMode(int typeSort) {
        loadFilesListTask.changeSortMode(typeSort);
    }

    /**
     * Clears the quick-access type so the next search is not tied to a shortcut type.
     */
    public void resetType() {
        setCurShortcutType(ShortcutsAdapter.NONE);
        Flog.d(TAG, "loadlistQuickAccess 2=" + mCurShortcutType);
    }

    /**
     * Tints the empty-state icon for the given position and redraws the rows.
     */
    public void setColorViews(int pos) {
        UXUtils.setColorViews(pos, mIconFile);
        mAdapter.notifyDataSetChanged();
    }
}
