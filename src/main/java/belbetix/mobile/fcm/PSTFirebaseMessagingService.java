/*
 * Receives Firebase Cloud Messaging callbacks: new tokens are stored in MainApplication, and data
 * messages become a system notification only while WebViewActivity is not active. The
 * notification's tap intent carries the message's type and guid extras and targets MainActivity
 * when the web view has been destroyed, otherwise WebViewActivity. On Android O and later the
 * notification channel is created on first use, and each notification gets a fresh id from
 * MainApplication.getNotificationID.
 */
package belbetix.mobile.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import belbetix.mobile.MainActivity;
import belbetix.mobile.MainApplication;
import belbetix.mobile.R;
import belbetix.mobile.WebViewActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PSTFirebaseMessagingService extends FirebaseMessagingService {
    public PSTFirebaseMessagingService(){
      super();
    }

    /**
     * Called when a new token for the default Firebase project is generated.
     *
     * @param token The token used for sending messages to this application instance. This is the same
     *              string as the one retrieved by getToken().
     */
    @Override
    public void onNewToken(String token) {
      MainApplication.setDeviceTokenID(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
      try {
        // While the web view is active nothing is shown; the message is dropped here.
        if (!WebViewActivity.isActive()) {
          final Map<String, String> data = remoteMessage.getData();
          if (data != null) {
            final String msg  = data.get("message");
            // Missing keys yield null, so the notification may have no text and the intent null
            // extras.
            sendNotification(msg, data.get("type"), data.get("guid"));
          } // Else: no op^
        } // Else: app active
      }
      catch(final Exception ex){
        // Any failure is logged and the message is discarded.
        Log.e(MainApplication.TAG, ex.getMessage());
      }
    }
  
    private void sendNotification(final String in_message, final String type, final String guid){
      try{
        // The same id serves as the PendingIntent request code and the notification id, so earlier
        // notifications keep their own intents and extras instead of being replaced.
        final int notificationId = MainApplication.getNotificationID();
        final Intent intent;
        
        if (WebViewActivity.isWebDestroyed()) {
          intent = new Intent(this, MainActivity.class);
        }
        else {
          intent = new Intent(this, WebViewActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("type", type);  
        intent.putExtra("guid", guid);  
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is required for PendingIntents in apps targeting Android 12 and later;
        // the extras are fixed when the notification is built.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        final String channelId =  getString(R.string.notification_default_channel);
        final String channelName = getString(R.string.notification_channel_title);

        // Channels exist only from O on, and the channel is created once; later calls find it by
        // id and reuse its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          notificationManager.getNotificationChannel(channelId) == null) {
          NotificationChannelHelper.prepare();
          final NotificationChannel channel = NotificationChannelHelper.createChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);  
          notificationManager.createNotificationChannel(channel);
        }

        final NotificationCompat.Builder builder =
          new NotificationCompat.Builder(this, channelId)
            .setContentTitle("BelbeTix")
            .setContentText(in_message)
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, builder.build());
      }
      catch(final Exception ex){	
        Log.d(MainApplication.TAG, "JSONException: " + ex.getMessage());
      }
    }
}
