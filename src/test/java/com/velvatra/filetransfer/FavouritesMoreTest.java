/*
 * Works the file list's selection through its favourites actions, the MORE popup and writing into
 * a folder the app can only reach through a granted document tree. The helpers chain: browse opens
 * internal storage and walks into folders, more builds a selection and returns the menu ids the
 * popup offers, and choose taps one of those ids by its position in that list. Started activities
 * and dialogs are read from Robolectric's shadows. The last test points external storage at a
 * folder that refuses writes and serves writes through a stub documents provider rooted in the
 * cache folder.
 */
package com.velvatra.filetransfer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.velvatra.filetransfer.adapters.FHandlerAdapter.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.filetransfer.utils.Contants;
import com.velvatra.filetransfer.utils.SharedPrefUtil;
import com.velvatra.filetransfer.utils.apphelper.NavigateHelper;
import com.velvatra.filetransfer.utils.db.FavoriteDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import hoststubs.DocumentsTreeProvider;

/**
 * Favourites, the MORE popup, and writing through a granted folder tree.
 */
public class FavouritesMoreTest extends AppTest {

    /** Starts the app, opens the internal storage, then the folders named. */
    private MainActivity browse(String... folder) {
        // Child 0 of the storages layout is taken to be the internal storage entry.
        MainActivity main = startApp();
        click(((ViewGroup) main.findViewById(R.id.layout_storages)).getChildAt(0));
        for (String name : folder) {
            tapRow(main, name);
        }
        return main;
    }

