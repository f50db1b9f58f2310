package com.hg.infecct;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.hg.infecct.canvas.MyViewgroup;
import com.hg.infecct.game.GameData;
import com.hg.infecct.game.InfecctDialog;
import com.hg.infecct.game.Playfield;
import com.hg.infecct.menu.item.LevelGallery;
import com.hg.infecct.menu.item.LevelImageButton;

import org.robolectric.shadows.ShadowDialog;

/** Steps of a player through the menus and the play screen, for the play tests. */
final class PlayHelp {

	private PlayHelp() {}

	/** The open dialog of the given id, or null. */
	static InfecctDialog dialog(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof InfecctDialog && d.isShowing() && ((InfecctDialog) d).mDialogID == id ? (InfecctDialog) d : null;
	}

	static void waitDialog(int id) {
		Host.waitFor(() -> dialog(id) != null, 10000);
	}

	/** From launch: answers the sound question and waits until the main menu takes clicks. */
	static Main menu() {
		Main main = Host.start();
		waitDialog(Main.DIALOG_ID_SOUND_QUESTION);
		dialog(Main.DIALOG_ID_SOUND_QUESTION).findViewById(R.id.sound_disable).performClick();
		// the menu opens its gates again on each frame until its leaves have started
		Host.waitFor(() -> MyViewgroup.animStarted && main.isInputAllowed(R.id.menu_main), 10000);
		return main;
	}

	/** From launch: answers the sound question, presses Play, names the first profile. */
	static Main toLevelSelect(String name) {
		Main main = menu();
		main.findViewById(R.id.buttonPlay).performClick();
		waitDialog(Main.DIALOG_ID_CREATE_PROFILE);
		Dialog d = dialog(Main.DIALOG_ID_CREATE_PROFILE);
		((EditText) d.findViewById(R.id.inputprofile)).setText(name);
		d.findViewById(R.id.submitprofile).performClick();
		Host.waitFor(() -> main.isInputAllowed(R.id.menu_levelselect), 10000);
		return main;
	}

	/** On level select: pages forward to the level's plate and taps its preview. */
	static void startLevel(Main main, int level) {
		int position = level / GameData.PREVIEW_MAX_MAPS + 4;
		while (LevelGallery.currPage < position) {
			int next = LevelGallery.currPage + 1;
			main.findViewById(R.id.buttonnextplate).performClick();
			Host.waitFor(() -> LevelGallery.currPage == next, 5000);
		}
		button(main, level).doClick();
		Host.waitFor(() -> main.findViewById(R.id.playfield) != null
				&& main.findViewById(R.id.leftGate).getVisibility() == View.INVISIBLE
				|| dialog(Main.DIALOG_ID_REPLAY_LEVEL) != null, 10000);
	}

	/** The shown preview button of a level on the current plate. */
	static LevelImageButton button(Main main, int level) {
		return find(main.findViewById(R.id.levelgallery), level);
	}

	private static LevelImageButton find(View v, int level) {
		if (v instanceof LevelImageButton && v.isShown() && ((LevelImageButton) v).getLevelNumber() == level)
			return (LevelImageButton) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				LevelImageButton b = find(((ViewGroup) v).getChildAt(i), level);
				if (b != null)
					return b;
			}
		return null;
	}

	/** Window coordinates of the middle of a field of the current map. */
	static float[] field(int x, int y) {
		Playfield p = Playfield.getInstance();
		Playfield.InfecctGame g = p.mThread;
		int[] loc = new int[2];
		p.getLocationInWindow(loc);
		return new float[] { loc[0] + g.playFieldX + (x + 0.5f) * GameData.stoneWidth * g.scale,
				loc[1] + g.playFieldY + (y + 0.5f) * GameData.stoneHeight * g.scale };
	}

	/**
	 * Drags a finger along the level's answer from row 'from' (pressed down there) to row 'to',
	 * then lifts it, and waits until the route has reached row 'to'.
	 */
	static void draw(int from, int to) {
		short[][] answer = GameData.answerMap[GameData.curChallenge];
		float[] f = field(answer[from][0], answer[from][1]);
		Host.touch(MotionEvent.ACTION_DOWN, f[0], f[1]);
		for (int i = from + 1; i <= to; i++) {
			f = field(answer[i][0], answer[i][1]);
			Host.touch(MotionEvent.ACTION_MOVE, f[0], f[1]);
		}
		Host.touch(MotionEvent.ACTION_UP, f[0], f[1]);
		Host.waitFor(() -> GameData.selectorMoveCounter >= to, 5000);
	}

	/** Presses and releases a key on the activity's window. */
	static void key(Main main, int code) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Presses and releases the Back key on the activity's window. */
	static void back(Main main) {
		key(main, KeyEvent.KEYCODE_BACK);
	}

	/**
	 * Presses Back on a dialog's window; the dialog goes away on the press, so the release
	 * reaches no listener of it.
	 */
	static void back(Dialog d) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Waits for the tap hint after a solved route and taps the playfield; returns the dialog shown. */
	static InfecctDialog tapToContinue(int dialogId) {
		Host.waitFor(() -> Main.instance.findViewById(R.id.gamescreen_tap_hint).getVisibility() == View.VISIBLE, 10000);
		short[][] answer = GameData.answerMap[GameData.curChallenge];
		float[] f = field(answer[0][0], answer[0][1]);
		Host.touch(MotionEvent.ACTION_DOWN, f[0], f[1]);
		Host.touch(MotionEvent.ACTION_UP, f[0], f[1]);
		waitDialog(dialogId);
		return dialog(dialogId);
	}

	/** Waits until level select is open and takes input. */
	static void waitLevelSelect(Main main) {
		Host.waitFor(() -> main.isInputAllowed(R.id.menu_levelselect), 10000);
	}

	/** The level's statistic as stored in the active profile's record (not the copy in memory). */
	static java.util.Vector stored(int level) {
		GameData.loadSaveGame(GameData.getRSArrayFromProfileId(Main.getActiveProfile())[1]);
		return GameData.mapStatistic[level];
	}
}
