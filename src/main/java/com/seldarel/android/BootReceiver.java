package com.seldarel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("seldarel", "[Notification Services] Device booted, re-scheduling stored notifications.");
        // Alarms are lost on reboot, so re-arm every stored notification.
        NotificationServices.schedulePendingNotificationsAfterBoot(context);
    }
}
