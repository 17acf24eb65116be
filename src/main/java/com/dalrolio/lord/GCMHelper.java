package com.dalrolio.lord;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * The push services' link to the game: messages to its object GCMReceiver, and status-bar
 * notifications that open it.
 */
public class GCMHelper {

    private static final String RECEIVER = "GCMReceiver";

    // The game may turn status-bar notifications off; it gets every message either way.
    public static boolean notificationsEnabled = true;

    public static void sendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(RECEIVER, method, message);
    }

    public static void showNotification(Context context, String title, String text, String ticker, int id) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
