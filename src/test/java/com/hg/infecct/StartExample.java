/*
 * Starts the app, waits for its first dialog, and prints the visible named views of the window and
 * of any open dialog. It then renders the window's root view into a bitmap and writes it as a PNG.
 * Native graphics mode is what makes the drawn bitmap hold real pixels.
 */
package com.hg.infecct;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example (README): starts the app on Robolectric, the device's stand-in, shows the
 * main menu, prints what the screen holds and saves it as target/screen.png. It is not part of
 * the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Main main = Host.start();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
		View root = main.getWindow().getDecorView();
		System.out.println("Screen:");
		print(root, "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog open:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		// The bitmap takes the root's laid-out size, so the screenshot matches what was printed.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// FileOutputStream throws if the target directory is missing; try-with-resources closes
		// the file even when compress fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	/**
	 * Only visible views with an id are printed, but recursion goes into every child, so named
	 * views inside unnamed or hidden groups still appear; the indent never grows, so the list is
	 * flat.
	 */
	private static void print(View v, String indent) {
		if (v.getId() != View.NO_ID && v.getVisibility() == View.VISIBLE) {
			// A TextView adds its text in quotes, and any view adds its content description in
			// brackets.
			String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
			String desc = v.getContentDescription() != null ? " [" + v.getContentDescription() + "]" : "";
			System.out.println(indent + v.getResources().getResourceEntryName(v.getId()) + " ("
					+ v.getClass().getSimpleName() + ")" + text + desc);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
