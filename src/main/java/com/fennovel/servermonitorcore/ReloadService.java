/*
 * Runs an unbound background service that schedules the periodic refresh alarm. Each start command
 * reads refreshFrequency from the shared preferences file, falling back to the
 * frequency_30_minutes resource when the key is missing, and passes it to
 * AlarmBroadcastReceiver.SetAlarm. Returning START_STICKY asks the system to recreate the service
 * if it is killed, which schedules the alarm again. onStart does the same work with a
 * caller-supplied context and uses the same alarm instance.
 */
package com.fennovel.servermonitorcore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.fennovel.servermonitorlite.R;

public class ReloadService extends Service {

    private static final String TAG = "***ReloadService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service and can only start it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * One receiver instance, shared by both start paths, used only to call SetAlarm.
     */
    AlarmBroadcastReceiver alarm = new AlarmBroadcastReceiver();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");        
        
        //read current setting//
        SharedPreferences sp = getSharedPreferences("com.fennovel.ServerMonitor", MODE_PRIVATE);

        int refreshFrequency = sp.getInt("refreshFrequency",
        		getResources().getInteger(R.integer.frequency_30_minutes));

        alarm.SetAlarm(this, refreshFrequency);

        return START_STICKY;
    }


    /**
     * This takes a Context as its first parameter, so it is an ordinary public method and not the
     * framework's onStart callback; it runs only when code calls it directly.
     */
    public void onStart(Context context, Intent intent, int startId) {
        Log.d(TAG, "onStart");        
        
        //read current setting//
        SharedPreferences sp = getSharedPreferences("com.fennovel.ServerMonitor", MODE_PRIVATE);

        int refreshFrequency = sp.getInt("refreshFrequency",
        				getResources().getInteger(R.integer.frequency_30_minutes));

        alarm.SetAlarm(context, refreshFrequency);
    }

}
