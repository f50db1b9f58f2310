package com.hg.infecct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: it idles the main looper while the app's own
 * threads run, and draws frames, as a device would.
 */
public final class Host {

	private Host() {}

	/** Creates Main as the launcher does and waits until the splash has shown the main menu. */
	public static Main start() {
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

	/**
	 * Runs posted work and animations, gives each laid-out SurfaceView its surface, then draws the
	 * window, as one frame of a device.
	 */
	public static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		Main main = Main.instance;
		if (main != null && main.getWindow() != null) {
			View root = main.getWindow().getDecorView();
			createSurfaces(root);
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				// a device's frame draws at the frame's time, which runs the views' animations
				Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
				ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
				root.draw(new Canvas(b));
			}
		}
	}

	/** Delivers one touch to the window at window coordinates, as the touch screen does. */
	public static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		Main.instance.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** Touches down and up on the middle of the view, as a tap on the screen. */
	public static void tap(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * A device creates a SurfaceView's surface once the view is attached and laid out, and
	 * destroys it when the view leaves the window, calling the holder's callbacks each time.
	 */
	private static void createSurfaces(View v) {
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				createSurfaces(((ViewGroup) v).getChildAt(i));
		if (!(v instanceof SurfaceView) || !v.isAttachedToWindow() || v.getWidth() == 0 || v.getHeight() == 0)
			return;
		SurfaceHolder h = ((SurfaceView) v).getHolder();
		if (!(h instanceof HostSurfaceHolder) || ((HostSurfaceHolder) h).bitmap != null)
			return;
		final HostSurfaceHolder holder = (HostSurfaceHolder) h;
		v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View view) {}
			@Override public void onViewDetachedFromWindow(View view) {
				view.removeOnAttachStateChangeListener(this);
				holder.destroy();
			}
		});
		holder.create(v.getWidth(), v.getHeight());
	}

	/**
	 * The surface a device gives a SurfaceView: while it exists, lockCanvas hands out a Canvas on
	 * a bitmap of the view's size (Robolectric's own holder hands out none).
	 */
	public static final class HostSurfaceHolder implements SurfaceHolder {
		private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
		private volatile Bitmap bitmap;

		void create(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (Callback c : callbacks)
				c.surfaceCreated(this);
			for (Callback c : callbacks)
				c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
		}

		synchronized void destroy() {
			for (Callback c : callbacks)
				c.surfaceDestroyed(this);
			bitmap = null;
		}

		/** The surface's last posted content, or null while there is no surface. */
		public Bitmap getBitmap() { return bitmap; }

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) {}
		@Override public void setFixedSize(int width, int height) {}
		@Override public void setSizeFromLayout() {}
		@Override public void setFormat(int format) {}
		@Override public void setKeepScreenOn(boolean screenOn) {}
		@Override public Canvas lockCanvas() { return lockCanvas(null); }
		@Override public synchronized Canvas lockCanvas(Rect dirty) {
			Bitmap b = bitmap;
			return b == null ? null : new Canvas(b);
		}
		@Override public void unlockCanvasAndPost(Canvas canvas) {}
		@Override public Rect getSurfaceFrame() {
			Bitmap b = bitmap;
			return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
		}
		@Override public android.view.Surface getSurface() { return null; }
	}

	/** Gives every SurfaceView a HostSurfaceHolder (registered in robolectric.properties). */
	@Implements(SurfaceView.class)
	public static class HostSurfaceView extends ShadowSurfaceView {
		private final HostSurfaceHolder holder = new HostSurfaceHolder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * Lets a Gallery or Spinner select as on a device (registered in robolectric.properties):
	 * Robolectric's own AbsSpinner shadow ignores setSelection(position, animate) and reports
	 * setSelection(position) at once with no view.
	 */
	@Implements(AbsSpinner.class)
	public static class HostAbsSpinner extends ShadowAdapterView {
	}

	/**
	 * Removes a managed dialog as a device does, dismissing it (registered in
	 * robolectric.properties): Robolectric's own Activity shadow only forgets it and leaves it
	 * showing.
	 */
	@Implements(Activity.class)
	public static class HostActivity extends ShadowActivity {
		@Implementation
		@Override
		protected void removeDialog(int id) {
			Dialog d = getDialogById(id);
			if (d != null)
				d.dismiss();
			super.removeDialog(id);
		}
	}
}
