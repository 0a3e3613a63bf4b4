// A plain stand-in for the system's documents provider of a removable card (the
// "com.android.externalstorage.documents" authority), which this machine lacks. Its documents are
// files in the folder `base`: "primary:a/b" is base/a/b. It answers what DocumentFile asks through
// DocumentsContract: a document's or a folder's children's rows, createDocument (a folder or an
// empty file), deleteDocument, and openFile (the document's file in the mode asked).
// A plain provider (Robolectric queries the old way, which DocumentsProvider refuses); the no-op
// members come from MediaStoreProvider.
// Registered by the host side: Robolectric.setupContentProvider(DocumentsTreeProvider.class,
// "com.android.externalstorage.documents"), with `base` set first.
package hoststubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DocumentsTreeProvider extends MediaStoreProvider {

    public static File base;

    private static File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        return new File(base, id.substring(id.indexOf(':') + 1));
    }

    private static String id(File f) {
        return "primary:" + f.getPath().substring(base.getPath().length()).replaceFirst("^/", "");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File f = file(uri);
        for (File row : uri.getPath().endsWith("/children") ? f.listFiles() : new File[]{f}) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(row))
                    .add(Document.COLUMN_DISPLAY_NAME, row.getName())
                    .add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.deleteDocument and createDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        if (method.equals("android:deleteDocument")) {
            file(uri).delete();
            return out;
        }
        File created = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
        boolean made;
        try {
            made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? created.mkdir() : created.createNewFile();
        } catch (IOException e) {
            made = false;
        }
        if (made) {
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(created)));
        }
        return out;
    }
}
