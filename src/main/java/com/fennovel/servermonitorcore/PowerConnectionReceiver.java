package com.fennovel.servermonitorcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fennovel.servermonitorlite.R;

/**
 * Receive brodcast when power is connected
 * 
 * When battery is charging the alarm should be turned on
 * Auto/Scheduled refreshing for all servers should be turned back on
 * 
 * If the automatic refreshing was turned off because of low battery
 * turn it back on once battery is plugged in
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "!******Power";

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        Log.d(TAG, "onReceive");

        //Check settings for automatic ON/OFF
        SharedPreferences spAuto = 
        		context.getApplicationContext().getSharedPreferences(
        		"com.fennovel.ServerMonitor", Context.MODE_PRIVATE);
        
        // Same default as the battery receiver: a missing key means the check is enabled.
        int batteryCheck = spAuto.getInt("batteryCheck", 1);
        
        if(batteryCheck > 0)
        {
            Log.d(TAG, "START ALARM");
            //START ALARM HERE        	
        	//IF ISREFRESH IS OFF SHOULD BE TURNED ON
        	
            int refreshStatus = spAuto.getInt("refreshStatus", 1);
            
            // Default 0 means refreshing is restored only if the battery receiver set this flag,
            // never after the user turned refreshing off.
            int refreshAutoChanged = spAuto.getInt(
            		"refreshAutoChanged", 0);
            
            //IF ISREFRESH OFF AND IT WAS TURNED OFF AUTOMATICALLY
            if(refreshStatus == 0 && refreshAutoChanged == 1)
            {
            	//TURN ON REFRESHING	            	
            	//UPDATE STATUS
            	spAuto.edit().putInt(
            			"refreshStatus", 1).commit();
            	//SET BACK REFRESH_AUTO
            	spAuto.edit().putInt(
            			"refreshAutoChanged", 0).commit();
            	
                // Falls back to the 30-minute frequency resource when no frequency has been saved.
                int refreshFrequency = spAuto.getInt(
                		"refreshFrequency",
                		context.getApplicationContext().getResources().getInteger(
                				R.integer.frequency_30_minutes));    
                
                // Cancel before setting so reconnecting power does not leave a second alarm
                // scheduled alongside an old one.
                AlarmBroadcastReceiver alarm = new AlarmBroadcastReceiver();
                alarm.CancelAlarm(context.getApplicationContext());    
                alarm.SetAlarm(context.getApplicationContext(), refreshFrequency);            	
            	
            }	            
        } 
    }
}
