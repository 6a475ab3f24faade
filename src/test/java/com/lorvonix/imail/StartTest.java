/*
 * Launches a fresh install and checks what the first start sets up: the notification preference
 * and its alarm, the names in the folder list, and the login screen started for a first account.
 */
package com.lorvonix.imail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstLaunchSetsUpNotificationsFoldersAndAsksForAnAccount() {
		HellowebviewActivity activity = App.launch();

		// 5 is expected as the default, with the alarm repeating every 25 minutes and the settings
		// dialog already up.
		assertEquals(5, App.prefs().getInt("notif", 0));
		assertEquals("Impostazioni Notifiche", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(25 * 60000, alarm.getIntervalMs());
		assertEquals("com.lorvonix.imail.BackgroundConnectionService", shadowOf(alarm.operation).getSavedIntent().getAction());

		ListView folders = (ListView) activity.findViewById(R.id.list_menu);
		String[] names = { "Ricevuta", "Inviata", "Bozze", "Spam", "Cestino" };
		assertEquals(names.length, folders.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			// getView with no convertView builds each row fresh, so the text read is what the
			// adapter binds for that position.
			TextView name = (TextView) folders.getAdapter().getView(i, null, folders).findViewById(R.id.txt);
			assertEquals(names[i], name.getText().toString());
		}

		// The login screen follows because no account is stored yet.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AndroidLogin.class.getName(), next.getComponent().getClassName());
	}
}
