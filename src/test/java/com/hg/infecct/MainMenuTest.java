/*
 * Tests the main menu under Robolectric. It covers the sound question at launch, the sound and
 * vibration buttons and their images, and vibration kept over a second launch. It also checks that
 * the buttons reach the highscore screen, the profile-name dialog and the language screen, and
 * that Quit or Back kills the process. Further tests cover music moving from clip to clip and
 * stopping on pause, and default options when the options file is missing or short. The helpers
 * start Main and answer the sound dialog. Each wait polls until the wanted screen's root exists
 * and, for a BaseLayout, accepts input.
 */
package com.hg.infecct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hg.infecct.canvas.BaseLayout;
import com.hg.infecct.game.Sound;

import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

/** The main menu, its sound question, sound and vibration, and its way to every screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/** Host setup: Robolectric's media player needs to be told the raw clips can be played. */
	@Before
	public void mediaInfo() {
		// Every data source reports a 60-second clip with no preparation delay, so music starts at
		// once and does not end within a test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Starts Main, answers the sound question with the given button, waits for the open gates. */
	static Main menuAfterSoundQuestion(int answer) {
		Main main = Host.start();
		// The sound question is taken to be the latest dialog, so the wait lasts until one exists
		// and is showing.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog question = ShadowDialog.getLatestDialog();
		// Finding the sound_enable button confirms this dialog is the sound question and not some
		// other dialog.
		assertNotNull(question.findViewById(R.id.sound_enable));
		question.findViewById(answer).performClick();
		awaitInput(main, R.id.menu_main);
		assertFalse(question.isShowing());
		return main;
	}

	/** Waits until the screen with the given root id is shown and takes input (gates open). */
	static void awaitInput(Main main, int rootId) {
		Host.waitFor(() -> {
			View root = main.findViewById(rootId);
			// A root that is not a BaseLayout has no input gate and counts as ready as soon as it
			// exists.
			return root != null && (!(root instanceof BaseLayout) || ((BaseLayout) root).isInputAllowed());
		}, 5000);
	}

	static View screen(Main main) {
		// The first child of the content frame is the root of the screen now shown.
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	static boolean shows(Main main, int viewId, int drawableId) {
		ImageView v = main.findViewById(viewId);
		// Drawables loaded from the same resource normally share one ConstantState, so this tells
		// which image a button shows without comparing pixels.
		return v.getDrawable().getConstantState().equals(main.getDrawable(drawableId).getConstantState());
	}

	static boolean musicPlaying() {
		// Sound.mp is null until music has been started, which counts as not playing.
		return Sound.mp != null && Sound.mp.isPlaying();
	}

	@Test
	public void soundQuestionTogglesAndVibrationKeptOverRestart() {
		Main main = menuAfterSoundQuestion(R.id.sound_enable);
		assertTrue(musicPlaying());
		assertTrue(shows(main, R.id.buttonSound, R.drawable.soundbuttonon));

		main.findViewById(R.id.buttonSound).performClick();
		assertFalse(musicPlaying());
		assertTrue(shows(main, R.id.buttonSound, R.drawable.soundbuttonoff));

		// Forced to true first, so the click has a known state to switch off.
		HG.vibraActive = true;
		main.findViewById(R.id.button_vibra).performClick();
		assertFalse(HG.vibraActive);
		assertTrue(shows(main, R.id.button_vibra, R.drawable.button_vibra_off));

		// A new launch starts with fresh statics: vibration must come back from the saved options.
		HG.vibraActive = true;
		// Vibration is set on again before relaunch, so it can only turn up off if it was read
		// back from the saved options.
		Main again = menuAfterSoundQuestion(R.id.sound_disable);
		assertFalse(HG.vibraActive);
		assertTrue(shows(again, R.id.button_vibra, R.drawable.button_vibra_off));
		assertTrue(shows(again, R.id.buttonSound, R.drawable.soundbuttonoff));
		assertFalse(musicPlaying());
	}

	@Test
	public void menuButtonsReachTheirScreensAndBackOrQuitEndsTheApp() {
		Main main = menuAfterSoundQuestion(R.id.sound_disable);

		main.findViewById(R.id.highscore).performClick();
		awaitInput(main, R.id.abshighscorelayout);
		PlayHelp.back(main);
		awaitInput(main, R.id.menu_main);

		// With no profile yet, Profiles and Play first ask for a profile name.
		for (int button : new int[] {R.id.profiles, R.id.buttonPlay}) {
			main.findViewById(button).performClick();
			// The profile-name dialog is recognised by its inputprofile field.
			Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.inputprofile) != null, 5000);
			Dialog name = ShadowDialog.getLatestDialog();
			// Cancelling leaves no profile, so the next button in the loop asks for a name again.
			name.findViewById(R.id.cancelprofile).performClick();
			Host.waitFor(() -> !name.isShowing(), 5000);
		}

		int pid = android.os.Process.myPid();
		// Kills are recorded in a shared list, so it is cleared before Quit and again before Back
		// to tell the two kills apart.
		ShadowProcess.clearKilledProcesses();
		main.findViewById(R.id.quit).performClick();
		Host.waitFor(() -> ShadowProcess.wasKilled(pid), 5000);
		ShadowProcess.clearKilledProcesses();
		PlayHelp.back(main);
		assertTrue(ShadowProcess.wasKilled(pid));

		// ShadowProcess only records a kill, so the activity still answers clicks afterwards.
		main.findViewById(R.id.language).performClick();
		Host.waitFor(() -> main.findViewById(R.id.languageselection) != null, 5000);
		assertEquals(R.id.languageselection, screen(main).getId());
	}

	@Test
	public void musicChainsStopsOnPauseAndResumesOnlyIfLeftOn() {
		// Clips of 300 ms end quickly, so the wait below sees the next clip take over.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		Instrumentation host = new Instrumentation();
		Main main = menuAfterSoundQuestion(R.id.sound_enable);
		MediaPlayer first = Sound.mp;
		Host.waitFor(() -> Sound.mp != first && musicPlaying(), 5000); // a clip ended: the next plays
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // and its player is released
		// Instrumentation drives pause and resume through the activity's own lifecycle methods.
		host.callActivityOnPause(main);
		assertFalse(musicPlaying());
		host.callActivityOnResume(main);
		assertTrue(musicPlaying());

		// With sound switched off, pause and resume must not start the music again.
		main.findViewById(R.id.buttonSound).performClick();
		host.callActivityOnPause(main);
		host.callActivityOnResume(main);
		assertFalse(musicPlaying());
	}

	@Test
	public void missingOrShortOptionsGiveVibrationOnAndNoLanguage() throws Exception {
		// Values opposite to the defaults are set, so the asserts show that the loader has
		// overwritten them.
		HG.vibraActive = false;
		HG.languageID = 5;
		Main main = Host.start(); // the splash loads the options: no file yet
		assertTrue(HG.vibraActive);
		assertEquals(-1, HG.languageID);

		try (DataOutputStream out = new DataOutputStream(
				main.openFileOutput(main.getString(R.string.T_APPNAME) + "Options", Context.MODE_PRIVATE))) {
			// A single boolean makes the file too short, and loading must still end with vibration
			// on and language -1.
			out.writeBoolean(false);
		}
		// loadOptions is static and reads the file again without a new launch.
		Main.loadOptions();
		assertTrue(HG.vibraActive);
		assertEquals(-1, HG.languageID);
	}
}
