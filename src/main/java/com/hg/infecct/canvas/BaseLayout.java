/*
 * Base for menu screens: on attach it walks the whole window's view tree, installing a click
 * dispatcher that forwards clicks, with button feedback, to onClick only while input is allowed,
 * and a key listener that swallows keys while input is blocked. Two gate views, leftGate and
 * rightGate, are animated open or closed by one-shot Gate objects; creating a Gate blocks input, a
 * finished opening re-enables it, and a finished closing runs the queued layout switch, game
 * command or runnable. The XML attributes initialFocus and gateState set the starting focus and
 * gate behaviour, and detaching removes the listeners and records this layout in Menu.rootView.
 */
package com.hg.infecct.canvas;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.hg.infecct.InfReciever;
import com.hg.infecct.Main;
import com.hg.infecct.game.Game;
import com.hg.infecct.menu.Menu;
import com.hg.infecctfree.R;

public class BaseLayout extends RelativeLayout implements View.OnClickListener
{
	/**
	 * Cleared by every Gate constructor and set again only when an opening ends, on attach in the
	 * open state, or through setInputAllowed.
	 */
	private boolean inputAllowed = false;
	private boolean gateIsOpened = false;
	private View preferredFocus = null;
	private int initialFocus = -1;
	/**
	 * Defaults to opening, so a layout without a gateState attribute animates its gates open on
	 * attach; the closed state is matched by no case on attach, so gates and input are left
	 * untouched.
	 */
	private int gateState = GATE_OPENING;
	
	private static final int GATE_OPENING = 0;
	private static final int GATE_OPEN    = 1;
	private static final int GATE_CLOSED  = 2;
	
	/**
	 * This constructor skips attribute parsing and setFocusable, so the gate state stays opening
	 * and no initial focus is set.
	 */
	public BaseLayout(Context context) {
		super(context);
	}
	
