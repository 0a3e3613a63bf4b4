/*
 * Drives folder browsing on the primary storage through MainActivity. Tests write files under the
 * Robolectric storage folder, open it from the home screen, and check the rows, the breadcrumb,
 * the back path, file-opening intents, and the sort and view-mode settings that carry over to a
 * newly started activity. Small helpers read the breadcrumb's buttons and pick rows in toolbar
 * dialogs. The last test reaches the activity's PathHelper by reflection and checks its path stack
 * directly.
 */
package com.velvatra.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvatra.filetransfer.utils.apphelper.PathHelper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Browsing folders (breadcrumb, back, refresh, empty folder, path bar), opening
 * files, sort and view modes; then PathHelper's stack rules.
 */
public class BrowseTest extends AppTest {

    /**
     * The first storage row is the primary storage, where every test writes its files.
     */
    private MainActivity openStorage() {
        MainActivity main = startApp();
        click(((ViewGroup) main.findViewById(R.id.layout_storages)).getChildAt(0));
        return main;
    }

    private static ViewGroup bar(MainActivity main) {
        return main.findViewById(R.id.buttons_path);
    }

    /** The breadcrumb's labels, "/" for the root button. */
    private static String crumbs(MainActivity main) {
        // An ImageButton becomes "/" and each Button its label plus "/"; other children are
        // skipped. A root button followed by Top and Sub buttons gives "/Top/Sub/".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bar(main).getChildCount(); i++) {
            View v = bar(main).getChildAt(i);
            b.append(v instanceof ImageButton ? "/" : v instanceof Button ? ((Button) v).getText() + "/" : "");
        }
        return b.toString();
    }

    private static String shown(MainActivity main) {
        return String.join(" ", shownNames(main));
    }

    /** Picks the toolbar item (shown in a folder), then row `pick` of its dialog; sort 8 + n: folders n. */
    private static void menu(MainActivity main, int id, int pick) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue(item.isVisible());
        main.onOptionsItemSelected(item);
        idle();
        // The sort dialog's list holds the eight sort modes, and its neutral button leads to the
        // folder-position list; so pick 10 presses it and then takes row 2, mixed.
        if (id == R.id.action_sort && pick > 7) {
            clickDialog(DialogInterface.BUTTON_NEUTRAL);
            pick -= 8;
        }
        latestDialog().getListView().performItemClick(null, pick, pick);
        idle();
    }

    @Test
    public void browseEntersGoesByBreadcrumbAndBackToHome() throws Exception {
        write(new File(storage, "Top/Sub/inner.txt"), "x");
        write(new File(storage, "Top/a.txt"), "x");
        new File(storage, "Top/Empty").mkdirs();
        MainActivity main = openStorage();
        String base = crumbs(main);
        // The storage root's breadcrumb starts with the root button and ends with the storage
        // folder's own name.
        assertTrue(base, base.startsWith("/") && base.endsWith(storage.getName() + "/"));
        assertTrue(shownNames(main).contains("Top"));

        tapRow(main, "Top");
        // Folders come first, and each group is ordered by name.
        assertEquals("Empty Sub a.txt", shown(main));
        tapRow(main, "Sub");
        assertEquals("inner.txt", shown(main));
        assertEquals(base + "Top/Sub/", crumbs(main));

        // Tapping a crumb shows that folder and cuts the breadcrumb after it.
        click(bar(main).getChildAt(bar(main).getChildCount() - 3)); // "Top"
        assertEquals("Empty Sub a.txt", shown(main));
        assertEquals(base + "Top/", crumbs(main));

        tapRow(main, "Empty");
        assertEquals(View.VISIBLE, main.findViewById(R.id.nofilelayout).getVisibility());
        assertEquals(View.GONE, fileList(main).getVisibility());
        // A swipe reloads the folder shown.
        write(new File(storage, "Top/Empty/new.txt"), "x");
        SwipeRefreshLayout swipe = main.findViewById(R.id.activity_main_swipe_refresh_layout);
        // No gesture is made; the refresh listener kept in the layout's private field is called as
        // a swipe would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idle();
        assertEquals("new.txt", shown(main));
        assertEquals(View.GONE, main.findViewById(R.id.nofilelayout).getVisibility());

        // Back follows the visited folders: Top, Sub (before the breadcrumb tap), Top, the storage.
        String[] backs = {base + "Top/", base + "Top/Sub/", base + "Top/", base};
        for (String crumbs : backs) {
            main.onBackPressed();
            idle();
            assertEquals(crumbs, crumbs(main));
        }
        // Past the storage root, back goes to the home screen without finishing; only the next
        // back finishes.
        main.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backScrollsToWhereTheListWasAndScrollingHidesThePathBar() throws Exception {
        // Forty folders make the list taller than the screen, so it can scroll.
        for (int i = 0; i < 40; i++) {
            new File(storage, String.format("Many/d%02d", i)).mkdirs();
        }
        MainActivity main = openStorage();
        tapRow(main, "Many");
        RecyclerView list = fileList(main);
        View pathBar = main.findViewById(R.id.scroll_path);
        // A jump, then a smooth scroll downward, with time to finish; scrolling down hides the
        // path bar and scrolling up shows it again.
        list.scrollBy(0, 300);
        list.smoothScrollBy(0, 300);
        idleFor(1000);
        assertEquals(View.GONE, pathBar.getVisibility());
        list.scrollBy(0, -100);
        list.smoothScrollBy(0, -100);
        idleFor(1000);
        assertEquals(View.VISIBLE, pathBar.getVisibility());

        // Gives d39 a file, so the folder opened is not the empty layout.
        write(new File(storage, "Many/d39/in.txt"), "x");
        tapRow(main, "d39");
        idleFor(100);
        // Back restores the saved scroll position; d39 sits near the end of 40 rows, so the first
        // visible row must be past 30.
        main.onBackPressed();
        idleFor(100);
        // Back where the list was when d39 was tapped.
        assertTrue(((StaggeredGridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPositions(null)[0] > 30);
    }

    @Test
    public void backFromAnEmptyFolderDrawsALongListAgain() throws Exception {
        // Thirteen files follow the Empty folder, so f12.txt is the last row and row() scrolls to
        // it.
        for (int i = 0; i < 13; i++) {
            write(new File(storage, String.format("Long/f%02d.txt", i)), "x");
        }
        new File(storage, "Long/Empty").mkdirs();
        MainActivity main = openStorage();
        tapRow(main, "Long");
        tapRow(main, "Empty");
        main.onBackPressed();
        idle();
        // The list was hidden for the empty folder; back must draw its rows again.
        assertTrue(fileList(main).getChildCount() > 0);
        tapRow(main, "f12.txt");
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void filesOpenByMimeTypeAndAnApkAsksFirst() throws Exception {
        write(new File(storage, "Open/note.txt"), "x");
        write(new File(storage, "Open/app.apk"), "x");
        MainActivity main = openStorage();
        tapRow(main, "Open");

        tapRow(main, "note.txt");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The file is handed over as a content URI from the app's own provider, with the MIME type
        // taken from its extension.
        assertEquals("content", view.getData().getScheme());
        assertEquals(main.getPackageName() + ".provider", view.getData().getAuthority());

        tapRow(main, "app.apk");
        // An APK first asks for confirmation; nothing starts until the positive button is pressed.
        assertEquals(main.getString(R.string.pitext), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/Open/app.apk"));
    }

    @Test
    public void sortModesAndFolderPositionsAreShownAndRemembered() throws Exception {
        File dir = new File(storage, "Sort");
        // name a,b,c; date b,a,c; size b,c,a; type c(mp3),a(png),b(txt)
        write(new File(dir, "a.png"), "xxx").setLastModified(2000_000);
        write(new File(dir, "b.txt"), "x").setLastModified(1000_000);
        write(new File(dir, "c.mp3"), "xx").setLastModified(3000_000);
        new File(dir, "bb").mkdirs();
        MainActivity main = openStorage();
        tapRow(main, "Sort");
        // The default is folders first and name ascending.
        assertEquals("bb a.png b.txt c.mp3", shown(main));
        // Mixed, then folders last (under the name order).
        String[] dirModes = {"a.png b.txt bb c.mp3", "a.png b.txt c.mp3 bb"};
        // Picks 10, then 9. Mixed puts bb by name between b.txt and c.mp3, since '.' sorts before
        // 'b'. Folders last then stays set for the mode loop below.
        for (int dirMode = 2; dirMode >= 1; dirMode--) {
            menu(main, R.id.action_sort, 8 + dirMode);
            assertEquals(dirModes[2 - dirMode], shown(main));
        }
        String[] orders = {"a.png b.txt c.mp3", "b.txt a.png c.mp3", "b.txt c.mp3 a.png", "c.mp3 a.png b.txt"};
        for (int mode = 0; mode < 8; mode++) {
            menu(main, R.id.action_sort, mode);
            String[] f = orders[mode % 4].split(" ");
            // Modes 4-7 reverse the three files of the mode 4 lower; for example, mode 5 gives
            // c.mp3 a.png b.txt, and bb stays last throughout.
            String files = mode < 4 ? orders[mode] : f[2] + " " + f[1] + " " + f[0];
            assertEquals("mode " + mode, files + " bb", shown(main));
        }

        // A new activity reads the saved settings: the last picks were mode 7, type descending,
        // with folders last.
        MainActivity again = openStorage();
        tapRow(again, "Sort");
        assertEquals("b.txt a.png c.mp3 bb", shown(again));
    }

    @Test
    public void eachViewModeIsShownAndRemembered() throws Exception {
        write(new File(storage, "View/a.txt"), "x");
        MainActivity main = openStorage();
        tapRow(main, "View");
        // Modes 0-2 are one-column lists with a description line, and 3-5 are grids of 6, 5 and 4
        // columns without it; the factors scale the name text of modes 0-2 against mode 1.
        int[] spans = {1, 1, 1, 6, 5, 4};
        float[] factors = {0.85f, 1f, 1.15f};
        float normal = 0;
        // Mode 1 comes first, so its text size is known before modes 0 and 2 are compared with it.
        for (int mode : new int[]{1, 0, 2, 3, 4, 5}) {
            menu(main, R.id.action_view_mode, mode);
            RecyclerView list = fileList(main);
            assertEquals(spans[mode], ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(mode < 3, row.findViewById(R.id.tv_describe) != null);
            float size = ((TextView) row.findViewById(R.id.tv_name)).getTextSize();
            if (mode == 1) {
                normal = size;
            } else if (mode < 3) {
                assertEquals(normal * factors[mode], size, 0.5f);
            }
        }
        MainActivity again = openStorage();
        tapRow(again, "View");
        // The last mode chosen, 5, carries over as a four-column grid.
        assertEquals(4, ((StaggeredGridLayoutManager) fileList(again).getLayoutManager()).getSpanCount());
    }

    @Test
    public void pathStackRules() throws Exception {
        MainActivity main = startApp();
        // The activity's private PathHelper is read by reflection and driven directly.
        PathHelper path = ReflectionHelpers.getField(main, "mPathHelper");
        String a = new File(storage, "A").getPath();
        String b = new File(storage, "A/B").getPath();
        new File(b).mkdirs();

        // Passing true starts the stack over at the given path, so it now holds a, then b.
        path.showButtons(a, true);
        path.showButtons(b, false);
        path.showButtons(b, false);
        // The same path twice on top counts once.
        assertEquals(a, path.getPreviousPath(false));
        assertEquals(b, path.getCurrentPath());
        // With true, the top is dropped and the path below it is returned; with only a left there
        // is nothing below, so the next call gives null.
        assertEquals(a, path.getPreviousPath(true));
        assertNull(path.getPreviousPath(true));

        path.showButtons(b, false);
        path.showButtons(a, true);
        // Passing true again cleared b, leaving a alone.
        assertFalse(path.canGoBack());

        // A path that is no folder path falls back to the one below it.
        path.showButtons(b, false);
        path.showButtons("not/absolute", false);
        assertEquals(b, path.getCurrentPath());
        assertEquals(a, path.getPreviousPath(false));

        // Each pop drops the top; popping the last one leaves the internal-storage constant as the
        // current path.
        path.removeLastPathFromStack();
        assertEquals(a, path.getCurrentPath());
        path.removeLastPathFromStack();
        assertEquals(MainActivity.PATH_INTERNAL_STORAGE, path.getCurrentPath());
        path.showButtons(b, false);
        path.resetStack();
        path.removeLastPathFromStack();
        assertEquals(b, path.getCurrentPath());

        path.showButtons("", false);
        assertEquals("", path.getCurrentPath());
        // The root button for "/".
        path.showButtons("/", true);
        // The breadcrumb for "/" is only the root button.
        assertEquals("/", crumbs(main));
    }
}
