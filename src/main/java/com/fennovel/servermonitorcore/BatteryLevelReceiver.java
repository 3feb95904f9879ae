package com.fennovel.servermonitorcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Receive brodcast when battery is low on the device
 * 
 * Stop refresh alarm if battery is low and refreshing is enable
 */
public class BatteryLevelReceiver extends BroadcastReceiver {

    private static final String TAG = "***Level";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "onReceive");

        final String intentAction = intent.getAction();
        
        // Only the low-battery action is handled; any other action delivered to this receiver is
        // ignored.
        if (Intent.ACTION_BATTERY_LOW.equalsIgnoreCase(intentAction)) 
        {
        	//Check settings for automatic ON/OFF
        	SharedPreferences spAuto = 
            		context.getApplicationContext().getSharedPreferences(
            		"com.fennovel.ServerMonitor", Context.MODE_PRIVATE);
           
                // A missing key counts as enabled, so the battery check is on until it is
                // explicitly set to 0 or below.
                int batteryCheck = spAuto.getInt("batteryCheck", 1);       
            
            if(batteryCheck > 0)
            {
                Log.d(TAG, "STOP ALARM");
                //STOP ALARM HERE
	            int refreshStatus = spAuto.getInt("refreshStatus", 1);
	            // Only an active refresh is turned off, so the auto-changed flag is set only when
	            // this receiver actually stopped refreshing.
	            if(refreshStatus > 0)
	            {
	            	//ISREFRESH IS ON
	            	//TURN OFF ALARM IF SCHEDULE
	            	//LISTEN FOR POWERON AND TURN ON ALARM
	            	//UPDATE STATUS
	            	spAuto.edit().putInt(
	            			"refreshStatus", 0).commit();	            	
	            	//REMEMBER THAT REFRESHING WAS TURNED OFF AUTOMATICALLY
	            	spAuto.edit().putInt(
	            			"refreshAutoChanged", 1).commit();
	            	
                    // Cancelling after both flags are committed means the power receiver can see
                    // refreshAutoChanged as 1 and restore refreshing later.
                    AlarmBroadcastReceiver alarm = new AlarmBroadcastReceiver();
                    alarm.CancelAlarm(context.getApplicationContext()); 
	            }                  
            }              
        }
        
    }


}
