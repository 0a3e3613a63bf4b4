/*
 * Exercises the lists that open from the home tiles and the Downloads button, and the name search
 * run from the toolbar, by starting the app on files written to Robolectric's storage. assertList
 * checks a titled list with its item-count label, and assertFolder a plain folder with its
 * breadcrumb. search() steps the main looper to see the first result arrive. The tests then walk
 * back with onBackPressed to check which list or folder each step returns to.
 */
package com.velvatra.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.filetransfer.models.ShortcutItem;
import com.velvatra.filetransfer.utils.FileUtils;
import com.velvatra.filetransfer.utils.apphelper.PathHelper;
import com.velvatra.filetransfer.utils.db.FavoriteDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The quick-access lists opened from the tiles and the drawer, and the search by
 * name in a folder tree or within a category, with the way back.
 */
public class CategoriesSearchTest extends AppTest {

    private static void tapTile(MainActivity main, int type) {
        RecyclerView tiles = main.findViewById(R.id.rv_shortcuts);
        // Tiles are in type order, so the adapter position is the type index: 0 Images, 4
        // Downloads, 6 Favourites, 8 Recycle bin.
        click(tiles.findViewHolderForAdapterPosition(type).itemView);
    }

    private static String label(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The title and the count label, then the names shown. */
    private static void assertList(MainActivity main, String title, String... names) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_label_shortcut).getVisibility());
        assertEquals(title, label(main, R.id.tv_name_shortcut));
        // The count label wraps the app's own item-count text in brackets, for the number of names
        // expected.
        assertEquals("(" + FileUtils.getTextOnNumItems(main, names.length) + ")",
                label(main, R.id.tv_describe_shortcut));
        assertEquals(Arrays.asList(names), shownNames(main));
    }

    /** A folder shown with its breadcrumb bar, no title label. */
    private static void assertFolder(MainActivity main, String... names) {
        assertEquals(View.GONE, main.findViewById(R.id.layout_label_shortcut).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttons_path).getVisibility());
        assertEquals(Arrays.asList(names), shownNames(main));
    }

    private static void search(MainActivity main, String text) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the action view brings up the SearchView; setQuery with true submits the text.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, true);
        // The first match shows, and is counted, as soon as it is published.
        for (int i = 0; i < 50 && shownNames(main).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("(" + FileUtils.getTextOnNumItems(main, 1) + ")", label(main, R.id.tv_describe_shortcut));
        idle();
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        idle();
    }

    @Test
    public void tileOpensItsListAndAFolderInItIsEntered() throws Exception {
        write(new File(storage, "DCIM/a.jpg"), "a");
        write(new File(storage, "Pictures/b.png"), "b");
        write(new File(storage, "Download/sub/deeper/inner.dat"), "i");
        write(new File(storage, "Download/notes.dat"), "n");
        MainActivity main = startApp();

        // Images gathers pictures from both DCIM and Pictures.
        tapTile(main, 0);
        assertList(main, "Images", "a.jpg", "b.png");
        tapRow(main, "a.jpg");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());

        // This file is written while the list is open; back on the home screen the Images count
        // reads 3, so it is taken again on return.
        write(new File(storage, "DCIM/c.jpg"), "c");
        back(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home).getVisibility());
        ArrayList<ShortcutItem> tiles = ReflectionHelpers.getField(main, "mShortcutItems");
        assertEquals(3, tiles.get(0).numberOf);

        click(main.findViewById(R.id.btn_downloads));
        // Downloads lists the folder's top level, with the folder first.
        assertList(main, "Downloads", "sub", "notes.dat");
        tapRow(main, "sub");
        tapRow(main, "deeper");
        // Entering a folder from the list leaves list mode: no title label, and the breadcrumb is
        // shown.
        assertFolder(main, "inner.dat");
        // Back walks up one folder at a time, then returns to the titled list, then to home.
        back(main);
        assertFolder(main, "deeper");
        back(main);
        assertList(main, "Downloads", "sub", "notes.dat");
        back(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home).getVisibility());
    }

    @Test
    public void aTitleLabelHiddenInAListStaysHidden() {
        MainActivity main = startApp();
        tapTile(main, 0);
        // Hides the label while a tile's list is open; a second of clock lets any delayed step
        // run, and the label must stay hidden.
        ReflectionHelpers.<PathHelper>getField(main, "mPathHelper").showLayout(false, PathHelper.Mode.SHORTCUT);
        idleFor(1000);
        assertEquals(View.GONE, main.findViewById(R.id.layout_label_shortcut).getVisibility());
    }

    @Test
    public void eachTileListsItsType() throws Exception {
        write(new File(storage, "DCIM/a.jpg"), "a");
        write(new File(storage, "Music/s.mp3"), "s");
        write(new File(storage, "Movies/v.mp4"), "v");
        write(new File(storage, "Download/app.apk"), "p");
        File pdf = write(new File(storage, "Docs/r.pdf"), "r");
        write(new File(storage, "Work/in/x.dat"), "x");
        write(new File(storage, "Work/w.dat"), "w");
        // Written under .bsoft_fm, this file is what the Recycle bin tile lists.
        write(new File(storage, ".bsoft_fm/1700000000000/old.dat"), "o");
        // A file and a folder are saved as favourites before start, so that tile lists both, the
        // folder first.
        FavoriteDb.add(FileUtils.modelizeFile(pdf));
        FavoriteDb.add(FileUtils.modelizeFile(new File(storage, "Work")));
        MainActivity main = startApp();

        // One entry per tile: the title, then the names expected, with null for the Games tile at
        // 7. app.apk appears under both APK and Downloads, and the .dat files under Work appear in
        // no category.
        String[][] lists = {{"Images", "a.jpg"}, {"Audio", "s.mp3"}, {"Videos", "v.mp4"},
                {"APK", "app.apk"}, {"Downloads", "app.apk"}, {"Documents", "r.pdf"},
                {"Favourites", "Work", "r.pdf"}, null, {"Recycle bin", "old.dat"}};
        for (int type = 0; type < lists.length; type++) {
            tapTile(main, type);
            if (lists[type] == null) {
                // The game-ads tile only asks for an ad, which never loads here.
                idleFor(1000);
                assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home).getVisibility());
                assertNull(shadowOf(main).getNextStartedActivity());
                assertNull(ShadowDialog.getLatestDialog());
                continue;
            }
            assertList(main, lists[type][0], Arrays.copyOfRange(lists[type], 1, lists[type].length));
            back(main);
        }

        // A folder in the favourites is entered, and so are its folders, back one at a time.
        tapTile(main, 6);
        tapRow(main, "Work");
        tapRow(main, "in");
        assertFolder(main, "x.dat");
        back(main);
        assertFolder(main, "in", "w.dat");
        back(main);
        assertList(main, "Favourites", "Work", "r.pdf");
    }

    @Test
    public void searchInAFolderTreeThenBack() throws Exception {
        write(new File(storage, "Work/notes.dat"), "n");
        write(new File(storage, "Work/report.dat"), "r");
        write(new File(storage, "Work/Reports/inner.dat"), "i");
        write(new File(storage, "Work/Reports/old/Report2.dat"), "r");
        write(new File(storage, "Other/report3.dat"), "o");
        MainActivity main = startApp();
        click(((ViewGroup) main.findViewById(R.id.layout_storages)).getChildAt(0));
        tapRow(main, "Work");

        // The mixed-case query matches Reports, report.dat and old/Report2.dat in Work's tree, but
        // not Other/report3.dat outside it.
        search(main, "rEp");
        String[] results = {"Reports", "report.dat", "Report2.dat"};
        assertList(main, "Search: rEp", results);
        tapRow(main, "Reports");
        assertFolder(main, "old", "inner.dat");
        back(main);
        // Back from a folder opened in the results returns to the same results.
        assertList(main, "Search: rEp", results);

        // A search from a folder opened in the results looks in that folder.
        tapRow(main, "Reports");
        search(main, "rEp");
        assertList(main, "Search: rEp", "Report2.dat");
        // Back from this second search goes to Reports, then Work, then the storage root, without
        // the first results in between.
        back(main);
        assertFolder(main, "old", "inner.dat");
        back(main);
        assertFolder(main, "Reports", "notes.dat", "report.dat");
        back(main);
        assertTrue(shownNames(main).containsAll(Arrays.asList("Other", "Work")));
    }

    @Test
    public void searchWithinACategoryStaysInIt() throws Exception {
        write(new File(storage, "DCIM/cat.jpg"), "c");
        write(new File(storage, "DCIM/dog.png"), "d");
        write(new File(storage, "Docs/cat.pdf"), "p");
        write(new File(storage, "Download/deep/cat.dat"), "x");
        write(new File(storage, "cat.dat"), "x");
        write(new File(storage, ".bsoft_fm/1700000000000/cat.bin"), "b");
        MainActivity main = startApp();

        // Images: the category's list filtered, not the folders.
        tapTile(main, 0);
        // Searching from Images filters that list, so cat.pdf and the cat.dat files are not found.
        search(main, "cat");
        assertList(main, "Search: cat", "cat.jpg");
        back(main);
        assertList(main, "Images", "cat.jpg", "dog.png");
        back(main);

        // Downloads (type 4): the Download folder's tree.
        tapTile(main, 4);
        search(main, "cat");
        assertList(main, "Search: cat", "cat.dat");
        // The match comes from deep inside Download; the cat.dat at the storage root is left out.
        assertEquals(new File(storage, "Download/deep/cat.dat").getPath(),
                ((com.velvatra.filetransfer.adapters.FileAdapter) fileList(main).getAdapter())
                        .getAllFiles().get(0).getPath());
        back(main);
        assertList(main, "Downloads", "deep");
        back(main);

        // Recycle bin (type 8): the bin folder's tree.
        tapTile(main, 8);
        // Only cat.bin, under the bin folder, matches; the other cat files lie outside it.
        search(main, "cat");
        assertList(main, "Search: cat", "cat.bin");
        // Back from each search returns to the category's full list.
        back(main);
        assertList(main, "Recycle bin", "cat.bin");
    }
}
