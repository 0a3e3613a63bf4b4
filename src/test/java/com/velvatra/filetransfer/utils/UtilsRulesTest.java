/*
 * Robolectric tests that fix how the app's utility classes behave: sort order taken from saved
 * preferences, breadcrumb path splitting, byte and item totals over folder trees, the folder write
 * check, copying onto an existing name, mime type and icon lookup, check box tint and number
 * parsing. Each test starts from setUp, which binds SharedPrefUtil to the Robolectric application.
 * The sort and write-check tests write preference values before calling the code under test,
 * because that code reads its mode or granted tree from those preferences. Files on disk come from
 * a TemporaryFolder, so each test sees only the files it made.
 */
package com.velvatra.filetransfer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.widget.CheckBox;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.models.FileItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Robolectric runner supplies an application context and working Android classes such as
 * Environment, Color and CheckBox on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * A new folder for each test, removed afterwards, so files written by one test never reach the
     * totals or copies of another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private SharedPrefUtil prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // init has to run before getInstance, so the preferences written by the sort and
        // write-check tests go through an instance bound to this test's application.
        SharedPrefUtil.init(context);
        prefs = SharedPrefUtil.getInstance();
    }

    // ---- SortUtil: saved sort mode and folder placement ----

    private static FileItem file(String name, long date, long size) {
        // The path is never created on disk: sorting reads only the name, date, size and type
        // fields, and the type comes from the name's extension.
        return new FileItem("/s/" + name, name, date, size, false, Icons.getTypeOfFile(name, false));
    }

    private static FileItem dir(String name) {
        // A folder gets date and size zero and the FOLDER type, so by date or size it ranks as the
        // smallest and oldest entry.
        return new FileItem("/s/" + name, name, 0, 0, true, Icons.FOLDER);
    }

    private static String names(ArrayList<FileItem> list) {
        StringBuilder b = new StringBuilder();
        // Takes only the first letter of each name, so a sorted list reads as a short string such
        // as "abcd" and every test names its items with distinct first letters.
        for (FileItem item : list) b.append(item.getName().charAt(0));
        return b.toString();
    }

    private String sorted(int mode, int dirMode, FileItem... items) {
        prefs.putInt(Contants.PREFERENCE_SORT_BY_MODE, mode);
        prefs.putInt(Contants.PREFERENCE_DIRECTORY_SORT_MODE, dirMode);
        // Sorts a copy, so the varargs array keeps its order and the same items array can be
        // sorted again under another mode.
        ArrayList<FileItem> list = new ArrayList<>(Arrays.asList(items));
        SortUtil.sort(list);
        return names(list);
    }

    @Test
    public void sortUsesEachOfTheEightSavedModes() {
        // Name, date, size and type each give a different order of these four files.
        FileItem a = file("a.txt", 2, 30);
        FileItem b = file("b.zip", 4, 10);
        FileItem c = file("c.apk", 1, 20);
        FileItem d = file("d.mp3", 3, 40);
        // Modes 0 to 3 sort by name, date, size and type, and modes 4 to 7 reverse those keys:
        // mode 1 by date gives c(1) a(2) d(3) b(4) = "cadb", and mode 5 reverses it to "bdac"; by
        // size b(10) c(20) a(30) d(40) = "bcad".
        String[] expected = {"abcd", "cadb", "bcad", "cdab", "dcba", "bdac", "dacb", "badc"};
        for (int mode = 0; mode < 8; mode++) {
            // The input order "dbac" matches none of the expected strings, so a mode that leaves
            // the list unsorted fails.
            assertEquals("mode " + mode, expected[mode], sorted(mode, 0, d, b, a, c));
        }
    }

    @Test
    public void sortPlacesFoldersFirstLastOrMixed() {
        FileItem[] items = {file("z.txt", 1, 1), dir("m_dir"), file("a.txt", 1, 1), dir("b_dir")};
        // Directory mode 0 puts b_dir and m_dir ahead of the files, 1 puts them after, and 2 sorts
        // all four by name alone, giving a, b_dir, m_dir, z.
        assertEquals("bmaz", sorted(0, 0, items));
        assertEquals("azbm", sorted(0, 1, items));
        assertEquals("abmz", sorted(0, 2, items));
        // By size or type, mixed folders still come first, so the order holds across all pairs.
        assertEquals("bca", sorted(2, 2, file("a.txt", 1, 9), dir("b_dir"), file("c.txt", 1, 1)));
        assertEquals("bca", sorted(3, 2, file("a.zip", 1, 1), dir("b_dir"), file("c.txt", 1, 1)));
        // Nothing saved: by name, folders first.
        prefs.remove(Contants.PREFERENCE_SORT_BY_MODE);
        prefs.remove(Contants.PREFERENCE_DIRECTORY_SORT_MODE);
        ArrayList<FileItem> list = new ArrayList<>(Arrays.asList(items));
        SortUtil.sort(list);
        assertEquals("bmaz", names(list));
    }

    // ---- FileUtils: breadcrumb paths, totals, write check ----

    @Test
    public void pathIsSplitIntoRootAndEachFolder() {
        String path = "/storage/emulated/0";
        // Each entry is the path up to one more folder, with the root "/" first; the names below
        // are the last part of each, with the root kept as "/".
        assertArrayEquals(new String[]{"/", "/storage", "/storage/emulated", "/storage/emulated/0"},
                FileUtils.getPathsInPath(path));
        assertArrayEquals(new String[]{"/", "storage", "emulated", "0"}, FileUtils.getFolderNamesInPath(path));
        assertArrayEquals(new String[]{"/"}, FileUtils.getPathsInPath("/"));
        assertArrayEquals(new String[]{"/"}, FileUtils.getFolderNamesInPath("/"));
        try {
            FileUtils.getPathsInPath("storage/emulated");
            fail("a relative path must be refused");
        } catch (IllegalArgumentException expectedError) {
            // PathHelper catches this and goes back.
        }
    }

    private static File write(File f, int bytes) throws IOException {
        // mkdirs returns false when the parent already exists, which is fine, so its result is not
        // checked; the file is filled with the given count of zero bytes.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    @Test
    public void totalsWalkFoldersAndCountEmptyFoldersAsOne() throws IOException {
        File root = tmp.newFolder("root");
        File f1 = write(new File(root, "f1.bin"), 100);
        File dir = new File(root, "dir");
        write(new File(dir, "f2.bin"), 50);
        write(new File(dir, "sub/f3.bin"), 7);
        assertTrue(new File(dir, "empty").mkdirs());
        File emptyTop = new File(root, "emptyTop");
        assertTrue(emptyTop.mkdirs());

        ArrayList<FileItem> items = new ArrayList<>();
        // modelizeFile builds each item from the real file on disk, so the totals walk the folders
        // actually created above.
        items.add(FileUtils.modelizeFile(f1));
        items.add(FileUtils.modelizeFile(dir));
        items.add(FileUtils.modelizeFile(emptyTop));

        // 100 from f1 plus 50 from f2 plus 7 from sub/f3; empty folders add no bytes.
        assertEquals(157, FileUtils.getTotalBytes(items));
        // f1, f2, f3, dir/empty, emptyTop
        assertEquals(5, FileUtils.getTotalCounts(items));
    }

    private static File notWritable(File f) {
        // Only canWrite is overridden, so exists and isDirectory still read the real disk and the
        // check sees a folder that is present but not writable.
        return new File(f.getPath()) {
            @Override
            public boolean canWrite() {
                return false;
            }
        };
    }

    @Test
    public void writeCheckAnswersDirectTreeOrNeedsGrant() throws IOException {
        File folder = tmp.newFolder("w");
        // The check answers 1 for a folder that can be written directly, 2 when it cannot and no
        // saved tree covers it, and 0 when a saved tree covers it.
        assertEquals(1, FileUtils.checkWriteFolderSimple(context, folder));
        // A folder not made yet is judged by its nearest existing parent.
        assertEquals(1, FileUtils.checkWriteFolderSimple(context, new File(folder, "new/deeper")));
        assertEquals(2, FileUtils.checkWriteFolderSimple(context, notWritable(folder)));

        // A granted tree of the primary storage covers folders under it, and only those.
        File underTree = new File(Environment.getExternalStorageDirectory(), "Music");
        // Under Robolectric external storage is a folder on the host, so Music is created when it
        // is not there yet.
        assertTrue(underTree.isDirectory() || underTree.mkdirs());
        assertEquals(2, FileUtils.checkWriteFolderSimple(context, notWritable(underTree)));
        // "%3A" is a percent-encoded colon, so this tree is the root of primary storage and covers
        // the Music folder beneath it.
        prefs.putString(Contants.PREFERENCE_URI, "content://com.android.externalstorage.documents/tree/primary%3A");
        assertEquals(0, FileUtils.checkWriteFolderSimple(context, notWritable(underTree)));
        // The temporary folder lies outside external storage, so the saved tree does not help it.
        assertEquals(2, FileUtils.checkWriteFolderSimple(context, notWritable(folder)));
    }

    // ---- FileHelper: copy over an existing name ----

    @Test
    public void copyReplacesTargetAndLeavesFileCopiedOntoItself() throws IOException {
        File src = tmp.newFile("src.txt");
        Files.write(src.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        File dst = tmp.newFile("dst.txt");
        Files.write(dst.toPath(), "older and longer".getBytes(StandardCharsets.UTF_8));

        assertTrue(FileHelper.startCopy(context, false, src, dst));
        // The old content was longer than the new, so reading back exactly "new" shows the target
        // was cut to the new length and not written over in place.
        assertEquals("new", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
        // A separate File object with the same path: if the copy opened the target for writing
        // before reading, FileOutputStream would empty the source and leave nothing to copy.
        assertTrue(FileHelper.startCopy(context, false, src, new File(src.getPath())));
        assertEquals("new", new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8));
    }

    // ---- MimeTypes and Icons by extension ----

    @Test
    public void mimeTypeAndIconFollowTheExtension() {
        // The extension is matched regardless of case, as "JPG" still gives image/jpeg.
        assertEquals("image/jpeg", MimeTypes.getMimeType("/s/Photo.JPG", false));
        assertEquals("application/vnd.android.package-archive", MimeTypes.getMimeType("/s/app.apk", false));
        // When the directory flag is true, the result is null whatever the extension.
        assertNull(MimeTypes.getMimeType("/s/movie.mp4", true));
        // The dot is in the folder name and the file itself has no extension, so no type is found.
        assertNull(MimeTypes.getMimeType("/s/dir.v2/README", false));

        // The directory flag wins over an audio extension.
        assertEquals(Icons.FOLDER, Icons.getTypeOfFile("/s/a.mp3", true));
        assertEquals(Icons.OTHER, Icons.getTypeOfFile("/s/a.unknownext", false));
        String[] paths = {"/s/a.png", "/s/a.mp3", "/s/a.mkv", "/s/a.apk", "/s/a.pdf", "/s/a.docx", "/s/a.zip",
                "/s/a.rar", "/s/a.unknownext"};
        // pdf and docx share the document icon, zip and rar share the zip icon, and an unknown
        // extension falls back to the plain file icon.
        int[] icons = {R.drawable.ic_image, R.drawable.ic_audio, R.drawable.ic_video, R.drawable.ic_apk,
                R.drawable.ic_document, R.drawable.ic_document, R.drawable.ic_zip, R.drawable.ic_zip,
                R.drawable.ic_file};
        for (int i = 0; i < paths.length; i++) {
            // The path is the failure message, so a mismatch names the entry that broke.
            assertEquals(paths[i], icons[i], Icons.loadMimeIcon(paths[i], false));
        }

        // Only images and videos are drawn from the file itself.
        assertTrue(Icons.isTakenFromFile(Icons.getTypeOfFile("/s/a.webp", false)));
        assertTrue(Icons.isTakenFromFile(Icons.getTypeOfFile("/s/a.3gp", false)));
        assertFalse(Icons.isTakenFromFile(Icons.getTypeOfFile("/s/a.mp3", false)));
        assertFalse(Icons.isTakenFromFile(Icons.FOLDER));
    }

    @Test
    public void checkBoxIsTintedGreyUncheckedAndInTheColourChecked() {
        CheckBox box = new CheckBox(context);
        UXUtils.setTint(context, box, Color.RED);
        // A checked state is coloured with the colour passed in; any state the list does not
        // match, including unchecked, takes the default, which must be the app's grey.
        assertEquals(Color.RED, box.getButtonTintList().getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(context.getColor(R.color.grey), box.getButtonTintList().getDefaultColor());
    }

    // ---- AppUtils number parsing ----

    @Test
    public void unreadableNumbersFallBack() {
        assertEquals(2121, AppUtils.parseInt("2121"));
        // Trailing letters make the whole string unreadable, and it gives -1 just as empty and
        // null input do.
        assertEquals(-1, AppUtils.parseInt("21a"));
        assertEquals(-1, AppUtils.parseInt(""));
        assertEquals(-1, AppUtils.parseInt(null));
        // The value is above the int range, so it can only be read by the long parser.
        assertEquals(1234567890123L, AppUtils.parseLong("1234567890123"));
        // Unreadable text gives 0 from parseLong, unlike the -1 from parseInt.
        assertEquals(0, AppUtils.parseLong("x"));
    }
}
