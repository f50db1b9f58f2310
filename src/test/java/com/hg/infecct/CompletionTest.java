/*
 * Plays to the end of the game twice, under two profiles, and checks the finish dialog, the
 * highscore list it feeds and the deletion of that list. Both runs first mark levels 0 to 298
 * solved through GameData and save them, then finish level 299 through the real screens: one run
 * by showing the solution, the other by drawing the route. A further test opens the highscore
 * screen with no list stored.
 */
package com.hg.infecct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hg.infecct.canvas.MyViewgroup;
import com.hg.infecct.game.GameData;
import com.hg.infecct.game.InfecctDialog;
import com.hg.infecct.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Finishing the game and the highscore list. Native graphics: the legacy canvas keeps
 * a growing text of every draw on the surface, which slows the game's frames down over long play.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompletionTest {

	/**
	 * The zero-based id of the final level, so the game has LAST + 1 = 300 levels.
	 */
	private static final int LAST = 299;

	/**
	 * Leaves every level but the last solved with the given score, unlocked, and saves the active
	 * profile's statistics, as the game's own saves after play leave them.
	 */
	private static void solveAllButLast(int score) {
		// setOneLevelStatisticData writes to the level in GameData.curChallenge, so the loop sets
		// it before each call; the last level stays unsolved so it can be played.
		for (int i = 0; i < LAST; i++) {
			GameData.curChallenge = i;
			GameData.setOneLevelStatisticData(score, 30000, 1, (short) 0, (short) 0, (short) 0, (short) 0);
		}
		// Runs to LAST inclusive, so that the final level can also be opened from level select.
		for (int i = 0; i <= LAST; i++)
			GameData.mapStatistic[i].setElementAt(Byte.valueOf((byte) 1), GameData.UNLOCKED);
		GameData.storeSaveGame(GameData.getRSArrayFromProfileId(Main.getActiveProfile())[1]);
	}

	private static void waitMainMenu(Main main) {
		// Waits for animStarted as well as for input, so the menu's own animation has begun before
		// the next tap.
		Host.waitFor(() -> main.findViewById(R.id.menu_main) != null && MyViewgroup.animStarted
				&& main.isInputAllowed(R.id.menu_main), 10000);
	}

	private static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The WCAG contrast ratio of two colours. */
	private static double contrast(int a, int b) {
		// Worked example: white and black have luminances 1 and 0, so (1 + 0.05) / (0 + 0.05) =
		// 21, the highest ratio; two equal colours give 1.
		double la = luminance(a), lb = luminance(b);
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	private static double luminance(int color) {
		double[] weight = { 0.2126, 0.7152, 0.0722 };
		double l = 0;
		for (int i = 0; i < 3; i++) {
			// With i = 0, 1 and 2 the shifts are 16, 8 and 0, reading red, green and blue from an
			// ARGB int while alpha is ignored. Each channel is then made linear with the sRGB
			// curve; for example 0x80 gives v ≈ 0.502 and a linear value of about 0.216.
			double v = ((color >> (16 - 8 * i)) & 0xFF) / 255.0;
			l += weight[i] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	@Test
	public void lastLevelFinishesTheGameIntoTheHighscoreList() {
		// Bob, profile 1, finishes by showing the last solution (it scores 0)
		Main main = PlayHelp.toLevelSelect("Bob");
		// two earlier entries, so that Ann's finish rewrites a list of three
		java.io.DataOutputStream earlier = Util.writeRecordStore(162);
		try {
			earlier.writeLong(500);
			earlier.writeUTF("Cat");
			earlier.writeLong(400);
			earlier.writeUTF("Dan");
			Util.flushRecordStore();
			earlier.close();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		solveAllButLast(100);
		// Bob's total is 299 levels at 100 plus 0 for the last level, so 29900, which is the
		// second score line below.
		PlayHelp.startLevel(main, LAST);
		main.findViewById(R.id.ingamehelpbutton).performClick();
		PlayHelp.waitDialog(Main.DIALOG_ID_SHOW_SOLUTION);
		PlayHelp.dialog(Main.DIALOG_ID_SHOW_SOLUTION).findViewById(R.id.show_solution_ok).performClick();
		PlayHelp.tapToContinue(Main.DIALOG_ID_SHOW_RESULT_SOLUTION).findViewById(R.id.result_dialog_next).performClick();
		PlayHelp.waitDialog(Main.DIALOG_ID_FINISH_GAME);
		// Leaves the finish dialog with Back here, while the second run uses its OK button.
		PlayHelp.back(PlayHelp.dialog(Main.DIALOG_ID_FINISH_GAME));
		waitMainMenu(main);

		// Ann, a second profile, finishes by drawing the last route
		main.findViewById(R.id.profiles).performClick();
		Host.waitFor(() -> main.isInputAllowed(R.id.menu_profiles), 10000);
		// The profiles screen counts all 300 levels as solved for Bob, the level finished by
		// showing its solution included.
		assertEquals("300", text(main, R.id.textsolved));
		main.findViewById(R.id.buttonprofile2).performClick();
		PlayHelp.waitDialog(Main.DIALOG_ID_CREATE_PROFILE);
		InfecctDialog name = PlayHelp.dialog(Main.DIALOG_ID_CREATE_PROFILE);
		((EditText) name.findViewById(R.id.inputprofile)).setText("Ann");
		name.findViewById(R.id.submitprofile).performClick();
		main.findViewById(R.id.buttonback).performClick();
		waitMainMenu(main);
		main.findViewById(R.id.buttonPlay).performClick();
		PlayHelp.waitLevelSelect(main);
		// Runs after the profile switch, so the statistics written and saved here are Ann's.
		solveAllButLast(200);
		PlayHelp.startLevel(main, LAST);
		// Draws along answerMap[LAST] from its first entry to its last, solving the level by play.
		PlayHelp.draw(0, GameData.answerMap[LAST].length - 1);
		PlayHelp.tapToContinue(Main.DIALOG_ID_SHOW_RESULT_SCREEN).findViewById(R.id.result_dialog_next).performClick();
		PlayHelp.waitDialog(Main.DIALOG_ID_FINISH_GAME);
		long total = 0;
		for (int i = 0; i <= LAST; i++)
			total += (Integer) PlayHelp.stored(i).get(GameData.SCORE);
		// The stored scores must add up to 299 * 200 plus what the drawn route scored, and the
		// finish dialog must show that same sum.
		assertEquals(LAST * 200 + (Integer) PlayHelp.stored(LAST).get(GameData.SCORE), total);
		InfecctDialog finished = PlayHelp.dialog(Main.DIALOG_ID_FINISH_GAME);
		assertEquals("" + total, ((TextView) finished.findViewById(R.id.solutionScore)).getText().toString());
		// every text of the final dialog reads on its background
		int background = ((ColorDrawable) finished.getWindow().getDecorView().getBackground()).getColor();
		ViewGroup texts = (ViewGroup) finished.findViewById(R.id.solutionScore).getParent();
		for (int i = 0; i < texts.getChildCount(); i++)
			if (texts.getChildAt(i) instanceof TextView)
				assertTrue(contrast(((TextView) texts.getChildAt(i)).getCurrentTextColor(), background) >= 4.5);
		finished.findViewById(R.id.game_finished_ok).performClick();
		waitMainMenu(main);

		// all entries, highest first
		main.findViewById(R.id.highscore).performClick();
		Host.waitFor(() -> main.isInputAllowed(R.id.abshighscorelayout), 10000);
		// Ann's total, above 29900, comes first; each entry starts on a new line, so the text
		// opens with a line break.
		assertEquals("\n 1. Ann\n 2. Bob\n 3. Cat\n 4. Dan", text(main, R.id.higscorenames));
		assertEquals("\n " + total + "\n " + LAST * 100 + "\n 500\n 400", text(main, R.id.higscorescores));

		// deleting asks first; cancel keeps the list, OK empties it
		main.findViewById(R.id.deleteHighscore).performClick();
		PlayHelp.waitDialog(Main.DIALOG_ID_DELETE_HIGHSCORE);
		PlayHelp.dialog(Main.DIALOG_ID_DELETE_HIGHSCORE).findViewById(R.id.delete_highscore_cancel).performClick();
		// Cancel must leave store 162 in place; OK deletes it, and the screen then swaps the names
		// for the empty-list text.
		assertEquals(true, Util.doesRecordStoreExist(162));
		main.findViewById(R.id.deleteHighscore).performClick();
		PlayHelp.waitDialog(Main.DIALOG_ID_DELETE_HIGHSCORE);
		PlayHelp.dialog(Main.DIALOG_ID_DELETE_HIGHSCORE).findViewById(R.id.delete_highscore_ok).performClick();
		assertEquals(false, Util.doesRecordStoreExist(162));
		assertEquals(View.VISIBLE, main.findViewById(R.id.highscoretext).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.higscorenames).getVisibility());
		main.findViewById(R.id.gotoMainMenu).performClick();
		waitMainMenu(main);
	}

	@Test
	public void emptyHighscoreListAndBackKey() {
		// With no list stored, the empty-list text shows, while neither the names nor the delete
		// button are visible.
		Main main = PlayHelp.menu();
		main.findViewById(R.id.highscore).performClick();
		Host.waitFor(() -> main.isInputAllowed(R.id.abshighscorelayout), 10000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.highscoretext).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.higscorenames).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.deleteHighscore).getVisibility());
		PlayHelp.back(main);
		waitMainMenu(main);
	}
}