    /** Selects the names (the first by a long press), opens the MORE popup; gives the ids it offers. */
    private List<Integer> more(MainActivity main, String... names) {
        // The first long press is what enters selection mode; after it, a plain tap adds a row.
        // The popup's choices therefore depend on the whole selection, which is built before MORE
        // is pressed.
        longPressRow(main, names[0]);
        for (int i = 1; i < names.length; i++) {
            tapRow(main, names[i]);
        }
        clickBar(main, MORE);
        List<Integer> ids = new ArrayList<>();
        ListView list = popupList();
        // The ids are read in the popup's own order, because choose turns an id back into a row
        // position with indexOf.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    private ListView popupList() {
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private void choose(List<Integer> offered, int id) {
        // If the id is not offered, indexOf gives -1 and the click goes to row -1.
        popupList().performItemClick(null, offered.indexOf(id), id);
        idle();
    }

    /** The first row of the details dialog. */
    private static String details() {
        // Only the first row of the info container is read; in the tests it is either the file
        // name or the folder's contents count.
        return ((TextView) ((ViewGroup) latestDialog().findViewById(R.id.info_container)).getChildAt(0)).getText().toString();
    }

    private static Intent chosen(MainActivity main) {
        // Share and open-with start a chooser, so the intent that was actually built is taken from
        // its EXTRA_INTENT.
        return shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void favouritesAreAddedOnceThenListedOpenedDetailedAndRemoved() throws Exception {
        File dir = new File(storage, "F");
        write(new File(dir, "a.txt"), "a");
        write(new File(dir, "Docs/b.txt"), "b");
        write(new File(dir, "c.txt"), "c");
        MainActivity main = browse("F");
        // The first add shows the added toast and the second the already-there toast, so a
        // duplicate is refused and reported. The later three-item add still lists a.txt only once.
        choose(more(main, "a.txt"), FAVORITE);
        assertEquals(main.getString(R.string.added_to_favourite), ShadowToast.getTextOfLatestToast());
        choose(more(main, "a.txt"), FAVORITE);
        assertEquals(main.getString(R.string.already_in_favourite), ShadowToast.getTextOfLatestToast());
        choose(more(main, "a.txt", "Docs", "c.txt"), FAVORITE);

        click(main.findViewById(R.id.btn_favorite));
        // Tapping the drawer's favourites button lists the stored favourites without opening the
        // drawer.
        assertEquals(Arrays.asList("Docs", "a.txt", "c.txt"), shownNames(main));
        longPressRow(main, "a.txt");
        clickBar(main, FAVOURITE_DETAILS);
        assertEquals(main.getString(R.string.filename) + ": a.txt", details());
        clickDialog(BUTTON_POSITIVE);
        clickBar(main, FAVOURITE_DELETE);
        assertEquals(Arrays.asList("Docs", "c.txt"), shownNames(main));
        longPressRow(main, "Docs");
        // Opening a favourite folder lists its contents in the file list.
        clickBar(main, FAVOURITE_OPEN);
        assertEquals(Arrays.asList("b.txt"), shownNames(main));

        // The drawer's favourite item opens a file in its viewer the same way.
        NavigateHelper drawer = ReflectionHelpers.getField(main, "mNavigateHelper");
        // After a.txt was removed, Docs and c.txt remain; the text/plain type checked below shows
        // that entry 1 was opened as a text file.
        drawer.onItemFavouriteClicked(1, FavoriteDb.getAll().get(1));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void moreExtractsAZipBesideItAndRenamesWithTheStemSelected() throws Exception {
        File dir = new File(storage, "M");
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("in/x.txt"));
            zip.write("zipped".getBytes());
        }
        MainActivity main = browse("M");
        choose(more(main, "pack.zip"), EXTRACT);
        // The archive is unpacked into a folder named after the zip's stem, next to the zip, and
        // keeps the entry's inner path in/x.txt.
        assertEquals("zipped", new String(java.nio.file.Files.readAllBytes(new File(dir, "pack/in/x.txt").toPath())));
        assertEquals(Arrays.asList("pack", "pack.zip"), shownNames(main));

        choose(more(main, "pack.zip"), RENAME);
        EditText name = latestDialog().findViewById(R.id.editTextDialogUserInput);
        // Only the stem is selected in the rename field, so typing replaces the name and leaves
        // the .zip extension.
        assertEquals("pack", name.getText().subSequence(name.getSelectionStart(), name.getSelectionEnd()).toString());
        name.setText("old.zip");
        clickDialog(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("pack", "old.zip"), shownNames(main));
    }

    @Test
    public void shareOpenWithAndDetailsFollowTheSelection() throws IOException {
        File dir = new File(storage, "S");
        write(new File(dir, "note.txt"), "12345");
        write(new File(dir, "p.png"), "png");
        new File(dir, "Sub").mkdirs();
        MainActivity main = browse("S");

        List<Integer> several = more(main, "note.txt", "p.png", "Sub");
        // With two files and a folder selected, only these three actions are offered; open-with,
        // rename and extract do not appear for a mixed selection.
        assertEquals(Arrays.asList(SHARE, DETAILS, FAVORITE), several);
        choose(several, DETAILS);
        // The counts split files from folders: note.txt and p.png are the two files, and Sub is
        // the one folder.
        assertEquals(main.getString(R.string.contains) + ": 2 items file, 1 item folder", details());
        clickDialog(BUTTON_POSITIVE);
        // The selection stays after the details; folders are not shared.
        clickBar(main, MORE);
        // The same offered list is used again, which works only because the selection, and so the
        // popup's rows, is unchanged.
        choose(several, SHARE);
        Intent send = chosen(main);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Three items are selected but only two streams are sent, because the folder is left out.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        choose(more(main, "note.txt"), SHARE);
        send = chosen(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // FileProvider keeps the roots it met first for the process, so only the ends are fixed here.
        String uri = send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        assertTrue(uri, uri.startsWith("content://com.velvatra.filetransfer.provider/") && uri.endsWith("/S/note.txt"));
        choose(more(main, "note.txt"), OPENWITH);
        // The viewer type follows the .txt extension.
        assertEquals("text/plain", chosen(main).getType());
        choose(more(main, "note.txt"), DETAILS);
        assertEquals(main.getString(R.string.filename) + ": note.txt", details());
    }

    @Test
    public void aFolderThatCannotBeWrittenIsWrittenThroughTheGrantedTree() throws IOException {
        // /proc/sys refuses writes, even root's: it stands for storage the app can't write directly.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc/sys/fs"));
        // The stub provider writes under this folder; the checks below expect the granted tree's
        // root to map onto it, so storage-relative paths land beneath it.
        DocumentsTreeProvider.base = new File(app.getCacheDir(), "card");
        DocumentsTreeProvider.base.mkdirs();
        // The stub is registered under the system documents authority, which is the authority of
        // the tree URI granted below.
        Robolectric.setupContentProvider(DocumentsTreeProvider.class, "com.android.externalstorage.documents");

        MainActivity main = browse();
        longPressRow(main, "file-max");
        clickBar(main, COPY);
        tapRow(main, "inotify");
        clickBar(main, NEW);
        // NEW in a folder that cannot be written shows this folder's path and asks for access
        // before creating anything.
        assertTrue(dialogMessage().endsWith("/proc/sys/fs/inotify"));
        clickDialog(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The request code is fixed, and the result below is sent back with the same intent.
        assertEquals(93, picker.requestCode);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        // Handing back the tree for the primary root is the user's grant; the app must keep it in
        // preferences and take a persisted permission on it.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), SharedPrefUtil.getInstance().getString(Contants.PREFERENCE_URI, null));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        clickBar(main, NEW);
        ((EditText) latestDialog().findViewById(R.id.editTextDialogUserInput)).setText("Photos");
        clickDialog(BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.operation_successfully), ShadowToast.getTextOfLatestToast());
        // The new folder exists only under the provider's base, which shows it was made through
        // the tree and not in /proc.
        assertTrue(new File(DocumentsTreeProvider.base, "inotify/Photos").isDirectory());

        // The pending copy of file-max, still held since COPY, is pasted through the same tree.
        clickBar(main, PASTE);
        // Files under /proc report a size of 0: both are read as streams.
        try (FileInputStream source = new FileInputStream("/proc/sys/fs/file-max");
             FileInputStream pasted = new FileInputStream(new File(DocumentsTreeProvider.base, "inotify/file-max"))) {
            // readAllBytes reads until the end of the stream, so the whole content is compared
            // despite the reported size of 0.
            assertArrayEquals(source.readAllBytes(), pasted.readAllBytes());
        }
    }
}
