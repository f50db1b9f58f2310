package com.hg.infecct;

import static com.hg.infecct.PlayHelp.key;
import static com.hg.infecct.conf.Config.RS_SAVEGAME_01;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.hg.infecct.canvas.LevelSelectView;
import com.hg.infecct.canvas.MyViewgroup;
import com.hg.infecct.game.GameData;
import com.hg.infecct.game.Playfield;
import com.hg.infecct.menu.item.LevelGallery;
import com.hg.infecct.menu.item.LevelImageButton;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level select (pages, locks, starting a level) and playing a level. */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectPlayTest {

	static String page(Main main) {
		return ((TextView) main.findViewById(R.id.pagenumber)).getText().toString();
	}

	/** A level button on the plate the gallery shows. */
	static LevelImageButton button(int id) {
		return LevelSelectView.gallery().getSelectedView().findViewById(id);
	}

	static void click(Main main, int id) {
		main.findViewById(id).performClick();
		Host.waitFor(() -> main.isInputAllowed(R.id.menu_levelselect), 2000);
	}

	/** Waits until the game screen's own gates have opened and play has begun. */
	static Playfield awaitPlay(Main main, int level) {
		Host.waitFor(() -> main.findViewById(R.id.playfield) != null && GameData.curChallenge == level
				&& main.findViewById(R.id.leftGate).getVisibility() == View.INVISIBLE, 10000);
		return Playfield.getInstance();
	}

	static void touch(int action, int x, int y) {
		float[] f = PlayHelp.field(x, y);
		Host.touch(action, f[0], f[1]);
	}

	/** The level's stored score, time and solved flag, read from the first profile's savegame. */
	static long[] stored(int level) throws Exception {
		DataInputStream in = Util.readRecordStore(RS_SAVEGAME_01);
		in.skipBytes(22 * level);
		long[] r = { in.readInt(), in.readLong(), in.readByte() };
		in.close();
		return r;
	}

	/** Checks the result dialog against Playfield.createResultDialog's formula and the record. */
	static int checkResult(Main main, int level) throws Exception {
		Dialog d = PlayHelp.dialog(Main.DIALOG_ID_SHOW_RESULT_SCREEN);
		String[] t = ((TextView) main.findViewById(R.id.timer)).getText().toString().split(":");
		int secs = Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
		int malus = Math.max(-500, -10 * GameData.undoStepCounter);
		int bonus = Math.max(0, 500 - secs * 500 / GameData.challengeHighscore[level]);
		assertEquals("500", text(d, R.id.solutionScore));
		assertEquals("" + malus, text(d, R.id.errorScore));
		assertEquals("" + bonus, text(d, R.id.timebonusScore));
		assertEquals("" + (500 + malus + bonus), text(d, R.id.totalScore));
		assertEquals(500 + malus + bonus, stored(level)[0]);
		assertEquals(Math.max(1000, secs * 1000), stored(level)[1]);
		assertEquals(1, stored(level)[2]);
		return 500 + malus + bonus;
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void newProfilePagesLevelsAndSolvesLevelOneByTouch() throws Exception {
		Main main = PlayHelp.toLevelSelect("Ann");
		assertEquals("Tutorial 1/4", page(main));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonpreviusplate).getVisibility());
		assertEquals("Ann", ((TextView) main.findViewById(R.id.profilename)).getText().toString());
		for (int i = 0; i < 5; i++)
			click(main, R.id.buttonnextplate);
		assertEquals("Page 2/38", page(main));
		LevelImageButton nine = button(R.id.levelselectmap1);
		assertEquals(8, nine.getLevelNumber());
		Host.tap(nine);
		Host.waitFor(() -> PlayHelp.dialog(Main.DIALOG_ID_LEVEL_LOCKED) != null, 2000);
		PlayHelp.dialog(Main.DIALOG_ID_LEVEL_LOCKED).findViewById(R.id.level_locked_ok).performClick();
		Host.waitFor(() -> PlayHelp.dialog(Main.DIALOG_ID_LEVEL_LOCKED) == null, 2000);
		click(main, R.id.buttonpreviusplate);
		assertEquals("Page 1/38", page(main));
		for (int id = R.id.levelselectmap1; id <= R.id.levelselectmap8; id++)
			assertFalse(GameData.isLevelLocked(button(id).getLevelNumber()));

		Host.tap(button(R.id.levelselectmap1));
		awaitPlay(main, 0);
		short[][] answer = GameData.answerMap[0];
		// draw the first three fields, tap the second to go back to it, then draw on to the end
		touch(MotionEvent.ACTION_DOWN, answer[0][0], answer[0][1]);
		for (int i = 1; i < 3; i++)
			touch(MotionEvent.ACTION_MOVE, answer[i][0], answer[i][1]);
		// a finger stays down while the game takes the fields in
		Host.waitFor(() -> at(answer, 2), 2000);
		touch(MotionEvent.ACTION_UP, answer[2][0], answer[2][1]);
		touch(MotionEvent.ACTION_DOWN, answer[1][0], answer[1][1]);
		touch(MotionEvent.ACTION_UP, answer[1][0], answer[1][1]);
		Host.waitFor(() -> at(answer, 1), 2000);
		touch(MotionEvent.ACTION_DOWN, answer[1][0], answer[1][1]);
		for (int i = 2; i < answer.length; i++)
			touch(MotionEvent.ACTION_MOVE, answer[i][0], answer[i][1]);
		Host.waitFor(() -> GameData.selectorMoveCounter == answer.length - 1, 2000);
		touch(MotionEvent.ACTION_UP, answer[answer.length - 1][0], answer[answer.length - 1][1]);
		// the finish animation ends with the tap hint; a tap opens the result
		Host.waitFor(() -> main.findViewById(R.id.gamescreen_tap_hint).getVisibility() == View.VISIBLE, 5000);
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_UP, 0, 0);
		Host.waitFor(() -> PlayHelp.dialog(Main.DIALOG_ID_SHOW_RESULT_SCREEN) != null, 2000);
		int score = checkResult(main, 0);

		PlayHelp.dialog(Main.DIALOG_ID_SHOW_RESULT_SCREEN).findViewById(R.id.result_dialog_next).performClick();
		awaitPlay(main, 1);
		PlayHelp.back(main);
		Host.waitFor(() -> main.isInputAllowed(R.id.menu_levelselect), 5000);
		assertEquals("Page 1/38", page(main));
		assertEquals("" + score, ((TextView) main.findViewById(R.id.totalscore)).getText().toString());
		assertTrue(GameData.checkSolvedLevel(0));
		// a level page shows its plate when level select comes back to it
		Host.tap(button(R.id.levelselectmap2));
		awaitPlay(main, 1);
		PlayHelp.back(main);
		Host.waitFor(() -> main.isInputAllowed(R.id.menu_levelselect), 5000);

		PlayHelp.back(main);
		Host.waitFor(() -> MyViewgroup.animStarted && main.isInputAllowed(R.id.menu_main), 5000);
		main.findViewById(R.id.buttonPlay).performClick();
		Host.waitFor(() -> main.isInputAllowed(R.id.menu_levelselect), 5000);
		assertEquals("Page 1/38", page(main));
	}

	@Test
	public void keysPageFromTheShownPlateAndRecycledPlatesFit() {
		Main main = PlayHelp.toLevelSelect("Ann");
		for (int i = 0; i < 4; i++)
			click(main, R.id.buttonnextplate);
		// right from the plate's last level keeps its row: level 7 + 5 on the next plate
		button(R.id.levelselectmap8).requestFocus();
		key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
		Host.waitFor(() -> "Page 2/38".equals(page(main)) && button(R.id.levelselectmap5).isFocused(), 5000);
		// a level plate handed back for a tutorial position becomes a tutorial plate
		LevelGallery g = LevelSelectView.gallery();
		View tutorial = g.getAdapter().getView(0, g.getAdapter().getView(5, null, g), g);
		assertNotNull(tutorial.findViewById(R.id.tutorial_plate_imageview));
	}

	/** The D-pad key that moves the selector onto the neighbouring field (x, y). */
	static int dir(int x, int y) {
		int dx = x - GameData.selectorX, dy = y - GameData.selectorY;
		assertEquals(1, Math.abs(dx) + Math.abs(dy));
		return dx > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT
				: dy > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
	}

	static int type(int x, int y) {
		return GameData.curMap[y][x] & 0x0F;
	}

	/** Moves on along the answer by one D-pad press and waits until the route has grown. */
	static void step(Main main, short[][] answer) {
		int n = GameData.selectorMoveCounter;
		key(main, dir(answer[n + 1][0], answer[n + 1][1]));
		// settled: the route grew, the selector is on its head, and a tunnel end has been left
		Host.waitFor(() -> {
			int c = GameData.selectorMoveCounter;
			return c > n && at(answer, c) && !(type(GameData.selectorX, GameData.selectorY) == GameData.FIELD_TYPE_TUNNEL
					&& type(answer[c - 1][0], answer[c - 1][1]) != GameData.FIELD_TYPE_TUNNEL);
		}, 2000);
	}

	/** The route has n + 1 fields, the selector is on the last, and no undo is still running. */
	static boolean at(short[][] answer, int n) {
		return GameData.selectorMoveCounter == n && GameData.selectorX == answer[n][0]
				&& GameData.selectorY == answer[n][1] && HG.getGameState() != 8;
	}

	@Test
	public void tunnelCrossingAndUndoByDpad() throws Exception {
		Main main = PlayHelp.toLevelSelect("Ann");
		int level = 8;
		while (!(has(level, GameData.FIELD_TYPE_TUNNEL) && has(level, GameData.FIELD_TYPE_CROSSING))
				|| Config.isAdmobLevel(level))
			level++;
		// a player who has solved the pages before it would find it open
		GameData.mapStatistic[level].setElementAt(Byte.valueOf((byte) 1), GameData.UNLOCKED);
		GameData.curChallenge = level;
		LevelSelectView.getInstance().closeGate(14, level);
		Playfield p = awaitPlay(main, level);
		assertTrue(p.isFocused());
		short[][] answer = GameData.answerMap[level];

		// three steps, one back by stepping onto the previous field, one by Enter: only the second counts
		step(main, answer);
		step(main, answer);
		step(main, answer);
		key(main, dir(answer[2][0], answer[2][1]));
		Host.waitFor(() -> at(answer, 2), 2000);
		key(main, KeyEvent.KEYCODE_ENTER);
		Host.waitFor(() -> at(answer, 1), 2000);
		assertEquals(1, GameData.undoStepCounter);

		boolean tunnelSeen = false, crossingTurnRefused = false;
		while (GameData.selectorMoveCounter < answer.length - 1) {
			int n = GameData.selectorMoveCounter;
			short[] head = answer[n], next = answer[n + 1];
			if (type(next[0], next[1]) == GameData.FIELD_TYPE_TUNNEL && !tunnelSeen) {
				// entering a tunnel end jumps to its partner; Enter there undoes the whole jump
				step(main, answer);
				assertEquals(n + 2, GameData.selectorMoveCounter);
				assertEquals(answer[n + 2][0], GameData.selectorX);
				assertEquals(answer[n + 2][1], GameData.selectorY);
				key(main, KeyEvent.KEYCODE_ENTER);
				Host.waitFor(() -> at(answer, n), 2000);
				tunnelSeen = true;
				continue;
			}
			if (n > 0 && type(head[0], head[1]) == GameData.FIELD_TYPE_CROSSING && !crossingTurnRefused) {
				// a crossing is passed straight through: a turn on it is refused
				int sx = head[0] - answer[n - 1][0], sy = head[1] - answer[n - 1][1];
				int tx = head[0] + sy, ty = head[1] + sx;
				if (tx < 0 || ty < 0 || ty >= GameData.curMap.length || tx >= GameData.curMap[0].length) {
					tx = head[0] - sy;
					ty = head[1] - sx;
				}
				key(main, dir(tx, ty));
				Thread.sleep(300);
				Host.frame();
				assertEquals(n, GameData.selectorMoveCounter);
				crossingTurnRefused = true;
			}
			step(main, answer);
		}
		assertTrue(tunnelSeen && crossingTurnRefused);
		// the crossing lies twice on the route, once each way
		for (int i = 0; i < answer.length; i++)
			if (type(answer[i][0], answer[i][1]) == GameData.FIELD_TYPE_CROSSING) {
				int count = 0;
				for (short[] c : GameData.curRouteMap)
					if (c[0] == answer[i][0] && c[1] == answer[i][1])
						count++;
				assertEquals(2, count);
			}

		Host.waitFor(() -> main.findViewById(R.id.gamescreen_tap_hint).getVisibility() == View.VISIBLE, 5000);
		key(main, KeyEvent.KEYCODE_ENTER);
		Host.waitFor(() -> PlayHelp.dialog(Main.DIALOG_ID_SHOW_RESULT_SCREEN) != null, 2000);
		checkResult(main, level);
		// the next level is locked: Next leads back to level select, on this level's page
		PlayHelp.dialog(Main.DIALOG_ID_SHOW_RESULT_SCREEN).findViewById(R.id.result_dialog_next).performClick();
		Host.waitFor(() -> main.isInputAllowed(R.id.menu_levelselect), 5000);
		assertEquals("Page " + (level / 8 + 1) + "/38", page(main));
	}

	static boolean has(int level, int type) {
		for (short[] row : GameData.map[level])
			for (short f : row)
				if ((f & 0x0F) == type)
					return true;
		return false;
	}
}
