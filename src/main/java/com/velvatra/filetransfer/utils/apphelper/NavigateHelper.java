/*
 * Wires the activity's navigation drawer: it looks up the drawer, its option buttons and a
 * favourites list by id, and sends every option click to a single OnNavigateHelperListener by view
 * id. It also opens and closes the drawer on its start side. A click that comes sooner than
 * Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS after the last accepted one is dropped. The
 * favourites list is filled from FavoriteDb and toggled through mIsListShown; while
 * DISABLE_FAVOURITE_NAV is true, the list and its arrow are hidden at setup. The constructor needs
 * all these views already present in the activity's layout.
 */
package com.velvatra.filetransfer.utils.apphelper;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.adapters.FavouriteAdapter;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.Contants;
import com.velvatra.filetransfer.utils.UXUtils;
import com.velvatra.filetransfer.utils.db.FavoriteDb;

import java.util.ArrayList;

public class NavigateHelper implements View.OnClickListener, FavouriteAdapter.OnFavouriteAdapterListener {

    private View btnLanguage;
    private View btnHome;
    private View btnSecurity;
    private View btnTheme;
    private View btnAudios;
    private View btnImages;
    private View btnDocs;
    private View btnVideos;
    private View btnApks;
    private View btnPCFileTranfer;
    private View btnFavorite;
    private View btnRecycleBin;
    private View btnDownloads;
    private View btnFeedback;
    private View btnRateApps;
    private View btnShareApps;
    private View btnVersion;
    private DrawerLayout drawerLayout;

    private AppCompatActivity mActivity = null;
    private Resources mResources = null;
    private ImageView ivMoreFavourite;
    private RecyclerView mRecyclerView = null;
    private FavouriteAdapter mAdapter = null;
    private ArrayList<FileItem> mList = new ArrayList<>();
    /**
     * Starts false to match the hideList call made during setup; actionFavourite flips it.
     */
    private boolean mIsListShown = false;
    private OnNavigateHelperListener listener = null;
    /**
     * elapsedRealtime of the last accepted click. It starts at 0, so the first click passes unless
     * the device has been up for less than the threshold.
     */
    private long mLastClickTime;

    /**
     * initNavigationbar must run first, because setClicks uses the views it looks up.
     */
    public NavigateHelper(AppCompatActivity activity) {
        mActivity = activity;
        mResources = mActivity.getResources();
        initNavigationbar();
        setClicks();
    }

    private void setClicks() {
        btnLanguage.setOnClickListener(this);
        btnHome.setOnClickListener(this);
        btnSecurity.setOnClickListener(this);
        btnTheme.setOnClickListener(this);
        btnAudios.setOnClickListener(this);
        btnImages.setOnClickListener(this);
        btnDocs.setOnClickListener(this);
        btnVideos.setOnClickListener(this);
        btnApks.setOnClickListener(this);
        btnPCFileTranfer.setOnClickListener(this);
        btnFavorite.setOnClickListener(this);
        btnRecycleBin.setOnClickListener(this);
        btnDownloads.setOnClickListener(this);
        btnFeedback.setOnClickListener(this);
        btnRateApps.setOnClickListener(this);
        btnShareApps.setOnClickListener(this);
        btnVersion.setOnClickListener(this);
    }

