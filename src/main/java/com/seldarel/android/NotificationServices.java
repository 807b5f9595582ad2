package com.seldarel.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Scheduled notifications are persisted as "id|millis|message" strings in default
 * SharedPreferences under PREF_NOTIFICATIONS, so they can be rescheduled or cancelled later.
 */
public class NotificationServices {

  // Local storage management globally for notifications
  private static String PREF_NOTIFICATIONS = "_squad_notifications";

  // Private getter to interface with the notification manager.
  private static NotificationManager getNotificationManager() {
    // Unity entry points use the current activity. Receiver paths pass their own Context instead.
    return getNotificationManager(UnityPlayer.currentActivity);
  }

  private static NotificationManager getNotificationManager(Context ctx) {
    return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static Notification buildNotification(String msg) {
    return buildNotification(UnityPlayer.currentActivity, msg);
  }

  private static Notification buildNotification(Context ctx, String msg) {
    // Stays null when no context is available.
    Notification notif = null;
    if (ctx == null) {
      Log.e("seldarel", "[Notification Services] No context found!");
    } else {

      ApplicationInfo appInfo = ctx.getApplicationInfo();
      // A labelRes of 0 means the label is a literal, not a string resource.
      String appName = (appInfo.labelRes == 0) ? appInfo.nonLocalizedLabel.toString() : ctx.getString(appInfo.labelRes);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
          .setContentTitle(appName)
          .setContentText(msg) // message for notification
          .setAutoCancel(true) // clear notification after click
          .setSmallIcon(appInfo.icon)
          .setLargeIcon(((BitmapDrawable) appInfo.loadIcon(ctx.getPackageManager())).getBitmap())
          .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

      Intent mainIntent = new Intent(ctx, UnityPlayerActivity.class);
      // Every notification shares request code 0, so all taps open UnityPlayerActivity.
      PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, mainIntent, 0);
      builder.setContentIntent(pIntent);

      notif = builder.build();
    }

    return notif;
  }

  public static void cancelAll() {
    NotificationManager nm = getNotificationManager();
    // Only clears notifications already shown. Pending alarms are cancelled separately below.
    nm.cancelAll();

    Context ctx = UnityPlayer.currentActivity;
    AlarmManager manager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    Set<String> existingNotifications = sharedPref.getStringSet(PREF_NOTIFICATIONS, null);

    // Cancel all alarms that are still stored.
    if (existingNotifications != null) {
      // Malformed or unparsable entries are logged and skipped, so one bad entry does not stop the
      // rest.
      for (String existingNotification : existingNotifications) {
        try {
          Log.i("seldarel", String.format("[Notification Services] Cancelling notification: %s", existingNotification));
          String[] bits = existingNotification.split("\\|", 3);
          if (bits.length == 3) {
            int notificationId = Integer.parseInt(bits[0]);

            Intent intent = new Intent(ctx, NotificationAlarmReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, notificationId, intent, 0);
            manager.cancel(alarmIntent);
          }
        } catch (Exception exp) {
          Log.i("seldarel", String.format("[Notification Services] There was an error: %s", exp.getMessage()));
        }
      }
    }

    // Remove all items from the storage area.
    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
    sharedPrefEditor.remove(PREF_NOTIFICATIONS);
    sharedPrefEditor.apply();

    // With the stored list gone, reboot restoration has nothing to do.
    disableBootReceiver(ctx);
    Log.i("seldarel", "[Notification Services] Cancelled all notifications.");
  }

  // To be called from Unity to show a local notification.
  public static void showLocalNotification(String msg) {
    // A fixed id of 1 means each call replaces the previous notification shown with id 1.
    int notificationId = 1;
    Notification notif = buildNotification(msg);
    showLocalNotification(notif, notificationId);
  }

  public static void showLocalNotification(String msg, int notificationId) {
    Notification notif = buildNotification(msg);
    showLocalNotification(notif, notificationId);
  }

  public static void showLocalNotification(Context ctx, String msg, int notificationId) {
    Notification notif = buildNotification(ctx, msg);
    showLocalNotification(ctx, notif, notificationId);
  }

  public static void showLocalNotification(Notification notif, int notificationId) {
    showLocalNotification(UnityPlayer.currentActivity, notif, notificationId);
  }

  public static void showLocalNotification(Context ctx, Notification notif, int notificationId) {
    NotificationManager nm = getNotificationManager(ctx);
    // Notifying with an id already on screen replaces that notification.
    nm.notify(notificationId, notif);
  }

  // To be called from Unity to delay a notification. Will be persisted!
  public static void scheduleLocalNotification(String msg, Date date) {
    scheduleLocalNotification(UnityPlayer.currentActivity, msg, date);
  }

  /**
   * Alarms do not survive a reboot, so each stored entry is re-armed from its saved id, time and
   * message.
   */
  public static void schedulePendingNotificationsAfterBoot(Context ctx) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    Set<String> existingNotifications = sharedPref.getStringSet(PREF_NOTIFICATIONS, null);

