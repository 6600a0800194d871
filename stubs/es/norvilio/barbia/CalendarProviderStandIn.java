/*
 * Stand-in for the phone's calendar provider, a device part that Robolectric does not have. It keeps
 * calendars and single (not repeating) events in an in-memory SQLite database under CalendarContract's
 * own column names, and answers Instances.CONTENT_URI/<begin>/<end> with the events that overlap
 * that window, one instance each. Queries hand their columns, selection, order and
 * CancellationSignal to SQLite.
 */
package es.norvilio.barbia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                + " account_name TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, allDay INTEGER, dtstart INTEGER,"
                + " dtend INTEGER, eventStatus INTEGER)");
        db.execSQL("CREATE VIEW instances AS"
                + " SELECT _id AS event_id, dtstart AS begin, dtend AS end, * FROM events");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] values, String order,
            CancellationSignal stop) {
        List<String> path = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        if (path.get(0).equals("instances")) {
            // Overlapping the window: begins before its end and ends after its start.
            where = "begin < ? AND end > ?" + (where == null ? "" : " AND (" + where + ")");
            args.add(path.get(3));
            args.add(path.get(2));
        }
        if (values != null) args.addAll(Arrays.asList(values));
        return db.query(false, path.get(0), columns, where, args.toArray(new String[0]),
                null, null, order, null, stop);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] values, String order) {
        return query(uri, columns, where, values, order, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return 0;
    }
}
