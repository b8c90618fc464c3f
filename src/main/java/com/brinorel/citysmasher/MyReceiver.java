/*
 * Schedules a run of local reminder notifications and shows each one when its alarm fires.
 * setNotification finds the next 19:00 from the device clock and registers one wake-up alarm per
 * entry in days. Each alarm is a broadcast back to this receiver that carries its index as the
 * "id" extra and as its request code. onReceive reads that id, picks the text through getMessage
 * and posts a notification under the same id that opens MainActivity when tapped.
 * cancelNotification clears posted notifications and rebuilds the same broadcast intents through
 * makePendingIntent to cancel the alarms.
 */
package com.brinorel.citysmasher;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;

import com.doodlemobile.gamecenter.cache.DGlobalPrefences;

import java.util.Date;

public class MyReceiver extends BroadcastReceiver {

    private static final String[] messages =
            {"Hello feeder, the achievement list and daily bonus have refreshed!",
                    "Come on raiser, your monster is waiting for smashing!",
                    "Hey feeder! It's time to go back and see your monsters!",
                    "Please! Please do not abandon your poor monsters!"};
    /**
     * Day offsets from the first 19:00 alarm, indexed by alarm id, so id 4 fires 6 days after the
     * first and id 5 fires 13 days after it.
     */
    private static int days[] = {0, 1, 2, 3, 6, 13};
    String channelID = "citysmasher_channel_id";
    String channelName = "CitySmasherChannelName";
    String ColorStr = "#53c95b";

    private static final String activityName = "com.brinorel.citysmasher.MainActivity";

    /**
     * Id 0 shows messages[1] only when getBonusDayCount returns -1, and messages[0] otherwise. Ids
     * 1 to 3 show messages[0], id 4 shows messages[2], and any id above 4 shows messages[3].
     */
    private static String getMessage(int id) {
        if (id == 0) {
            if (getBonusDayCount() != -1) {
                return messages[0];
            } else {
                return messages[1];
            }
        } else if (id < 4) {
            return messages[0];
        } else if (id == 4) {
            return messages[2];
        } else {
            return messages[3];
        }
    }

    /**
     * Any exception from the library lookup becomes -1, so getMessage handles a failed lookup the
     * same way as a -1 result.
     */
    private static int getBonusDayCount() {
        try {
            return DGlobalPrefences.GetBonusDayCount(DGlobalPrefences.serverTime);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static long getFirstTime() {
        Time t = new Time();
        t.setToNow();

        int toRefresh = 19;
        int hour = t.hour;
        // The check includes exactly 19:00:00, which gives (43 * 3600 - 68400) * 1000 = 86,400,000
        // ms, a full day ahead. The first alarm is therefore always in the future, at least one
        // second away.
        if (hour >= 19) {
            toRefresh = 24 + 19;
        }
        // At 14:30:00 this gives (68400 - 52200) * 1000 = 16,200,000 ms, or 4.5 hours ahead. From
        // 19:00 on, the target moves to 19:00 the next day, so 21:00:00 gives 22 hours ahead.
        return System.currentTimeMillis() + (toRefresh * 3600 - (hour * 3600 + t.minute * 60
                + t.second)) * 1000;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.e("Notification1", "onReceive...");
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created on every receive because the Notification.Builder below
                // needs its ID on Android O and later.
                NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);

                Notification.Builder builder = new Notification.Builder(context, channelID);

                //点击通知后执行的intent
                Intent intent2 = new Intent(context, MainActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
                // content PendingIntent that launches MainActivity.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                // A broadcast without the extra is treated as id 0.
                int id = intent.getIntExtra("id", 0);
                String msg = getMessage(id);
                String appName = context.getResources().getString(R.string.app_name);
                builder.setSmallIcon(R.drawable.app_icon_mipmap)
                        .setLargeIcon(getBitmapFromDrawable(context.getResources()
                                .getDrawable(R.mipmap.ic_launcher))).setContentIntent(contentIntent)
                        .setContentTitle(appName).setContentText(msg).setColor(Color.parseColor(ColorStr));

                // Posting under the alarm id means a repeat of the same id replaces the earlier
                // notification, while different ids stack.
                manager.notify(id, builder.build());
                Log.e("Notification1", "id=" + id + " ,onReceive" + msg);
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                //点击通知后执行的intent
                Intent intent2 = new Intent(context, MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                int id = intent.getIntExtra("id", 0);
                String msg = getMessage(id);
                String appName = context.getResources().getString(R.string.app_name);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 高版本
                    builder.setSmallIcon(R.drawable.app_icon_mipmap)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setContentIntent(contentIntent).setContentTitle(appName).setContentText(msg).setColor(Color.parseColor(ColorStr));
                    manager.notify(id, builder.build());
                } else
                {
                    builder.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(contentIntent).setContentTitle(appName).setContentText
                            (msg);
                    manager.notify(id, builder.build());
                }
                Log.e("Notification1", "id=" + id + " ,onReceive" + msg);
            }
        } catch (Exception e) {
            // Failures are only printed, so a bad drawable or missing service never lets an
            // exception escape the receiver.
            e.printStackTrace();
        }
    }

    public static void setNotification(Context context) {
        // Find the next 6 days which is same as the day[] above
        AlarmManager manager = (AlarmManager) context.getSystemService(Context
                .ALARM_SERVICE);

        long firstTime = getFirstTime();
        for (int i = 0; i < days.length; i++) {
            // This is int arithmetic before it widens to long. The largest offset, 13 * 86,400,000
            // = 1,123,200,000, fits, but any offset above 24 days would overflow.
            long time = firstTime + days[i] * 24 * 3600 * 1000;
            Intent intent = new Intent(context, MyReceiver.class).setAction(MyReceiver.class
                    .getName());
            intent.putExtra("id", i);
            // Extras do not make PendingIntents distinct, so the request code i is what keeps the
            // six alarms apart.
            PendingIntent pi = PendingIntent.getBroadcast(context, i, intent, PendingIntent
                    .FLAG_UPDATE_CURRENT);
            // An existing alarm for a matching PendingIntent is replaced, so calling this again
            // reschedules the alarms rather than adding copies.
            manager.set(AlarmManager.RTC_WAKEUP, time, pi);
            Log.i("Notification1", "send notify id=" + i + " Time : " + new Date(time));
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        // This removes every notification the app has posted, not only the ones from this
        // receiver.
        manager.cancelAll();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < days.length; i++) {
            // The rebuilt intent has the same component, action, request code and id as in
            // setNotification, so each alarm can be matched for cancellation.
            PendingIntent pi = makePendingIntent(context, i, PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(pi);
            Log.i("Notification1", "cancel notify id=" + i);
        }
    }

    public static PendingIntent makePendingIntent(Context context, int id, int flag) {
        Intent intent = new Intent(context, MyReceiver.class).setAction(MyReceiver.class.getName
                ()).putExtra("id", id);
        return PendingIntent.getBroadcast(context, id, intent, flag);
    }

    @NonNull
    private Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {
        // A drawable with no intrinsic size reports -1, which makes createBitmap throw. onReceive
        // catches that exception, and no notification is posted.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        // Bounds must be set before drawing, because a drawable draws only within its bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

}
