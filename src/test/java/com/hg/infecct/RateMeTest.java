package com.hg.infecct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.hg.android.mg.MoreGames;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rate-me notification: counted at each launch, due after five launches and three days,
 * asked for from the third level completed in a session. Completing levels is driven here by the
 * call Playfield makes on its game thread for the third completed level.
 */
@RunWith(RobolectricTestRunner.class)
public class RateMeTest {

	private static final long THREE_DAYS = MoreGames.Notifications.DEFAULT_TIMEOUT_FIRST_DISPLAY;

	/** Launches the app n times as the launcher does (each Main.onCreate counts one). */
	private static void launch(int n) {
		for (int i = 0; i < n; i++)
			Robolectric.buildActivity(Main.class).create();
	}

	@After
	public void splashesDone() {
		AdConfigTest.awaitSplashThreads();
	}

	/** What Main.onCreate does for the notifications at a launch, without the rest of the app. */
	private static void count(int n) {
		for (int i = 0; i < n; i++) {
			MoreGames.init(RuntimeEnvironment.getApplication());
			MoreGames.Notifications.updateCounters();
		}
	}

	/** Moves the notification's setup time back, as if the time had passed; seen from the next launch. */
	private static void timePasses(long millis) {
		SharedPreferences p = MoreGames.getSharedPreferences();
		p.edit().putLong("rateme.setuptime", p.getLong("rateme.setuptime", 0) - millis).commit();
	}

	/** Asks for a notification as Playfield does, from its game thread; true if one was shown. */
	private static boolean levelCompleted() {
		ShadowAlertDialog.reset();
		AtomicBoolean shown = new AtomicBoolean();
		Thread game = new Thread(() -> shown.set(MoreGames.Notifications.requestNotification(Main.instance)));
		game.start();
		Host.waitFor(() -> !game.isAlive(), 5000);
		return shown.get() && ShadowAlertDialog.getLatestAlertDialog().isShowing();
	}

	private static void choose(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.frame();
	}

	@Test
	public void dueAfterFiveLaunchesAndThreeDaysAsksToRateLaterThenRate() {
		launch(4);
		timePasses(THREE_DAYS + 1000);
		Main main = Host.start(); // the fifth launch
		assertTrue(levelCompleted());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.T_RATE_TITLE), shadowOf(d).getTitle().toString());
		choose(AlertDialog.BUTTON_NEUTRAL); // later
		assertFalse(levelCompleted());

		// counting starts over: four launches over three days are not enough, five are
		launch(3);
		timePasses(THREE_DAYS + 1000);
		launch(1);
		assertFalse(levelCompleted());
		launch(1);
		assertTrue(levelCompleted());
		choose(AlertDialog.BUTTON_POSITIVE); // rate
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

		launch(5);
		timePasses(THREE_DAYS + 1000);
		launch(1);
		assertFalse(levelCompleted());
	}

	@Test
	public void notDueBeforeThreeDays() {
		Robolectric.buildActivity(Main.class).create();
		count(10);
		timePasses(THREE_DAYS - 60000);
		count(1);
		assertFalse(levelCompleted());
	}

	@Test
	public void neverClosesItUntilTheVersionChanges() {
		Robolectric.buildActivity(Main.class).create(); // the first launch
		count(3);
		timePasses(THREE_DAYS + 1000);
		count(1);
		assertTrue(levelCompleted());
		choose(AlertDialog.BUTTON_NEGATIVE); // never
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		count(5);
		timePasses(THREE_DAYS + 1000);
		count(1);
		assertFalse(levelCompleted());

		// an update opens it again, counting from then on
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(pkg).versionCode = 2;
		count(4);
		timePasses(THREE_DAYS + 1000);
		count(1);
		assertTrue(levelCompleted());
	}
}
