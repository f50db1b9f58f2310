/*
 * Plays levels through PlayHelp and checks what GameData and the record stores hold afterwards.
 * The first test leaves a half-drawn level and checks the stored route, move counter, time and
 * preview icon, then resumes and finishes it. The second test shows the solution, which marks the
 * level solved with a score of 0, and then replays it untimed without changing the stored score or
 * time. Native graphics mode makes bitmaps hold real pixels, which the preview check compares.
 */
package com.hg.infecct;

import static com.hg.infecct.conf.Config.RS_PROFILE_NAME_01;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.hg.infecct.game.GameData;
import com.hg.infecct.game.InfecctDialog;
import com.hg.infecct.game.Playfield;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Leaving a level and resuming it, replaying a solved level, showing the solution. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResumeTest {

	@Test
	public void leaveHalfDrawnLevelComeBackAndFinishIt() throws Exception {
		Main main = PlayHelp.toLevelSelect("Ann");
		PlayHelp.startLevel(main, 1);
		// Keeps the first game screen's thread so that, after the level is entered again, the test
		// can wait for it to end.
		Thread first = Playfield.getInstance().mThread;
		TextView timer = main.findViewById(R.id.timer);
		// Waiting until the timer reads 00:01 makes at least a second of play, which is why the
		// stored time is expected to be 1000 or more.
		Host.waitFor(() -> "00:01".equals(timer.getText().toString()), 5000);
		// After drawing from answer point 0 to 2, the move counter is 2 and the selector's x
		// equals answer[2][0].
		PlayHelp.draw(0, 2);

		PlayHelp.back(main);
		PlayHelp.waitLevelSelect(main);
		// route, selector, moves and time are stored for the level, the page in the profile record
		java.util.Vector stat = PlayHelp.stored(1);
		// The record's values are boxed as Long, Byte and Short; each cast must match the stored
		// type or it throws ClassCastException.
		long time = (Long) stat.get(GameData.TIME);
		assertTrue(time >= 1000);
		assertEquals(0, ((Byte) stat.get(GameData.SOLVED)).intValue());
		assertEquals(2, ((Short) stat.get(GameData.COUNTER)).intValue());
		short[][] answer = GameData.answerMap[1];
		assertEquals(answer[2][0], ((Short) stat.get(GameData.POS_X)).shortValue());
		DataInputStream profile = Util.readRecordStore(RS_PROFILE_NAME_01);
		// Integer division makes 1 / 8 zero, so the first int of the profile record must be 4.
		assertEquals(1 / 8 + 4, profile.readInt());
		profile.close();
		// its preview shows the paused icon
		Bitmap preview = ((BitmapDrawable) PlayHelp.button(main, 1).getDrawable()).getBitmap();
		Bitmap paused = GameData.icons[1];
		int ix = (preview.getWidth() - paused.getWidth()) / 2 + paused.getWidth() / 2;
		int iy = ((GameData.MAX_MAP_HEIGHT + 1) * GameData.previewStoneHeight - paused.getHeight()) / 2 + paused.getHeight() / 2;
		assertEquals(paused.getPixel(paused.getWidth() / 2, paused.getHeight() / 2), preview.getPixel(ix, iy));

		PlayHelp.startLevel(main, 1);
		// the game screen left before ended its thread
		Host.waitFor(() -> !first.isAlive(), 5000);
		assertEquals(2, GameData.selectorMoveCounter);
		for (int i = 0; i <= 2; i++) {
			assertEquals(answer[i][0], GameData.curRouteMap[i][0]);
			assertEquals(answer[i][1], GameData.curRouteMap[i][1]);
		}
		// The time played carries on from the stored milliseconds, which are converted here to
		// seconds.
		assertTrue(Playfield.getInstance().secondsPlayed >= time / 1000);
		// Drawing from point 2 to the last answer point completes the route.
		PlayHelp.draw(2, answer.length - 1);
		InfecctDialog result = PlayHelp.tapToContinue(Main.DIALOG_ID_SHOW_RESULT_SCREEN);
		// Polled, because the solved flag can reach the store after the result dialog is already
		// showing.
		Host.waitFor(() -> ((Byte) PlayHelp.stored(1).get(GameData.SOLVED)) == 1, 5000);
		assertEquals(((TextView) result.findViewById(R.id.totalScore)).getText().toString(),
				"" + PlayHelp.stored(1).get(GameData.SCORE));
		result.findViewById(R.id.result_dialog_back).performClick();
		PlayHelp.waitLevelSelect(main);
	}

	@Test
	public void showSolutionThenReplayTheSolvedLevel() {
		Main main = PlayHelp.toLevelSelect("Ann");
		PlayHelp.startLevel(main, 0);
		short[][] answer = GameData.answerMap[0];
		// the offer for an unsolved level; Back keeps playing
		main.findViewById(R.id.ingamehelpbutton).performClick();
		PlayHelp.waitDialog(Main.DIALOG_ID_SHOW_SOLUTION);
		PlayHelp.back(PlayHelp.dialog(Main.DIALOG_ID_SHOW_SOLUTION));
		PlayHelp.draw(0, 1);
		main.findViewById(R.id.ingamehelpbutton).performClick();
		PlayHelp.waitDialog(Main.DIALOG_ID_SHOW_SOLUTION);
		// Confirming plays out the whole answer: the move counter equals the answer's length and
		// the level is stored as solved with score 0.
		PlayHelp.dialog(Main.DIALOG_ID_SHOW_SOLUTION).findViewById(R.id.show_solution_ok).performClick();
		InfecctDialog shown = PlayHelp.tapToContinue(Main.DIALOG_ID_SHOW_RESULT_SOLUTION);
		assertEquals(answer.length, GameData.selectorMoveCounter);
		Host.waitFor(() -> ((Byte) PlayHelp.stored(0).get(GameData.SOLVED)) == 1, 5000);
		assertEquals(0, PlayHelp.stored(0).get(GameData.SCORE));
		// Kept so the test can show that the replay leaves the stored time unchanged.
		long time = (Long) PlayHelp.stored(0).get(GameData.TIME);
		shown.findViewById(R.id.result_dialog_back).performClick();
		PlayHelp.waitLevelSelect(main);

		// a solved level asks first; Back closes it to level select
		PlayHelp.startLevel(main, 0);
		// A solved level first opens the replay dialog, and Back there returns to level select
		// without starting play.
		PlayHelp.back(PlayHelp.dialog(Main.DIALOG_ID_REPLAY_LEVEL));
		PlayHelp.waitLevelSelect(main);

		PlayHelp.startLevel(main, 0);
		PlayHelp.dialog(Main.DIALOG_ID_REPLAY_LEVEL).findViewById(R.id.replay_level_ok).performClick();
		// A replay runs without a clock, so the timer shows dashes.
		assertEquals("-- : --", ((TextView) main.findViewById(R.id.timer)).getText().toString());
		// the offer for a solved level; its Back button keeps playing
		main.findViewById(R.id.ingamehelpbutton).performClick();
		// During a replay, help opens a separate dialog id whose back button keeps playing.
		PlayHelp.waitDialog(Main.DIALOG_ID_SHOW_SOLUTION_REPLAY);
		PlayHelp.dialog(Main.DIALOG_ID_SHOW_SOLUTION_REPLAY).findViewById(R.id.show_solution_back).performClick();
		PlayHelp.draw(0, answer.length - 1);
		InfecctDialog replayed = PlayHelp.tapToContinue(Main.DIALOG_ID_SHOW_RESULT_REPLAY);
		// a replay is neither timed nor stored
		assertEquals(0, PlayHelp.stored(0).get(GameData.SCORE));
		assertEquals(time, PlayHelp.stored(0).get(GameData.TIME));
		replayed.findViewById(R.id.result_dialog_back).performClick();
		PlayHelp.waitLevelSelect(main);
	}
}
