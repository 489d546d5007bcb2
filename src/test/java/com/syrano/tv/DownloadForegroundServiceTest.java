/*
 * Checks that DownloadForegroundService first shows a progress notification and, on a 100 percent
 * update, switches to completion text, detaches the notification and stops itself. Under
 * Robolectric, updateNotificationProgress only records the intent it starts with. The test takes
 * each recorded intent and feeds it into one ServiceController, so the same service instance
 * handles both start commands in order.
 */
package com.syrano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadForegroundServiceTest {

    @Test
    public void showsProgressThenCompletionAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.syrano.tv", app.getPackageName());
        DownloadForegroundService.updateNotificationProgress(app, "Video", 40);
        // getNextStartedService pops the intent that startForegroundService recorded, carrying the
        // title and percent extras.
        Intent first = shadowOf(app).getNextStartedService();
        // create() followed by startCommand(0, 1) runs onStartCommand with flags 0 and startId 1
        // on the recorded intent.
        ServiceController<DownloadForegroundService> controller =
                Robolectric.buildService(DownloadForegroundService.class, first).create().startCommand(0, 1);
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Video", shown.extras.getString(Notification.EXTRA_TITLE));
        // A percent of 40 goes through setProgress(100, 40, false), so the notification extras
        // hold 40 as EXTRA_PROGRESS.
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));

        DownloadForegroundService.updateNotificationProgress(app, "Video", 100);
        // withIntent swaps in the second recorded intent, so onStartCommand sees percent 100 and
        // takes the completion branch.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Notification done = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.download_complete), done.extras.getString(Notification.EXTRA_TEXT));
        // All three flags come from the completion branch. STOP_FOREGROUND_DETACH leaves the
        // notification in place, so it must not be marked for removal, and stopSelf sets
        // stopped-by-self.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertFalse(shadowOf(controller.get()).getNotificationShouldRemoved());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
