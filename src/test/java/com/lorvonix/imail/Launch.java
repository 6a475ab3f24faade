/*
 * Goes through App.launch, so startup's AsyncTasks and main-looper work have finished before the
 * first dialog, the next started activity and the WebView's last URL are read and printed.
 */
package com.lorvonix.imail;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric is the host here, so this runs iMail as the launcher would and prints
 * what the first screen shows. Run by the README's start command; it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		HellowebviewActivity activity = App.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog still showing is printed, since the latest one may already have been
		// dismissed.
		if (dialog != null && dialog.isShowing()) {
			CharSequence message = shadowOf(dialog).getMessage();
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + (message.length() > 0 ? " - " + message : ""));
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
		System.out.println("WebView: " + shadowOf(activity.mWebView).getLastLoadedUrl());
	}
}
