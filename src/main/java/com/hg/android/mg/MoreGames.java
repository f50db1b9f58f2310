package com.hg.android.mg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.hg.android.Configuration;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.mg.notifications.Notification;
import com.hg.android.mg.notifications.RateMeNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class takes all the handling of the "more games" page. It should handle
 * notifications to the user too.
 */
public class MoreGames {

	/** the debug tag */
	public static final String LOG_TAG = "HG.MoreGames";

	/** the default page */
	private static final String MOREGAMES_DEFAULT_URL = "http://more.publisher.example/android/";

	/** feature and config names */
	static final String CONFIG_MOREGAMES = "moregames";
	/**
	 * The URL attribute is read only when the configured feature name equals this value; any other
	 * feature name opens the default page.
	 */
	static final String FEATURE_MOREGAMES = "moregames";
	static final String FEATURE_MOREGAMES_ATTR_URL = "url";

	/** preference name */
	private final static String PREFERENCES_NAME = "moregames";

	/** preference key to store the last version number */
	private static final String PREFERENCE_LAST_VERSION = "last_version";

	/** used to store general MoreGames preferences */
	private static SharedPreferences preferences;

	/**
	 * Initializes MoreGames and its notifications.
	 * 
	 * @param context the applications context
	 */
	public static void init(Context context) {

		// get a preference object
		preferences = context.getApplicationContext()
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		// initialize notification manager too
		Notifications.init(context);
	}

	/**
	 * @return the MoreGames preference (used for notifications)
	 */
	public static SharedPreferences getSharedPreferences() {
		// Null until init has run.
		return preferences;
	}

	/**
	 * @return whether there is a more games page available 
	 */
	public static boolean isMoreGamesAvailable() {
		// Availability means only that Configuration holds a feature under the configured name.
		// displayMoreGames repeats this check.
		String featureName = Configuration.getConfigString(CONFIG_MOREGAMES);
		NSDictionary feature = Configuration.getFeature(featureName);		
		return feature != null;
	}
	
