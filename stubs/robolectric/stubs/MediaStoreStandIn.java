/*
 * Stand-in for the device's media store provider (authority "media"), as it answers for the app's
 * own video folder, which the device's media scanner does not index: queries find nothing and
 * deletes remove nothing. Robolectric's fake provider throws on a delete that matches nothing,
 * which the device does not. The tests register it (AppTest).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class MediaStoreStandIn extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always empty; a null projection gives only _id, not the provider's full column set.
        return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
