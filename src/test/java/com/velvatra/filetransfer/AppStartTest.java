/*
 * Runs the app's start-up screens under Robolectric and checks what a user meets first. The tests
 * cover the home tiles and their counts for files placed in storage, the splash's stored launch
 * count, and the storage-permission flow with its grant, rationale and settings dialogs. Each test
 * builds activities directly and drives permission results and dialog buttons through the helpers
 * of AppTest.
 */
package com.velvatra.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.cyraro.core.PreferenceHelper;
import com.velvatra.filetransfer.models.ShortcutItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/**
 * The splash with its launch count and ad gate, the storage-permission gate, and the
 * home screen's tiles with their counts.
 */
public class AppStartTest extends AppTest {

    /**
     * WRITE comes first and READ second; the request check below expects READ at index 1, and each
     * permission callback below gets its results in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void startShowsTheTilesInTypeOrderWithTheirCounts() throws Exception {
        // Two images go in DCIM and one file each for audio, documents and APK; app.apk sits in
        // Download, so it also makes the Downloads count 1.
        write(new File(storage, "DCIM/a.jpg"), "jpg");
        write(new File(storage, "DCIM/b.png"), "png");
        write(new File(storage, "Music/song.mp3"), "mp3");
        write(new File(storage, "Docs/report.pdf"), "pdf");
        write(new File(storage, "Download/app.apk"), "apk");

        MainActivity main = startApp();

        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home).getVisibility());
        // The tile list is private to MainActivity, so it is read by reflection.
        ArrayList<ShortcutItem> tiles = ReflectionHelpers.getField(main, "mShortcutItems");
        String[] titles = new String[tiles.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tiles.get(i).title;
        }
        assertEquals("[Images, Audio, Videos, APK, Downloads, Documents, Favourites, Games, Recycle bin]",
                java.util.Arrays.toString(titles));
        // images, audio, videos, apks, downloads, documents, favourites
        int[] counts = {2, 1, 0, 1, 1, 1, 0};
        // Only the first seven tiles are counted; Games and Recycle bin have their titles checked
        // above but not their numbers.
        for (int type = 0; type < counts.length; type++) {
            assertEquals(tiles.get(type).title, counts[type], tiles.get(type).numberOf);
        }
        // At least the primary storage gets a row.
        assertTrue(((android.view.ViewGroup) main.findViewById(R.id.layout_storages)).getChildCount() >= 1);
    }

    @Test
    public void launchCountGrowsUntilTheAdIsDue() {
        // Each pass builds a new splash and waits 1.5 s of clock for it to start MainActivity; the
        // stored count ends at 5 after seven launches, so it stops growing once it reaches 5.
        for (int launch = 0; launch < 7; launch++) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idleFor(1500);
            Intent next = shadowOf(splash).getNextStartedActivity();
            // From the fifth launch on the ad is tried; it never loads here and the app goes on.
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
        assertEquals(5, PreferenceHelper.getLaunchAppCount(app));
    }

    @Test
    public void grantedRequestBuildsTheMainScreen() {
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With storage denied, creation asks for the permissions instead of inflating the home
        // screen.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
        assertNull(main.findViewById(R.id.layout_home));

        shadowOf(app).grantPermissions(STORAGE);
        // The grant reaches the activity only through this callback, which then builds the screen.
        main.onRequestPermissionsResult(77, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(main.findViewById(R.id.layout_home));
    }

    @Test
    public void cancellingTheRationaleFinishes() {
        shadowOf(app).denyPermissions(STORAGE);
        for (String permission : STORAGE) {
            // Rationale is on for both, so the explanation dialog is shown instead of a new
            // request.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.granttext), dialogMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void blockedPermissionLeadsToTheSettings() {
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onRequestPermissionsResult(77, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(main.getString(R.string.grantfailed), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.grantsettingtext), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
