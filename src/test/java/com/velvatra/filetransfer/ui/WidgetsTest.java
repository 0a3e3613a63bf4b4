/*
 * Checks two custom views by measuring and drawing them under Robolectric, and checks the ad list
 * by adding stub ads and destroying them. The round image is drawn into a 60 by 60 bitmap and its
 * pixels are read. The scroll view is measured with tall and short content, under unbounded and
 * fixed parent heights.
 */
package com.velvatra.filetransfer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyraro.core.PreloadNativeAdsList;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.velvatra.filetransfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The widgets CustomRoundImage and MaxHeightScrollView, and PreloadNativeAdsList.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Robolectric's application context, used to build and inflate every view here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundImageClipsItsCorners() {
        CustomRoundImage image = new CustomRoundImage(context);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        // Measure and layout give the view 60 by 60 bounds before it draws.
        image.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 60, 60);
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));

        // Corner pixels are transparent while the centre and the middle of the top edge are red,
        // so only the corners are clipped.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(59, 59));
        assertEquals(Color.RED, bitmap.getPixel(30, 30));
        assertEquals(Color.RED, bitmap.getPixel(30, 0));
    }

    @Test
    public void scrollViewStopsAtItsMaxHeight() {
        MaxHeightScrollView scroll = (MaxHeightScrollView) LayoutInflater.from(context)
                .inflate(R.layout.dialog_details_file, null);
        ViewGroup container = scroll.findViewById(R.id.info_container);
        View content = new View(context);
        container.addView(content, new ViewGroup.LayoutParams(100, 5000));
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);

        scroll.measure(width, unbounded);
        // The cap is 320 dp in pixels, rounded: at density 1 it is 320 and at density 2 it is 640,
        // both below the 5000 of the content.
        int maxHeight = Math.round(320 * context.getResources().getDisplayMetrics().density);
        assertEquals(maxHeight, scroll.getMeasuredHeight());

        // Shorter content keeps its own height, even when the parent offers more.
        content.getLayoutParams().height = 50;
        // The parent offers an exact 2000, but the view still measures only as tall as its child.
        scroll.measure(width, View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        int own = scroll.getChildAt(0).getMeasuredHeight();
        assertTrue(own < maxHeight);
        assertEquals(own, scroll.getMeasuredHeight());

        // Made in code, it stops at the default 200 px.
        scroll = new MaxHeightScrollView(context);
        content = new View(context);
        content.setMinimumHeight(5000);
        scroll.addView(content);
        scroll.measure(width, unbounded);
        assertEquals(200, scroll.getMeasuredHeight());
    }

    @Test
    public void destroyDestroysEveryAdAndEmptiesTheList() {
        PreloadNativeAdsList ads = PreloadNativeAdsList.getInstance();
        // getAll returns the list itself: it grows with add and is empty after destroy without
        // being fetched again.
        List<UnifiedNativeAd> all = ads.getAll();
        Ad first = new Ad();
        Ad second = new Ad();
        ads.add(first);
        ads.add(second);
        assertEquals(2, all.size());
        assertEquals(second, ads.get(1));

        ads.destroy();
        // Each ad is destroyed exactly once.
        assertEquals(1, first.destroyed);
        assertEquals(1, second.destroyed);
        assertTrue(all.isEmpty());
    }

    /**
     * Counts destroy calls; the other overrides just return null.
     */
    private static class Ad extends UnifiedNativeAd {
        int destroyed;

        @Override
        public void destroy() {
            destroyed++;
        }

        @Override
        public String getHeadline() {
            return null;
        }

        @Override
        public String getCallToAction() {
            return null;
        }

        @Override
        public NativeAd.Image getIcon() {
            return null;
        }

        @Override
        public Double getStarRating() {
            return null;
        }

        @Override
        public String getAdvertiser() {
            return null;
        }
    }
}
