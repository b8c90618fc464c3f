/*
 * Robolectric tests that call MyReceiver.onReceive directly and read back the notification it
 * posts under the reminder's id. They check the channel, the app-name title, a tap action that
 * opens MainActivity, and which message goes with each id. The expected text also depends on
 * whether DGlobalPrefences.serverTime has been set.
 */
package com.brinorel.citysmasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.doodlemobile.gamecenter.cache.DGlobalPrefences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    private static final String BONUS = "Hello feeder, the achievement list and daily bonus have refreshed!";
    private static final String WAITING = "Come on raiser, your monster is waiting for smashing!";
    private static final String GO_BACK = "Hey feeder! It's time to go back and see your monsters!";
    private static final String PLEASE = "Please! Please do not abandon your poor monsters!";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * serverTime is static and shared by every test in the run, so it is cleared after each one;
     * otherwise a bonus-day value would carry into a later test that expects no server time.
     */
    @After
    public void resetServerTime() {
        DGlobalPrefences.serverTime = 0;
    }

    /**
     * Looks the notification up by the id the caller expects the receiver to use; if nothing was
     * posted under that id, the null makes text() throw and the test fail.
     */
    private Notification receive(Intent intent, int id) {
        new MyReceiver().onReceive(context, intent);
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Builds the same explicit intent shape the scheduled alarms carry, with the id as its extra,
     * and expects the notification under that id.
     */
    private Notification receive(int id) {
        return receive(new Intent(context, MyReceiver.class).putExtra("id", id), id);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void reminderShowsItsMessageAndOpensTheGame() {
        // Id 4, with no server time set, must give the go-back message.
        Notification notification = receive(4);
        assertEquals("citysmasher_channel_id", notification.getChannelId());
        assertEquals(context.getString(R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(GO_BACK, text(notification));
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageFollowsTheIdAndTheBonusDay() {
        // No id extra and no server time: reminder 0 without a bonus day.
        assertEquals(WAITING, text(receive(new Intent(context, MyReceiver.class), 0)));
        // Once a server time is set, ids 0 and 2 are expected to switch to the bonus text, while
        // id 5 keeps its plea.
        DGlobalPrefences.serverTime = System.currentTimeMillis();
        assertEquals(BONUS, text(receive(0)));
        assertEquals(BONUS, text(receive(2)));
        assertEquals(PLEASE, text(receive(5)));
    }
}
