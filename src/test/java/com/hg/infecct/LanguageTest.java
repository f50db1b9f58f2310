/*
 * Tests choosing a language from the main menu's language list under Robolectric. The first test
 * checks that the Russian row turns the Play button's text Russian, that the choice comes back
 * after a simulated restart and after Back from the list, and that row 0 returns to English. The
 * second test feeds every adapter row to Main.setLanguage. Only the Russian row may give a Russian
 * locale and keep its row index in HG.languageID; every other row gives English and 0. newProcess
 * clears the default locale, the application configuration and the static language id, so any
 * Russian seen afterwards can only come from what was saved.
 */
package com.hg.infecct;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.hg.infecct.menu.item.LanguageListAdapter;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Language selection: the Русский row selects Russian, saved and restored; other rows English. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	private static ListView openLanguages(Main main) {
		main.findViewById(R.id.language).performClick();
		// Polls for up to five seconds until the language screen takes input, so its list rows
		// exist before a test clicks them.
		Host.waitFor(() -> main.isInputAllowed(R.id.languageselection), 5000);
		return main.findViewById(R.id.languagelist);
	}

	private static void choose(Main main, ListView list, int row) {
		// Position and id are both passed as the row index. The choice ends by returning to the
		// main menu, and that root reappearing is the sign the new language is in place.
		list.performItemClick(list.getChildAt(row), row, row);
		Host.waitFor(() -> main.findViewById(R.id.menu_main) != null, 5000);
	}

	private static String play(Main main) {
		return ((TextView) main.findViewById(R.id.buttonPlay)).getText().toString();
	}

	/** The host's part of a restart: a new process starts with the system's locale and fresh statics. */
	private static void newProcess() {
		Locale.setDefault(Locale.ENGLISH);
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Configuration c = new Configuration(res.getConfiguration());
		c.setLocale(Locale.ENGLISH);
		res.updateConfiguration(c, null);
		// A fresh process has no language yet: -1 is also what the options loader gives when
		// nothing is stored.
		HG.languageID = -1;
	}

	@Test
	public void russianIsChosenSavedRestoredAndLeft() {
		Main main = PlayHelp.menu();
		assertEquals("Play", play(main));
		ListView list = openLanguages(main);
		// Row 9 is checked to read Русский before it is clicked, so a reordered list fails here
		// instead of quietly choosing another language.
		assertEquals("Русский", ((TextView) list.getChildAt(9).findViewById(R.id.lng_list_txt)).getText().toString());
		choose(main, list, 9);
		assertEquals("Играть", play(main));

		newProcess();
		Main again = PlayHelp.menu();
		assertEquals("Играть", play(again));
		openLanguages(again);
		// Back from the list must leave the restored Russian untouched.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.waitFor(() -> again.findViewById(R.id.menu_main) != null, 5000);
		assertEquals("Играть", play(again));

		// Row 0 is an English row, so choosing it must bring "Play" back.
		choose(again, openLanguages(again), 0);
		assertEquals("Play", play(again));
	}

	@Test
	public void everyRowButRussianFallsBackToEnglish() {
		Main main = Host.start();
		LanguageListAdapter rows = new LanguageListAdapter();
		for (int row = 0; row < rows.getCount(); row++) {
			TextView name = rows.getView(row, null, null).findViewById(R.id.lng_list_txt);
			boolean russian = name.getText().toString().equals("Русский");
			// setLanguage is static and takes the row index; its effect is read from
			// main.currentLocale and HG.languageID.
			Main.setLanguage(row);
			assertEquals(name.getText().toString(), russian ? "ru" : "en", main.currentLocale.getLanguage());
			// A non-Russian row such as row 3 must store 0, not 3.
			assertEquals(russian ? row : 0, HG.languageID);
		}
		// Sets English again so later tests in the same run do not start with whatever row came
		// last.
		Main.setLanguage(0);
	}
}
