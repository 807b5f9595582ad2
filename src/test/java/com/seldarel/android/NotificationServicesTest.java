/*
 * Drives NotificationServices through its static calls after building Unity's player activity. It
 * then checks Robolectric's shadow notification and alarm managers, the default shared preferences
 * under the stored-notifications key, and the boot receiver's enabled state. Each stored entry is
 * read as "id|triggerMillis|message", split into at most three parts so that the message may
 * itself contain bars. Scheduling, alarms firing and the boot broadcast happen in the order
 * Android would run them. The main looper is idled after each broadcast so that receivers run
 * before the checks.
 */
package com.seldarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.seldarel.ProjectMirror.R;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The jobs of ../shared/JOBS.md, started as Unity and Android start them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServicesTest {
  /**
   * Key of the string set holding scheduled entries; the helpers below read and overwrite it
   * directly, bypassing NotificationServices.
   */
  private static final String PREF_NOTIFICATIONS = "_squad_notifications";

  /**
   * Rebuilt for every test by startGame, so no state carries over between tests.
   */
  private Activity activity;
  private ShadowNotificationManager notifications;
  private AlarmManager alarmManager;
  private ShadowAlarmManager alarms;

  @Before
  public void startGame() {
    // Unity's activity makes itself UnityPlayer.currentActivity, as the game's does.
    activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    // Shadow used to count posted notifications and fetch them by id.
    notifications = shadowOf((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE));
    // The real manager is kept for cancel(), and its shadow for inspecting and firing alarms.
    alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
    alarms = shadowOf(alarmManager);
  }

  /**
   * Null if the key was never written; the tests expect an empty set, not null, once schedule or
   * an alarm has touched it.
   */
  private Set<String> stored() {
    return PreferenceManager.getDefaultSharedPreferences(activity).getStringSet(PREF_NOTIFICATIONS, null);
  }

  /**
   * Replaces the whole set; commit writes synchronously, so the next call reads these entries.
   */
  private void store(String... entries) {
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putStringSet(PREF_NOTIFICATIONS, new HashSet<>(Arrays.asList(entries))).commit();
  }

  /**
   * ENABLED while entries remain stored, DISABLED once none are.
   */
  private int bootReceiverState() {
    return activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, BootReceiver.class));
  }

  /**
   * Throws NullPointerException if the notification carries no text.
   */
  private static String text(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  /**
   * Id extra carried by the alarm's PendingIntent, or 0 if it is absent.
   */
  private static int alarmId(ShadowAlarmManager.ScheduledAlarm alarm) {
    return shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationAlarmReceiver.NOTIFICATION_ID, 0);
  }

  // Distinct schedule ids come from the clock, which Robolectric holds still until told.
  private static void later() {
    // Five milliseconds are enough for two schedule calls in one test to read different times.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
  }

  @Test
  public void showLocalNotificationPostsTheAppsNotificationAndReplacesTheSameId() {
    // Both one-argument calls use id 1, so "Second" replaces "First"; id 7 is separate, which
    // leaves two notifications.
    NotificationServices.showLocalNotification("First");
    NotificationServices.showLocalNotification("Second");
    NotificationServices.showLocalNotification("Other", 7);

    assertEquals(2, notifications.size());
    Notification shown = notifications.getNotification(1);
    assertEquals("Project Mirror", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Second", text(shown));
    assertEquals("Other", text(notifications.getNotification(7)));
    assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
    assertNotNull(shown.getLargeIcon());
    assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), shown.sound);
    // Tapping the notification opens Unity's activity.
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
  }

  @Test
  public void scheduleStoresTheEntryArmsAnAlarmAndEnablesTheBootReceiver() {
    // One minute ahead, so the entry is pending rather than passed.
    Date date = new Date(System.currentTimeMillis() + 60_000);
    NotificationServices.scheduleLocalNotification("Later | soon", date);

    Set<String> stored = stored();
    assertEquals(1, stored.size());
    // With limit 3, "id|time|Later | soon" splits into id, time and "Later | soon", keeping the
    // message whole.
    String[] bits = stored.iterator().next().split("\\|", 3);
    assertEquals(String.valueOf(date.getTime()), bits[1]);
    assertEquals("Later | soon", bits[2]);

    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(date.getTime(), alarm.getTriggerAtMs());
    Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(NotificationAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
    // The alarm's id extra matches the entry's id field, which links the alarm to its stored
    // entry.
    assertEquals(Integer.parseInt(bits[0]), alarmId(alarm));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    assertEquals(0, notifications.size());
  }

  @Test
  public void scheduleForAPastDateShowsItAtOnceAndStoresNothing() {
    // One second in the past.
    NotificationServices.scheduleLocalNotification("Too late", new Date(System.currentTimeMillis() - 1000));

    assertEquals(1, notifications.size());
    assertEquals("Too late", text(notifications.getAllNotifications().get(0)));
    assertTrue(stored().isEmpty());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    // Nothing was stored, so the boot receiver is never enabled.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
  }

  @Test
  public void alarmShowsTheNotificationAndRemovesItsEntry() {
    // later() between the two calls gives the entries distinct ids.
    NotificationServices.scheduleLocalNotification("First", new Date(System.currentTimeMillis() + 60_000));
    later();
    NotificationServices.scheduleLocalNotification("Second", new Date(System.currentTimeMillis() + 120_000));
    assertEquals(2, stored().size());

    // The first goes off: the second stays stored, so the boot receiver stays enabled.
    ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
    // Read before firing, so the posted notification can be looked up by the same id.
    int id = alarmId(first);
    alarms.fireAlarm(first);
    // Idling delivers the fired broadcast to NotificationAlarmReceiver.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("First", text(notifications.getNotification(id)));
    assertEquals(1, stored().size());
    assertTrue(stored().iterator().next().endsWith("|Second"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

    // The last goes off: nothing is left to restore after a reboot.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
    // Both alarms posted under their own ids.
    assertEquals(2, notifications.size());
    assertTrue(stored().isEmpty());
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
  }

  @Test
  public void bootRearmsWhatScheduleStored() {
    Date date = new Date(System.currentTimeMillis() + 60_000);
    NotificationServices.scheduleLocalNotification("After reboot", date);
    // A reboot loses every alarm; the stored entry stays.
    alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
    assertTrue(alarms.getScheduledAlarms().isEmpty());

    activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    // The entry is unchanged by the boot.
    String entry = stored().iterator().next();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertNotNull(alarm);
    assertEquals(date.getTime(), alarm.getTriggerAtMs());
    assertEquals(Integer.parseInt(entry.split("\\|")[0]), alarmId(alarm));
    // The alarm's intent carries the full entry string as its tag extra.
    assertEquals(entry, shadowOf(alarm.operation).getSavedIntent().getStringExtra(NotificationAlarmReceiver.NOTIFICATION_TAG));
  }

  @Test
  public void bootShowsPassedEntriesAndSkipsMalformedOnes() {
    long future = System.currentTimeMillis() + 60_000;
    // "5|1000|Missed" triggers at 1000 ms after the epoch, long past, so it is shown under id 5
    // and removed. "garbage" has no bars and "x" is no number, so both are skipped but kept. The
    // future entry is re-armed.
    store("5|1000|Missed", "garbage", "x|2000|Bad id", "6|" + future + "|Soon");

    activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, notifications.size());
    assertEquals("Missed", text(notifications.getNotification(5)));
    // Only the passed entry leaves storage.
    assertEquals(new HashSet<>(Arrays.asList("garbage", "x|2000|Bad id", "6|" + future + "|Soon")), stored());
    assertEquals(1, alarms.getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(future, alarm.getTriggerAtMs());
    assertEquals(6, alarmId(alarm));
  }

  @Test
  public void cancelAllClearsShownNotificationsAlarmsAndStorage() {
    NotificationServices.showLocalNotification("Shown");
    NotificationServices.scheduleLocalNotification("One", new Date(System.currentTimeMillis() + 60_000));
    later();
    NotificationServices.scheduleLocalNotification("Two", new Date(System.currentTimeMillis() + 120_000));
    // Adds an unparseable entry to show that cancelAll still clears storage with one present.
    Set<String> withMalformed = new HashSet<>(stored());
    withMalformed.add("garbage");
    store(withMalformed.toArray(new String[0]));
    // Both alarms are armed before the cancel.
    assertEquals(2, alarms.getScheduledAlarms().size());

    NotificationServices.cancelAll();

    assertEquals(0, notifications.size());
    assertEquals(Collections.emptyList(), alarms.getScheduledAlarms());
    // The key itself is removed, not just emptied.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(PREF_NOTIFICATIONS));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
  }
}
