/*
 * Drives the profile screens of Main under Robolectric by clicking views and reading their texts,
 * then checks both the labels and the record stores that persist each profile slot. The helpers
 * wait for a screen to accept input or for the name dialog to appear, fill and submit that dialog,
 * and read a TextView's text. The first test fills slot 1, then slot 2, switches, renames and
 * deletes, and finally builds a new Main to confirm what was saved. The second test shows that
 * Play with no profile opens the same name dialog, rejects blank names and shortens long ones.
 */
package com.hg.infecct;

import static com.hg.infecct.conf.Config.RS_PROFILE_NAME_01;
import static com.hg.infecct.conf.Config.RS_PROFILE_NAME_02;
import static com.hg.infecct.conf.Config.RS_SAVEGAME_01;
import static com.hg.infecct.conf.Config.RS_SAVEGAME_02;
import static com.hg.infecct.conf.Config.RS_SAVE_ROUTE_02_P1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.hg.infecct.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profiles: create, choose, rename, delete; Play creates the first profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	/**
	 * Polls Main.isInputAllowed for the given screen id for up to 5000 ms, so the texts the test
	 * reads next belong to the opened screen.
	 */
	static void waitOpen(Main main, int screen) {
		Host.waitFor(() -> main.isInputAllowed(screen), 5000);
	}

	static Dialog nameDialog(Main main) {
		// The dialog appears after the click has been handled, so the shadow is polled for the id
		// first; the second lookup then returns the dialog that was found.
		Host.waitFor(() -> shadowOf(main).getDialogById(Main.DIALOG_ID_CREATE_PROFILE) != null, 5000);
		return shadowOf(main).getDialogById(Main.DIALOG_ID_CREATE_PROFILE);
	}

	/**
	 * Whether the dialog closes depends on the name: an empty or all-space name leaves it open, as
	 * the second test shows.
	 */
	static void submit(Dialog d, String name) {
		((EditText) d.findViewById(R.id.inputprofile)).setText(name);
		d.findViewById(R.id.submitprofile).performClick();
	}

	/**
	 * The view must exist and be a TextView, or the cast or getText fails.
	 */
	static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void createChooseRenameDeleteAndRestart() {
		Main main = PlayHelp.menu();
		main.findViewById(R.id.profiles).performClick();
		// With no profile yet, the Profiles button goes straight to the name dialog, and
		// submitting fills slot 1 and makes it the active profile.
		submit(nameDialog(main), "Alice");
		waitOpen(main, R.id.menu_profiles);
		assertEquals("Alice", text(main, R.id.buttonprofile1));
		assertEquals("Alice", text(main, R.id.name));
		// The values a fresh profile starts with: a total of 300 and no time played.
		assertEquals("300", text(main, R.id.texttotal));
		assertEquals("0:00:00", text(main, R.id.texttotaltime));
		// An empty slot is labelled with this row of dashes.
		assertEquals("-----------", text(main, R.id.buttonprofile2));

		// Clicking an empty slot opens the name dialog; once the name is submitted the dialog is
		// gone and the new slot becomes active.
		main.findViewById(R.id.buttonprofile2).performClick();
		submit(nameDialog(main), "Bob");
		assertNull(shadowOf(main).getDialogById(Main.DIALOG_ID_CREATE_PROFILE));
		assertEquals("Bob", text(main, R.id.name));
		assertEquals(R.id.buttonprofile2, Main.getActiveProfile());

		// Clicking a slot that is already filled switches the active profile without opening a
		// dialog.
		main.findViewById(R.id.buttonprofile1).performClick();
		assertEquals("Alice", text(main, R.id.name));
		assertEquals("300", text(main, R.id.textunsolved));
		assertEquals(R.id.buttonprofile1, Main.getActiveProfile());

		// The rename dialog opens prefilled with the current name, and the slot's save-game record
		// store survives the rename.
		main.findViewById(R.id.renameprofile).performClick();
		Dialog rename = nameDialog(main);
		assertEquals("Alice", ((EditText) rename.findViewById(R.id.inputprofile)).getText().toString());
		submit(rename, "Alicia");
		assertEquals("Alicia", text(main, R.id.buttonprofile1));
		assertEquals("Alicia", text(main, R.id.name));
		assertTrue(Util.doesRecordStoreExist(RS_SAVEGAME_01));

		// Deleting needs the profile to be active and a confirmation in the delete dialog; all
		// three of slot 2's record stores go, and slot 1 becomes active.
		main.findViewById(R.id.buttonprofile2).performClick();
		main.findViewById(R.id.deleteprofile).performClick();
		shadowOf(main).getDialogById(Main.DIALOG_ID_DELETE_PROFILE).findViewById(R.id.delete_profile_ok).performClick();
		assertEquals("-----------", text(main, R.id.buttonprofile2));
		assertFalse(Util.doesRecordStoreExist(RS_PROFILE_NAME_02) || Util.doesRecordStoreExist(RS_SAVEGAME_02)
				|| Util.doesRecordStoreExist(RS_SAVE_ROUTE_02_P1));
		assertEquals(R.id.buttonprofile1, Main.getActiveProfile());
		assertEquals("Alicia", text(main, R.id.name));

		// Back leaves the profile screen for the main menu; the new Main built next reads the
		// profiles again, so the checks after it test what was stored.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.waitFor(() -> main.findViewById(R.id.menu_main) != null, 5000);

		Main again = PlayHelp.menu();
		again.findViewById(R.id.profiles).performClick();
		waitOpen(again, R.id.menu_profiles);
		assertEquals("Alicia", text(again, R.id.buttonprofile1));
		assertEquals("-----------", text(again, R.id.buttonprofile2));
		assertEquals("Alicia", text(again, R.id.name));
	}

	@Test
	public void playRefusesEmptyNamesCutsLongOnesAndGoesToLevelSelect() {
		Main main = PlayHelp.menu();
		main.findViewById(R.id.buttonPlay).performClick();
		Dialog d = nameDialog(main);
		// Both the empty and the blank name leave the same dialog open and create no name record
		// for slot 1.
		for (String empty : new String[] {"", "   "}) {
			submit(d, empty);
			assertSame(d, shadowOf(main).getDialogById(Main.DIALOG_ID_CREATE_PROFILE));
			assertFalse(Util.doesRecordStoreExist(RS_PROFILE_NAME_01));
		}
		// Fourteen characters are submitted, and the name is cut to the first ten, giving
		// "ABCDEFGHIJ".
		submit(d, "ABCDEFGHIJKLMN");
		assertNull(shadowOf(main).getDialogById(Main.DIALOG_ID_CREATE_PROFILE));
		// Play goes straight on to level select (command 12), which shows the profile's name.
		assertTrue(main.findViewById(R.id.menu_levelselect) != null);
		assertEquals("ABCDEFGHIJ", text(main, R.id.profilename));
		assertEquals(R.id.buttonprofile1, Main.getActiveProfile());
	}
}
