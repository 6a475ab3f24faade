/*
 * Every step runs on one activity, so each assert depends on how the dialog before it was
 * answered. The account list order follows the order of logIn calls: tiscali at 0, libero at 1.
 */
package com.lorvonix.imail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A login that the provider refuses or the network drops, and the accounts list that picks the account to log in with. */
@RunWith(RobolectricTestRunner.class)
public class LoginFailureTest {
	@Test
	public void wrongPasswordOffersToRemoveTheAccount() {
		HellowebviewActivity activity = App.launch();
		LoginTest.logIn(activity, "mario.rossi@tiscali.it", "segreta2");
		LoginTest.logIn(activity, "mario.rossi@libero.it", "sbagliata");
		ListView accounts = (ListView) activity.findViewById(R.id.list_account);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Non riesco ad effettuare il login con mario.rossi@libero.it vuoi eliminare l'account?", shadowOf(failed).getMessage().toString());
		App.tap(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.menu.isSecondaryMenuShowing());

		// Tapping the libero entry opens a dialog whose neutral button is expected to log in with
		// it and whose positive button is expected to delete it.
		shadowOf(accounts).performItemClick(1);
		App.settle();
		App.tap(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("http://m.mailbeta.libero.it/m/wmm/folder/INBOX/1?refresh=true", App.lastUrl(activity));

		shadowOf(accounts).performItemClick(1);
		App.settle();
		App.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals("mario.rossi@tiscali.it/segreta2,", App.prefs().getString("account", ""));
		assertEquals("http://mail.tiscali.mobi/", App.lastUrl(activity));
		assertFalse(activity.menu.isSecondaryMenuShowing());

		// The property makes ProviderStandIns close every connection unanswered; finally clears
		// it, so later tests reach the servers again.
		System.setProperty("standins.offline", "true");
		try {
			App.pageFinished(activity, "http://login/");
		} finally {
			System.clearProperty("standins.offline");
		}
		assertEquals("Non riesco ad effettuare il login con mario.rossi@tiscali.it vuoi eliminare l'account?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
