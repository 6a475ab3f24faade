/*
 * Helpers the app's tests share to start activities, fill the login screen, press dialog buttons
 * and feed WebView events. Each action that can start background work ends with settle, so
 * AsyncTasks and their main-thread callbacks are done before a test asserts. launch routes every
 * AsyncTask to the shared paused executor, which runs only when settle drains it.
 */
package com.lorvonix.imail;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the app as the device would: AsyncTasks run when the test lets them, then the main looper. */
final class App {
	/**
	 * Static, so it outlives one launch; work queued and not yet run waits for the next settle.
	 */
	static final PausedExecutorService tasks = new PausedExecutorService();

	static HellowebviewActivity launch() {
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<HellowebviewActivity> controller = Robolectric.buildActivity(HellowebviewActivity.class).setup();
		settle();
		return controller.get();
	}

	/** Runs queued background work and what it posts to the main thread, until nothing is left. */
	static void settle() {
		// Loops because work run on the main looper may queue new tasks; it ends only after a pass
		// that leaves none queued.
		do {
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.hasQueuedTasks());
	}

	/** Types an account into AndroidLogin and taps Accedi, as the user does. */
	static AndroidLogin addAccount(String address, String password) {
		AndroidLogin login = Robolectric.buildActivity(AndroidLogin.class).setup().get();
		((EditText) login.findViewById(R.id.txt_username)).setText(address);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Taps a button of the dialog on screen; its listener runs from the main looper. */
	static void tap(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/** What the WebView does once it has loaded url: it tells the app's client, which may log in. */
	static void pageFinished(HellowebviewActivity activity, String url) {
		// Calls the client directly, since Robolectric's WebView loads no pages and so never fires
		// onPageFinished by itself.
		shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, url);
		settle();
	}

	static String lastUrl(HellowebviewActivity activity) {
		return shadowOf(activity.mWebView).getLastLoadedUrl();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
