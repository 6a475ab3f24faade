/*
 * Drives each feature of iMail through its real views, menu callbacks, dialogs, broadcasts and
 * WebView clients. It then reads results back from shared preferences, the WebView's last loaded
 * URL, started intents, scheduled alarms and shadow services. Tests that need stored accounts
 * write them before launch, so the activity starts with them. Steps that may start an AsyncTask or
 * post to the main looper are followed by App.settle or a looper idle, so the asserts see finished
 * work.
 */
package com.lorvonix.imail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.SeekBar;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job, through the app's own screens, menus and clients. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private static final String TISCALI = "http://mail.tiscali.mobi/";
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Stores accounts as a comma-terminated list of address/password entries and makes the first
	 * the current user; for example "a@x/p,b@y/q," gives user "a@x/p". accounts must contain a
	 * comma, or substring gets -1 and throws.
	 */
	private static HellowebviewActivity launchWith(String accounts) {
		App.prefs().edit().putString("account", accounts).putString("user", accounts.substring(0, accounts.indexOf(','))).commit();
		return App.launch();
	}

	/**
	 * Idles the main looper first, because the broadcast receivers and dialog listeners that
	 * schedule the check run there.
	 */
	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void addAccount() {
		HellowebviewActivity main = App.launch();
		AndroidLogin login = App.addAccount("Mario.Rossi@Libero.it", "se/gre,ta");
		assertEquals("mario.rossi@libero.it/se²gre¹ta", App.prefs().getString("user", ""));
		assertEquals("mario.rossi@libero.it/se²gre¹ta,", App.prefs().getString("account", ""));
		assertEquals("http://login/", App.lastUrl(main));
		assertTrue(login.isFinishing());

		login = App.addAccount("luigi@libero.it", "");
		assertFalse(login.isFinishing());
		assertEquals("mario.rossi@libero.it/se²gre¹ta,", App.prefs().getString("account", ""));

		// A studiorossi.it address gets a warning dialog; after its negative button the user is
		// still expected stored, with an arubak segment between address and password.
		login = App.addAccount("mario.rossi@studiorossi.it", "segreta6");
		assertEquals("Gli Account @studiorossi.it non sono ancora utilizzabili! A breve saranno compatibili con l'app.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		App.tap(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("mario.rossi@studiorossi.it/arubak/segreta6", App.prefs().getString("user", ""));
		assertTrue(login.isFinishing());

		login = App.addAccount("x", "");
		login.findViewById(R.id.btn_annulla).performClick();
		assertTrue(login.isFinishing());
	}

	@Test
	public void folderMenuOpensTheProvidersFolders() {
		HellowebviewActivity activity = launchWith("mario.rossi@tiscali.it/segreta2,");
		ListView folders = (ListView) activity.findViewById(R.id.list_menu);
		// Expected URL for each list position, in the order the folder list shows them: position 0
		// is the root, and the rest add a folder query.
		String[] urls = { TISCALI, TISCALI + "?folder=Sent", TISCALI + "?folder=Draft", TISCALI + "?folder=Spam", TISCALI + "?folder=Trashcan" };
		for (int i = 0; i < urls.length; i++) {
			// Opens the left menu first, as a user would; the click is expected to load the folder
			// and close the menu, so each pass starts from the content.
			activity.menu.toggle();
			shadowOf(folders).performItemClick(i);
			assertEquals(urls[i], App.lastUrl(activity));
			assertFalse(activity.menu.isMenuShowing());
		}
	}

	@Test
	public void optionsMenuItemsTakeTheirBranches() {
		HellowebviewActivity activity = launchWith("mario.rossi@tiscali.it/segreta2,");
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Items are selected in turn on one activity, so each assert also rests on the state the
		// item before left: menu_toggle opens the left menu, and menu_accounts then shows the
		// right one.
		select(activity, menu, R.id.menu_toggle);
		assertTrue(activity.menu.isMenuShowing());
		select(activity, menu, R.id.menu_compose);
		assertEquals(TISCALI + "message.create.action", App.lastUrl(activity));
		select(activity, menu, R.id.menu_downloads);
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
		select(activity, menu, R.id.menu_accounts);
		assertTrue(activity.menu.isSecondaryMenuShowing());
		select(activity, menu, R.id.menu_notifications);
		assertEquals("Impostazioni Notifiche", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		select(activity, menu, R.id.menu_guide);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("- Scorri il dito"));
	}

	private static void select(HellowebviewActivity activity, RoboMenu menu, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		App.settle();
	}

	@Test
	public void accountsMenuRemovesAddsAndReloads() {
		HellowebviewActivity activity = launchWith("mario.rossi@tiscali.it/segreta2,mario.rossi@alice.it/segreta3,");
		ListView accounts = (ListView) activity.findViewById(R.id.list_account);
		// The view is null and the id 0, so only the position may be used by the listener;
		// position 0 is the tiscali entry.
		accounts.getOnItemLongClickListener().onItemLongClick(accounts, null, 0, 0);
		assertEquals("Vuoi eliminare questo account?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		App.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals("mario.rossi@alice.it/segreta3,", App.prefs().getString("account", ""));
		assertEquals("mario.rossi@alice.it/segreta3", App.prefs().getString("user", ""));
		assertEquals(1, accounts.getAdapter().getCount());
		assertEquals("mario.rossi@alice.it", accounts.getAdapter().getItem(0));
		assertTrue(App.lastUrl(activity).startsWith("http://mobimail.rossoalice.alice.it/cp/ps/Mail/EmailList?fp=INBOX&sid="));

		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.button_add).performClick();
		assertEquals(AndroidLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.button1).performClick();
		assertEquals(1, shadowOf(activity.mWebView).getReloadInvocations());
	}

	@Test
	public void notificationSettingsRescheduleTheCheck() {
		HellowebviewActivity activity = App.launch();
		((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar1)).setProgress(3);
		App.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, App.prefs().getInt("notif", 0));
		// Progress 3 is expected to repeat every 15 minutes; with 2 giving 10 and 5 giving 25 in
		// the other tests, the interval is progress times 5 minutes.
		assertEquals(15 * 60000, alarms().get(0).getIntervalMs());

		activity.ShowDialog();
		((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar1)).setProgress(0);
		App.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, App.prefs().getInt("notif", -1));
		// Progress 0 is expected to store 0 and leave no alarm at all, rather than one with a zero
		// interval.
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void bootSchedulesTheCheckWhenNotificationsAreOn() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarms().isEmpty());
		App.prefs().edit().putInt("notif", 2).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(10 * 60000, alarm.getIntervalMs());
		assertEquals("com.lorvonix.imail.BackgroundConnectionService", shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	@Test
	public void ratingPromptAfterTenLaunchesAndThreeDays() {
		String[] buttons = { "rate_clickedrated", "rate_remindlater", "rate_dontshowagain", "rate_clickedrated" };
		int[] ids = { R.id.rating_ratebtn, R.id.rating_remindbtn, R.id.rating_nothanksbtn, R.id.rating_ratebtn };
		for (int i = 0; i < ids.length; i++) {
			// Each round clears preferences and stores 9 launches with the first launch 4 days
			// back, so the coming launch makes ten after more than three days and the prompt must
			// show.
			App.prefs().edit().clear().putLong("app_launch_count", 9).putLong("app_first_launch", System.currentTimeMillis() - 4 * 86400000L).commit();
			Activity activity = App.launch();
			Dialog rating = ShadowDialog.getLatestDialog();
			assertEquals("Vota iMail", shadowOf(rating).getTitle().toString());
			// In the last round Robolectric checks that started activities resolve; with nothing
			// installed for market links the start fails, and the rate button is still expected to
			// set its flag and close the dialog.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(i == 3); // last: no app store to open the link
			rating.findViewById(ids[i]).performClick();
			assertTrue(App.prefs().getBoolean(buttons[i], false));
			assertFalse(rating.isShowing());
			if (i == 0)
				assertEquals(Uri.parse("market://details?id=com.lorvonix.imail"), shadowOf(activity).getNextStartedActivity().getData());
		}
		// Preferences are not cleared here, so rate_clickedrated is still true from the last
		// round; no new dialog may appear, and the latest stays the same object.
		App.prefs().edit().putLong("app_launch_count", 50).commit();
		Dialog before = ShadowDialog.getLatestDialog();
		App.launch();
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void webViewClientsHandlePagesErrorsAlertsFilesDownloadsAndBack() throws Exception {
		HellowebviewActivity activity = App.launch();
		WebView web = activity.mWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		shadowOf(activity).clearNextStartedActivities();

		client.onPageStarted(web, "http://www.example.com/", null);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.example.com/"), browser.getData());
		assertEquals(View.INVISIBLE, web.getVisibility());

		client.onPageFinished(web, TISCALI);
		assertTrue(App.lastUrl(activity).startsWith("javascript:"));
		assertEquals(View.VISIBLE, web.getVisibility());

		App.pageFinished(activity, "http://login/");
		assertEquals(AndroidLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		final boolean[] cancelled = { false };
		// Only cancel is overridden and the error is null, so the client must cancel without
		// reading the error.
		client.onReceivedSslError(web, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);

		final JsResult[] confirmed = { null };
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult done) {
				confirmed[0] = done;
			}
		});
		chrome.onJsAlert(web, TISCALI, "Messaggio inviato", result);
		assertEquals("Messaggio inviato", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		App.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(result, confirmed[0]);

		final Uri[] picked = { null };
		// openFileChooser is not part of the public WebChromeClient API, so it is looked up by
		// reflection on the app's client class; setAccessible lets invoke reach it even when that
		// class itself is not public.
		Method chooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
		chooser.setAccessible(true);
		chooser.invoke(chrome, new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				picked[0] = value;
			}
		});
		Intent chosen = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chosen.getAction());
		Uri image = Uri.parse("content://media/external/images/1");
		shadowOf(activity).receiveResult(chosen, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(image, picked[0]);

		// The cookie set for the host is expected on the download request, so the download carries
		// the webmail session.
		CookieManager.getInstance().setCookie(TISCALI, "session=abc");
		shadowOf(web).getDownloadListener().onDownloadStart(TISCALI + "allegato.pdf", "IE", "attachment; filename=allegato.pdf", "application/pdf", 100);
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		DownloadManager.Request request = shadowOf(downloads).getRequest(0);
		assertEquals("allegato.pdf", shadowOf(request).getTitle().toString());
		assertEquals("session=abc", shadowOf(request).getRequestHeaders().get(0).second);
		assertEquals("Download", ShadowToast.getTextOfLatestToast());

		// With history available, Back is expected to be consumed and go back in the WebView
		// instead of leaving the activity.
		shadowOf(web).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}
}
