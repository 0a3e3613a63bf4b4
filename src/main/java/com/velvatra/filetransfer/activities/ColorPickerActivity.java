/*
 * Shows the theme colours as a four-column grid and returns the one the user taps to the calling
 * activity. The colours are read once from the theme_colors array resource into mColors, and the
 * position passed in marks which cell shows the check mark. The anonymous adapter reads mColors
 * and mCurrentPosition on each bind. A tap on any cell goes to choose, which puts that colour and
 * its index in the result intent and closes the screen, so the caller receives both values
 * together.
 */
package com.velvatra.filetransfer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.Contants;

/**
 * A grid of the theme colours with the current one marked. The chosen colour and its position go
 * back in EXTRA_CURRENT_COLOR_PICKER and EXTRA_CURRENT_POSITION_PICKER.
 */
public class ColorPickerActivity extends AppCompatActivity {

    /**
     * Resolved colour values in resource order; the index in this array is the position sent back
     * to the caller.
     */
    private int[] mColors;
    /**
     * Index of the cell drawn with the check mark; it is read from the intent and not changed
     * while the screen is open.
     */
    private int mCurrentPosition;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppUtils.wrapLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_color);
        toolbar.setBackgroundColor(getIntent().getIntExtra(Contants.EXTRA_CURRENT_COLOR_PICKER, AppUtils.COLOR_PRIMARY_APP));

        // Each array entry is resolved to a colour; an entry that is not a colour gets
        // COLOR_PRIMARY_APP instead.
        TypedArray array = getResources().obtainTypedArray(R.array.theme_colors);
        mColors = new int[array.length()];
        for (int i = 0; i < mColors.length; i++) {
            mColors[i] = array.getColor(i, AppUtils.COLOR_PRIMARY_APP);
        }
        // The TypedArray has to be recycled once all the colours have been copied into mColors.
        array.recycle();
        // With no position in the intent, the first colour in the grid is the one marked.
        mCurrentPosition = getIntent().getIntExtra(Contants.EXTRA_CURRENT_POSITION_PICKER, 0);

        RecyclerView rvColors = findViewById(R.id.rv_colors);
        rvColors.setLayoutManager(new GridLayoutManager(this, 4));
        rvColors.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                holder.itemView.findViewById(R.id.view_color).setBackgroundColor(mColors[position]);
                ImageView ivChecked = holder.itemView.findViewById(R.id.iv_checked);
                // Tints the check icon solid white so it shows over the cell's background colour.
                ivChecked.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                ivChecked.setVisibility(position == mCurrentPosition ? View.VISIBLE : View.GONE);
                // The listener captures the position at bind time, so a tap on the cell reports
                // the index of the colour drawn in it.
                holder.itemView.setOnClickListener(v -> choose(position));
            }

            @Override
            public int getItemCount() {
                return mColors.length;
            }
        });
    }

    /**
     * The caller reads both extras from the RESULT_OK intent; pressing back returns no data.
     */
    private void choose(int position) {
        Intent data = new Intent();
        data.putExtra(Contants.EXTRA_CURRENT_COLOR_PICKER, mColors[position]);
        data.putExtra(Contants.EXTRA_CURRENT_POSITION_PICKER, position);
        setResult(RESULT_OK, data);
        finish();
    }
}
