/*
 * Builds MainActivity through its lifecycle and checks what the page sees. The WebView should load
 * the web app URL, the activity should ask for notification permission, and a pause made through
 * the JavaScript interface object should reach the page and stop the foreground service.
 */
package com.syrano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pageLoadsAndCallsTheManager() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the activity's only content view, so it is child 0 of the content frame.
        ShadowWebView page = shadowOf((WebView) content.getChildAt(0));
        assertEquals(activity.getString(R.string.web_app_url), page.getLastLoadedUrl());
        // The request is made only from API 33 on, so this assertion needs the test to run at that
        // level or later.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The object registered under this name is the activity's own manager, so its listener is
        // the activity.
        NativeDownloadManager manager = (NativeDownloadManager) page.getJavascriptInterface("NativeDownloadManager");
        manager.pauseDownload("a b");
        // Idling the main looper runs any work the pause posted there before the checks read the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the id "a b" to reach the page with its space turned into an
        // underscore.
        assertTrue(page.getLastEvaluatedJavascript().contains("window.onNativeDownloadPaused('a_b')"));
        // onPaused calls stopServiceWhenIdle, and with no download running it calls stopService on
        // DownloadForegroundService.
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(DownloadForegroundService.class.getName(), stopped.getComponent().getClassName());
    }
}
