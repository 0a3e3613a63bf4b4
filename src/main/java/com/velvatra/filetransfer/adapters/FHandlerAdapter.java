/*
 * Shows FHandlerItem rows, each an icon and a label, and passes a tap on a row to a registered
 * listener along with the row's position, its item and its view as an anchor. Binding tints the
 * row at position 0 (equal to PASTE) with the app's primary color and tints every other row black.
 * All rows share one click timestamp, so taps are debounced across the whole list. The public int
 * constants name row positions and action ids.
 */
package com.velvatra.filetransfer.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.models.FHandlerItem;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.Contants;

import java.util.ArrayList;

public class FHandlerAdapter extends RecyclerView.Adapter<FHandlerAdapter.MyViewHolder> {
    private static final String TAG = FHandlerAdapter.class.getSimpleName();

    /**
     * Row positions. CANCEL is 2 and MORE is 3, so the numbers do not follow the order of
     * declaration.
     */
    public static final int NONE = -1;
    public static final int PASTE = 0;
    public static final int NEW = 1;
    public static final int MORE = 3;
    public static final int CANCEL = 2;

    public static final int COPY = 0;
    public static final int MOVE = 1;
    public static final int DELETE = 2;

    /**
     * These values come from generated resource ids, so they are not small consecutive numbers
     * like the other groups.
     */
    public static final int EXTRACT = R.id.action_extract;
    public static final int SHARE = R.id.action_share;
    public static final int OPENWITH = R.id.action_open_with;
    public static final int RENAME = R.id.action_rename;
    public static final int DETAILS = R.id.action_details;
    public static final int FAVORITE = R.id.action_add_favorite;

    public static final int FAVOURITE_DELETE = 0;
    public static final int FAVOURITE_OPEN = 1;
    public static final int FAVOURITE_DETAILS = 2;

    public static final int BIN_RESTORE = 0;
    public static final int BIN_DELETE = 1;
    public static final int BIN_DETAILS = 2;

    private Context mContext = null;
    private ArrayList<FHandlerItem> mList = null;
    /**
     * Uptime in ms of the last accepted tap on any row. It starts at 0 and all rows of this
     * adapter share it.
     */
    private long mLastClickTime;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvLabel;
        private ImageView ivIcon;

        public MyViewHolder(View view) {
            super(view);
            tvLabel = view.findViewById(R.id.tv_label);
            ivIcon = view.findViewById(R.id.iv_icon);
        }
    }

    public FHandlerAdapter(Context context, ArrayList<FHandlerItem> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fhandler, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        FHandlerItem item = mList.get(position);
        holder.ivIcon.setImageResource(item.icon);
        holder.tvLabel.setText(item.label);

        int colorFilter;
        // Because the test compares the position with PASTE (0), only the first row gets the app
        // color, whatever its item holds. The chosen color then tints both the icon and the label.
        if (position == PASTE)
            colorFilter = AppUtils.COLOR_PRIMARY_APP;
        else
            colorFilter = ContextCompat.getColor(mContext, android.R.color.black);

        holder.ivIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        holder.tvLabel.setTextColor(colorFilter);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that arrives within Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS of the last
                // accepted one is dropped, so a quick double tap fires the listener once.
                if (SystemClock.elapsedRealtime() - mLastClickTime < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Sends the position and item captured when this row was bound. Nothing is sent
                // while no listener is set.
                if (listener != null)
                    listener.onItemFHandlerClicked(position, item, holder.itemView);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private OnFHandlerAdapterListener listener = null;

    public interface OnFHandlerAdapterListener {
        void onItemFHandlerClicked(int position, FHandlerItem item, View anchor);
    }

    /**
     * Returns this so the call can be chained after the constructor. Passing null stops taps from
     * being reported.
     */
    public FHandlerAdapter setListener(OnFHandlerAdapterListener li) {
        listener = li;
        return this;
    }
}
