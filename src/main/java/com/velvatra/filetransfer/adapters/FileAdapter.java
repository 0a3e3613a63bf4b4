/*
 * Shows FileItem entries in a RecyclerView as list rows or grid cells, with native ad cells placed
 * at fixed positions, and tracks a three-state selection mode. The view mode is saved in shared
 * preferences as a ViewMode ordinal. onCreateViewHolder rereads it, so each new holder is inflated
 * and sized for the saved mode. Binding loads icons through Glide, fills in size and date text,
 * and draws selection state from the current Mode. Click and long-click listeners flip
 * FileItem.isChecked and report to an OnFileAdapterListener. The constructor stores the caller's
 * list itself, so the caller sees the selection flags set here.
 */
package com.velvatra.filetransfer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraro.core.PreloadNativeAdsList;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.Contants;
import com.velvatra.filetransfer.utils.DateUtils;
import com.velvatra.filetransfer.utils.FileUtils;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.Icons;
import com.velvatra.filetransfer.utils.SharedPrefUtil;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.MyViewHolder> {
    private static final String TAG = FileAdapter.class.getSimpleName();
    /**
     * Preference default read as a ViewMode ordinal: 1 is LIST_NORMAL, since LIST_SMALL is 0.
     */
    public static final int DEFAULT_POSITION_LIST_NORMAL_ICON_IN_ENUM = 1;
    /**
     * Screen-width divisors for the grid modes: width / cols gives the cell width, so fewer
     * columns make larger cells.
     */
    public static final int COLS_LARGE = 4;
    public static final int COLS_NORMAL = 5;
    public static final int COLS_SMALL = 6;

    private Resources mResource = null;
    private Context mContext = null;
    private ArrayList<FileItem> mList = new ArrayList<>();
    private OnFileAdapterListener listener = null;

    /**
     * elapsedRealtime of the last accepted click, used to drop taps that arrive within
     * Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS of it.
     */
    private long mLastClickTime = 0;
    /**
     * NONE and PROCESS hide checkboxes and WAIT shows them; a long press moves NONE or PROCESS
     * into WAIT.
     */
    private FileAdapter.Mode modeFHandler = Mode.NONE;
    private ViewMode mViewMode = ViewMode.LIST_NORMAL;
    /**
     * Refreshed by checkIsListView; picks list or grid layouts and whether the list-only views
     * (next arrow, description) exist in a holder.
     */
    private boolean mIsListView = true;

    private static final int ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_AD_VIEW_TYPE = 1;
    /**
     * Taken once at construction from PreloadNativeAdsList; when it is empty, ad slots are bound
     * but hidden.
     */
    private List<UnifiedNativeAd> unifiedNativeAds;

    /**
     * Constructor
     *
     * @param context
     */
    public FileAdapter(Context context, ArrayList<FileItem> list) {
        this.mContext = context;
        this.mResource = mContext.getResources();
        this.mList = list;
        unifiedNativeAds = PreloadNativeAdsList.getInstance().getAll();
    }


    /**
     * Create view
     *
     * @param parent
     * @param viewType
     * @return
     */
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Reread on every creation so that a mode saved elsewhere applies to new holders; it must
        // run first, because MyViewHolder's constructor reads mIsListView and mViewMode.
        mIsListView = checkIsListView();

        // Check if an add needs to be inserted and return the corresponding ViewHolder
        if (viewType == NATIVE_AD_VIEW_TYPE) {
            View view;
            if (mIsListView) {
                view = inflater.inflate(R.layout.item_file_list_ad, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_file_grid_ad, parent, false);
            }
            // NativeAdsViewHolder extends MyViewHolder, so the ad layout is also searched for the
            // file-item ids before ad_view is looked up.
            return new NativeAdsViewHolder(view);

        } else { // Otherwise return a standard list item holder
            View view;
            if (mIsListView) {
                view = inflater.inflate(R.layout.item_file_list, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_file_grid, parent, false);
            }
            return new MyViewHolder(view);
        }
    }

    private void setAdItem(int i) {
        if (mList.size() < i) return; // return if not enough size

        if (i == 3) {
            mList.get(i).setAd(true);
        } else if (i > 3 && (i + 4) % 10 == 0) {
            mList.get(i).setAd(true);
        }
    }

    private boolean checkIsListView() {
        // The stored int indexes ViewMode.values(), so 1 gives LIST_NORMAL and 3 gives GRID_SMALL;
        // setViewMode writes it as an ordinal.
        int typeInt = SharedPrefUtil.getInstance().getInt(Contants.PREFERENCE_VIEW_MODE, DEFAULT_POSITION_LIST_NORMAL_ICON_IN_ENUM);
        mViewMode = ViewMode.values()[typeInt];
        return mViewMode == ViewMode.LIST_NORMAL || mViewMode == ViewMode.LIST_LARGE || mViewMode == ViewMode.LIST_SMALL;
    }

    /**
     * Populate the AdMob ad view
     *
     * @param unifiedNativeAd
     * @param adView
     */
    private void populateNativeAdView(UnifiedNativeAd unifiedNativeAd,
                                      UnifiedNativeAdView adView) {
        // A previous bind with no ads available may have set this view to GONE, so it is made
        // visible again.
        adView.setVisibility(View.VISIBLE);

        // Populate the ad view with the ad assets
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());

        NativeAd.Image icon = unifiedNativeAd.getIcon();

        // INVISIBLE rather than GONE keeps the icon's space in the ad layout.
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Rating and advertiser are alternatives: with a rating, only the stars are set and the
        // advertiser view is left as it is; without one, the stars are hidden and the advertiser
        // text is shown or made INVISIBLE.
        if (unifiedNativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (unifiedNativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(unifiedNativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(unifiedNativeAd);
    }


    /**
     * Bind data
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Every position is first bound as a file item, ad positions included, so an ad slot also
        // uses up the FileItem at that index; the ad content is filled in at the end.
        FileItem fileItem = mList.get(position);
        boolean isDirectory = fileItem.isDirectory();
        String fileLen;

        Flog.d(TAG, "adapter position=" + position + ": " + fileItem.getFiletype() + "_path: " + fileItem.getPath());
        // Update icon
        if (isDirectory) {
            // Folders get the fixed folder drawable tinted with the app's primary color.
            holder.icon.setColorFilter(AppUtils.COLOR_PRIMARY_APP, PorterDuff.Mode.SRC_IN);
            Glide.with(mContext)
                    .load(R.drawable.ic_folder)
                    .into(holder.icon);
        } else if (Icons.isTakenFromFile(fileItem.getFiletype())) {
            // A recycled holder may still carry a folder's tint, which would otherwise paint over
            // the real image.
            holder.icon.clearColorFilter();
            // The file path itself is loaded as an image; thumbnail(0.6f) shows a smaller version
            // while the full one decodes.
            Glide.with(mContext).load(fileItem.getPath()).thumbnail(0.6f).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Returning true marks the failure as handled, so Glide sets no error drawable
                    // of its own, and the tinted broken-image icon stays.
                    holder.icon.setColorFilter(AppUtils.COLOR_PRIMARY_APP, PorterDuff.Mode.SRC_IN);
                    holder.icon.setImageResource(R.drawable.ic_broken_image);
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide put the loaded drawable into the target as usual.
                    return false;
                }
            }).into(holder.icon);
        } else {
            // Any other file shows the MIME-type icon from Icons, tinted like folders.
            holder.icon.setColorFilter(AppUtils.COLOR_PRIMARY_APP, PorterDuff.Mode.SRC_IN);
            Glide.with(mContext)
                    .load(Icons.loadMimeIcon(fileItem.getPath(), false))
                    .into(holder.icon);
        }

        // Update text
        holder.name.setText(fileItem.getName());
        if (isDirectory) {
            // A folder's size text counts its direct entries; a null listing is shown as 0 items.
            File file = new File(fileItem.getPath());
            File[] files = FileUtils.listFiles(file);
            int len = (files != null) ? files.length : 0;
            fileLen = FileUtils.getTextOnNumItems(mContext, len);
        } else {
            fileLen = Formatter.formatFileSize(mContext, fileItem.getSize());
        }

        // Stored on the item so the description below and later readers get the same text.
        fileItem.setSizeFormated(fileLen);

        // Only list holders have a describe view; in grid mode it is null and must not be touched.
        if (mIsListView) {
            String dateFormat = "MM dd, yyyy hh:mm a";
            String dateFormated = DateUtils.getDate(fileItem.getDate(), dateFormat);
            fileItem.setDateFormated(dateFormated);
            String describeTxt = fileItem.getSizeFormated() + " | " + fileItem.getDateFormated();
            holder.describe.setText(describeTxt);
        }

        // Checkbox handler
        boolean isSelected = fileItem.isChecked;
        // Every bind resets the checkbox, arrow and background, because the holder may have been
        // drawn for a different mode or item.
        switch (modeFHandler) {
            case NONE:
            case PROCESS:
                holder.check.setVisibility(View.GONE);
                if (mIsListView) {
                    holder.next.setVisibility(isDirectory ? View.VISIBLE : View.GONE);
                }
                // Restores the normal background, replacing any selection color left from WAIT
                // mode.
                holder.parent.setBackgroundResource(R.drawable.bg_effect_button);
                break;

            case WAIT:
                if (mIsListView) {
                    holder.next.setVisibility(View.GONE);
                }

                if (isSelected) {
                    holder.parent.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBgItemSelected));
                    holder.check.setImageResource(R.drawable.ic_checked);
                    // The checkmark is tinted primary in list rows and white in grid cells.
                    int color = mIsListView ? AppUtils.COLOR_PRIMARY_APP : Color.WHITE;
                    holder.check.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    holder.parent.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                    holder.check.setImageResource(R.drawable.ic_uncheck);
                    if (mIsListView) {
                        holder.check.setColorFilter(AppUtils.COLOR_PRIMARY_APP, PorterDuff.Mode.SRC_IN);
                    }
                    // In WAIT mode, an unchecked box shows only in list rows; grid cells show only
                    // checked items.
                    holder.check.setVisibility(mIsListView ? View.VISIBLE : View.GONE);
                }
                break;

            default:
                break;
        }

        // Handle click event
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a tap within the threshold of the previous accepted tap is ignored
                // entirely.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // In WAIT, a tap toggles the item's check and then still reports the click; in
                    // other modes it only reports.
                    switch (modeFHandler) {
                        case WAIT:
                            handleItemLongClicked(position, fileItem);
                            break;
                    }
                    handleItemClicked(position, fileItem);
                }
            }
        });

        holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // From PROCESS, all earlier selections are cleared so the long press starts a new
                // selection.
                if (modeFHandler == Mode.PROCESS) {
                    toggleSelectAll(false);
                }

                // The pressed item's check is toggled in every mode before the mode changes.
                handleItemLongClicked(position, fileItem);
                // Entering WAIT reports the long press and then redraws every item so the
                // checkboxes appear; if already in WAIT, the long press also reports a click, like
                // a tap.
                if (modeFHandler == FileAdapter.Mode.NONE || modeFHandler == FileAdapter.Mode.PROCESS) {
                    modeFHandler = FileAdapter.Mode.WAIT;
                    if (listener != null) {
                        listener.onItemFileLongClicked(position, fileItem);
                    }
                    notifyDataSetChanged();
                } else if (modeFHandler == Mode.WAIT) {
                    handleItemClicked(position, fileItem);
                }

                return true;
            }
        });

        // Ads rotate by position modulo the pool size; with 3 ads, positions 3, 8 and 14 get
        // indices 0, 2 and 2.
        int viewType = getItemViewType(position);
        if (viewType == NATIVE_AD_VIEW_TYPE && !unifiedNativeAds.isEmpty()) {
            NativeAdsViewHolder adViewHolder = (NativeAdsViewHolder) holder;
            adViewHolder.adView.setVisibility(View.VISIBLE);
            // Determine which ad will be presented
            int i = position % unifiedNativeAds.size();
            UnifiedNativeAd nativeAd = unifiedNativeAds.get(i);
            populateNativeAdView(nativeAd, adViewHolder.adView);

        } else if (viewType == NATIVE_AD_VIEW_TYPE) {
            ((NativeAdsViewHolder) holder).adView.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the ordinal, then rereads it so mViewMode and mIsListView match what is stored; no
     * notify is sent, so only holders created afterwards use the new layout.
     */
    public FileAdapter setViewMode(ViewMode vMode) {
        mViewMode = vMode;
        int typeInt = mViewMode.ordinal();
        SharedPrefUtil.getInstance().putInt(Contants.PREFERENCE_VIEW_MODE, typeInt);

        mIsListView = checkIsListView();
        return this;
    }

    /**
     * Checked items in list order; the same FileItem objects are returned, not copies.
     */
    public ArrayList<FileItem> getFilesSelected() {
        ArrayList<FileItem> fileItems = new ArrayList<>();
        for (FileItem item : mList) {
            if (item.isChecked) {
                Flog.d(TAG, "getFilesSelected " + item);
                fileItems.add(item);
            }
        }
        return fileItems;
    }

    /**
     * Positions of checked items in ascending order, which match adapter positions since the list
     * is the adapter's data.
     */
    public ArrayList<Integer> getIndicesSelected() {
        ArrayList<Integer> indices = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).isChecked) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Flips the flag and redraws only this position.
     */
    private void handleItemLongClicked(int position, FileItem fileItem) {
        fileItem.isChecked = !fileItem.isChecked;
        notifyItemChanged(position);
    }

    private void handleItemClicked(int position, FileItem fileItem) {
        if (listener != null) {
            listener.onItemFileClicked(position, fileItem);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns this so the call can be chained after the constructor or setViewMode.
     */
    public FileAdapter setListener(OnFileAdapterListener _listener) {
        this.listener = _listener;
        return this;
    }

    /**
     * Sets the flags only; callers must redraw, as cancelSelected does.
     */
    public void toggleSelectAll(boolean selectAll) {
        for (FileItem item : mList) {
            item.isChecked = selectAll;
        }
    }

    /**
     * Leaves selection: back to NONE, all checks cleared, full redraw to hide the checkboxes.
     */
    public void cancelSelected() {
        modeFHandler = Mode.NONE;
        toggleSelectAll(false);
        notifyDataSetChanged();
    }

    public Mode getMode() {
        return modeFHandler;
    }

    /**
     * Returns the adapter's live list, so changes to it change the adapter's data.
     */
    public ArrayList<FileItem> getAllFiles() {
        return mList;
    }

    /**
     * Redraws everything, since the mode changes what each item shows.
     */
    public void setModeFHandler(Mode mode) {
        modeFHandler = mode;
        notifyDataSetChanged();
    }


    public boolean isListView() {
        return mIsListView;
    }

    // Ads are shown at position 3 and wherever (position + 4) is a multiple of 6
    @Override
    public int getItemViewType(int position) {
        // Position 0 is always a file item.
        if (position == 0) {
            return ITEM_VIEW_TYPE;
        } else if (position == 3) {
            return NATIVE_AD_VIEW_TYPE;
        } else if (position > 3 && (position + 4) % 6 == 0) {
            return NATIVE_AD_VIEW_TYPE;
        } else {
            return ITEM_VIEW_TYPE;
        }
    }

    // Holds the views of a file row or grid cell and sizes them for the current view mode
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private View parent;
        private ImageView icon, check;
        private TextView name, describe;
        private ImageView next;

        public MyViewHolder(View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent_file);
            icon = itemView.findViewById(R.id.iv_icon);
            check = itemView.findViewById(R.id.iv_checking);
            name = itemView.findViewById(R.id.tv_name);

            // The arrow and description exist only in list layouts; in grid holders they stay
            // null, and the binding code checks mIsListView before using them.
            if (mIsListView) {
                next = itemView.findViewById(R.id.iv_next);
                describe = itemView.findViewById(R.id.tv_describe);
            }

            setLayoutByViewMode();
        }

        /**
         * Scales the inflated layout for the current ViewMode: grid cells get absolute sizes from
         * the screen width, while list rows scale their existing sizes.
         */
        private void setLayoutByViewMode() {
            float sizeFactor = 0.0f;
            int colPerRow = 0;
            int[] screenSize = AppUtils.getScreenSize(mContext);

            switch (mViewMode) {
                case LIST_SMALL:
                    sizeFactor = 0.85f;
                    break;
                case LIST_NORMAL:
                    sizeFactor = 1f;
                    break;
                case LIST_LARGE:
                    sizeFactor = 1.15f;
                    break;
                case GRID_SMALL:
                    sizeFactor = 0.85f;
                    colPerRow = screenSize[0] / COLS_SMALL;
                    break;
                case GRID_NORMAL:
                    sizeFactor = 1;
                    colPerRow = screenSize[0] / COLS_NORMAL;
                    break;
                case GRID_LARGE:
                    sizeFactor = 1.15f;
                    colPerRow = screenSize[0] / COLS_LARGE;
                    break;
            }

            // Grid cells are 1.5 times as tall as wide; on a 1080 px wide screen GRID_NORMAL gives
            // 216 × 324, with a 129 px icon (324 × 1 × 0.4).
            int len = (int) (colPerRow * 1.5f);
            boolean isGridView = colPerRow > 0;
            // sizeFactor stays 0 only when no case matched, and then nothing is resized.
            boolean isDoNotResize = Float.compare(sizeFactor, 0.0f) == 0;
            if (isDoNotResize) return;

            if (isGridView) {
                parent.getLayoutParams().width = colPerRow;
                parent.getLayoutParams().height = len;
                parent.requestLayout();

                icon.getLayoutParams().width = icon.getLayoutParams().height = (int) (len * sizeFactor * 0.4f);
                icon.requestLayout();

                changeSizeImageView(sizeFactor, check);
                changeSizeTextView(sizeFactor, name);
            } else {
                // List rows scale the icon, arrow and checkbox params, the text sizes and the row
                // height by the same factor.
                changeSizeImageView(sizeFactor, icon, next, check);

                changeSizeTextView(sizeFactor, name, describe);
                changeHeightSizeParentView(sizeFactor, parent);
            }

        }

        /**
         * Multiplies the current layout height in place, so it relies on the height from the
         * inflated layout.
         */
        private void changeHeightSizeParentView(float sizeFactor, View parent) {
            if (parent == null || Float.compare(sizeFactor, 0) <= 0) return;

            ViewGroup.LayoutParams params = parent.getLayoutParams();
            params.height = (int) (params.height * sizeFactor);
            parent.requestLayout();
        }

        private void changeSizeTextView(float sizeFactor, TextView... textViews) {
            if (textViews == null || textViews.length <= 0 || Float.compare(sizeFactor, 0) <= 0) return;

            for (TextView textView : textViews) {
                // getTextSize is in pixels, so it is set back with COMPLEX_UNIT_PX; a scaled-pixel
                // unit would apply density scaling a second time.
                float textSize = textView.getTextSize();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * sizeFactor);
                textView.requestLayout();
            }
        }

        private void changeSizeImageView(float sizeFactor, ImageView... imageViews) {
            if (imageViews == null || imageViews.length <= 0 || Float.compare(sizeFactor, 0) <= 0) return;

            for (ImageView imgView : imageViews) {
                ViewGroup.LayoutParams params = imgView.getLayoutParams();
                // Scales the width and height from the inflated layout in place; casting
                // truncates, so 48 × 0.85 = 40.8 becomes 40.
                params.width = (int) (params.width * sizeFactor);
                params.height = (int) (params.height * sizeFactor);
                imgView.requestLayout();
            }
        }
    }

    /**
     * The view holder for native ads. All of the methods are the same as the ViewHolder defined above.
     */
    class NativeAdsViewHolder extends MyViewHolder {
        /**
         * The ad container, filled by populateNativeAdView or hidden when there are no ads.
         */
        UnifiedNativeAdView adView;

        NativeAdsViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }


    /**
     * onItemFileClicked is called after a debounced tap or a long press in WAIT;
     * onItemFileLongClicked is called only when a long press enters WAIT.
     */
    public interface OnFileAdapterListener {
        void onItemFileClicked(int position, FileItem fileItem);

        void onItemFileLongClicked(int position, FileItem fileItem);
    }

    /**
     * WAIT is the selection mode with visible checkboxes; NONE and PROCESS look the same, but a
     * long press from PROCESS first clears all checks.
     */
    public enum Mode {
        NONE, WAIT, PROCESS
    }

    /**
     * The ordinals are saved in preferences and read back by index, so reordering these constants
     * changes what saved values mean.
     */
    public enum ViewMode {
        LIST_SMALL,
        LIST_NORMAL,
        LIST_LARGE,
        GRID_SMALL,
        GRID_NORMAL,
        GRID_LARGE
    }
}