	public BaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_hg_infecct_canvas_BaseLayout);

		final int N = a.getIndexCount();
		
		int attr;
		
		// Counts down from N-1 to 0; order does not matter because each attribute index is handled
		// once.
		for (int i = N; --i>=0;) {
			attr = a.getIndex(i);
			switch (attr) {
			case R.styleable.com_hg_infecct_canvas_BaseLayout_initialFocus:
				// the initial-focus view id; -1 means none
				initialFocus = a.getResourceId(attr, -1);
				break;
			case R.styleable.com_hg_infecct_canvas_BaseLayout_gateState:
				String state = a.getString(attr);
				// Compared case-insensitively; an unknown value leaves the default opening state.
				if ("open".equalsIgnoreCase(state))    gateState = GATE_OPEN;
				if ("opening".equalsIgnoreCase(state)) gateState = GATE_OPENING;
				if ("closed".equalsIgnoreCase(state))  gateState = GATE_CLOSED;
				break;
			}
		}
		
	}
	
	/**
	 * Installed on clickable views; while input is blocked, clicks are dropped with no feedback.
	 */
	private OnClickListener OnClickDispatcher = new OnClickListener()
	{
		public void onClick(View v) {
				if (isInputAllowed()) {
					Main.instance.buttonFeedback(v);
					BaseLayout.this.onClick(v);
				}
			}
	};

	private OnKeyListener OnKeyDispatcher = new OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning true consumes the key, so while input is blocked no key reaches the
			// focused view; otherwise default key handling runs.
			return !isInputAllowed();
		}
	};
	
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listeners go onto the whole window hierarchy from the root view, not only this layout's
		// children.
		addListeners(getRootView());
		
		switch (gateState) {
		case GATE_OPENING:
			openGate();
			break;
		case GATE_OPEN:
			//HACK to hide the gates if the layout was opened right on creation... 
			findViewById(com.hg.infecct.R.id.leftGate).setVisibility(View.INVISIBLE);
			findViewById(com.hg.infecct.R.id.rightGate).setVisibility(View.INVISIBLE);
			inputAllowed = true;
			gateIsOpened = true;
			break;
		}
		
		// Runs after the gate setup, so focus moves even while the gates are still opening.
		selectPreferredFocusItem();
	}
	
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Listeners are removed from the root view, which mirrors how they were added on attach.
		removeListeners(getRootView());
		Menu.rootView = this;
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs on every layout pass; stop then start makes each animated background restart from
		// its first frame.
		startBackgroundAnimations();
	}	

	public void onClick(View view) { /* NOOP */ }
	
	public boolean isInputAllowed()               { return inputAllowed; }
	public void    setInputAllowed(boolean value) { inputAllowed = value; }
	
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// When this layout itself gains focus it hands focus on to the preferred child, if there
		// is one.
		if (gainFocus) {
			View focus = getPreferredFocusItem();
			if (focus != null)
				focus.requestFocus();
		}
	}
	
	protected void addListeners(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			int N = vg.getChildCount();
			// Children are handled first, in reverse index order, before the view itself.
			while(--N>=0)
				addListeners(vg.getChildAt(N));
		}
		// AdapterView refuses setOnClickListener, and a ListView may make itself clickable.
		if (v.isClickable() && !(v instanceof AdapterView)) 
			v.setOnClickListener(OnClickDispatcher);
		// The key listener is set on every view, clickable or not, so the key gate covers the
		// whole tree.
		v.setOnKeyListener(OnKeyDispatcher);
	}
	
	protected void removeListeners(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			int N = vg.getChildCount();
			while(--N>=0)
				removeListeners(vg.getChildAt(N));
		}
		// Clickability is checked again here, so a view that changed clickability since attach may
		// keep or miss its click listener.
		if (v.isClickable() && !(v instanceof AdapterView)) 
			v.setOnClickListener(null);
		v.setOnKeyListener(null);
	}
	
	protected void startBackgroundAnimations() {
		startBackgroundAnimations(this);
	}

	protected void startBackgroundAnimations(ViewGroup vg) {
		int N = vg.getChildCount();
		while(--N>=0) {
			View v = vg.getChildAt(N);
			Drawable d = v.getBackground();
			if (d instanceof AnimationDrawable) {
				AnimationDrawable anim = (AnimationDrawable)d;
				anim.stop();
				anim.start();
			}
			if (v instanceof ViewGroup)
				startBackgroundAnimations((ViewGroup)v);
		}
	}
	
	public void setPreferredFocusItem(View item) {
		preferredFocus = item;
	}
   
	public View getPreferredFocusItem() {
		// Priority: the explicitly set item, then the initialFocus id looked up inside this
		// layout, else null.
		return (preferredFocus!=null) ? preferredFocus : (initialFocus!=-1) ? findViewById(initialFocus) : null;
	}
	
	public void selectPreferredFocusItem() {
		View focus = getPreferredFocusItem();
		if (focus != null)
			focus.requestFocus();
	}
	
	/**
	 * Starts the gate opening animation.
	 */
	public void openGate() {
		new Gate(Gate.OPEN).start();
	}
	
	/**
	 * Starts the gate closing animation.
	 */
	public void closeGate(int command, int cmdParam) {
		// On closing end this runs Game.onCommand(command, cmdParam); e.g. closeGate(5, 2) calls
		// Game.onCommand(5, 2), while a command of -1 runs nothing.
		Gate gate = new Gate(Gate.CLOSE);
		gate.command=command;
		gate.commandParam=cmdParam;
		gate.start();
	}
	
	/**
	 * Starts the gate closing animation.
	 */
	public void closeGate(Runnable runnable) {
		Gate gate = new Gate(Gate.CLOSE);
		gate.runnable=runnable;
		gate.start();
	}

	/**
	 * After the closing animation, schedules a wakeup broadcast to InfReciever 1500 ms of elapsed
	 * realtime later, then kills its own process; the pending alarm is held by the system
	 * AlarmManager.
	 */
	public void closeGateAndRestart() {
		closeGate(new Runnable() {
			public void run() {
				Context context = getContext();
				AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

				Intent restartIntent = new Intent(context, InfReciever.class);
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, restartIntent, 0);
				mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1500, pi);					

				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}
	
	/**
	 * Switches to the given layout after a gate closing animation.
	 * @param layoutID the id of the layout this BaseLayout are replaced by
	 */
	public void switchToLayout(int layoutID, boolean useGates) {
		//optional without gates
		if (useGates == true) {
			Gate gate = new Gate(Gate.CLOSE);
			gate.toLayout = layoutID;
			gate.start();
		} else {
			Menu.setMenuState(layoutID);				
		}
	}

	public void switchToLayout(int layoutID) {
		switchToLayout(layoutID, true);
	}
	
	public boolean isGateOpen() {
		return gateIsOpened;
	}
	
	/**
	 * 
	 * inner class to animate the gates
	 */
	private class Gate implements Animation.AnimationListener {
	
		private static final int OPEN = 1;
		private static final int CLOSE = 2;
		private int action;

		protected int command=-1;
		protected int commandParam=-1;
		protected int toLayout=-1;
		protected Runnable runnable=null;

		/**
		 * Input is blocked as soon as the Gate is created, before its UI-thread runnable even
		 * runs.
		 */
		private Gate(int action) {
			this.action = action;
			gateIsOpened = false;
			inputAllowed = false;
		}
		
		public void start() {
			// Posted to the UI thread via Main.instance, so start may be called from any thread;
			// both gates are made visible before animating.
			Main.instance.runOnUiThread(new Runnable() {
				public void run() {
					findViewById(com.hg.infecct.R.id.leftGate).setVisibility(VISIBLE);
					findViewById(com.hg.infecct.R.id.rightGate).setVisibility(VISIBLE);
					
					switch(action) {
					case OPEN:
						// left gate
						Animation leftGate = AnimationUtils.loadAnimation(getContext(), com.hg.infecct.R.anim.left_gate_open);
						// right gate
						Animation rightGate = AnimationUtils.loadAnimation(getContext(), com.hg.infecct.R.anim.right_gate_open);
						// add listener to stop this
						leftGate.setAnimationListener(Gate.this);
						
						findViewById(com.hg.infecct.R.id.leftGate).startAnimation(leftGate);
						findViewById(com.hg.infecct.R.id.rightGate).startAnimation(rightGate);
						
						break;
					case CLOSE:
						// left gate
						Animation leftGateClose = AnimationUtils.loadAnimation(getContext(), com.hg.infecct.R.anim.left_gate_close);
						// right gate
						Animation rightGateClose = AnimationUtils.loadAnimation(getContext(), com.hg.infecct.R.anim.right_gate_close);			
						// add listener to stop this
						leftGateClose.setAnimationListener(Gate.this);
						
						findViewById(com.hg.infecct.R.id.leftGate).startAnimation(leftGateClose);
						findViewById(com.hg.infecct.R.id.rightGate).startAnimation(rightGateClose);
											
					}
				}
			});
		}

		public void onAnimationStart(Animation animation) {
			
		}

		/**
		 * Opening hides both gates and re-enables input; closing neither hides the gates nor
		 * re-enables input, leaving that to the next layout.
		 */
		public void onAnimationEnd(Animation animation) {
			switch(action) {
				case OPEN:
					findViewById(com.hg.infecct.R.id.leftGate).setVisibility(View.INVISIBLE);
					findViewById(com.hg.infecct.R.id.rightGate).setVisibility(View.INVISIBLE);
					gateIsOpened = true;
					inputAllowed = true;
					break;
				case CLOSE:
					//execute commands which should be executed within this...
					if (toLayout != -1) {
						Menu.setMenuState(toLayout);
					}
					if (command != -1) {
						Game.onCommand(command,commandParam);
					}
					if (runnable != null) {
						runnable.run();
					}
					break;
			 	default: //Do nothing
			 		break;
			}
		}

		public void onAnimationRepeat(Animation animation) {
			//Do nothing
		}
	}
}
