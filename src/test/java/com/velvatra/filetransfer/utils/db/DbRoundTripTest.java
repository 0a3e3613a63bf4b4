/*
 * Round-trip tests for FavoriteDb, SelectFilesDb and BinDb, which keep their lists as JSON arrays
 * in the shared preferences under EXTRA_FAVOURITES, EXTRA_FILES_SELECTED and EXTRA_BIN. Each test
 * writes through the store and reads back, or puts raw JSON into the preferences and checks what
 * the reader makes of it. Favourites are filtered against the disk when read, while the selection
 * is returned as stored. Reading stops at the first malformed entry and keeps the ones before it.
 */
package com.velvatra.filetransfer.utils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvatra.filetransfer.AppTest;
import com.velvatra.filetransfer.models.BinItem;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.FileUtils;
import com.velvatra.filetransfer.utils.SharedPrefUtil;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The favourites, the recycle bin's places and the selection, kept as JSON in the preferences.
 */
public class DbRoundTripTest extends AppTest {

    /**
     * The file's content is its name, which is why a.txt comes back with size 5.
     */
    private FileItem item(String name) throws Exception {
        return FileUtils.modelizeFile(write(new File(storage, name), name));
    }

    private static ArrayList<FileItem> list(FileItem... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void favouritesKeepTheirFieldsAndLeaveOutPathsThatAreGoneWhichTheSelectionKeeps() throws Exception {
        FileItem a = item("a.txt");
        a.setDateFormated("1/2/2020");
        FileItem gone = item("gone.txt");
        FileItem b = item("b.txt");
        FavoriteDb.addAll(list(a, gone, b));
        SelectFilesDb.setAll(list(a, gone, b));
        // The file behind one entry is removed after both stores are written, so only the read can
        // react to it.
        assertTrue(new File(gone.getPath()).delete());

        ArrayList<FileItem> all = FavoriteDb.getAll();
        // The entry whose file is gone is dropped when favourites are read, and the rest keep
        // their order.
        assertEquals(list(a, b), all);
        FileItem back = all.get(0);
        assertEquals(Arrays.asList("a.txt", a.getDate(), 5L, a.getFiletype(), "1/2/2020", "rw-"),
                Arrays.asList(back.getName(), back.getDate(), back.getSize(), back.getFiletype(),
                        back.getDateFormated(), back.getPermissions()));
        // The stored array holds the missing one until the next write.
        assertEquals(3, FavoriteDb.size());
        // The selection does not check the disk, so the deleted file is still returned.
        assertEquals(list(a, gone, b), SelectFilesDb.getAll());
    }

    @Test
    public void malformedJsonKeepsTheEntriesBeforeTheFault() throws Exception {
        FileItem a = item("a.txt");
        // Numbers are stored as strings: "x" for the date cannot be read, yet the entry is still
        // accepted, and "1" for isDirectory reads as true.
        String good = "{\"permissions\":\"rw-\",\"path\":\"" + a.getPath() + "\",\"name\":\"a.txt\","
                + "\"dateFormated\":\"d\",\"sizeFormated\":\"s\",\"date\":\"x\",\"size\":\"1\","
                + "\"isDirectory\":\"1\",\"filetype\":\"2\"}";
        // The middle entry carries only a path, so reading stops there and the third, valid entry
        // is lost too.
        SharedPrefUtil.getInstance().putString("EXTRA_FAVOURITES", "[" + good + ",{\"path\":\"/p\"}," + good + "]");
        SharedPrefUtil.getInstance().putString("EXTRA_FILES_SELECTED", "[" + good + ",7]");
        for (ArrayList<FileItem> read : Arrays.asList(FavoriteDb.getAll(), SelectFilesDb.getAll())) {
            assertEquals(list(a), read);
            assertTrue(read.get(0).isDirectory());
        }
        SharedPrefUtil.getInstance().putString("EXTRA_FILES_SELECTED", "[" + good);
        // An array that is never closed yields no entries at all, not even the valid one before
        // the break.
        assertEquals(0, SelectFilesDb.getAll().size());

        // The second entry has no _path_real, so reading stops there and /bin/z is never mapped;
        // its lookup gives back the path passed in.
        SharedPrefUtil.getInstance().putString("EXTRA_BIN",
                "[{\"_path\":\"/x\",\"_path_real\":\"/bin/x\"},{\"_path\":\"/y\"},{\"_path\":\"/z\",\"_path_real\":\"/bin/z\"}]");
        assertEquals("/x", BinDb.getPathOrg("/bin/x"));
        assertEquals("/bin/z", BinDb.getPathOrg("/bin/z"));
    }

    private static BinItem bin(String path, String pathReal) {
        BinItem item = new BinItem();
        item.path = path;
        item.pathReal = pathReal;
        BinDb.add(item);
        return item;
    }

    @Test
    public void binMapsTheBinnedPlaceBackUntilDeleted() {
        // The quotes in the path check that the stored JSON escapes them and reads them back
        // unchanged.
        BinItem one = bin("/s/a \"q\".txt", "/bin/1");
        bin("/s/b.txt", "/bin/2");
        assertEquals("/s/a \"q\".txt", BinDb.getPathOrg("/bin/1"));
        assertTrue(BinDb.delete(one));
        // After the delete, the lookup returns its argument unchanged, while the other entry is
        // still mapped.
        assertEquals("/bin/1", BinDb.getPathOrg("/bin/1"));
        assertEquals("/s/b.txt", BinDb.getPathOrg("/bin/2"));
    }
}
