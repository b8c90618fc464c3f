/*
 * Robolectric tests that drive MainActivity through setup, pause and resume, then inspect the
 * shadow alarm and notification managers. The first test checks several things. Pausing must leave
 * six RTC_WAKEUP broadcasts to MyReceiver, keyed by an "id" extra from 0 to 5 and set 0, 1, 2, 3,
 * 6 and 13 days after the next 19:00. Firing one must post a notification, and resuming must
 * remove both. The second test pins the clock at 19:30 to check that the first reminder moves to
 * the next day.
 */
package com.brinorel.citysmasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Milliseconds in a day, 86,400,000; the L makes the product a long, so days[i] * DAY below is
     * a long as well.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Keeps the current local date but sets the clock to hour:minute:00.000, even if that time has
     * already passed; todayAt(19, 0) called at 21:10 still gives 19:00 of the same day.
     */
    private static Calendar todayAt(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    @Test
    public void leavingTheGameSchedulesSixRemindersAndComingBackCancelsThem() {
        // The Android clock starts at 1970 under Robolectric; a device's shows the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowNotificationManager notifications =
                shadowOf(context.getSystemService(NotificationManager.class));

        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        game.pause();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(6, scheduled.size());
        // Indexed by the alarms' id extra, so the checks below can name a reminder by number.
        ScheduledAlarm[] byId = new ScheduledAlarm[6];
        for (ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
            assertEquals(MyReceiver.class.getName(), intent.getComponent().getClassName());
            // A missing id gives -1 and an id above 5 falls outside the array, so either one
            // throws and fails the test.
            byId[intent.getIntExtra("id", -1)] = alarm;
        }
        // Expected first trigger is 19:00 today, or 19:00 tomorrow when the test runs at or after
        // 19:00; a run at 21:10 expects tomorrow.
        Calendar seven = todayAt(19, 0);
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 19) {
            seven.add(Calendar.DAY_OF_MONTH, 1);
        }
        long first = byId[0].getTriggerAtMs();
        // Reminder 0 may differ from the computed 19:00 by up to five seconds.
        assertEquals(seven.getTimeInMillis(), first, 5000);
        int[] days = {0, 1, 2, 3, 6, 13};
        for (int i = 0; i < 6; i++) {
            // Reminder i must fire exactly days[i] whole days after reminder 0; with reminder 0 at
            // day D 19:00, reminder 5 must be at D + 13 days.
            assertEquals(first + days[i] * DAY, byId[i].getTriggerAtMs());
        }

        // Reminder 3 is fired by hand, and idling the main looper delivers the broadcast so
        // MyReceiver can post its single notification.
        alarms.fireAlarm(byId[3]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());

        // Coming back must remove every pending alarm and the notification already shown.
        game.resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
    }

    @Test
    @Config(instrumentedPackages = "com.brinorel.citysmasher") // the game reads the same clock
    public void leavingBetweenSevenAndEightSchedulesTheFirstReminderForTomorrow() {
        // Instrumenting the game's package lets Robolectric route the game's own clock reads to
        // this fixed 19:30.
        SystemClock.setCurrentTimeMillis(todayAt(19, 30).getTimeInMillis());
        Context context = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(MainActivity.class).setup().pause();

        Calendar tomorrowAtSeven = todayAt(19, 0);
        tomorrowAtSeven.add(Calendar.DAY_OF_MONTH, 1);
        // Only reminder 0 is checked: the loop returns once it is found, and the throw below fails
        // the test when no alarm carries id 0.
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == 0) {
                // 19:30 is past today's 19:00, so tomorrow's 19:00 is expected, within one second.
                assertEquals(tomorrowAtSeven.getTimeInMillis(), alarm.getTriggerAtMs(), 1000);
                return;
            }
        }
        throw new AssertionError("no reminder 0");
    }
}
