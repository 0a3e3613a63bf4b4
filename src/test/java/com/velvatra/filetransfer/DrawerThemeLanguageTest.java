/*
 * Drives the app from its start screen through the navigation drawer, the theme colour picker and
 * the language choice, checking what each leaves on screen and what survives a fresh start, then
 * checks UXUtils' colour arithmetic directly. The drawer helpers chain together: openDrawer taps
 * the toolbar's navigation button and waits for the slide, and drawerButton uses it to tap one
 * drawer entry and then confirms the drawer closed again. The primary colour lives in a static
 * field that outlasts each test, so an @After hook puts it back to the default. Started activities
 * and dialogs are read from Robolectric's shadows rather than by launching real screens.
 */
package com.velvatra.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.filetransfer.activities.ColorPickerActivity;
import com.velvatra.filetransfer.activities.FTPServerActivity;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.Contants;
import com.velvatra.filetransfer.utils.UXUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * From the app's start: the drawer, the theme colour, the language; then
 * UXUtils' colour rules.
 */
public class DrawerThemeLanguageTest extends AppTest {

    /**
     * The colour the app starts with; the picker marks it at position 0, and the theme test
     * expects it in the picker's intent before any choice is made.
     */
    private static final int DEFAULT_COLOR = 0xFF1976D2;
    /**
     * Being light, this colour makes the recoloured screen use dark status bar icons, which
     * assertRecoloured checks.
     */
    private static final int ORANGE = 0xFFF57C00; // the picker's 11th colour, a light one

    /**
     * Without this reset, the colour chosen in one test would carry into the next, because the
     * field is static and lives for the whole process.
     */
    @After
    public void resetColor() {
        AppUtils.COLOR_PRIMARY_APP = DEFAULT_COLOR; // a static, kept between tests here
    }

    /** Runs the drawer's slide, as a device's frames would. */
    private static void settle(DrawerLayout drawer) {
        // Each computeScroll call moves the drawer's slide on by the clock time that has passed.
        // Seven steps of 100 ms give 700 ms of slide, and a final idle runs whatever was posted
        // once it ends.
        for (int frame = 0; frame < 7; frame++) {
            idleFor(100);
            drawer.computeScroll();
        }
        idle();
    }

