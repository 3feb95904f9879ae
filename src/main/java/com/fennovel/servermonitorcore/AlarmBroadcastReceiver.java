package com.fennovel.servermonitorcore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fennovel.servermonitorcore.service.AppService;

/**
 * Repeating alarm that refreshes the active servers
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "***Alarm";

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Intervals in the order of SettingsFragment's frequency list
     */
    public static final long[] INTERVALS = {
            10 * MINUTE, 30 * MINUTE,
            HOUR, 2 * HOUR, 3 * HOUR, 5 * HOUR, 7 * HOUR, 10 * HOUR, 15 * HOUR,
            DAY, 3 * DAY
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        new AppService().refreshActiveServers(context.getApplicationContext());
    }

    public void SetAlarm(Context context, int frequency) {
        long interval = INTERVALS[frequency];
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
                interval, getPendingIntent(context));
    }

    public void CancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context));
    }

    private PendingIntent getPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmBroadcastReceiver.class), 0);
    }
}