    private void initNavigationbar() {
        drawerLayout = mActivity.findViewById(R.id.drawer);
        btnLanguage = mActivity.findViewById(R.id.btn_set_language);
        btnHome = mActivity.findViewById(R.id.btn_home);
        btnSecurity = mActivity.findViewById(R.id.btn_security);
        btnTheme = mActivity.findViewById(R.id.btn_theme);
        btnAudios = mActivity.findViewById(R.id.btn_audios);
        btnImages = mActivity.findViewById(R.id.btn_images);
        btnDocs = mActivity.findViewById(R.id.btn_docs);
        btnVideos = mActivity.findViewById(R.id.btn_videos);
        btnApks = mActivity.findViewById(R.id.btn_apks);
        btnPCFileTranfer = mActivity.findViewById(R.id.btn_pc_file_tranfer);
        btnFavorite = mActivity.findViewById(R.id.btn_favorite);
        btnRecycleBin = mActivity.findViewById(R.id.btn_recycle_bin);
        btnDownloads = mActivity.findViewById(R.id.btn_downloads);
        btnFeedback = mActivity.findViewById(R.id.btn_feedback);
        btnRateApps = mActivity.findViewById(R.id.btn_rate_apps);
        btnShareApps = mActivity.findViewById(R.id.btn_share_apps);
        btnVersion = mActivity.findViewById(R.id.btn_version);

        ivMoreFavourite = mActivity.findViewById(R.id.iv_more_favourite);
        mRecyclerView = mActivity.findViewById(R.id.rv_favourite_bookmark);
        initFavouriteAdapter();

        // The favourites list starts collapsed, and the flag below also hides its arrow.
        hideList();
        if (DISABLE_FAVOURITE_NAV) {
            ivMoreFavourite.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    private void showList(boolean show) {
        mRecyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A vertical list that is not reversed, over mList. The arrow is turned -90 degrees to match
     * the collapsed state.
     */
    private void initFavouriteAdapter() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                mActivity,
                LinearLayoutManager.VERTICAL,
                false
        );
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new FavouriteAdapter(mActivity, mList).setListener(this);
        mRecyclerView.setAdapter(mAdapter);
        correctDownArrow();
    }

    private void correctDownArrow() {
        UXUtils.rotateImageView(ivMoreFavourite, -90);
    }

    /**
     * mList is replaced by a new list from FavoriteDb, so the adapter has to be given it through
     * setList to show the new entries.
     */
    private void loadFavourite() {
        showList(true);
        mList = FavoriteDb.getAll();
        mAdapter.setList(mList);
    }

    /**
     * Returns true only when the drawer was open and a close was started. It returns false when
     * there is no drawer or it is already closed.
     */
    public boolean closeNavigationLayout() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when there is no drawer or it is already open.
     */
    public void openNavigationBar() {
        if (drawerLayout != null) {
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }


    /**
     * Example with threshold T: a click at 1000 ms is accepted; a click at 1000+T-1 ms is dropped
     * and does not move mLastClickTime, so the wait is always counted from the last accepted
     * click. Accepted clicks pass only the view id on.
     */
    @Override
    public void onClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        int id = view.getId();

        if (listener != null) {
            listener.onNavigateOptClicked(id);
        }
    }

    /**
     * While true, the favourites arrow and list are set to GONE during setup.
     */
    public static final boolean DISABLE_FAVOURITE_NAV = true;

    /**
     * Flips the shown flag, then either collapses the list or reloads it from FavoriteDb, and
     * turns the arrow to match the new state.
     */
    private void actionFavourite() {
        mIsListShown = !mIsListShown;
        if (!mIsListShown) {
            hideList();
        } else {
            loadFavourite();
        }
        UXUtils.flipVerticallyView(ivMoreFavourite, mIsListShown);
    }

    /**
     * Collapses the favourites list only if it is open, so calling this on a closed list changes
     * nothing.
     */
    public void resetFavourtie() {
        if (mIsListShown) {
            actionFavourite();
        }
    }

    private void hideList() {
        showList(false);
    }

    public interface OnNavigateHelperListener {
        void onNavigateOptClicked(int id);

        void onItemFavouriteClicked(FileItem item, boolean isFavourite);
    }

    public NavigateHelper setListener(OnNavigateHelperListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The adapter position is dropped, and the item is always reported with isFavourite set to
     * true.
     */
    @Override
    public void onItemFavouriteClicked(int position, FileItem item) {
        if (listener !=null) {
            listener.onItemFavouriteClicked(item,true);
        }

    }
}
