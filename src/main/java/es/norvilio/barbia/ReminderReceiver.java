/*
 * Schedules the agenda's reminder alarms and posts a notification when one fires. replace first
 * cancels the alarms recorded by the previous call in SharedPreferences. It then schedules the
 * future reminders among the first 200 it is given and records those, so the next call can cancel
 * them in turn. Every alarm is a broadcast PendingIntent whose request code is the reminder id,
 * and onReceive reuses that id as the notification id.
 */
package es.norvilio.barbia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * The request code, not the extra, is what makes each reminder's PendingIntent distinct.
     * Building it again with the same id matches the scheduled one, which lets cancel find it.
     */
    static PendingIntent alarm(Context context, int id) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .putExtra("id", id);
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static String replace(Context context, JSONArray reminders) throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        SharedPreferences prefs = context.getSharedPreferences("reminder-times", Context.MODE_PRIVATE);
        // Only ids saved by the last call are cancelled here, so this stored list must stay in
        // step with what was actually scheduled.
        JSONArray old = new JSONArray(prefs.getString("items", "[]"));
        for (int index = 0; index < old.length(); index++) {
            alarms.cancel(alarm(context, old.getJSONObject(index).getInt("id")));
        }
        JSONArray saved = new JSONArray();
        // Exact alarms need no permission check before Android S. From S on, if the permission is
        // missing, inexact alarms are used, which the system may delay.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || alarms.canScheduleExactAlarms();
        // Only the first 200 entries are looked at, and past entries among them still use a slot.
        // With 250 reminders whose first 10 have passed, 190 are scheduled.
        for (int index = 0; index < Math.min(reminders.length(), 200); index++) {
            JSONObject reminder = reminders.getJSONObject(index);
            long alarmTime = reminder.getLong("at");
            if (alarmTime <= System.currentTimeMillis()) continue;
            PendingIntent intent = alarm(context, reminder.getInt("id"));
            if (exact) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, intent);
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, intent);
            }
            saved.put(reminder);
        }
        // commit writes synchronously, so the stored list is in place before the status message is
        // returned.
        prefs.edit().putString("items", saved.toString()).commit();
        return "Avisos programados: " + saved.length()
                + (exact ? "." : ". Sin permiso de alarmas exactas pueden retrasarse.")
                + (reminders.length() > 200
                ? " Solo se programan los próximos 200; abre la agenda periódicamente." : "");
    }

    @Override
    public void onReceive(Context context, Intent input) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Intent open = new Intent(context, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, "agenda")
                .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setContentTitle("BARBIA")
                .setContentText("Tienes un aviso en tu agenda. Ábrela para consultarlo.")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
        try {
            // Each reminder id gets its own notification, and 1 is used when the extra is missing.
            // A SecurityException from notify is dropped so the receiver does not crash.
            manager.notify(input.getIntExtra("id", 1), notification);
        } catch (SecurityException ignored) {
        }
    }
}