    /** Opens the drawer with the toolbar's navigation button. */
    private static DrawerLayout openDrawer(Activity main) {
        // The navigation button is found as an ImageButton among the toolbar's touchables, and
        // every such button is clicked. The assertion that follows fails if none of them opened
        // the drawer.
        for (View view : main.findViewById(R.id.toolbar).getTouchables()) {
            if (view instanceof ImageButton) {
                click(view);
            }
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    /** Taps a drawer button in the open drawer and sees the drawer close. */
    private static void drawerButton(Activity main, int id) {
        // The drawer is opened fresh each time, so a button can be tapped right after another one
        // has closed it.
        DrawerLayout drawer = openDrawer(main);
        click(main.findViewById(id));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void everyDrawerButtonReachesItsResult() throws Exception {
        // The five files sit in the folders the category lists read from. Download/p.apk therefore
        // shows up both under APK and under Downloads in the table below.
        for (String path : new String[]{"DCIM/a.jpg", "Music/s.mp3", "Movies/v.mp4", "Download/p.apk", "Docs/d.pdf"}) {
            write(new File(storage, path), path);
        }
        MainActivity main = startApp();

        // Back closes the drawer first.
        DrawerLayout drawer = openDrawer(main);
        // With the drawer open, Back must only close it; isFinishing stays false, so the activity
        // itself is not closed.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        // Each row holds the drawer button, the expected shortcut title and the expected list of
        // names. Favourites and the recycle bin are expected empty, since nothing has been added
        // to either.
        Object[][] lists = {{R.id.btn_images, "Images", "[a.jpg]"}, {R.id.btn_audios, "Audio", "[s.mp3]"},
                {R.id.btn_videos, "Videos", "[v.mp4]"}, {R.id.btn_apks, "APK", "[p.apk]"},
                {R.id.btn_docs, "Documents", "[d.pdf]"}, {R.id.btn_downloads, "Downloads", "[p.apk]"},
                {R.id.btn_favorite, "Favourites", "[]"}, {R.id.btn_recycle_bin, "Recycle bin", "[]"}};
        for (Object[] list : lists) {
            drawerButton(main, (Integer) list[0]);
            assertEquals(list[1], text(main, R.id.tv_name_shortcut));
            assertEquals(list[2], shownNames(main).toString());
            // Going back home between rows starts each list from the home layout rather than from
            // the previous list.
            drawerButton(main, R.id.btn_home);
            assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home).getVisibility());
        }

        // Activities started by the app are only recorded by the shadow and never launched, so
        // each one is read with getNextStartedActivity straight after its button is tapped.
        drawerButton(main, R.id.btn_pc_file_tranfer);
        assertEquals(FTPServerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        drawerButton(main, R.id.btn_security);
        assertEquals(main.getString(R.string.ftp_password_title),
                ((TextView) latestDialog().findViewById(R.id.textView1)).getText().toString());
        latestDialog().dismiss();

        drawerButton(main, R.id.btn_feedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@velvatra.com", mail.getDataString());
        assertEquals("File Manager & Transfer 1.0 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        drawerButton(main, R.id.btn_rate_apps);
        assertEquals("market://details?id=com.velvatra.filetransfer",
                shadowOf(main).getNextStartedActivity().getDataString());

        drawerButton(main, R.id.btn_share_apps);
        // The share button starts a chooser, so the real send intent is unwrapped from its
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String store = "https://play.google.com/store/apps/details?id=com.velvatra.filetransfer";
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));

        // This opens a dialog and starts no activity, so its message is read instead.
        drawerButton(main, R.id.btn_version);
        assertEquals("Version 1.0", dialogMessage());

        // No store app: the store's web page opens instead.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(store));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        // Name and packageName are both set to the same placeholder, which is enough for the
        // package manager to resolve the web intent.
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        drawerButton(main, R.id.btn_rate_apps);
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void chosenColourRecoloursTheScreenAndStaysAtTheNextStart() {
        MainActivity main = startApp();
        drawerButton(main, R.id.btn_theme);
        // The picker is started for a result, so it is read from getNextStartedActivityForResult;
        // the plain started list would not include it.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ColorPickerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(DEFAULT_COLOR, started.getIntExtra(Contants.EXTRA_CURRENT_COLOR_PICKER, 0));

        // The picker is built from the very intent the main screen sent, so it opens with the
        // extras the main screen passed.
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, started).setup().get();
        RecyclerView colors = picker.findViewById(R.id.rv_colors);
        assertEquals(View.VISIBLE, colors.getChildAt(0).findViewById(R.id.iv_checked).getVisibility());
        // Row 10 is the eleventh colour, ORANGE. Only row 0, the current colour, shows the check
        // mark before the tap.
        assertEquals(View.GONE, colors.getChildAt(10).findViewById(R.id.iv_checked).getVisibility());
        click(colors.getChildAt(10));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not pass the picker's result back by itself, so it is handed to the
        // main screen here with the same request intent.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();

        assertEquals(ORANGE, AppUtils.COLOR_PRIMARY_APP);
        assertRecoloured(main, ORANGE);
        assertEquals(ORANGE, background(main, R.id.layout_label_shortcut));
        assertEquals(ORANGE, background(main, R.id.scroll_path));
        assertEquals(new PorterDuffColorFilter(ORANGE, PorterDuff.Mode.MULTIPLY),
                ((ImageView) main.findViewById(R.id.image)).getColorFilter());

        // A new process starts with the default, then the kept colour comes back.
        AppUtils.COLOR_PRIMARY_APP = DEFAULT_COLOR;
        // The field was put back to the default by hand just before, so any orange shown now must
        // come from the stored choice.
        MainActivity again = startApp();
        assertRecoloured(again, ORANGE);
        drawerButton(again, R.id.btn_theme);
        Intent next = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(ORANGE, next.getIntExtra(Contants.EXTRA_CURRENT_COLOR_PICKER, 0));
        // Besides the colour, the stored choice also carries the picker position, so the next
        // picker can mark row 10.
        assertEquals(10, next.getIntExtra(Contants.EXTRA_CURRENT_POSITION_PICKER, 0));
    }

    /**
     * This only works for views whose background is a ColorDrawable; any other background would
     * throw a ClassCastException at the cast.
     */
    private static int background(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static void assertRecoloured(MainActivity main, int color) {
        assertEquals(color, background(main, R.id.toolbar));
        // The status bar gets the darker shade, not the colour itself; getColorDarker is checked
        // on its own in colourRules.
        assertEquals(UXUtils.getColorDarker(color), main.getWindow().getStatusBarColor());
        // dark icons on a light colour
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, main.getWindow().getDecorView().getSystemUiVisibility());
        // Only the first shortcut tile is checked. Its icon background is tinted with SRC_IN, so
        // the drawable's shape is filled with the chosen colour.
        ImageView icon = ((RecyclerView) main.findViewById(R.id.rv_shortcuts)).getChildAt(0).findViewById(R.id.iv_icon);
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), icon.getBackground().getColorFilter());
    }

