// A plain stand-in for the device's media index (the "media" content provider), which this machine
// lacks. On each query it walks external storage into an in-memory SQLite table and runs the
// caller's projection, selection, selectionArgs and sortOrder on it.
// Registered by the host side: Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package hoststubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.velvatra.filetransfer.utils.MimeTypes;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "files";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The uri is ignored, so every media table answers with the same rows for all files under
     * external storage, rebuilt from disk on each call. The platform provider answers per table
     * from its own index.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER,"
                    + " date_modified INTEGER)");
            db.beginTransaction();
            try {
                walk(db, Environment.getExternalStorageDirectory());
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Copied out so the cursor outlives the in-memory database.
            Cursor result = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            try {
                MatrixCursor copy = new MatrixCursor(result.getColumnNames());
                while (result.moveToNext()) {
                    Object[] row = new Object[result.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        switch (result.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                row[i] = result.getLong(i);
                                break;
                            case Cursor.FIELD_TYPE_NULL:
                                row[i] = null;
                                break;
                            default:
                                row[i] = result.getString(i);
                                break;
                        }
                    }
                    copy.addRow(row);
                }
                return copy;
            } finally {
                result.close();
            }
        } finally {
            db.close();
        }
    }

    private static void walk(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                walk(db, file);
                continue;
            }
            String mime = MimeTypes.getMimeType(file.getAbsolutePath(), false);
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", file.getName());
            values.put("mime_type", mime);
            values.put("media_type", mediaType(mime));
            values.put("_size", file.length());
            values.put("date_modified", file.lastModified() / 1000);
            db.insert(TABLE, null, values);
        }
    }

    private static int mediaType(String mime) {
        if (mime == null) return 0;
        if (mime.startsWith("image/")) return 1;
        if (mime.startsWith("audio/")) return 2;
        if (mime.startsWith("video/")) return 3;
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts, deletes and updates change nothing and report no row, where the media provider
     * would change its index.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
