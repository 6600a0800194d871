/*
 * Tests alarm scheduling through the bridge and ReminderReceiver.replace, with the alarms read
 * back from ShadowAlarmManager. reminders builds the JSON the page sends: objects whose id counts
 * from 1 and whose at is an epoch-millisecond time. The tests check that past times are dropped,
 * that each call replaces the previous alarms, that only the first 200 entries count, and what a
 * fired alarm posts.
 */
package es.norvilio.barbia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private static String reminders(long... times) throws Exception {
        JSONArray list = new JSONArray();
        for (int index = 0; index < times.length; index++) {
            list.put(new JSONObject().put("id", index + 1).put("at", times[index]));
        }
        return list.toString();
    }

    @Test
    public void schedulesFutureRemindersAtTheirTimes() throws Exception {
        long soon = System.currentTimeMillis() + 60000;
        // The middle entry, 1000 ms after the epoch, is long past, so only ids 1 and 3 are
        // scheduled.
        String list = reminders(soon, 1000, soon + 60000);
        assertEquals("Avisos programados: 2. Sin permiso de alarmas exactas pueden retrasarse.",
                MainActivityTest.bridge().reminders(list));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(soon, scheduled.get(0).getTriggerAtMs());
        // Each alarm's request code is its reminder id.
        assertEquals(1, shadowOf(scheduled.get(0).operation).getRequestCode());
        assertEquals(soon + 60000, scheduled.get(1).getTriggerAtMs());
        assertEquals(3, shadowOf(scheduled.get(1).operation).getRequestCode());

        // With exact alarms allowed, the message no longer warns that reminders may be delayed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("Avisos programados: 1.", ReminderReceiver.replace(app, new JSONArray(reminders(soon))));
        // The second call cancelled the first call's alarms, 1 and 3, and scheduled 1 again.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void onlyTheFirst200AreLookedAt() throws Exception {
        long[] times = new long[250];
        for (int index = 0; index < 250; index++) {
            // Ten past entries come first, then 240 future ones. Of the first 200 looked at, 190
            // are future, and the 50 beyond them are ignored even though they are future.
            times[index] = index < 10 ? 1000 : System.currentTimeMillis() + 60000 + index;
        }
        assertEquals("Avisos programados: 190. Sin permiso de alarmas exactas pueden retrasarse."
                + " Solo se programan los próximos 200; abre la agenda periódicamente.",
                ReminderReceiver.replace(app, new JSONArray(reminders(times))));
        assertEquals(190, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmNotifiesUnderTheReminderId() throws Exception {
        MainActivityTest.bridge().reminders(reminders(System.currentTimeMillis() + 60000, System.currentTimeMillis() + 90000));
        // The alarm for id 2 is fired by hand by broadcasting its saved intent.
        Intent fired = shadowOf(alarms.getScheduledAlarms().get(1).operation).getSavedIntent();
        app.sendBroadcast(fired);
        // Broadcasts are delivered on the main looper, so it is run before the notification is
        // read.
        shadowOf(app.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification id is the reminder id, 2.
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("BARBIA", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility);
        assertEquals("agenda", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // An intent with no reminder id is still expected to notify, under id 1, which leaves two
        // notifications.
        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class));
        assertEquals(2, shadowOf(manager).size());
        assertEquals("BARBIA", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }
}
