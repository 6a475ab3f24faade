package com.lorvonix.imail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.CookieManager;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;

/** Webmail login against the provider stand-ins, from the account that AndroidLogin stores. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LoginTest {
	@Parameters(name = "{0}")
	public static Collection<Object[]> providers() {
		// Row fields: address, password, the inbox URL the app must end on, and whether that URL
		// ends with the session id.
		return Arrays.asList(new Object[][] {
				{ "mario.rossi@libero.it", "segreta1", "http://m.mailbeta.libero.it/m/wmm/folder/INBOX/1?refresh=true", false },
				{ "mario.rossi@tiscali.it", "segreta2", "http://mail.tiscali.mobi/", false },
				{ "mario.rossi@alice.it", "segreta3", "http://mobimail.rossoalice.alice.it/cp/ps/Mail/EmailList?fp=INBOX&sid=", true },
				{ "mario.rossi@tin.it", "segreta4", "http://mobimailtin.alice.it/cp/ps/Mail/EmailList?fp=INBOX&sid=", true },
				{ "mario.rossi@virgilio.it", "segreta5", "https://mobimail.virgilio.it/cp/ps/Mail/EmailList?fp=INBOX&sid=", true },
				{ "mario.rossi@studiorossi.it", "segreta6", "http://webmail.aruba.it/cgi-bin/wapmail?Act_Msgs=1&SID=", true } });
	}

	private final String address, password, inbox;
	private final boolean sessionInUrl;

	public LoginTest(String address, String password, String inbox, boolean sessionInUrl) {
		this.address = address;
		this.password = password;
		this.inbox = inbox;
		this.sessionInUrl = sessionInUrl;
	}

	/**
	 * The Attenzione dialog appears for some addresses (studiorossi.it in these rows), and its
	 * negative button still saves the account; isShowing matters because the latest dialog may be
	 * an older, dismissed one.
	 */
	static void logIn(HellowebviewActivity activity, String address, String password) {
		App.addAccount(address, password);
		AlertDialog notSupported = ShadowAlertDialog.getLatestAlertDialog();
		if (notSupported.isShowing() && "Attenzione".equals(shadowOf(notSupported).getTitle().toString()))
			App.tap(DialogInterface.BUTTON_NEGATIVE);
		App.pageFinished(activity, "http://login/");
	}

	@Test
	public void storedAccountLogsInAndOpensItsInbox() {
		HellowebviewActivity activity = App.launch();
		logIn(activity, address, password);
		// the app stores each cookie under its domain, which for libero is .libero.it
		String cookie = CookieManager.getInstance().getCookie(address.contains("@libero") ? ".libero.it" : inbox);
		assertTrue(cookie, cookie.startsWith("session="));
		// substring(8) drops "session=", so a session-in-URL row expects the inbox prefix plus the
		// id; for example, cookie session=ab12 on the alice row gives ...&sid=ab12.
		assertEquals(inbox + (sessionInUrl ? cookie.substring(8) : ""), App.lastUrl(activity));
	}
}
