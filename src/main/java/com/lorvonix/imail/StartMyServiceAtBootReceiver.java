package com.lorvonix.imail;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

//This receiver will be called on device boot up.
public class StartMyServiceAtBootReceiver extends BroadcastReceiver {
	 private PendingIntent pendingIntent;
	@Override
	 public void onReceive(Context context, Intent intent)
	{

		Intent i = new Intent("com.lorvonix.imail.BackgroundConnectionService");
		pendingIntent = PendingIntent.getService(context, 0,i, 0);
		// Here we set the pending intent that will be triggered
		
		// Here we define the position in real time where we will initially trigger the intent
		 AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(System.currentTimeMillis());
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	        
	        // A missing "notif" value reads as 0, so no alarm is set.
	        int freq = prefs.getInt( "notif", 0);	        
            // Clear any alarm already set for this intent so the new one replaces it; with freq of
            // 0 or less the polling stays off.
            alarmManager.cancel(pendingIntent);            
            if (freq > 0)
            {
            	cal.add(Calendar.SECOND, freq*5*60); //interval is freq * 5 minutes
                // For example, freq 3 repeats every 900000 ms, which is 15 minutes.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        cal.getTimeInMillis(), freq*5*60000, pendingIntent);
            }
            
        System.gc();

	}
}
