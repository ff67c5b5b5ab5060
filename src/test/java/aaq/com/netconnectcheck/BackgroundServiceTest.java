/*
 * Tests drive the app through StartApp.open and check the stored status, toast, notification and
 * speech that BackgroundService produces. Before each test a loopback server socket is opened and
 * the standard HTTP proxy system properties point at it. Whether the service's URL check succeeds
 * therefore depends on whether that socket is still open. Closing it partway through a test makes
 * the next open report a disconnect.
 */
package aaq.com.netconnectcheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartApp host = new StartApp();
    private ServerSocket listener;

    @Before
    public void listen() throws IOException {
        // Port 0 asks the system for any free port, and the socket is bound only to loopback.
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is read back from the socket because it is chosen at bind time.
        System.setProperty("http.proxyPort", "" + listener.getLocalPort());
    }

    @After
    public void close() throws IOException {
        listener.close();
    }

    @Test
    public void openingTheAppStartsTheCheck() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The started-service record holds the intent that MainActivity.onCreate passed to
        // startService.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceRaisesNotificationVolumeAndSetsUpSpeech() {
        host.open();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The service is expected to raise the notification stream to its maximum volume.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test calls onInit with SUCCESS itself, then expects the service's listener to have
        // set English.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.ENGLISH, speech.getCurrentLanguage());
    }

    @Test
    public void eachStartStoresWhetherTheUrlCanBeReached() throws IOException {
        // With the listener open the check passes; after closing it, the next open stores a
        // differently worded, capitalised disconnect message.
        assertEquals("internet connected", host.open());
        listener.close();
        assertEquals("Internet disconnected", host.open());
    }

    @Test
    public void aChangedResultIsShownNotifiedAndSpoken() throws IOException {
        // The first open stores "connected" without an alert, and closing the listener makes the
        // second open's result differ.
        host.open();
        listener.close();
        host.open();
        assertEquals("Internet disconnected", ShadowToast.getTextOfLatestToast());
        // The service's notification is looked up under id 0.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Internet disconnected", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        // The mask isolates the auto-cancel bit, so other flags do not affect the comparison.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        // The notification's content intent must reopen MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Internet disconnected", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void firstAndRepeatedResultsGiveNoAlert() {
        // The first open has no earlier status to compare with, and the second stores the same
        // status, so neither shows a toast.
        host.open();
        host.open();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
