/*
 * The level selection screen. When attached, it starts the gear animation, sets the game state,
 * and initialises the LevelGallery. It then fills in the page label, the active profile's name and
 * its total score. The previous and next buttons move the gallery selection by one within its
 * bounds, and shoulder keys go straight to the gallery. Static helpers find the shown instance
 * through Main.instance, so other code can read the gallery and the page text.
 */
package com.hg.infecct.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.hg.infecct.HG;
import com.hg.infecct.Main;
import com.hg.infecct.R;
import com.hg.infecct.game.Game;
import com.hg.infecct.game.GameData;
import com.hg.infecct.menu.Menu;
import com.hg.infecct.menu.item.LevelGallery;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LevelSelectView extends BaseLayout {
	
	/**
	 * The two values are opposites. hideButton(LEFT_BUTTON_TO_HIDE) hides the previous button and
	 * hideButton(RIGHT_BUTTON_TO_HIDE) hides the next one.
	 */
	public static final boolean LEFT_BUTTON_TO_HIDE = true;
	public static final boolean RIGHT_BUTTON_TO_HIDE = !LEFT_BUTTON_TO_HIDE;
	
	/**
	 * Null until onAttachedToWindow finds and initialises it. gallery(), getPageNumber and onClick
	 * all read it.
	 */
	public LevelGallery gallery = null;
	
	public void showButtons() {
		findViewById(R.id.buttonpreviusplate).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonnextplate).setVisibility(View.VISIBLE);
	}
	
	public LevelSelectView(Context context) {
		super(context.getApplicationContext());
	}

	public LevelSelectView(Context context, AttributeSet attrset) {
		super(context.getApplicationContext(),attrset);
	}
	
	public static LevelSelectView getInstance() {
	    // Looks up the view in the activity's current content, so the result is null when this
	    // screen is not shown. Callers of gallery() or getPageNumber need the screen attached.
	    return (LevelSelectView)Main.instance.findViewById(R.id.menu_levelselect);
	}
	
	public static LevelGallery gallery() {
	    return getInstance().gallery;
	}
	
	/**
	 * hide one of the level buttons (left or right)
	 * @param left left button, else right
	 */
	public void hideButton(boolean left) {
		// Hiding one arrow always makes the other visible, so at most one arrow is hidden.
		if (left) {
			findViewById(R.id.buttonpreviusplate).setVisibility(View.INVISIBLE);
			findViewById(R.id.buttonnextplate).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.buttonnextplate).setVisibility(View.INVISIBLE);
			findViewById(R.id.buttonpreviusplate).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * get the page number (and page of count) of the selected gallery item
	 * @return page text
	 */
	public static String getPageNumber() {
		LevelGallery gallery = gallery(); 
		String str;
		// Gallery items 0 to 3 get the T_CHOICE_TUTORIAL label, counted out of 4, and the rest are
		// pages. With 10 items, position 5 gives T_CHOICE_PAGE "2/6", since 5 - 4 + 1 = 2 and 10 -
		// 4 = 6. Position 2 gives "3/4".
		if(gallery.getSelectedItemPosition() > 3){
			str = Main.instance.getResources().getString(R.string.T_CHOICE_PAGE) + " " + (gallery.getSelectedItemPosition() - 4 + 1) + "/" + (gallery.getCount()- 4);
		} else {
			str = Main.instance.getResources().getString(R.string.T_CHOICE_TUTORIAL) + " " + (gallery.getSelectedItemPosition() + 1) + "/4" ;
		} 
		return str;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		final Animation gearAnim = AnimationUtils.loadAnimation(getContext(), R.anim.levelselection_menu_gear);
		findViewById(R.id.level_select_gear).startAnimation(gearAnim);
		HG.setGameState(3);
		//Level Selection Gallery
		final ViewGroup c = (ViewGroup)findViewById(R.id.menu_levelselect);
		// getPageNumber reads the gallery through getInstance, so this assignment and initGallery
		// must come before the page label is set.
		gallery = (LevelGallery)c.findViewById(R.id.levelgallery);
		gallery.initGallery();
		((TextView)findViewById(R.id.pagenumber)).setText(getPageNumber());
		int profile  = 0;
		String profileName = null;
		try {
			profile = Game.getActiveProfile();
			// Uses the first record store id for the profile. The name is every byte after the
			// first 4, decoded with the default charset. An IOException is logged and leaves the
			// name null.
			final DataInputStream dis = Util.readRecordStore(GameData.getRSArrayFromProfileId(profile)[0]);
			dis.skip(4);
			final byte[] profName = new byte[dis.available()];
			dis.read(profName);
			profileName = new String(profName);
			dis.close();
		} catch (IOException ex) {
			Logger.getLogger(GameData.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Element 0 of the profile data is shown as the total score.
		final long[] profdata = ProfileView.getProfileData(profile);
		((TextView)findViewById(R.id.totalscore)).setText(""+profdata[0]);
		((TextView)findViewById(R.id.profilename)).setText(profileName);
	}
	

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Exceptions from animating the two arrows are dropped. The back button's animation is not
		// guarded.
		try{
		findViewById(R.id.buttonnextplate).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.gold_square_animation));
		findViewById(R.id.buttonpreviusplate).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.gold_square_animation));
		} catch(Exception e){}
		findViewById(R.id.level_selection_back).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.gold_square_animation));
	}
	
	@Override
	public void dispatchDraw(Canvas c) {
		try{
			super.dispatchDraw(c);
			Menu.changeRootView();
		}catch(Exception e){
		}
	}
	
	@Override
	public void onClick(View v){
		int selection;
		switch(v.getId()){
		case R.id.buttonpreviusplate:
			// The selection moves only while it stays within 0 to getCount() - 1, so a press at
			// either end does nothing.
			selection = gallery.getSelectedItemPosition() - 1;
			if(selection >= 0){
				gallery.setSelection(selection,true);
			}
			break;
		case R.id.buttonnextplate:
			selection = gallery.getSelectedItemPosition() + 1;
			if(gallery.getCount() > selection){
				gallery.setSelection(selection,true);
			}
			break;
		case R.id.level_selection_back:
			// The back button's tag must parse as an integer, because its value is passed to
			// closeGate.
			this.closeGate(Integer.parseInt(v.getTag().toString()), 0);
			break;
		case R.id.buttonback:
			// Handed to the shared menu click listener.
			Game.menuClickListener.onClick(v);
			break;
		default:
			break;
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bRet;
        // L1, R1, L2 and R2 go straight to the gallery so it handles them. All other keys get the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R2:
                bRet = gallery.dispatchKeyEvent(event);
                break;
			default:
			    bRet = super.onKeyDown(keyCode, event);
        }        
        return bRet;
    }

}
