/*
 * Walks the three help pages from the main menu with the next button, checking that each page
 * shows its own text and the screens that fit the device. It leaves once by the last page's button
 * and once by Back from a middle page. A second test makes Build report another device and checks
 * that the first and third pages swap in that device's parts.
 */
package com.hg.infecct;

import static com.hg.infecct.MainMenuTest.awaitInput;
import static com.hg.infecct.MainMenuTest.menuAfterSoundQuestion;
import static com.hg.infecct.PlayHelp.back;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The help pages, in turn from the main menu and back to it. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Clicks the next-page button directly rather than by a touch.
	 */
	private static void next(Main main) {
		main.findViewById(R.id.gotoNextHelpScreen).performClick();
	}

	@Test
	public void helpPagesLeadInTurnBackToTheMainMenu() {
		Main main = menuAfterSoundQuestion(R.id.sound_disable);
		main.findViewById(R.id.help).performClick();
		awaitInput(main, R.id.menu_help01);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_help01_screen_normal).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.menu_help01_screen_psp).getVisibility());
		assertEquals(main.getString(R.string.T_HELP_1), ((TextView) main.findViewById(R.id.help_text)).getText().toString());

		next(main);
		Host.waitFor(() -> main.findViewById(R.id.layout_no_open_gates) != null, 5000);
		assertEquals(main.getString(R.string.T_HELP_2), ((TextView) main.findViewById(R.id.help_text)).getText().toString());
		// The second page opens with its left gate invisible.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.leftGate).getVisibility());

		next(main);
		Host.waitFor(() -> main.findViewById(R.id.help_txt_p3_sony_xplay_1) != null, 5000);
		assertEquals(main.getString(R.string.T_HELP_3), ((TextView) main.findViewById(R.id.help_text)).getText().toString());
		// On an ordinary device this device-specific text stays GONE, taking no room.
		assertEquals(View.GONE, main.findViewById(R.id.help_txt_p3_sony_xplay_1).getVisibility());
		main.findViewById(R.id.gotoMainMenu).performClick();
		awaitInput(main, R.id.menu_main);

		// A middle page left with Back.
		main.findViewById(R.id.help).performClick();
		awaitInput(main, R.id.menu_help01);
		next(main);
		awaitInput(main, R.id.layout_no_open_gates);
		// Back from a middle page goes straight to the main menu, not to the page before it.
		back(main);
		awaitInput(main, R.id.menu_main);
	}

	@Test
	public void xperiaPlayShowsItsOwnHelp() {
		// Sets the device and manufacturer values that the help screens test before they choose
		// which parts to show.
		ShadowBuild.setDevice("R800i");
		ShadowBuild.setManufacturer("Sony Ericsson");
		Main main = menuAfterSoundQuestion(R.id.sound_disable);
		main.findViewById(R.id.help).performClick();
		awaitInput(main, R.id.menu_help01);
		// For this device the first page hides its normal screen and shows the psp one instead.
		assertEquals(View.GONE, main.findViewById(R.id.menu_help01_screen_normal).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_help01_screen_psp).getVisibility());
		next(main);
		awaitInput(main, R.id.layout_no_open_gates);
		next(main);
		Host.waitFor(() -> main.findViewById(R.id.help_txt_p3_sony_xplay_1) != null, 5000);
		// On this device the third page shows the text that it hides elsewhere.
		assertEquals(View.VISIBLE, main.findViewById(R.id.help_txt_p3_sony_xplay_1).getVisibility());
	}
}
