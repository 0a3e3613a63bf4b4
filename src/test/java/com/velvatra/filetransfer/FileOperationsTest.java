/*
 * Drives the file list's selection and bottom-bar actions on real files in the test storage:
 * selecting, copy and move with name clashes, new folder, deleting for good or to the recycle bin,
 * and restoring from it. Selection moves through the adapter's modes NONE, WAIT and PROCESS, and
 * the copied or moved items stay in SelectFilesDb while the user goes to the target folder, until
 * a paste or cancel clears them. The helpers read the bar's labels, the selected names and the
 * last progress message, so each test checks both the files on disk and what the screen shows. Bin
 * contents are checked through DeleteRestoreTask's bin folder and BinDb's map from bin paths to
 * original paths.
 */
package com.velvatra.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.filetransfer.adapters.FHandlerAdapter;
import com.velvatra.filetransfer.adapters.FileAdapter;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.tasks.DeleteRestoreTask;
import com.velvatra.filetransfer.utils.db.BinDb;
import com.velvatra.filetransfer.utils.db.SelectFilesDb;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Select, copy and move, new folder, delete, recycle bin, all from the bottom bar.
 */
public class FileOperationsTest extends AppTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static FileAdapter adapter(MainActivity main) {
        // The cast holds only while the file list is showing; in the recycle bin the same list is
        // still expected to use a FileAdapter.
        return (FileAdapter) fileList(main).getAdapter();
    }

    private static List<String> selectedNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (FileItem item : adapter(main).getFilesSelected()) {
            names.add(item.getName());
        }
        return names;
    }

    /** The bottom bar's labels; empty when it is hidden. */
    private static List<String> bar(MainActivity main) {
        // Reading the labels this way relies on every row having a view holder after layout; a bar
        // too long to lay out fully would give null here.
        List<String> labels = new ArrayList<>();
        RecyclerView bar = main.findViewById(R.id.rv_fhandler);
        // Idling first lets the bar lay out after the latest action, so the view holders read
        // below match its current items.
        idle();
        // The visibility check is part of the loop condition, so a hidden bar gives an empty list
        // instead of stale labels.
        for (int i = 0; bar.getVisibility() == View.VISIBLE && i < bar.getAdapter().getItemCount(); i++) {
            View row = bar.findViewHolderForAdapterPosition(i).itemView;
            labels.add(((TextView) row.findViewById(R.id.tv_label)).getText().toString());
        }
        return labels;
    }

    /** The storage's root, through the internal storage entry. */
    private MainActivity root() {
        MainActivity main = startApp();
        click(((ViewGroup) main.findViewById(R.id.layout_storages)).getChildAt(0));
        return main;
    }

    private MainActivity open(String folder) {
        MainActivity main = root();
        tapRow(main, folder);
        return main;
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        idle();
    }

    private static void menu(MainActivity main, int id) {
        main.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private static void openBin(MainActivity main) {
        // Back is pressed until the home layout shows, from whatever depth the test has reached,
        // because the bin is opened from the home shortcuts.
        while (main.findViewById(R.id.layout_home).getVisibility() != View.VISIBLE) {
            back(main);
        }
        RecyclerView tiles = main.findViewById(R.id.rv_shortcuts);
        // The shortcut at position 8 is the one these tests use as the recycle bin, and the rest
        // of the file relies on that.
        click(tiles.findViewHolderForAdapterPosition(8).itemView);
    }

    /** DELETE on the selection, to the bin or for good. */
    private static void delete(MainActivity main, boolean toBin) {
        clickBar(main, FHandlerAdapter.DELETE);
        if (toBin) {
            // Ticking the dialog's checkbox sends the selection to the bin; leaving it unticked
            // deletes for good.
            click(latestDialog().findViewById(R.id.btn_checkbox));
        }
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The last message of the progress dialogs ("n%\nname"). */
    private static String progress() {
        String last = null;
        // Every dialog shown during the test is scanned, and the last message in the n% form wins.
        // The result is null if no progress dialog was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // (?s) lets the dot match line breaks, so a name after the first line still matches.
            if (message != null && message.getText().toString().matches("(?s)\\d+%\n.*")) {
                last = message.getText().toString();
            }
        }
        return last;
    }

    private static void inputDialog(String text) {
        ((EditText) latestDialog().findViewById(R.id.editTextDialogUserInput)).setText(text);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void longPressSelectsTapTogglesAndCancelLeaves() throws Exception {
        write(new File(storage, "sel/a.txt"), "a");
        write(new File(storage, "sel/b.txt"), "b");
        write(new File(storage, "sel/c.txt"), "c");
        MainActivity main = open("sel");
        assertEquals(FileAdapter.Mode.NONE, adapter(main).getMode());

        longPressRow(main, "a.txt");
        // A long press puts the adapter in WAIT, where the bar offers the four actions on the
        // selection.
        assertEquals(FileAdapter.Mode.WAIT, adapter(main).getMode());
        assertEquals(Arrays.asList("Copy", "Move", "Delete", "More"), bar(main));
        tapRow(main, "b.txt");
        tapRow(main, "a.txt");
        // Tapping a selected row drops it: a.txt was selected by the long press and removed by the
        // second tap, so only b.txt is left.
        assertEquals(Arrays.asList("b.txt"), selectedNames(main));

        menu(main, R.id.action_select_all);
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), selectedNames(main));
        menu(main, R.id.action_cancel_select);
        assertEquals(FileAdapter.Mode.NONE, adapter(main).getMode());
        assertTrue(selectedNames(main).isEmpty());
        assertTrue(bar(main).isEmpty());

        longPressRow(main, "c.txt");
        // Back with a selection clears it and stays in the folder; all three files are still
        // listed, so nothing was deleted or left.
        back(main);
        assertTrue(selectedNames(main).isEmpty());
        assertTrue(bar(main).isEmpty());
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), shownNames(main));
    }

    @Test
    public void copyKeepsTheSelectionAndPastesIntoTheFolderShown() throws Exception {
        write(new File(storage, "src/a.txt"), "alpha");
        new File(storage, "dst").mkdirs();
        MainActivity main = open("src");

        longPressRow(main, "a.txt");
        clickBar(main, FHandlerAdapter.COPY);
        // CANCEL from the paste bar must also empty SelectFilesDb, or the old copy would be pasted
        // later.
        clickBar(main, FHandlerAdapter.CANCEL);
        assertEquals(0, SelectFilesDb.size());
        assertTrue(bar(main).isEmpty());

        longPressRow(main, "a.txt");
        clickBar(main, FHandlerAdapter.COPY);
        assertEquals(Arrays.asList("Paste", "New folder", "Cancel"), bar(main));
        // After COPY the adapter is in PROCESS and the bar offers only paste-side actions, so the
        // user can go on browsing.
        assertEquals(FileAdapter.Mode.PROCESS, adapter(main).getMode());
        // Going back up a folder keeps the copied list; the check after tapping dst shows a.txt
        // still held.
        back(main);
        tapRow(main, "dst");
        assertEquals("a.txt", SelectFilesDb.getAll().get(0).getName());

        clickBar(main, FHandlerAdapter.PASTE);
        assertEquals("alpha", read(new File(storage, "dst/a.txt")));
        // A copy keeps the source, unlike a move.
        assertTrue(new File(storage, "src/a.txt").exists());
        // 100% with the last name shows the progress dialog ran to the end of the list.
        assertEquals("100%\na.txt", progress());
        assertEquals("1 items done", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a.txt"), shownNames(main));
        // A finished paste empties the held list and hides the bar.
        assertEquals(0, SelectFilesDb.size());
        assertTrue(bar(main).isEmpty());
    }

    @Test
    public void moveAsksAboutNamesAlreadyThereThenReplacesOrSkips() throws Exception {
        write(new File(storage, "src/a.txt"), "new a");
        write(new File(storage, "src/b.txt"), "b");
        write(new File(storage, "src/c.txt"), "new c");
        write(new File(storage, "dst/a.txt"), "old a");
        write(new File(storage, "dst/c.txt"), "old c");
        MainActivity main = open("src");
        longPressRow(main, "a.txt");
        tapRow(main, "b.txt");
        clickBar(main, FHandlerAdapter.MOVE);
        back(main);
        tapRow(main, "dst");
        clickBar(main, FHandlerAdapter.PASTE);

        // b.txt had no clash and is moved before the question about a.txt is asked.
        assertEquals("b", read(new File(storage, "dst/b.txt")));
        assertFalse(new File(storage, "src/b.txt").exists());
        // Only names already in the target are listed, numbered from 1, each on its own line.
        assertEquals("These names are already here:\n1. a.txt\n", dialogMessage());
        // The positive answer replaces the target file and removes the moved source.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("new a", read(new File(storage, "dst/a.txt")));
        assertFalse(new File(storage, "src/a.txt").exists());
        assertEquals("1 items done", ShadowToast.getTextOfLatestToast());

        back(main);
        tapRow(main, "src");
        longPressRow(main, "c.txt");
        clickBar(main, FHandlerAdapter.MOVE);
        back(main);
        tapRow(main, "dst");
        clickBar(main, FHandlerAdapter.PASTE);
        // The negative answer skips the clash, so both the target and the source keep their
        // contents.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("old c", read(new File(storage, "dst/c.txt")));
        assertEquals("new c", read(new File(storage, "src/c.txt")));
        assertTrue(bar(main).isEmpty());
    }

    @Test
    public void aFolderGoesIntoASiblingButNotIntoItsOwnSubfolder() throws Exception {
        write(new File(storage, "A/sub/x.txt"), "x");
        new File(storage, "AB").mkdirs();
        MainActivity main = root();
        longPressRow(main, "A");
        clickBar(main, FHandlerAdapter.COPY);
        // AB starts with the same letter as A but is a sibling, so pasting into it must be
        // allowed. The folder lands as AB/A with its subfolder.
        tapRow(main, "AB");
        clickBar(main, FHandlerAdapter.PASTE);
        assertEquals("x", read(new File(storage, "AB/A/sub/x.txt")));

        back(main);
        longPressRow(main, "A");
        clickBar(main, FHandlerAdapter.COPY);
        tapRow(main, "A");
        tapRow(main, "sub");
        clickBar(main, FHandlerAdapter.PASTE);

        // A/sub lies inside the copied folder A, so the paste is refused. A/sub still holds only
        // x.txt, so nothing was written into it.
        assertEquals("A folder can't be copied into itself: A", dialogMessage());
        assertEquals(Arrays.asList("x.txt"), Arrays.asList(new File(storage, "A/sub").list()));
        // The paste is over: a later selection, cancelled, leaves no paste bar behind.
        longPressRow(main, "x.txt");
        back(main);
        assertTrue(bar(main).isEmpty());
    }

    @Test
    public void notEnoughSpaceAndFailedFilesAreReported() throws Exception {
        // A sparse file longer than the free space of the disk.
        try (RandomAccessFile huge = new RandomAccessFile(write(new File(storage, "src/huge.bin"), ""), "rw")) {
            // The file is made one GiB longer than the free space without taking any of it,
            // because setLength leaves the new part unwritten.
            huge.setLength(storage.getUsableSpace() + (1L << 30));
        }
        write(new File(storage, "src/gone.txt"), "g");
        new File(storage, "dst").mkdirs();
        MainActivity main = open("src");
        longPressRow(main, "huge.bin");
        clickBar(main, FHandlerAdapter.COPY);
        back(main);
        tapRow(main, "dst");
        clickBar(main, FHandlerAdapter.PASTE);
        assertEquals("Not enough free space", dialogMessage());
        // The space check happens before copying, so no partial file is left in dst.
        assertFalse(new File(storage, "dst/huge.bin").exists());

        back(main);
        tapRow(main, "src");
        longPressRow(main, "gone.txt");
        clickBar(main, FHandlerAdapter.COPY);
        // Removed by someone else before the paste.
        new File(storage, "src/gone.txt").delete();
        back(main);
        tapRow(main, "dst");
        clickBar(main, FHandlerAdapter.PASTE);
        // Failed names are listed like the clash list, numbered from 1.
        assertEquals("These files failed:\n1. gone.txt\n", dialogMessage());
    }

    @Test
    public void newFolderIsMadeInTheFolderShownAndAnEmptyNameIsRefused() throws Exception {
        write(new File(storage, "work/a.txt"), "a");
        MainActivity main = open("work");
        longPressRow(main, "a.txt");
        // NEW is reached from the paste bar, so the copy is under way while the folder is made.
        clickBar(main, FHandlerAdapter.COPY);

        clickBar(main, FHandlerAdapter.NEW);
        inputDialog("");
        assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast());
        // After the refusal, the folder on disk still holds only a.txt.
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(new File(storage, "work").list()));

        clickBar(main, FHandlerAdapter.NEW);
        inputDialog("made");
        assertTrue(new File(storage, "work/made").isDirectory());
        // The new folder shows in the list at once, ahead of a.txt.
        assertEquals(Arrays.asList("made", "a.txt"), shownNames(main));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteForGoodLeavesNothingInTheBin() throws Exception {
        write(new File(storage, "docs/note.txt"), "n");
        write(new File(storage, "docs/keep.txt"), "k");
        MainActivity main = open("docs");
        longPressRow(main, "note.txt");
        delete(main, false);

        assertFalse(new File(storage, "docs/note.txt").exists());
        // With the box left unticked, nothing reaches the bin.
        assertEquals(0, DeleteRestoreTask.sizeBin());
        assertEquals("100%\nnote.txt", progress());
        assertEquals("1 items done", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("keep.txt"), shownNames(main));
        assertTrue(bar(main).isEmpty());
    }

    @Test
    public void toTheBinAndBackToWhereItWas() throws Exception {
        File note = write(new File(storage, "docs/note.txt"), "n");
        MainActivity main = open("docs");
        longPressRow(main, "note.txt");
        delete(main, true);

        assertFalse(note.exists());
        List<FileItem> bin = DeleteRestoreTask.getFilesFromCacheDir();
        assertEquals(1, bin.size());
        File inBin = new File(bin.get(0).getPath());
        assertEquals("n", read(inBin));
        // The bin copy sits one folder below the bin folder, two levels down from it, and BinDb
        // maps it back to the original absolute path.
        assertEquals(DeleteRestoreTask.getPathToRecycleBinDir(), inBin.getParentFile().getParent());
        assertEquals(note.getAbsolutePath(), BinDb.getPathOrg(inBin.getAbsolutePath()));
        assertEquals("1 items done", ShadowToast.getTextOfLatestToast());
        assertTrue(shownNames(main).isEmpty());

        openBin(main);
        assertEquals(Arrays.asList("note.txt"), shownNames(main));
        longPressRow(main, "note.txt");
        // In the bin, a selection offers restore, delete and details instead of copy and move.
        assertEquals(Arrays.asList("Restore", "Delete", "Details"), bar(main));
        clickBar(main, FHandlerAdapter.BIN_DETAILS);
        // The details dialog must be dismissed before the next bar action.
        assertTrue(latestDialog().isShowing());
        latestDialog().dismiss();
        clickBar(main, FHandlerAdapter.BIN_RESTORE);

        assertEquals("n", read(note));
        assertFalse(inBin.exists());
        // Restoring removes both the bin copy and its BinDb entry.
        assertEquals(0, BinDb.size());
        assertTrue(shownNames(main).isEmpty());
    }

    @Test
    public void aFolderKeepsWhatCouldNotGoToTheBinAndItsCopyComesBack() throws Exception {
        write(new File(storage, "docs/d/ok.txt"), "o");
        // A socket can't be opened for reading, even by root: it stands for an unreadable file.
        // It is bound at a short path, as socket paths are, and then moved into the folder.
        Path bound = Files.createTempDirectory("s").resolve("x");
        // Binding creates the socket file on disk; closing the channel leaves that file in place.
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(bound)).close();
        // Moving keeps the socket file, now inside the folder to be deleted.
        File socket = Files.move(bound, new File(storage, "docs/d/socket").toPath()).toFile();
        MainActivity main = open("docs");
        longPressRow(main, "d");
        delete(main, true);
        // The socket stays where it was while ok.txt is moved, so a folder that is only partly
        // moved keeps what failed.
        assertTrue(socket.exists());
        assertFalse(new File(storage, "docs/d/ok.txt").exists());

        openBin(main);
        longPressRow(main, "d");
        clickBar(main, FHandlerAdapter.BIN_RESTORE);
        // The folder's copy in the bin brings ok.txt back to its original path.
        assertEquals("o", read(new File(storage, "docs/d/ok.txt")));
    }

    @Test
    public void overTwentyMegabytesIsRefusedByTheBin() throws Exception {
        File big = write(new File(storage, "docs/big.bin"), "");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 20 × 1024 × 1024 + 1 = 20,971,521 bytes, one byte over 20 MiB.
            file.setLength(20 * 1024 * 1024 + 1);
        }
        MainActivity main = open("docs");
        longPressRow(main, "big.bin");
        delete(main, true);

        assertEquals(main.getString(R.string.exceed_size_bin), dialogMessage());
        assertTrue(big.exists());
        // The size check comes before anything is moved, so the bin folder is not even created.
        assertFalse(new File(DeleteRestoreTask.getPathToRecycleBinDir()).exists());
    }

    @Test
    public void binDeletesOneForGoodThenEmptiesTheWholeBin() throws Exception {
        write(new File(storage, "docs/a.txt"), "a");
        write(new File(storage, "docs/b.txt"), "b");
        write(new File(storage, "docs/c.txt"), "c");
        MainActivity main = open("docs");
        longPressRow(main, "a.txt");
        tapRow(main, "b.txt");
        tapRow(main, "c.txt");
        delete(main, true);
        // Each of the three files gets its own BinDb entry.
        assertEquals(3, BinDb.size());

        openBin(main);
        longPressRow(main, "a.txt");
        clickBar(main, FHandlerAdapter.BIN_DELETE);
        // Inside the bin there is no bin to send to, so the to-bin choice is hidden and deleting
        // is for good.
        assertEquals(View.GONE, latestDialog().findViewById(R.id.cb_mode).getVisibility());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("b.txt", "c.txt"), shownNames(main));
        assertEquals(2, BinDb.size());
        // Deleting from the bin does not restore the file to docs.
        assertFalse(new File(storage, "docs/a.txt").exists());

        menu(main, R.id.action_select_all);
        clickBar(main, FHandlerAdapter.BIN_DELETE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        File bin = new File(DeleteRestoreTask.getPathToRecycleBinDir());
        // Select all followed by delete empties the bin folder and BinDb.
        assertEquals(0, bin.list().length);
        assertEquals(0, BinDb.size());
        assertTrue(shownNames(main).isEmpty());
    }
}
