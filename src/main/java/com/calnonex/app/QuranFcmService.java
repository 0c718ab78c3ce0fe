/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification.
 * onMessageReceived takes the title and body from the notification payload when it has a title,
 * and otherwise from data keys, with a fallback title. In both cases it forwards the data "url",
 * and sendNotification posts a notification whose tap opens MainActivity carrying that url.
 * onNewToken passes each rotated token to NativeFcmPlugin.
 */
package com.calnonex.app;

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

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives push notifications from Firebase Cloud Messaging and posts them
 * as system notifications.
 */
public class QuranFcmService extends FirebaseMessagingService {

    private static final String TAG = "QuranFcmService";
    private static final String CHANNEL_ID = "quran_center_notifications";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        String title, body;
        // Read from the data map whichever branch supplies the text, so a url travels with both
        // payload kinds.
        String url = message.getData().get("url");

        // A notification payload without a title falls through to the data keys, even if it has a
        // body.
        if (notification != null && notification.getTitle() != null) {
            title = notification.getTitle();
            body = notification.getBody() != null ? notification.getBody() : "";
        } else {
            title = message.getData().get("title");
            body = message.getData().get("body") != null ? message.getData().get("body") : "";
            // Fallback title when neither payload provides one.
            if (title == null) title = "منارة العلم";
        }

        sendNotification(title, body, url);
    }

    /**
     * Called when Firebase rotates the device token.
     */
    @Override
    public void onNewToken(String token) {
        // Handed to the web side's kept onTokenRefresh call.
        Log.d(TAG, "Refreshed FCM token");
        NativeFcmPlugin.newToken(token);
    }

    private void sendNotification(String title, String body, String url) {
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create high-importance channel (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs for every message; creating a channel whose id already exists leaves its
            // user-visible settings as they are.
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "إشعارات المركز",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("إشعارات من مركز تحفيظ القرآن الكريم");
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Pass the FCM data "url" along to the main activity on a notification tap.
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, activities above it are cleared instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An empty url is not attached, so the activity sees no extra.
        if (url != null && !url.isEmpty()) {
            intent.putExtra("notification_url", url);
        }
        // The clock truncated to int serves as both request code and notification id. Because
        // extras don't distinguish PendingIntents, distinct request codes keep each tap carrying
        // its own url.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // PRIORITY_HIGH governs before Android 8; from 8 on, the channel's IMPORTANCE_HIGH
        // decides.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSound)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent);

        // Use a unique ID per notification so they don't overwrite each other.
        notificationManager.notify(requestCode, builder.build());
    }
}
