/*
 * Answers the sound question with disable, opens the purchase screen and presses its purchase
 * button. The test then checks the recorded VIEW intent for Config.buyLinkUrl and confirms that
 * Back returns to the main menu.
 */
package com.hg.infecct;

import static com.hg.infecct.MainMenuTest.awaitInput;
import static com.hg.infecct.MainMenuTest.menuAfterSoundQuestion;
import static com.hg.infecct.PlayHelp.back;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase screen opens the store's page and leads back to the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@Test
	public void buyOpensTheStorePageAndBackReturnsToTheMenu() {
		Main main = menuAfterSoundQuestion(R.id.sound_disable);
		main.findViewById(R.id.buy).performClick();
		awaitInput(main, R.id.menu_purchase);

		main.findViewById(R.id.purchase_game).performClick();
		// Robolectric records started activities instead of launching them, so the test reads back
		// the intent that the button fired.
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Config.buyLinkUrl, store.getDataString());

		back(main);
		awaitInput(main, R.id.menu_main);
	}
}
