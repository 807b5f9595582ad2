/*
 * Handles a fired alarm broadcast by reading the notification id, message and tag extras from the
 * intent and posting that notification. It then removes the tag from the stored list, so a reboot
 * does not schedule it again. Last, it marks the wakeful intent complete.
 */
package com.seldarel.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class NotificationAlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Extra keys that the scheduling code must fill under these same names.
     */
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION_MESSAGE = "notification_message";
    public static String NOTIFICATION_TAG = "notification_tag";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra becomes 0.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        String msg = intent.getStringExtra(NOTIFICATION_MESSAGE);
        String notificationTag = intent.getStringExtra(NOTIFICATION_TAG);

        Log.i("seldarel", String.format("[Notification Services] Alarm triggered for notification: %s", msg));
        // Show the notification that was used to broadcast this broadcast receiver.
        NotificationServices.showLocalNotification(context, msg, notificationId);

        // Remove the delivered notification from the stored list.
        NotificationServices.completeNotification(context, notificationTag);

        completeWakefulIntent(intent);
    }
}
