/*
 * Robolectric tests of the app's start. start launches MainActivity from the package's launcher
 * intent and returns the shadow of the WebView it shows. bridge returns the object that WebView
 * exposes as Android. The other test classes reach the page's methods through bridge, so each of
 * their calls runs after a full onCreate.
 */
package es.norvilio.barbia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app from its launcher intent and returns its page's WebView. */
    static ShadowWebView start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the launcher intent resolves to any activity other than MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, so the channel, the permission request and the
        // WebView all exist by now.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is made in code with no id, so it is found as the content frame's first
        // child.
        return shadowOf((WebView) content.getChildAt(0));
    }

    /** The bridge that the page calls as Android. */
    static MainActivity bridge() {
        return (MainActivity) start().getJavascriptInterface("Android");
    }

    @Test
    public void startShowsThePageWithItsBridgeChannelAndPermissions() {
        ShadowWebView page = start();
        MainActivity activity = (MainActivity) page.getJavascriptInterface("Android");
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("agenda"));
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
