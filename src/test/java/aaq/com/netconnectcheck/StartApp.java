/*
 * Simulates a user opening the app by building MainActivity, handing every service intent it
 * starts to a single BackgroundService, and running queued main-thread work. It then returns the
 * status saved in shared preferences. Its own test opens twice and prints the status along with
 * any toast, notification and spoken text.
 */
package aaq.com.netconnectcheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Opens the app twice as a user would; Robolectric stands in for the Android device. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built once and reused, so a later open delivers a new start command to the same running
     * service.
     */
    private ServiceController<BackgroundService> service;
    /**
     * Increases with each start command, giving 1 and then 2 across two opens.
     */
    private int startId;

    /** Opens MainActivity and starts the services it asks for; returns the stored status. */
    String open() {
        // Runs AsyncTask background work inline on the calling thread, so its result is in place
        // before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started;
        // Drains every queued start request, not just the first.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(BackgroundService.class, started).create();
            service.withIntent(started).startCommand(0, ++startId);
        }
        // Runs posted main-thread work such as AsyncTask completion, toasts and notifications
        // before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if the service has not stored a status yet.
        return app.getSharedPreferences("storedata", Context.MODE_PRIVATE).getString("status", null);
    }

    @Test
    public void openTwice() {
        for (int i = 1; i <= 2; i++) {
            System.out.println("open " + i + ": stored status: " + open());
            // The latest toast stays null until an alert has been shown.
            String toast = ShadowToast.getTextOfLatestToast();
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
            System.out.println(toast == null ? "  no alert" : "  toast: " + toast + "\n  notification: "
                    + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT)
                    + "\n  spoken: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        }
    }
}
