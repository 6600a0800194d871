/*
 * Reads the device calendar provider and turns its rows into JSON: one call lists every calendar,
 * and the other returns the occurrences of one calendar over an inclusive day range as agenda
 * entries. Both go through query, which gives the provider 20 seconds before cancelling. events
 * checks the two dates, turns them into a millisecond window, asks the provider for the instances
 * in it, and then filters, trims and caps the rows. Callers get a JSON object whose events array
 * carries the counts of rows skipped and whether the cap was hit.
 */
package es.norvilio.barbia;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneCalendar {
    static JSONObject calendars(Context context) throws Exception {
        JSONArray list = new JSONArray();
        String[] columns = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME
        };
        try (Cursor cursor = query(context, CalendarContract.Calendars.CONTENT_URI,
                columns, null, null,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC")) {
            // A null cursor means the provider could not be reached, so it is reported as an error
            // rather than as an empty list.
            if (cursor == null) throw new Exception("Calendar unavailable");
            while (cursor.moveToNext()) {
                list.put(new JSONObject()
                        .put("id", cursor.getLong(0))
                        .put("name", cursor.getString(1))
                        .put("account", cursor.getString(2)));
            }
        }
        return new JSONObject().put("calendars", list);
    }

    static JSONObject events(Context context, long calendar, String startDate,
            String endDate) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        day.setLenient(false);
        Date first = day.parse(startDate);
        Date last = day.parse(endDate);
        // Formatting the parsed date again and comparing it rejects input that parses but is not
        // in canonical form. For example, "2024-1-5" formats back as "2024-01-05", and text after
        // a valid date, such as "2024-01-05x", does not match either. Because of this check, the
        // plain string comparisons further down are in date order.
        if (!day.format(first).equals(startDate)
                || !day.format(last).equals(endDate))
            throw new Exception("Invalid date");
        // The window ends at local midnight after the last day, so that day is included.
        // Calendar.add moves by one calendar day, so a DST change gives a 23- or 25-hour day and
        // not a fixed 24 hours.
        Calendar after = Calendar.getInstance();
        after.setTime(last);
        after.add(Calendar.DATE, 1);
        long begin = first.getTime();
        long finish = after.getTimeInMillis();
        // An end date before the start date makes finish no later than begin. The span is also
        // capped at 1098 days in milliseconds.
        if (finish <= begin || finish - begin > 1098L * DateUtils.DAY_IN_MILLIS)
            throw new Exception("Invalid range");

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window start and end, in milliseconds, as two path segments.
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, finish);
        String[] columns = {
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.END
        };
        JSONArray result = new JSONArray();
        int skipped = 0;
        boolean limited = false;
        // Rows with a NULL status are kept explicitly, because in SQL a NULL compared with != is
        // not true and those rows would be dropped.
        try (Cursor cursor = query(context, builder.build(), columns,
                CalendarContract.Instances.CALENDAR_ID + "=? AND ("
                        + CalendarContract.Instances.STATUS + " IS NULL OR "
                        + CalendarContract.Instances.STATUS + "!=?)",
                new String[]{Long.toString(calendar), Integer.toString(CalendarContract.Events.STATUS_CANCELED)},
                CalendarContract.Instances.BEGIN + " ASC")) {
            if (cursor == null) throw new Exception("Calendar unavailable");
            while (cursor.moveToNext()) {
                // The check runs before a row is added, so at most 3000 entries are returned.
                // limited is set only when at least one more row exists.
                if (result.length() >= 3000) {
                    limited = true;
                    break;
                }
                long instance = cursor.getLong(1);
                boolean allDay = cursor.getInt(5) != 0;
                // New formatters are built for each row because the day formatter's time zone
                // changes for all-day rows.
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ROOT);
                // All-day instances are stored at UTC midnight
                if (allDay) dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String date = dayFormat.format(new Date(instance));
                // The provider returns instances that only overlap the window, such as a multi-day
                // event that began earlier. Keeping only rows whose start date string falls within
                // the requested days drops them. ISO dates compare correctly as strings.
                if (date.compareTo(startDate) < 0 || date.compareTo(endDate) > 0) continue;
                String title = cursor.getString(2);
                String notes = cursor.getString(3);
                String place = cursor.getString(4);
                if (title == null || title.trim().isEmpty()) title = "Cita sin título";
                StringBuilder text = new StringBuilder(notes == null ? "" : notes);
                if (place != null && !place.isEmpty()) text.append("\nLugar: ").append(place);
                String description = text.toString();
                // Rows that are too long are counted but not added, so they do not use up the
                // 3000-entry cap.
                if (title.length() > 160 || description.length() > 5000) {skipped++; continue;}
                result.put(new JSONObject()
                        .put("title", title)
                        .put("notes", description)
                        .put("date", date)
                        .put("time", allDay ? "" : timeFormat.format(new Date(instance)))
                        .put("type", "cita")
                        .put("done", false)
                        .put("reminder", JSONObject.NULL)
                        .put("importKey", "phone:" + calendar + ":" + cursor.getLong(0) + ":" + instance));
            }
        }
        return new JSONObject().put("events", result).put("skipped", skipped).put("limited", limited);
    }

    // Runs the query, cancelling it if it takes longer than 20 seconds
    static Cursor query(Context context, Uri uri, String[] columns, String where,
            String[] values, String order) throws Exception {
        // If the signal fires, the provider's query is cancelled.
        CancellationSignal stop = new CancellationSignal();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable timeout = stop::cancel;
        handler.postDelayed(timeout, 20_000);
        try {
            return context.getContentResolver().query(uri, columns, where, values, order, stop);
        } finally {
            // Removing the callback in finally stops a timer that is still pending from firing
            // later, whether the query returned or threw.
            handler.removeCallbacks(timeout);
        }
    }
}
