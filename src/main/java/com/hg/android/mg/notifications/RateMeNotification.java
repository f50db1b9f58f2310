package com.hg.android.mg.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.hg.android.mg.MoreGames;
import com.hg.infecct.R;

/**
 * Asks the user to rate the game. It is due once DEFAULT_STARTUPS_FIRST_DISPLAY launches have
 * been counted and DEFAULT_TIMEOUT_FIRST_DISPLAY ms have passed since it was set up. Its dialog
 * offers: rate (opens this package's store page and closes it for good), later (sets it up
 * again, so counting starts over; going back does the same) and never (closes it for good).
 */
public class RateMeNotification extends Notification {

	/** the debug tag */
	private static final String LOG_TAG = "HG.RateMeNotification";

	/** launches counted since setup */
	private int startups;

	/** wall clock time of the last setup, in ms */
	private long setupTime;

	public RateMeNotification() {
		super("rateme");
	}

	@Override
	public void setup() {
		super.setup();
		startups = 0;
		setupTime = System.currentTimeMillis();
	}

	@Override
	protected void readState(SharedPreferences prefs) {
		startups = prefs.getInt(key("startups"), 0);
		setupTime = prefs.getLong(key("setuptime"), System.currentTimeMillis());
	}

	@Override
	protected void writeState(SharedPreferences.Editor e) {
		e.putInt(key("startups"), startups);
		e.putLong(key("setuptime"), setupTime);
	}

	@Override
	public void updateCounters() {
		startups++;
		store();
	}

	@Override
	public boolean onRequestNotification() {
		return startups >= MoreGames.Notifications.DEFAULT_STARTUPS_FIRST_DISPLAY
				&& System.currentTimeMillis() - setupTime >= MoreGames.Notifications.DEFAULT_TIMEOUT_FIRST_DISPLAY;
	}

	@Override
	public boolean onRequestForcedNotification() {
		// an open notification may always be shown on request
		return true;
	}

	@Override
	public void display(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// a closing activity can no longer show a dialog
				if (activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity)
						.setTitle(R.string.T_RATE_TITLE)
						.setMessage(R.string.T_RATE_TEXT)
						.setCancelable(true)
						.setPositiveButton(R.string.T_RATE_YES,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										close();
										String url = "market://details?id=" + activity.getPackageName();
										try {
											activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
										} catch (ActivityNotFoundException e) {
											Log.e(LOG_TAG, "when trying to open: " + url, e);
										}
									}
								})
						.setNeutralButton(R.string.T_RATE_LATER,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										later();
									}
								})
						.setNegativeButton(R.string.T_RATE_NEVER,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										close();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								later();
							}
						})
						.show();
			}
		});
	}

	/**
	 * Sets the notification up again and stores it, so it is due again only after counting
	 * anew.
	 */
	private void later() {
		setup();
		store();
	}
}
