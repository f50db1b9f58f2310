/*
 * A dialog that remembers the dialog id it was built for and, each time its window gains focus,
 * restarts the frame animation of that dialog's buttons, giving some of them the back image. The
 * id picks which button ids are looked up in the dialog's content. Ids that match no case, and
 * buttons not found, are left as they are.
 */
package com.hg.infecct.game;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageButton;

import com.hg.infecct.Main;
import com.hg.infecct.R;

public class InfecctDialog extends Dialog {

	/**
	 * Overwritten by both constructors; it decides which buttons onWindowFocusChanged prepares.
	 */
	public int mDialogID = -1;

	public InfecctDialog(Context context, int id) {
		super(context);
		mDialogID = id;
	}

	public InfecctDialog(Context context, int theme, int id) {
		super(context, theme);
		mDialogID = id;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The super call runs first for every id, whether focus was gained or lost.
		super.onWindowFocusChanged(hasFocus);
		// Buttons are prepared only on gaining focus. Only the cancel or back buttons of the replay,
		// solution, delete-profile and create-profile dialogs get the back image.
		switch (mDialogID) {
		case Main.DIALOG_ID_REPLAY_LEVEL:
			if (hasFocus) {
				prepareButton(R.id.replay_level_ok, false);
				prepareButton(R.id.replay_level_back, true);
			}
			break;
		case Main.DIALOG_ID_SHOW_SOLUTION:
		case Main.DIALOG_ID_SHOW_SOLUTION_REPLAY:
			if (hasFocus) {
				prepareButton(R.id.show_solution_ok, false);
				prepareButton(R.id.show_solution_back, true);
			}
			break;
		case Main.DIALOG_ID_LEVEL_LOCKED:
			if (hasFocus) {
				prepareButton(R.id.level_locked_ok, false);
			}
			break;
		case Main.DIALOG_ID_CREATE_PROFILE:
			if (hasFocus) {
				prepareButton(R.id.submitprofile, false);
				prepareButton(R.id.cancelprofile, true);
			}
			break;

		case Main.DIALOG_ID_DELETE_PROFILE:
			if (hasFocus) {
				prepareButton(R.id.delete_profile_ok, false);
				prepareButton(R.id.delete_profile_cancel, true);
			}
			break;
		case Main.DIALOG_ID_DELETE_HIGHSCORE:
			if (hasFocus) {
				prepareButton(R.id.delete_highscore_ok, false);
				prepareButton(R.id.delete_highscore_cancel, true);
			}
			break;
		// Neither sound choice is a back button, so both keep their own image.
		case Main.DIALOG_ID_SOUND_QUESTION:
			if (hasFocus) {
				prepareButton(R.id.sound_enable, false);
				prepareButton(R.id.sound_disable, false);				
			}
			break;
		case Main.DIALOG_ID_FINISH_GAME:
			if (hasFocus) {
				prepareButton(R.id.game_finished_ok, false);
			}
			break;
		// The three result ids share the next and back buttons, and here the back one keeps its
		// own image.
		case Main.DIALOG_ID_SHOW_RESULT_SCREEN:
		case Main.DIALOG_ID_SHOW_RESULT_SOLUTION:
		case Main.DIALOG_ID_SHOW_RESULT_REPLAY:
			if (hasFocus) {
				prepareButton(R.id.result_dialog_next, false);
				prepareButton(R.id.result_dialog_back, false);				
			}
			break;
		}
	}

	/**
	 * Restarts the button's background animation and gives back buttons the
	 * back image.
	 */
	private void prepareButton( int id, boolean isBack ) {
		ImageButton bt = (ImageButton) findViewById(id);
		// Buttons absent from this dialog's layout are skipped.
		if (bt != null) {
			// Just a little trick.. If the button has a AnimationDrawable start its animation.
			if (bt.getBackground() instanceof AnimationDrawable) {
				AnimationDrawable anim = (AnimationDrawable) bt.getBackground();
				// Stopping first makes start replay from the first frame, because start has no
				// effect on an animation that is already running.
				anim.stop();
				anim.start();
			}
			// Only back buttons have their foreground image replaced; the others keep their own.
			if ( isBack )
				bt.setImageResource(R.drawable.buttonback);
		}
	}
}