	/**
	 * This shows the MoreGames Page.
	 * 
	 * @param webview optional this view can be used to show the MoreGames page in a webview
	 */
	public static void displayMoreGames(
			final Activity context, 
			final WebView webview) {

		// more games available?
		if (isMoreGamesAvailable() == false) {
			return;
		}
		
		// get url string
		String featureName = Configuration.getConfigString(CONFIG_MOREGAMES);
		// The default page is used when another feature is configured, or when the feature has no
		// url attribute.
		String url = MOREGAMES_DEFAULT_URL;
		// fetch the URL only in the default feature case
		if (FEATURE_MOREGAMES.equals(featureName)) {
			String newUrl = Configuration.getFeatureConfigString(featureName,
					FEATURE_MOREGAMES_ATTR_URL);
			if (newUrl != null) {
				url = newUrl;
			}
		}

		// android market URL?
		if (url.startsWith("market://")) {
			
			try {
				// jump to the store
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(i);
			} catch (ActivityNotFoundException anfe) {
				Log.e(LOG_TAG, "when trying to open: " + url, anfe);
			}
			
		} else {

			// open in webview
			final String finalUrl = url;
			// The WebView and the dialogs are created on the UI thread, so callers may invoke this
			// from any thread.
			context.runOnUiThread(new Runnable() {
				public void run() {

					// a webview was given?
					if (webview != null) {

						// set the url
						webview.loadUrl(finalUrl);

					} else {

						// create a view
						final WebView mgView = new WebView(
								context);

						// create the progress dialog
						final ProgressDialog progress = new ProgressDialog(context);
						progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progress.setCancelable(true);
						progress.setProgress(1);
						progress.show();

						// stop the loading when dismissed
						progress.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									// Cancelling only stops the load; the view dialog is not
									// created unless progress still reaches 100.
									public void onCancel(DialogInterface dialog) {
										mgView.stopLoading();
									}
								});

						// create a chrome client
						WebChromeClient mgChromeClient = new WebChromeClient() {

							// a dialog to display the webview
							private AlertDialog mgViewDialog;

							// Progress can report 100 more than once for a page. The null check on
							// mgViewDialog creates and shows the dialog at most once per call.
							@Override
							public void onProgressChanged(WebView view,
									int newProgress) {

								// stop the indeterminate mode once initialized
								if (progress.isIndeterminate()) {
									progress.setIndeterminate(false);
								}

								// update the progress dialog
								progress.setProgress(newProgress);

								// progress at 100% and dialog not existing yet?
								if (newProgress >= 100
										&& mgViewDialog == null) {

									// dismiss the progress
									progress.dismiss();

									// no error found?
									if (mgView.getUrl() != null) {

										// show the webview in a dialog
										mgViewDialog = new AlertDialog.Builder(
												context)
												.setCancelable(true)
												.setInverseBackgroundForced(true)
												.setView(mgView).create();
										mgViewDialog.show();
									}
								}
							}
						};
						// The client is set before loadUrl so the first progress callbacks reach
						// it.
						mgView.setWebChromeClient(mgChromeClient);

						// load the url into the dialog
						mgView.loadUrl(finalUrl);
					}
				}
			});

		} // android market?
	}

	/**
	 * This class takes all the handling of notifications. It supplies a set of
	 * notifications and it's methodes to initiate and reset them.
	 */
	public static class Notifications {

		/**
		 * Timeout for the first notification to be shown in milliseconds.
		 */
		public final static int DEFAULT_TIMEOUT_FIRST_DISPLAY = 1000 * 60 * 60
				* 24 * 3;

		/**
		 * Defines the number of startups where the first notification is
		 * displayed.
		 */
		public final static int DEFAULT_STARTUPS_FIRST_DISPLAY = 5;

		/** the list of all known notifications */
		private static List<? extends Notification> notifications = Arrays.asList(new RateMeNotification());

		/**
		 * Initializes all notifications from the preferences and re-enables
		 * closed ones when the app version has changed.
		 */
		private static void init(Context context) {

			// for all known notifications
			Iterator<? extends Notification> it = getNotifications().iterator();
			// Each notification restores its state from MoreGames.preferences, which
			// MoreGames.init assigns before calling this.
			while (it.hasNext()) {
				Notification n = it.next();
				// initialize from the stored preferences
				n.init(MoreGames.preferences);
			}

			// check whether this is a new version
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				// The fallback -1 never matches a real versionCode, so the first run is treated as
				// a version change and stores the code.
				int lastVersion = preferences.getInt(PREFERENCE_LAST_VERSION,
						-1);
				if (lastVersion != pi.versionCode) {
					
					Log.i(LOG_TAG, "Version number has changed from "
							+ lastVersion + " to " + pi.versionCode);
					
					// version number has changed
					it = getNotifications().iterator();
					while (it.hasNext()) {
						Notification n = it.next();
						// stopped notifications should be reenabled
						if (n.isClosed()) {
							// Only closed notifications are reset. Open ones keep their counters
							// across updates.
							n.setup();
							// write new config into preferences
							n.writeConfig(preferences);
						}
					}
					
					// store the version number for this event
					SharedPreferences.Editor e = preferences.edit();
					e.putInt(PREFERENCE_LAST_VERSION, pi.versionCode);
					// The version is stored only after the reopened notifications are written, so
					// an interrupted run repeats the reset.
					e.commit();
				}
			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, the version check is skipped and notifications keep
				// their stored state.
				Log.e(LOG_TAG, "", e);
			}
		}

		/**
		 * Returns the list of all notifications
		 * 
		 * @return the list of notifications
		 */
		public static List<? extends Notification> getNotifications() {
			return notifications;
		}

		/**
		 * Returns all Notification objects of the given type.
		 * 
		 * @param cls
		 *            the Notification type
		 * @return the list of requested notifications
		 */
		public static <T extends Notification> List<T> getNotifications(
				Class<T> cls) {
			// Returns a new list in the order of the notifications list. It is empty when none
			// match.
			final ArrayList<T> matching = new ArrayList<T>();
			for (Notification notification : notifications) {
				if (cls.isInstance(notification)) {
					// The unchecked cast is guarded by isInstance.
					matching.add((T) notification);
				}
			}
			return matching;
		}

		/**
		 * Updates all notifications
		 */
		public static void updateCounters() {
			// Notification.class matches every entry.
			updateCounters(Notification.class);
		}

		/**
		 * Same as {@link #updateCounters()} but only for the given
		 * notification type.
		 */
		public static void updateCounters(Class<? extends Notification> cls) {
			for (Notification n : getNotifications(cls)) {
				// Closed notifications do not count launches.
				if (n.isClosed() == false) {
					n.updateCounters();
				}
			}
		}

		/**
		 * 
		 * Request a notification. This method will request a new notification
		 * from the set of notifications which are not stopped and are ready to
		 * be displayed. If one of them is ready to be displayed, it will
		 * display the notification and all others will not be displayed. For
		 * the behavior what to do if a notification is ready to be displayed
		 * but did not display itself look at {@link Notification} (
		 * {@link Notification#onRequestNotification()}).
		 * 
		 * If there is no notification ready to be displayed for this launch of
		 * the app, nothing will happen.
		 * 
		 * @param context
		 *            the current context
		 * @return whether a dialog was shown
		 */
		public static boolean requestNotification(Activity context) {
			return requestNotification(context, Notification.class);
		}

		/**
		 * Same as {@link #requestNotification(Activity)} but only for
		 * Notification objects of the given type.
		 */
		public static boolean requestNotification(Activity context,
				Class<? extends Notification> cls) {
			// The first matching notification in list order wins, so at most one is displayed per
			// call.
			for (Notification n : getNotifications(cls)) {
				// notification is enabled and ready to be displayed?
				if (!n.isClosed() && n.onRequestNotification()) {
					// start the notification
					n.display(context);
					return true;
				}
			}
			return false;
		}

		/**
		 * Like {@link #requestNotification(Activity, Class)} but asks the
		 * notifications for a forced display.
		 */
		public static boolean requestForcedNotification(Activity context,
				Class<? extends Notification> cls) {
			for (Notification n : getNotifications(cls)) {
				// notification is enabled and ready to be displayed?
				if (!n.isClosed() && n.onRequestForcedNotification()) {
					// start the notification
					n.display(context);
					return true;
				}
			}
			return false;
		}

		/**
		 * Resets everything to the initial state (like after first start).
		 * 
		 */
		public static void resetAll() {
		
			// set up every notification again and store its config
			for (Notification n : getNotifications()) {
				// Unlike a version change, this also resets notifications that are still open.
				n.setup();
				n.writeConfig(preferences);
			}
		}
	}
}
