/*
 * Runs the plug-in end to end. It reads the message and delay from system properties, defaulting
 * to "Hello from Unity" and 60 seconds. It posts one notification at once and schedules a second
 * prefixed "Scheduled: ". It fires every armed alarm without waiting for its time, then prints
 * each posted title and text and every log line tagged "seldarel".
 */
package com.seldarel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part with the message given on the command line (see README.md), lets the
 * alarm go off as Android would, and prints what the plug-in posted and logged.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
  @Test
  public void run() {
    String msg = System.getProperty("message", "Hello from Unity");
    // A non-numeric delay throws NumberFormatException.
    long delaySeconds = Long.parseLong(System.getProperty("delay", "60"));

    // Built first, because creating it sets UnityPlayer.currentActivity.
    Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    NotificationServices.showLocalNotification(msg);
    // The default delay of 60 becomes 60000 ms ahead; a negative delay puts the date in the past.
    NotificationServices.scheduleLocalNotification("Scheduled: " + msg, new Date(System.currentTimeMillis() + delaySeconds * 1000));

    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE));
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      alarms.fireAlarm(alarm);
    }
    // Idling delivers the fired broadcasts so their notifications are posted before printing.
    shadowOf(Looper.getMainLooper()).idle();

    NotificationManager nm = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(nm).getAllNotifications()) {
      System.out.println("Posted: " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
          + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("seldarel")) {
      System.out.println("Log: " + item.msg);
    }
  }
}
