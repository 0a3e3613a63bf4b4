/*
 * Writes real files under external storage, registers a test media provider under the media
 * authority, and checks the counts and file lists that MediaStoreUtils gives for each format. The
 * StaleIndex provider answers every query with fixed paths, one of them never written, to show
 * that a row without a file on disk is dropped from both count and list. The downloads and
 * favourites tests register no provider: they create files in the downloads folder or add them to
 * FavoriteDb and check the counts and names reported.
 */
package com.velvatra.filetransfer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.db.FavoriteDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import hoststubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreUtilsTest {

    private Context context;
    /**
     * External storage folder from Environment, under which every test file is made.
     */
    private File root;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        root = Environment.getExternalStorageDirectory();
    }

    private void withMediaIndex() {
        // Registers the hoststubs provider under the authority media, the one MediaStore content
        // URIs use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private static File make(File dir, String name) throws IOException {
        // The mkdirs result is ignored, since the folder may already exist; a failure surfaces
        // when the stream opens.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each file holds its own name, so none is empty.
            out.write(name.getBytes());
        }
        return file;
    }

    private static Set<String> names(ArrayList<FileItem> items) {
        Set<String> names = new HashSet<>();
        // Only names are compared, so list order does not matter.
        for (FileItem item : items) names.add(item.getName());
        return names;
    }

    @Test
    public void countsAndListsPerFormat() throws Exception {
        make(new File(root, "DCIM"), "a.jpg");
        make(new File(root, "Pictures/sub"), "b.png");
        make(new File(root, "Music"), "c.mp3");
        make(new File(root, "Movies"), "d.mp4");
        make(new File(root, "Download"), "app.apk");
        make(new File(root, "Documents"), "e.pdf");
        make(new File(root, "Documents"), "f.docx");
        make(new File(root, "Documents"), "g.txt");
        // h.zip is written but the document count below is 3, so a zip is not counted as a
        // document.
        make(new File(root, "Documents"), "h.zip");
        withMediaIndex();

        // b.png lies in a subfolder of Pictures and still counts, giving 2 images.
        assertEquals(2, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_IMAGE));
        assertEquals(1, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_AUDIO));
        assertEquals(1, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_VIDEO));
        assertEquals(1, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_APK));
        assertEquals(3, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_DOCUMENT));

        assertEquals(set("a.jpg", "b.png"), names(MediaStoreUtils.getListOfFileTypes(context, MediaStoreUtils.FORMAT_IMAGE)));
        assertEquals(set("c.mp3"), names(MediaStoreUtils.getListOfFileTypes(context, MediaStoreUtils.FORMAT_AUDIO)));
        assertEquals(set("d.mp4"), names(MediaStoreUtils.getListOfFileTypes(context, MediaStoreUtils.FORMAT_VIDEO)));
        assertEquals(set("app.apk"), names(MediaStoreUtils.getListOfFileTypes(context, MediaStoreUtils.FORMAT_APK)));
        assertEquals(set("e.pdf", "f.docx", "g.txt"),
                names(MediaStoreUtils.getListOfFileTypes(context, MediaStoreUtils.FORMAT_DOCUMENT)));

        // The first image's path must point at an existing file.
        FileItem image = MediaStoreUtils.getListOfFileTypes(context, MediaStoreUtils.FORMAT_IMAGE).get(0);
        assertTrue(new File(image.getPath()).isFile());
    }

    /**
     * An index that still lists a removed file: the row is left out.
     */
    public static class StaleIndex extends MediaStoreProvider {
        /**
         * Static so the test can set the rows before Robolectric creates the provider; empty by
         * default.
         */
        static String[] paths = new String[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the DATA column is returned, with the same rows for any uri, selection or sort
            // order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            for (String path : paths) cursor.addRow(new Object[]{path});
            return cursor;
        }
    }

    @Test
    public void staleIndexRowLeftOut() throws Exception {
        File kept = make(new File(root, "Music"), "kept.mp3");
        // removed.mp3 is never created, so only kept.mp3 should survive: a count of 1 from 2 rows.
        StaleIndex.paths = new String[]{kept.getAbsolutePath(), new File(root, "Music/removed.mp3").getAbsolutePath()};
        Robolectric.setupContentProvider(StaleIndex.class, "media");

        assertEquals(1, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_AUDIO));
        assertEquals(set("kept.mp3"), names(MediaStoreUtils.getListOfFileTypes(context, MediaStoreUtils.FORMAT_AUDIO)));
    }

    @Test
    public void downloads() throws Exception {
        // Nothing has been written to the downloads folder yet, so the count is zero and the list
        // empty.
        assertEquals(0, MediaStoreUtils.getNumOfDownloads());
        assertTrue(MediaStoreUtils.getListOfDownloads().isEmpty());

        File downloads = FileUtils.getFileDownloads();
        make(downloads, "one.pdf");
        // The subfolder counts as one entry and its inner file not at all, so one.pdf and folder
        // give 2.
        make(new File(downloads, "folder"), "inner.txt");
        assertEquals(2, MediaStoreUtils.getNumOfDownloads());
        assertEquals(set("one.pdf", "folder"), names(MediaStoreUtils.getListOfDownloads()));
    }

    @Test
    public void favourites() throws Exception {
        assertEquals(0, MediaStoreUtils.getNumOfFavorites());

        File a = make(new File(root, "Documents"), "fav.pdf");
        File b = make(new File(root, "Music"), "fav.mp3");
        // modelizeFile turns each File into the FileItem that FavoriteDb.add takes.
        FavoriteDb.add(FileUtils.modelizeFile(a));
        FavoriteDb.add(FileUtils.modelizeFile(b));
        assertEquals(2, MediaStoreUtils.getNumOfFavorites());
        assertEquals(set("fav.pdf", "fav.mp3"), names(MediaStoreUtils.getListOfFavorites()));
    }

    private static Set<String> set(String... names) {
        Set<String> set = new HashSet<>();
        for (String name : names) set.add(name);
        return set;
    }
}
