package com.velvatra.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.filetransfer.adapters.FileAdapter;
import com.velvatra.filetransfer.models.FileItem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hoststubs.AndroidKeyStoreProvider;
import hoststubs.MediaStoreProvider;

/**
 * Base of the tests that run the app from its start: the host's parts (storage permissions, the
 * media index, the key store) are in place, and AsyncTasks run at once so each idle() settles the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    protected Application app;
    protected File storage;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        // As on a device, the public folders (Download, ...) are on the primary storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AndroidKeyStoreProvider.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Starts the app as the launcher does: the splash, then the main screen it opens.
     */
    protected MainActivity startApp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run, past the adapters' 300 ms double-tap guard too. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void click(View view) {
        idleFor(400);
        view.performClick();
        idle();
    }

    protected static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    protected static RecyclerView fileList(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** The names of the file list's rows, in their order. */
    protected static List<String> shownNames(Activity activity) {
        List<String> names = new ArrayList<>();
        for (FileItem item : ((FileAdapter) fileList(activity).getAdapter()).getAllFiles()) {
            names.add(item.getName());
        }
        return names;
    }

    /** The row showing the given name (a tap or long press on it goes to its parent_file). */
    protected static View row(Activity activity, String name) {
        RecyclerView list = fileList(activity);
        int position = shownNames(activity).indexOf(name);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.parent_file);
    }

    protected static void tapRow(Activity activity, String name) {
        click(row(activity, name));
    }

    protected static void longPressRow(Activity activity, String name) {
        idleFor(400);
        row(activity, name).performLongClick();
        idle();
    }

    /** Clicks the bottom bar's button at this index. */
    protected static void clickBar(Activity activity, int index) {
        RecyclerView bar = activity.findViewById(R.id.rv_fhandler);
        idle();
        click(bar.findViewHolderForAdapterPosition(index).itemView);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        return ((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void clickDialog(int whichButton) {
        click(latestDialog().getButton(whichButton));
    }
}
