/*
 * Ties the reminder schedule to the activity's lifecycle through MyReceiver's static calls, so
 * every resume clears pending reminders and every pause schedules them again.
 */
package com.brinorel.citysmasher;

import android.app.Activity;

/**
 * The game's launcher activity. The game's own screens run in its engine, which is not part of
 * this project; this activity only sets the reminders going: they are cancelled while the player
 * is in the game and scheduled when the player leaves it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        MyReceiver.cancelNotification(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyReceiver.setNotification(this);
    }
}
