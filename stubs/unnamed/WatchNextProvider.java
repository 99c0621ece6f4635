// Stand-in for Android TV's system TV provider (authority android.media.tv), which Robolectric
// does not have: it keeps the Watch Next programs (TvContract.WatchNextPrograms) in memory.
// The launcher and the tests register it; a real TV has its own.
package unnamed;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class WatchNextProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() {
        return true;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, id);
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(idOf(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    /**
     * Selection is ignored: a uri without a numeric id deletes every program.
     */
    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        if (idOf(uri) == null) {
            int count = rows.size();
            rows.clear();
            return count;
        }
        return rows.remove(idOf(uri)) != null ? 1 : 0;
    }

    /** Every program (or the one in the uri), with the columns asked for or all that are set. */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sortOrder) {
        // Selection, args and sortOrder are ignored, unlike in the system TV provider; rows come
        // back in ascending id order.
        Set<String> columns = new LinkedHashSet<>();
        columns.add(BaseColumns._ID);
        for (ContentValues row : rows.values()) columns.addAll(row.keySet());
        String[] names = projection != null ? projection : columns.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(names);
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (idOf(uri) != null && !idOf(uri).equals(row.getKey())) continue;
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = BaseColumns._ID.equals(names[i]) ? row.getKey() : row.getValue().get(names[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) {
        // Always null here; the system TV provider returns a MIME type for its uris.
        return null;
    }

    private static Long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }
}
