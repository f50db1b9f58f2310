package com.hg.infecct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.hg.infecct.game.InfecctDialog;

/**
 * The host's part that Robolectric leaves out: it idles the main looper while the app's own
 * threads run, and draws frames, as a device would.
 */
public final class Host {

	private Host() {}

	/** Creates Main as the launcher does and waits until the splash has shown the main menu. */
	public static Main start() {
		// Robolectric's AbsSpinner.setSelection otherwise reports the selection at once with no
		// view, which a device never does; with this it runs the real selection and layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main main = c.get();
		waitFor(() -> main.findViewById(R.id.menu_main) != null, 20000);
		return main;
	}

	/** Runs what the app's threads posted and draws one frame, until done or the time is up. */
	public static void waitFor(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			frame();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		frame();
	}

	/** Runs posted work and animations, then draws the window, as one frame of a device. */
	public static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		Main main = Main.instance;
		if (main != null)
			dismissRemovedDialogs(main);
		if (main != null && main.getWindow() != null) {
			View root = main.getWindow().getDecorView();
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(b));
			}
		}
	}

	/**
	 * On a device Activity.removeDialog also dismisses the dialog; Robolectric's only forgets it.
	 * Dismisses each showing dialog of the app (all shown through showDialog) that Main no
	 * longer holds under its id.
	 */
	private static void dismissRemovedDialogs(Main main) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!(d instanceof InfecctDialog) || !d.isShowing())
				continue;
			if (shadowOf(main).getDialogById(((InfecctDialog) d).mDialogID) != d)
				d.dismiss();
		}
	}
}
