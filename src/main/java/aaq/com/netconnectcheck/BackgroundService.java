/*
 * Checks whether a configured URL can be reached each time the service is started, and announces
 * changes in connectivity. onStartCommand loads the "storedata" preferences and the notification
 * manager, then runs ConnectionCheckTask. The task's background step turns a connection attempt
 * into a status string, and onPostExecute compares it with the last stored status. Only when a
 * stored status exists and differs does it show a toast, post a notification that opens
 * MainActivity, and speak the status through the TextToSpeech engine created in onCreate. The new
 * status is then stored unconditionally.
 */
package aaq.com.netconnectcheck;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class BackgroundService extends IntentService {
    private SharedPreferences sharedPreferences;
    private Notification n;
    private NotificationManager notificationManager;
    private Intent intent;
    private PendingIntent pendingIntent;
    Context context;
   private  TextToSpeech ts;
    public BackgroundService() {
        super("BackgroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
    @Override
    public void onCreate() {
        // Sets the notification stream to its maximum volume once, when the service is created;
        // flag 0 shows no volume UI.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, 0);
        // Engine setup is asynchronous, so English is selected only once onInit reports a status
        // other than ERROR.
        ts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    ts.setLanguage(Locale.ENGLISH);
                }
            }
        });
        super.onCreate();
        // onPostExecute uses this context for the toast, the activity intent and the notification
        // builders.
        context=this;
    }
    @Override
    public void onDestroy() {
        ts.shutdown();
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
         // These are assigned before execute below, so onPostExecute always finds them set.
         sharedPreferences = getSharedPreferences("storedata",MODE_PRIVATE);
      notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);


        new ConnectionCheckTask().execute(getResources().getString(R.string.url));
        return START_STICKY;
    }
    private class ConnectionCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Stays empty if the URL is malformed, and that empty string is stored like any other
            // status.
            String status = "";
            try {
                URL aURL = new URL(urls[0]);
                URLConnection conn = aURL.openConnection();
                // A completed connect counts as connected, and no response is read; any
                // IOException reports disconnected instead.
                conn.connect();
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).disconnect();
                }
                status = "internet connected";

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                status = "Internet disconnected";



            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            // On the first run no status is stored, so nothing is announced and the result is only
            // saved. For example, stored "internet connected" and new "Internet disconnected"
            // triggers every announcement below.
            if(sharedPreferences.contains("status")){

                if(!sharedPreferences.getString("status","").equals(status)) {
                    Toast.makeText(context, status, Toast.LENGTH_SHORT).show();

                    intent = new Intent(context,MainActivity.class);
                    // The current time cast to int gives each PendingIntent its own request code.
                    pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
                    // build() exists only from Jelly Bean, so older versions fall back to
                    // getNotification().
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        n = new Notification.Builder(context)
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText(status)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true).getNotification();
                    } else {
                        n = new Notification.Builder(context)
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText(status)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true).build();

                    }
                    // Id 0 makes each new notification replace the previous one.
                    notificationManager.notify(0, n);

                   // The four-argument speak with an utterance id is available from Lollipop.
                   if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){

                        ts.speak(status,TextToSpeech.QUEUE_FLUSH,null,"speak");

                    }else{
                        ts.speak(status,TextToSpeech.QUEUE_FLUSH,null);
                    }

                }

            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("status",status);
            // commit writes synchronously on the main thread, so the next check compares against
            // this value.
            editor.commit();

        }

    }
}
