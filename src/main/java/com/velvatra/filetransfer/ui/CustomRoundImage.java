/*
 * An image view that clips everything it draws to a rounded rectangle covering the whole view,
 * with 15 px corners. Every constructor calls init, which creates the Path and Paint once so that
 * onDraw allocates no new objects.
 */
package com.velvatra.filetransfer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomRoundImage extends AppCompatImageView {

    private Path path;
    private Paint paint;
    /**
     * Raw pixels, not scaled by screen density, used for both the x and the y radius.
     */
    private float radius = 15;
    private RectF rect = new RectF();

    public CustomRoundImage(Context context) {
        super(context);

        init();
    }

    public CustomRoundImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CustomRoundImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        path = new Path();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Tạo hình chữ nhật với bo góc
        rect.set(0, 0, getWidth(), getHeight());
        // Rebuilt on every draw because the view size can change; reset keeps old shapes from
        // piling up in the path.
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip must come before super.onDraw; clipping afterwards would leave the corners
        // square.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
