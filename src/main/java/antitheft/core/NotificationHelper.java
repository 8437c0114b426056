/*
 * Builds notifications on one channel; tapping one opens MainActivity. The constructor creates the
 * channel on API 26 and above and the pending intent, so buildNotification can rely on both.
 * Notifications cancel themselves when tapped.
 */
package antitheft.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.activities.MainActivity;

public class NotificationHelper extends ContextWrapper {
    private NotificationManager notificationManager;
    /**
     * Package-private and set once by setupChannelAndIntent.
     */
    PendingIntent contentIntent;

    public NotificationHelper(Context context) {
        super(context);
        setupChannelAndIntent();
    }

    /**
     * Looked up on first use and cached afterwards.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void setupChannelAndIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every new helper calls createNotificationChannel again with the same id.
            NotificationChannel notificationChannel = new NotificationChannel("com.example.antitheft.ANDROID", "Anti theft security", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            // The channel is silent and does not vibrate, shows a blue light and keeps content
            // private on the lock screen.
            notificationChannel.setSound(null, null);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(notificationChannel);
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Starts MainActivity in a new task and clears any existing one, so a tap opens a fresh
        // screen.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 31 and above pass FLAG_MUTABLE and 23 to 30 pass FLAG_IMMUTABLE; request code 0
            // makes every helper share one PendingIntent.
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
        } else {
            // Before API 23 no flags are passed.
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
    }

    public Notification buildNotification(String title, String content) {
        // The Builder constructor that takes a channel id needs API 26, the same level that
        // creates the channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(getApplicationContext(), "com.example.antitheft.ANDROID")
                : new Notification.Builder(getApplicationContext());
        // Builds with the caller's title and text, the small icon and the stored tap intent.
        return builder
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.small_icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true).build();
    }
}
