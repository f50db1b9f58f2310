/*
 * Shows level plates as pages of a Gallery fed by LevelGalleryAdapter, and the static currPage
 * holds the page shown. initGallery restores the active profile's saved page. Taps reach level
 * buttons only while the level-select gate is open, and d-pad and shoulder keys move focus between
 * buttons and pages, briefly pressing the previous or next page button. onItemSelected updates the
 * page label and arrows, refocuses a level button and releases those pressed buttons 100 ms later.
 * Detaching recycles level button bitmaps.
 */
package com.hg.infecct.menu.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hg.infecct.Main;
import com.hg.infecct.R;
import com.hg.infecct.canvas.LevelSelectView;
import com.hg.infecct.game.Game;
import com.hg.infecct.game.GameData;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;

public class LevelGallery extends Gallery implements AdapterView.OnItemSelectedListener {

	/**
	 * Walks the children from last to first, recursing into groups, and recycles LevelImageButton
	 * bitmaps without removing any view.
	 */
	private void clearViews(ViewGroup viewgroup) {
		for (int i = viewgroup.getChildCount(); --i >= 0;) {
			final View v = viewgroup.getChildAt(i);
			if (v instanceof ViewGroup) {
				clearViews((ViewGroup) v);
			}
			if (v instanceof LevelImageButton) {
				((LevelImageButton) v).recycleBitmaps();
			}
		}
	}
	/**
	 * Static, so it outlives this view and is shared by every gallery; onItemSelected and
	 * initGallery set it.
	 */
	static public int currPage = 0;
	private final LevelGalleryAdapter leveladapter;

