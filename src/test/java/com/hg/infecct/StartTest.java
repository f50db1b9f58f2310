/*
 * Starts the app through Host.start and checks that the main menu's Play button is then in the
 * view tree.
 */
package com.hg.infecct;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLoadsAndShowsMainMenu() {
		Main main = Host.start();
		assertNotNull(main.findViewById(R.id.buttonPlay));
	}
}
