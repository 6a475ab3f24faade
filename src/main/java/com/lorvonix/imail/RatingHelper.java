/*
 * Decides at each app launch whether to show a rating dialog, using counters and start times kept
 * in the default shared preferences. Each launch is counted in one of three phases, chosen by
 * which flag is set: rated, remind-later, or first-launch counting. Every phase has its own launch
 * count and start time, and it prompts once both its launch threshold and its day threshold are
 * met. The dialog's buttons move the user between phases by clearing and setting these keys. "No
 * thanks" sets a flag that makes every later check return at once.
 */
package com.lorvonix.imail;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RatingHelper {
	private static final String RATE_DONTSHOW = "rate_dontshowagain";
	private static final String RATE_REMIND = "rate_remindlater";
	private static final String RATE_CLICKEDRATE = "rate_clickedrated";
	private static final String COUNT_APPLAUNCH = "app_launch_count";
	private static final String COUNT_REMINDLAUNCH = "remind_launch_count";
	private static final String COUNT_RATEDLAUNCH = "rated_launch_count";
	private static final String DATE_FIRSTLAUNCH = "app_first_launch";
	private static final String DATE_REMINDSTART = "remind_start_date";
	private static final String DATE_RATEDSTART = "rated_start_date";

	/**
	 * Thresholds pair by phase: 10 launches and 3 days first, 15 and 5 after "later", 25 and 7
	 * after rating.
	 */
	private static final int LAUNCHES_FIRSTPROMPT = 10;
	private static final int LAUNCHES_REMIND = 15;
	private static final int LAUNCHES_RATED = 25;
	private static final int DAYS_FIRSTPROMPT = 3;
	private static final int DAYS_REMINDPROMPT = 5;
	private static final int DAYS_RATEDPROMPT = 7;

	/**
	 * Each helper commits immediately on the editor it is given, so any puts still pending from
	 * the caller are written too.
	 */
	private static void clearFirstLaunchPrefs(SharedPreferences.Editor editor) {
		editor.remove(COUNT_APPLAUNCH);
		editor.remove(DATE_FIRSTLAUNCH);
		editor.commit();
	}

	private static void clearRemindPrefs(SharedPreferences.Editor editor) {
		editor.remove(RATE_REMIND);
		editor.remove(COUNT_REMINDLAUNCH);
		editor.remove(DATE_REMINDSTART);
		editor.commit();
	}

	private static void clearRatedPrefs(SharedPreferences.Editor editor) {
		editor.remove(RATE_CLICKEDRATE);
		editor.remove(COUNT_RATEDLAUNCH);
		editor.remove(DATE_RATEDSTART);
		editor.commit();
	}

	private static void addRemindPrefs(SharedPreferences.Editor editor) {
		editor.putBoolean(RATE_REMIND, true);
		editor.putLong(DATE_REMINDSTART, System.currentTimeMillis());
		editor.commit();
	}

	private static void addRatedPrefs(SharedPreferences.Editor editor) {
		editor.putBoolean(RATE_CLICKEDRATE, true);
		editor.putLong(DATE_RATEDSTART, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Both waiting phases are cleared before the flag is set, so only the flag is left for
	 * app_launched to find.
	 */
	private static void addDontShowPref(SharedPreferences.Editor editor) {
		clearRemindPrefs(editor);
		clearRatedPrefs(editor);
		editor.putBoolean(RATE_DONTSHOW, true);
		editor.commit();
	}

	// Call when each time you want to check if you need to show the dialog
	public static void app_launched(final Context mContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Check if the box is ticked to stop showing the dialog, if so stop
		// here
		boolean dontShow = prefs.getBoolean(RATE_DONTSHOW, false);
		if (dontShow) {
			return;
		}

		// Missing keys read as 0 or false, so a fresh install starts in the first-launch phase
		// with all counts at zero.
		long appLaunchCount = prefs.getLong(COUNT_APPLAUNCH, 0);
		long remindLaunchCount = prefs.getLong(COUNT_REMINDLAUNCH, 0);
		long ratedLaunchCount = prefs.getLong(COUNT_RATEDLAUNCH, 0);
		long appFirstLaunchDate = prefs.getLong(DATE_FIRSTLAUNCH, 0);
		long remindStartDate = prefs.getLong(DATE_REMINDSTART, 0);
		long ratedStartDate = prefs.getLong(DATE_RATEDSTART, 0);

		SharedPreferences.Editor editor = prefs.edit();

		// if it isn't checked, check whether to show based on launches and
		// dates
		boolean ratedClicked = prefs.getBoolean(RATE_CLICKEDRATE, false);
		// The rated phase takes priority over remind, and remind over first-launch counting; only
		// the counter of the chosen phase advances.
		if (ratedClicked) {
			ratedLaunchCount++;
			editor.putLong(COUNT_RATEDLAUNCH, ratedLaunchCount);
			// A start time of zero means this phase has just begun, so the current time becomes
			// its start.
			if (ratedStartDate == 0) {
				ratedStartDate = System.currentTimeMillis();
				editor.putLong(DATE_RATEDSTART, ratedStartDate);
			}
			// For example, the 25th launch in the rated phase prompts only if 7 × 86,400,000 =
			// 604,800,000 ms have passed since the start. The product is computed in int, which
			// fits only while the day count stays at or below 24.
			if (ratedLaunchCount >= LAUNCHES_RATED) {
				// the minimum launches have been reached, check if minimum days
				// have been reached
				if (System.currentTimeMillis() >= (ratedStartDate + (DAYS_RATEDPROMPT * 24 * 60 * 60 * 1000))) {
					// Clearing the rated keys first means that if no button is pressed, later
					// launches fall back to the next phase whose keys remain.
					clearRatedPrefs(editor);
					showRateDialog(mContext, editor);
				} else {
					editor.commit();
				}
			} else {
				editor.commit();
			}
		} else {
			boolean remindLater = prefs.getBoolean(RATE_REMIND, false);
			if (remindLater) {
				remindLaunchCount++;
				editor.putLong(COUNT_REMINDLAUNCH, remindLaunchCount);
				if (remindStartDate == 0) {
					remindStartDate = System.currentTimeMillis();
					editor.putLong(DATE_REMINDSTART, remindStartDate);
				}
				if (remindLaunchCount >= LAUNCHES_REMIND) {
					// the minimum launches have been reached, check if minimum
					// days have been reached
					if (System.currentTimeMillis() >= (remindStartDate + (DAYS_REMINDPROMPT * 24 * 60 * 60 * 1000))) {
						// Like the rated case, the remind keys are cleared before showing, so an
						// ignored dialog does not repeat on the very next launch.
						clearRemindPrefs(editor);
						showRateDialog(mContext, editor);
					} else {
						editor.commit();
					}
				} else {
					editor.commit();
				}
			} else {
				appLaunchCount++;
				editor.putLong(COUNT_APPLAUNCH, appLaunchCount);
				if (appFirstLaunchDate == 0) {
					appFirstLaunchDate = System.currentTimeMillis();
					editor.putLong(DATE_FIRSTLAUNCH, appFirstLaunchDate);
				}
				if (appLaunchCount >= LAUNCHES_FIRSTPROMPT) {
					if (System.currentTimeMillis() >= (appFirstLaunchDate + (DAYS_FIRSTPROMPT * 24 * 60 * 60 * 1000))) {
						showRateDialog(mContext, editor);
					} else {
						editor.commit();
					}
				} else {
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows a dialog with three buttons. Each button rewrites the phase keys through the given
	 * editor, then dismisses the dialog. The editor is checked only when a button is clicked, so a
	 * null editor throws at that point rather than when the dialog opens.
	 */
	public static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {

		final Dialog dialog = new Dialog(mContext);

		String appTitle = mContext.getString(R.string.app_name);
		dialog.setTitle("Vota " + appTitle);

		LinearLayout rateView = (LinearLayout) ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.apprate_dialog, null, false);

		TextView rateDesc = (TextView) rateView
				.findViewById(R.id.rating_description);
		rateDesc.setText("Ti piace " + appTitle
				+ "? Vota l'app sul market, ci vuole solo un'istante! Grazie per il tuo supporto");

		Button rateButton = (Button) rateView.findViewById(R.id.rating_ratebtn);
		rateButton.setText("Vota " + appTitle);
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rating clears the first-launch and remind keys and starts the rated phase at the
				// current time.
				if (editor != null) {
					clearFirstLaunchPrefs(editor);
					clearRemindPrefs(editor);
					addRatedPrefs(editor);
				} else {
					throw new NullPointerException(
							"Must pass a valid SharedPreferences Editor");
				}
				// If no app handles the market URI, the exception is swallowed; the rated phase
				// has already been recorded.
				try {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ mContext.getPackageName())));
				} catch (ActivityNotFoundException e) {
				}
				dialog.dismiss();
			}
		});

		Button remindButton = (Button) rateView.findViewById(R.id.rating_remindbtn);
		remindButton.setText("Più tardi");
		remindButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts the remind phase and removes the keys of the other two phases.
				if (editor != null) {
					clearFirstLaunchPrefs(editor);
					clearRatedPrefs(editor);
					addRemindPrefs(editor);
				} else {
					throw new NullPointerException(
							"Must pass a valid SharedPreferences Editor");
				}
				dialog.dismiss();
			}
		});

		Button noThanksButton = (Button) rateView.findViewById(R.id.rating_nothanksbtn);
		noThanksButton.setText("No grazie/Già votato");
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After this, app_launched returns immediately on every call.
				if (editor != null) {
					clearFirstLaunchPrefs(editor);
					clearRemindPrefs(editor);
					clearRatedPrefs(editor);
					addDontShowPref(editor);
				} else {
					throw new NullPointerException(
							"Must pass a valid SharedPreferences Editor");
				}
				dialog.dismiss();
			}
		});

		dialog.setContentView(rateView);
		dialog.show();
	}
}
