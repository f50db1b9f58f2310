package com.hg.infecct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import com.hg.infecct.canvas.LevelSelectView;
import com.hg.infecct.game.GameData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The free version's ad break before a level, with its buy and More Games buttons. */
@RunWith(RobolectricTestRunner.class)
public class AdBreakTest {

	/** Starts an open level from level select as a tap on its button does (LevelImageButton.doClick). */
	static void startLevel(Main main, int number) {
		GameData.curChallenge = number - 1;
		((LevelSelectView) main.findViewById(R.id.menu_levelselect)).closeGate(14, number - 1);
	}

	@Test
	public void level5ShowsAdBreakThatCountsDownToTheGame() {
		Main main = PlayHelp.toLevelSelect("Ann");

		// a first ad break: buy link, More Games, then back to level select
		startLevel(main, 5);
		Host.waitFor(() -> main.isInputAllowed(R.id.adview), 10000);
		assertFalse(main.findViewById(R.id.ad).isShown()); // the stand-in served no ad
		main.findViewById(R.id.purchase_game).performClick();
		Intent buy = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(Config.buyLinkUrl, buy.getDataString());
		main.findViewById(R.id.moregames_banner).performClick();
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals("market://search?q=com.hg", more.getDataString());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.waitFor(() -> main.isInputAllowed(R.id.menu_levelselect), 10000);

		// a second one runs its countdown to the game screen
		startLevel(main, 5);
		Host.waitFor(() -> main.findViewById(R.id.adtimer) != null, 10000);
		TextView timer = main.findViewById(R.id.adtimer);
		List<String> shown = new ArrayList<>();
		timer.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		Host.waitFor(() -> main.findViewById(R.id.gamescreen) != null, 30000);
		assertEquals("00:14", shown.get(0));
		assertTrue(shown.contains("00:05"));
		assertNotNull(main.findViewById(R.id.gamescreen));
	}
}