    @Test
    public void vietnameseIsKeptAndShownOnEveryScreen() {
        // The main screen is started the way a user would start it: the splash is given its 1500
        // ms, and the intent it fired is then used to build the main activity. The controller is
        // kept so the activity it holds can be read again after recreate().
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1500);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        MainActivity main = controller.get();
        assertEquals("Images", text(main, R.id.tv_title));

        drawerButton(main, R.id.btn_set_language);
        ListView languages = latestDialog().getListView();
        assertEquals("Tiếng Việt", languages.getAdapter().getItem(1));
        // Before any choice, row 0 is checked. Row 1 is then clicked, with 1 also passed as the
        // item id.
        assertEquals(0, languages.getCheckedItemPosition());
        languages.performItemClick(null, 1, 1);
        idle();
        // recreate() gave a new main screen.
        MainActivity vi = controller.get();
        // The new activity instance shows that the language is applied by recreating the screen,
        // not by editing the old views.
        assertTrue(vi != main);
        assertEquals("Hình ảnh", text(vi, R.id.tv_title));
        assertEquals("Giao diện", text(vi, R.id.btn_theme));

        // Kept: the next start, and the other screens, speak Vietnamese too.
        MainActivity again = startApp();
        assertEquals("Trang chủ", text(again, R.id.btn_home));
        drawerButton(again, R.id.btn_theme);
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        // A second activity reads the kept language as well, not just the main screen.
        assertEquals("Chọn màu", ((Toolbar) picker.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void colourRules() {
        // Weighted luma: green is light, blue dark; mid grey 128 is light, 127 dark.
        assertFalse(UXUtils.isColorDark(0xFF00FF00));
        // 0x80 is 128 on each channel and is not dark, while 0x7F (127) is. Grey therefore shows
        // the cut-off lying between 127 and 128.
        assertFalse(UXUtils.isColorDark(0xFF808080));
        assertTrue(UXUtils.isColorDark(0xFF7F7F7F));
        assertTrue(UXUtils.isColorDark(0xFF0000FF));
        // 80 %, rounded, alpha kept.
        assertEquals(0x80CCCC51, UXUtils.getColorDarker(0x80FFFF65));
        // Brighter is capped at 255.
        assertEquals(0xFFFF9600, UXUtils.manipulateColor(0xFFC86400, 1.5f));
    }
}
