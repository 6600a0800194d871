/*
 * The app's start and the page's bridge. onCreate creates the notification channel that
 * ReminderReceiver posts to, asks for the calendar and notification permissions, and shows the
 * agenda page in a WebView made in code. The page reaches PhoneCalendar and ReminderReceiver.replace
 * through this activity's three bridge methods, under the name Android.
 */
package es.norvilio.barbia;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 8+ a notification on a channel that does not exist is dropped, so the channel
        // that onReceive posts to is made before any reminder can fire.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("agenda", "Agenda", NotificationManager.IMPORTANCE_DEFAULT));
        requestPermissions(new String[]{
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.POST_NOTIFICATIONS
        }, 1);
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        // The WebView calls the bridge on its own thread, not the main one, so the main looper
        // stays free to run PhoneCalendar.query's 20-second cancel.
        page.addJavascriptInterface(this, "Android");
        page.loadUrl("file:///android_asset/index.html");
        setContentView(page);
    }

    @JavascriptInterface
    public String calendars() {
        try {
            return PhoneCalendar.calendars(this).toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    @JavascriptInterface
    public String events(long calendar, String start, String end) {
        try {
            return PhoneCalendar.events(this, calendar, start, end).toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    @JavascriptInterface
    public String reminders(String json) {
        try {
            return ReminderReceiver.replace(this, new JSONArray(json));
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static String error(Exception e) {
        return new JSONObject(Collections.singletonMap("error", e.getMessage())).toString();
    }
}
