/*
 * A RelativeLayout that removes its child views when detached and keeps exceptions thrown while
 * drawing its children from propagating. Its inner listener reacts to gate animations ending: an
 * opening hides both gates, and a closing applies a stored menu state once.
 */
package com.hg.infecct.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.hg.infecct.menu.Menu;
import com.hg.infecctfree.R;

public class TutorialView extends RelativeLayout {

	/**
	 * A value of -1 means no menu state is pending; the close listener applies and then clears it.
	 */
	private int mCloseDoorLayout = -1;

	public TutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TutorialView(Context context) {
		super(context);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeAllViews();
	}
	
	@Override
	public void dispatchDraw(Canvas c) {
		try {
			super.dispatchDraw(c);
		} catch (Exception e) {
			// drawing errors are ignored
		}
	}

	/**
	 * Being non-static, it reads and resets the enclosing view's mCloseDoorLayout.
	 */
	class GateAnimationListener implements Animation.AnimationListener {

		public static final int GATE_ANIMATION_TYPE_OPEN = 0;
		public static final int GATE_ANIMATION_TYPE_CLOSE = 1;

		private int mAnimationType;
		private View mParent;

		public GateAnimationListener(int type, View parent) {
			mAnimationType = type;
			mParent = parent;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mAnimationType == GATE_ANIMATION_TYPE_OPEN) {
				// The gates are found from the root view, so they need not sit inside the parent.
				View v = mParent.getRootView();
				v.findViewById(R.id.leftGate).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.rightGate).setVisibility(View.INVISIBLE);
			} else if (mAnimationType == GATE_ANIMATION_TYPE_CLOSE) {
				if (mCloseDoorLayout >= 0) {
					Menu.setMenuState(mCloseDoorLayout);
					// Resetting here means a repeated close end changes nothing until a new state
					// is stored.
					mCloseDoorLayout = -1;
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