	public LevelGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		leveladapter = new LevelGalleryAdapter(Main.instance, this);
		setAdapter(leveladapter);
		setOnItemSelectedListener(this);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearViews(this);
		System.gc();
	}

	public void initGallery(){
		Log.d("initGallery","currPage " + currPage);
		try{
			int activeProfile = Game.getActiveProfile();
			// The page is the first int of the profile's first record store. On any error the old
			// currPage is kept and still selected.
			DataInputStream dis = Util.readRecordStore(GameData.getRSArrayFromProfileId(activeProfile)[0]);
			currPage = dis.readInt();
			dis.close();
		}catch(Exception ex){
			Log.e("Gallery", "Error initializing gallery", ex);
		}
		// Selecting triggers onItemSelected, which also sets currPage.
		setSelection(currPage);
	}

	public boolean isGateOpen() {
		LevelSelectView lsv = (LevelSelectView)this.getRootView().findViewById(R.id.menu_levelselect);
		if (lsv != null) {
			return lsv.isGateOpen();
		} else {
			// Without a LevelSelectView in the tree, the gate counts as open.
			return true;
		}
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {        
		boolean ret = false;

		if (isGateOpen()) {
			// Raw screen coordinates, matched against getLocationOnScreen bounds in
			// getViewInBounds.
			final int tapx = (int)(e.getRawX());
			final int tapy = (int)(e.getRawY());
			View currV = getViewInBounds(tapx, tapy);
			if (currV != null && currV instanceof LevelImageButton) {
				Main.instance.buttonFeedback(this);
				((LevelImageButton)currV).doClick();
				ret = true;
			}
		} else {
			// A closed gate swallows the tap so no level starts; a miss while the gate is open
			// returns false.
			ret = true;
		}
		return ret;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		if (isGateOpen()) {
			Main.instance.buttonFeedback(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// After the click, the break also hands the key to Gallery's own handling.
			View focusView = findFocus();
			if (focusView instanceof LevelImageButton) {
				((LevelImageButton) focusView).doClick();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// A negative actual position from the adapter moves straight to the previous page.
			if (leveladapter.getActualPosition() < 0 && currPage > 0) {
				pressButton(R.id.buttonpreviusplate, true);
				setSelection(currPage-1, true);
				return true;
			}
			if (findFocus() == null) {
				selectPreferredFocusItem(this);
				return true;
			}
			switch(findFocus().getId()) { 
			case R.id.levelselectmap5:
			case R.id.levelselectmap1:
				if (currPage > 0) {
					// Leaving the plate from map1 or map5 lowers the focus level by 5 as the
					// previous page opens.
					leveladapter.setFocusLevel(leveladapter.getFocusedLevel() - 5);
					pressButton(R.id.buttonpreviusplate, true);
					setSelection(currPage-1, true);
					return true;
				}
				break;
			case R.id.levelselect_plate:
				selectPreferredFocusItem(this);
				return true;
			}
			// Returning false leaves the key unhandled and skips super.onKeyDown.
			return false;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (leveladapter.getActualPosition() < 0) {
				pressButton(R.id.buttonnextplate, true);
				setSelection(currPage+1, true);
				return true;
			}
			if (findFocus() == null) {
				selectPreferredFocusItem(this);
				return true;
			}
			switch(findFocus().getId()) {
			case R.id.levelselectmap4:
			case R.id.levelselectmap8:
				// The last page is getCount() - 1, so the right edge of that page turns no
				// further.
				if (currPage < getAdapter().getCount()-1) {
					leveladapter.setFocusLevel(leveladapter.getFocusedLevel() + 5);
					pressButton(R.id.buttonnextplate, true);
					setSelection(currPage+1, true);
					return true;
				}
				break;
			case R.id.levelselect_plate:
				selectPreferredFocusItem(this);
				return true;
			}
			return false;
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_L2:
			if (currPage > 0) {
				// The focus level shifts by 8 per page, only when the actual position is above
				// zero here, and when it is zero or above for R1/R2.
				if (leveladapter.getActualPosition() > 0) {
					leveladapter.setFocusLevel(leveladapter.getFocusedLevel() - 8);
				}
				pressButton(R.id.buttonpreviusplate, true);
				setSelection(currPage-1, true);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_R2:
			if (currPage < getAdapter().getCount()-1) {
				if (leveladapter.getActualPosition() >= 0) {
					leveladapter.setFocusLevel(leveladapter.getFocusedLevel() + 8);
				}
				pressButton(R.id.buttonnextplate, true);
				setSelection(currPage+1, true);
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) 
	{
		LevelSelectView p = (LevelSelectView) getRootView().findViewById(R.id.menu_levelselect);
		Main.checkLocale();
		TextView t = (TextView) p.findViewById(R.id.pagenumber);
		t.setText(LevelSelectView.getPageNumber());

		// Position 0 is checked first, so a single-page gallery gets hideButton(true).
		if (position == 0) {
			p.hideButton(true);
		} else if (position == getCount()-1) {
			p.hideButton(false);
		} else {
			p.showButtons();
		}
		// Posted so focus is set after the gallery has laid out the newly selected plate.
		post(new Runnable() {
			public void run() {
				selectPreferredFocusItem(view);
			}
		});
		// Releases the page buttons pressed by the key handlers after 100 ms.
		postDelayed(new Runnable() {
			public void run() {
				pressButton(R.id.buttonpreviusplate, false);
				pressButton(R.id.buttonnextplate, false);
			}
		}, 100);
		currPage = position;
		Log.d("onItemSelected","currPage " + currPage);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	private void pressButton(int id, boolean pressed) {
		View v = this.getRootView().findViewById(id);
		if (v instanceof ImageButton) {
			((ImageButton)v).setPressed(pressed);
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Gaining focus passes it on to the preferred level button.
		if (gainFocus) {
			selectPreferredFocusItem(this);
		}
	}

	private void selectPreferredFocusItem(View parent) {
		View focus = parent.findViewById(R.id.levelselectmap1);
		// Relies on the ids map1 to map8 being consecutive. map1 is the fallback, and the last
		// button whose level equals the adapter's focus level wins.
		for (int id = R.id.levelselectmap1;id<=R.id.levelselectmap8;id++) {
			LevelImageButton lb = ((LevelImageButton) parent.findViewById(id));
			if (lb != null && lb.getLevelNumber() == leveladapter.getFocusLevel()){
				focus = lb;

			}
		}
		if (focus != null) {
			focus.requestFocus();
		}
	}
	
	private View getViewInBounds(int tapx, int tapy) {
		Rect r2 = new Rect();
		int[] loc = new int[2];
		View ret = null;
		// This relies on the levelselectmap ids being consecutive. It looks on the plate shown
		// (the neighbouring plates hold the same ids), stops at the first missing id and keeps the
		// last view containing the tap.
		for (short i=0;i<8;i++) {
			// Exceptions, such as there being no selected view yet, skip that id.
			try {
				View currView = getSelectedView().findViewById(R.id.levelselectmap1+i);
				if (currView == null) {
					return ret;
				}
				currView.getLocationOnScreen(loc);
				r2 = new Rect(loc[0], loc[1], loc[0] + currView.getWidth(), loc[1] + currView.getHeight());
				if (r2.contains(tapx, tapy)) {
					ret = currView;
				}
			} catch (Exception e) {
				
			}
		}
		return ret;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Fills the gallery's full bounds only while the gallery itself, not one of its buttons,
		// has focus.
		if (isFocused()) {
			Paint paint = new Paint();
			paint.setColor(-R.attr.what);
			canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
		}
	}	
}
