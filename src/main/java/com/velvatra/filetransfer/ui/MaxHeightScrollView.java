/*
 * A ScrollView that caps its own height. The cap is the maxHeight value read from XML attributes,
 * or 200 px, and it is passed to the parent measure as an AT_MOST limit. Content shorter than the
 * cap wraps to its own height, and taller content scrolls inside the cap.
 */
package com.velvatra.filetransfer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.velvatra.filetransfer.R;

public class MaxHeightScrollView extends ScrollView {

    /**
     * Height cap in pixels, read by onMeasure on every measure pass.
     */
    private int maxHeight = 200;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            // When the maxHeight attribute is absent, or the view is made in code, the height
            // falls back to 200 px.
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, 200); // Default value: 200
            // Returns the TypedArray for reuse; it must come after the value is read.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced, not combined: with maxHeight 300 and a parent
        // offering EXACTLY 500, the view still measures at most 300 px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
