/*
 * Tests the bridge's calendars and events methods. provide registers CalendarProviderStandIn under
 * the calendar authority; a test that skips it has no calendar provider. calendar and event insert
 * rows through the app's resolver and return their ids, and local turns a time string into epoch
 * milliseconds. The tests cover sorting by name, the error objects for a missing provider and bad
 * dates, which occurrences an import keeps, and the 3000-entry cap.
 */
package es.norvilio.barbia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCalendarTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void provide() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, android.provider.CalendarContract.AUTHORITY);
    }

    private long calendar(String name, String account) {
        ContentValues row = new ContentValues();
        row.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        row.put(Calendars.ACCOUNT_NAME, account);
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, row));
    }

    /**
     * Every event lasts one hour (3600000 ms) and has the same notes and place. A null status
     * leaves the column empty.
     */
    private long event(long calendar, String title, long start, boolean allDay, Integer status) {
        ContentValues row = new ContentValues();
        row.put(Events.CALENDAR_ID, calendar);
        row.put(Events.TITLE, title);
        row.put(Events.DESCRIPTION, "Notas");
        row.put(Events.EVENT_LOCATION, "Sala 2");
        row.put(Events.ALL_DAY, allDay ? 1 : 0);
        row.put(Events.DTSTART, start);
        row.put(Events.DTEND, start + 3600000);
        row.put(Events.STATUS, status);
        return ContentUris.parseId(resolver.insert(Events.CONTENT_URI, row));
    }

    /**
     * SimpleDateFormat with no zone set parses in the default time zone, so this is local
     * wall-clock time as epoch milliseconds.
     */
    private static long local(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(time).getTime();
    }

    @Test
    public void calendarsComeSortedByName() {
        provide();
        calendar("Zeta", "yo@example.org");
        calendar("Alfa", "otra@example.org");
        // Ids follow insertion order, Zeta 1 and Alfa 2, so Alfa coming first shows the list is
        // ordered by name rather than by id.
        assertEquals("{\"calendars\":[{\"id\":2,\"name\":\"Alfa\",\"account\":\"otra@example.org\"},"
                + "{\"id\":1,\"name\":\"Zeta\",\"account\":\"yo@example.org\"}]}",
                MainActivityTest.bridge().calendars());
    }

    @Test
    public void withoutProviderCalendarsAreUnavailable() {
        assertEquals("{\"error\":\"Calendar unavailable\"}", MainActivityTest.bridge().calendars());
    }

    @Test
    public void importKeepsTheCalendarsOccurrencesInTheDays() throws Exception {
        provide();
        long mine = calendar("Mía", "yo");
        long other = calendar("Otra", "yo");
        long begin = local("2024-03-05 09:30");
        long timed = event(mine, "Dentista", begin, false, Events.STATUS_CONFIRMED);
        // All-day events are stored at UTC midnight, so this date is parsed in UTC rather than
        // locally.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        event(mine, "Feria", utc.parse("2024-03-06").getTime(), true, Events.STATUS_CONFIRMED);
        event(mine, " ", local("2024-03-06 10:00"), false, null);
        event(mine, "Cancelada", local("2024-03-06 11:00"), false, Events.STATUS_CANCELED);
        // Starts at 23:30 the day before the range and ends at 00:30 on its first day, so it
        // overlaps the window yet is expected to be left out.
        event(mine, "Anterior", local("2024-03-04 23:30"), false, null);
        event(other, "Ajena", local("2024-03-06 12:00"), false, null);
        // This 161-character title, the cancelled event and the other calendar's event are also
        // absent from the three expected results.
        event(mine, "x".repeat(161), local("2024-03-06 13:00"), false, null);

        // The end day is included: Feria, on the second day, is kept.
        JSONObject answer = new JSONObject(MainActivityTest.bridge().events(mine, "2024-03-05", "2024-03-06"));
        JSONArray events = answer.getJSONArray("events");
        // The notes join the description and "Lugar: " plus the location with a newline. importKey
        // is phone: followed by the calendar id, the event id and the occurrence's begin in
        // milliseconds.
        assertEquals("{\"title\":\"Dentista\",\"notes\":\"Notas\\nLugar: Sala 2\",\"date\":\"2024-03-05\","
                + "\"time\":\"09:30\",\"type\":\"cita\",\"done\":false,\"reminder\":null,"
                + "\"importKey\":\"phone:" + mine + ":" + timed + ":" + begin + "\"}", events.getString(0));
        // An all-day event's time is empty, hence the trailing space.
        assertEquals("Feria 2024-03-06 ", summary(events.getJSONObject(1)));
        assertEquals("Cita sin título 2024-03-06 10:00", summary(events.getJSONObject(2)));
        assertEquals(3, events.length());
        // Only one of the left-out rows is counted as skipped, and limited stays false below the
        // cap.
        assertEquals(1, answer.getInt("skipped"));
        assertFalse(answer.getBoolean("limited"));
    }

    private static String summary(JSONObject event) throws Exception {
        return event.getString("title") + " " + event.getString("date") + " " + event.getString("time");
    }

    @Test
    public void importRejectsBadDatesAndRanges() {
        MainActivity bridge = MainActivityTest.bridge();
        // A date must be zero-padded yyyy-MM-dd with nothing after it.
        assertEquals("{\"error\":\"Invalid date\"}", bridge.events(1, "2024-1-5", "2024-01-06"));
        assertEquals("{\"error\":\"Invalid date\"}", bridge.events(1, "2024-01-05", "2024-01-05x"));
        // An end before the start is refused, and so is a span of just over three years.
        assertEquals("{\"error\":\"Invalid range\"}", bridge.events(1, "2024-01-06", "2024-01-05"));
        assertEquals("{\"error\":\"Invalid range\"}", bridge.events(1, "2024-01-01", "2027-01-03"));
    }

    @Test
    public void importStopsAt3000Entries() throws Exception {
        provide();
        long mine = calendar("Mía", "yo");
        long begin = local("2024-03-05 08:00");
        // These are 3001 events one second apart on one day, one more than the 3000 cap.
        for (int row = 0; row < 3001; row++) event(mine, "Cita", begin + row * 1000L, false, null);
        JSONObject answer = new JSONObject(MainActivityTest.bridge().events(mine, "2024-03-05", "2024-03-05"));
        assertEquals(3000, answer.getJSONArray("events").length());
        assertTrue(answer.getBoolean("limited"));
    }
}