    // Read all notifications stored in SharedPreferences and re-schedule them.
    if (existingNotifications != null) {
      // Entries without three parts are skipped. A parse error is logged, and only that entry is
      // skipped.
      for (String existingNotification : existingNotifications) {
        try {
          Log.i("seldarel", String.format("[Notification Services] Attempting to re-schedule: %s", existingNotification));
          // The limit of 3 keeps any '|' inside the message. "42|1500000000000|a|b" splits into
          // "42", "1500000000000" and "a|b".
          String[] bits = existingNotification.split("\\|", 3);
          if (bits.length == 3) {
            // Fetch and parse all bits of the notification tag: notification id | time in milliseconds | message
            int notificationId = Integer.parseInt(bits[0]);
            Date date = new Date(Long.parseLong(bits[1]));
            String msg = bits[2];

            // Try scheduling the notification again. If the time has passed, it is shown right away.
            scheduleLocalNotification(ctx, msg, date, notificationId, false);
          }
        } catch (Exception exp) {
          Log.i("seldarel", String.format("[Notification Services] There was an error: %s", exp.getMessage()));
        }
      }
    }
  }

  // Remove the stored notification from prefs.
  public static void completeNotification(Context ctx, String notificationTag) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

    Set<String> existingNotifications = sharedPref.getStringSet(PREF_NOTIFICATIONS, null);
    // Works on a copy, as storeNotification does. A missing key behaves as an empty list.
    Set<String> notifications = (existingNotifications != null)
                                    ? new HashSet<String>(existingNotifications)
                                    : new HashSet<String>();
    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

    // Remove the current notification from the internal list.
    notifications.remove(notificationTag);
    sharedPrefEditor.putStringSet(PREF_NOTIFICATIONS, notifications);
    Log.i("seldarel", String.format("[Notification Services] Saving list of notifications: %s", notifications.toString()));

    sharedPrefEditor.apply();

    // If there are no more notifications to display, disable the Boot Receiver.
    if (notifications.size() == 0) {
      disableBootReceiver(ctx);
    }
  }

  /**
   * Keeps at most one stored entry per notification id.
   */
  private static void storeNotification(Context ctx, int notificationId, String notificationTag) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

    // Get existing set of keys and build updated list.
    Set<String> existingNotifications = sharedPref.getStringSet(PREF_NOTIFICATIONS, null);
    // The set returned by getStringSet must not be modified, so edits go to a copy.
    Set<String> notifications = (existingNotifications != null)
                                    ? new HashSet<String>(existingNotifications)
                                    : new HashSet<String>();

    // Check for an existing notification with this ID, and update it.
    // Store: notification id | time in milliseconds | message
    String notificationIdSearch = String.format("%d|", notificationId);
    boolean match = false;
    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
    for (String existingNotification : notifications) {
      if (existingNotification.startsWith(notificationIdSearch)) {
        match = true;
        // Removing during the for-each is followed by break, so iteration never resumes after the
        // change. Only the first entry with this id is replaced.
        notifications.remove(existingNotification);
        notifications.add(notificationTag);
        break;
      }
    }
    if (!match) {
      notifications.add(notificationTag);
    }

    // Save the notification string to a set in preferences so it can be re-scheduled if needed.
    sharedPrefEditor.putStringSet(PREF_NOTIFICATIONS, notifications);
    sharedPrefEditor.apply();
  }

  // Schedule a notification with a new id and persist it.
  private static void scheduleLocalNotification(Context ctx, String msg, Date date) {
    // The id is the low 32 bits of the current time, so it can be negative. Two schedules in the
    // same millisecond share an id, and the second replaces the first stored entry.
    scheduleLocalNotification(ctx, msg, date, (int) System.currentTimeMillis(), true);
  }

  // Schedule a notification, optionally storing a reference to it.
  private static void scheduleLocalNotification(Context ctx, String msg, Date date, int notificationId, boolean store) {
    if (ctx == null) {
      Log.e("seldarel", "[Notification Services] No context found!");
    } else {
      // Generate a unique notification tag.
      String notificationTag = String.format("%d|%d|%s", notificationId, date.getTime(), msg);

      // Check to see whether this date is in the past. If it is, don't schedule, just show the notification now.
      if (date.before(new Date())) {
        Log.i("seldarel", String.format("[Notification Services] Date %s is in the past, showing notification now.", date.toString()));
        showLocalNotification(ctx, msg, notificationId);

        // Remove the shown notification from the stored list.
        completeNotification(ctx, notificationTag);
      } else {
        if (store) {
          storeNotification(ctx, notificationId, notificationTag);
        }

        // Set the message and notification tag as an Intent extra to the one we're creating to trigger the broadcast receiver.
        Intent intent = new Intent(ctx, NotificationAlarmReceiver.class);
        intent.putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, notificationId);
        intent.putExtra(NotificationAlarmReceiver.NOTIFICATION_TAG, notificationTag);
        intent.putExtra(NotificationAlarmReceiver.NOTIFICATION_MESSAGE, msg);

        // Create a PendingIntent to be triggered when the alarm goes off.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, notificationId, intent, 0);

        // Setup an AlarmManager to trigger the PendingIntent.
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, date.getTime(), alarmIntent);
        // Integer division truncates to whole seconds, so 90500 ms logs 90.
        Log.i("seldarel", String.format("[Notification Services] New alarm is set for %d seconds from now.", ((date.getTime() - new Date().getTime()) / 1000)));
        Log.i("seldarel", String.format("[Notification Services] Message = %s", msg));

        // Enable the Boot Receiver so that we pick up the scheduled notifications when the user restarts their device.
        enableBootReceiver(ctx);
      }
    }
  }

  private static void enableBootReceiver(Context ctx) {
    // Enable the Boot Receiver so that the scheduled notifications are restored after a reboot.
    ComponentName receiver = new ComponentName(ctx, BootReceiver.class);
    PackageManager pm = ctx.getPackageManager();

    // DONT_KILL_APP keeps the running process alive while the component state changes.
    pm.setComponentEnabledSetting(
        receiver,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
    Log.i("seldarel", "[Notification Services] Boot Receiver enabled.");
  }

  private static void disableBootReceiver(Context ctx) {
    // Disable the Boot Receiver so that we don't pick up the scheduled notifications any longer.
    ComponentName receiver = new ComponentName(ctx, BootReceiver.class);
    PackageManager pm = ctx.getPackageManager();

    pm.setComponentEnabledSetting(
        receiver,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
    Log.i("seldarel", "[Notification Services] Boot Receiver disabled.");
  }
}
