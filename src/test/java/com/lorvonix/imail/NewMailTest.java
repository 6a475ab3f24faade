/*
 * For each row, stores one account with notifications on, delivers a message to it over SMTP, then
 * starts the check as the alarm would. It then reads the posted notification and the mark the app
 * stores under email. A second check of the same inbox must post nothing, so each message is
 * notified once.
 */
package com.lorvonix.imail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The background check, from the alarm to the notification, for each way it asks a provider. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NewMailTest {
	@Parameters(name = "{0}")
	public static Collection<Object[]> branches() {
		// Dated rows expect sender and subject in the notification and a time mark; the other row
		// expects a generic text and a count.
		return Arrays.asList(new Object[][] {
				{ "mario.rossi@libero.it", "mario.rossi@libero.it/segreta1", true },
				{ "mario.rossi@virgilio.it", "mario.rossi@virgilio.it/segreta5", false },
				{ "mario.rossi@tiscali.it", "mario.rossi@tiscali.it/segreta2", true },
				{ "mario.rossi@studiorossi.it", "mario.rossi@studiorossi.it/arubak/segreta6", true } });
	}

	private static final String SENDER = "Luigi Bianchi <luigi.bianchi@example.it>";
	private final String address, user;
	private final boolean dated;
	private final Context app = RuntimeEnvironment.getApplication();

	public NewMailTest(String address, String user, boolean dated) {
		this.address = address;
		this.user = user;
		this.dated = dated;
	}

	@Test
	public void newMessageIsNotifiedOnce() throws Exception {
		App.prefs().edit().putString("user", user).putInt("notif", 5).commit();
		// Minute stamp taken before delivery, in the form the app is expected to store under
		// email.
		String before = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		deliver("Riunione");
		alarmStartsTheCheck();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(dated ? SENDER : "iMail", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(dated ? "Riunione" : "Ci sono nuove email!", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		String mark = App.prefs().getString("email", "0");
		// Both stamps are fixed-width digits, so string order is time order and the mark must fall
		// between them; an undated row stores a positive count instead.
		if (dated)
			assertTrue(mark, mark.compareTo(before) >= 0 && mark.compareTo(new SimpleDateFormat("yyyyMMddHHmm").format(new Date())) <= 0);
		else
			assertTrue(mark, Integer.parseInt(mark) > 0);

		notifications.cancelAll();
		alarmStartsTheCheck();
		assertEquals(0, shadowOf(notifications).size());
		// An unchanged mark shows that the second pass found nothing newer.
		assertEquals(mark, App.prefs().getString("email", "0"));
	}

	/**
	 * Goes to the SMTP port of ProviderStandIns, which files the message in that address's
	 * GreenMail inbox, where the service's check finds it.
	 */
	private void deliver(String subject) throws Exception {
		Properties smtp = new Properties();
		smtp.setProperty("mail.smtp.host", "127.0.0.1");
		smtp.setProperty("mail.smtp.port", "2525");
		MimeMessage message = new MimeMessage(Session.getInstance(smtp));
		message.setFrom(new InternetAddress(SENDER));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(address));
		message.setSubject(subject);
		message.setSentDate(new Date());
		message.setText("Ci vediamo alle 10.");
		Transport.send(message);
	}

	/**
	 * The receiver schedules the alarm; when it fires, Android starts the service that its implicit
	 * intent resolves to, as it did for the app's target (Robolectric refuses implicit service intents).
	 */
	private void alarmStartsTheCheck() {
		app.sendBroadcast(new Intent("com.lorvonix.imail.StartMyServiceAtBootReceiver"));
		shadowOf(Looper.getMainLooper()).idle();
		// peek leaves the alarm scheduled; its PendingIntent keeps the intent it was made with,
		// which is resolved to a service here and started by hand.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BackgroundConnectionService.class.getName(), app.getPackageManager().resolveService(fired, 0).serviceInfo.name);
		Robolectric.buildService(BackgroundConnectionService.class, fired).create().startCommand(0, 1);
		// The check runs on loopers whose threads take their names from IntentService, and nothing
		// else idles them here, so each is idled before the asserts.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().startsWith("IntentService"))
				shadowOf(looper).idle();
	}
}
