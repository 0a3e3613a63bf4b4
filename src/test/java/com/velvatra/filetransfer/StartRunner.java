package com.velvatra.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.filetransfer.adapters.ShortcutsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hoststubs.AndroidKeyStoreProvider;
import hoststubs.MediaStoreProvider;

/**
 * Starts the app the way the launcher does (splash, then the main screen) with a few real files on
 * external storage, saves a screenshot to target/start-screen.png and prints the visible texts.
 * Run with: mvn test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartRunner {

    private static final long SETTLE_TIMEOUT_MS = 20000;
    private static final int STABLE_ROUNDS = 10;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // A few real files for the media index and the downloads tile.
        File root = Environment.getExternalStorageDirectory();
        // As on a device, the public folders (Download, ...) are on the primary storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        writePicture(new File(root, Environment.DIRECTORY_DCIM + "/Camera/photo.png"));
        write(new File(root, Environment.DIRECTORY_MUSIC + "/song.mp3"), new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        write(new File(root, Environment.DIRECTORY_DOCUMENTS + "/report.pdf"), "%PDF-1.4\n%%EOF\n".getBytes());
        write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt"),
                "downloaded\n".getBytes());

        // The host's parts: storage permissions, the media index and the key store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AndroidKeyStoreProvider.install();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash moves on 1000 ms after start when no ad is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash started nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View decor = main.getWindow().getDecorView();
        settle(decor);

        File png = saveScreenshot(decor, new File("target/start-screen.png"));
        System.out.println("StartRunner: screenshot " + png.getAbsolutePath());
        for (String text : visibleTexts(decor)) {
            System.out.println("StartRunner: text: " + text);
        }

        RecyclerView tiles = findShortcuts(decor);
        assertNotNull("no shortcut tiles shown", tiles);
        assertTrue("no shortcut tiles shown", tiles.getAdapter().getItemCount() > 0 && tiles.getChildCount() > 0);
    }

    /**
     * Runs the main looper, with short sleeps for the background AsyncTasks, until nothing is
     * pending and the visible texts stop changing (bounded).
     */
    private static void settle(View decor) throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        List<String> last = null;
        int stable = 0;
        while (System.currentTimeMillis() < end && stable < STABLE_ROUNDS) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            List<String> texts = visibleTexts(decor);
            if (texts.equals(last) && shadowOf(Looper.getMainLooper()).isIdle()) {
                stable++;
            } else {
                stable = 0;
            }
            last = texts;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static RecyclerView findShortcuts(View view) {
        if (!view.isShown()) return null;
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof ShortcutsAdapter) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findShortcuts(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static File saveScreenshot(View decor, File out) throws IOException {
        int width = decor.getWidth();
        int height = decor.getHeight();
        if (width <= 0 || height <= 0) {
            // not laid out by the window yet: use the screen size
            DisplayMetrics metrics = decor.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    private static void writePicture(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x33, 0x99, 0xcc));
        file.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        }
    }
}
