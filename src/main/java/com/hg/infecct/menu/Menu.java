/*
 * Routes menu button clicks by each view's String tag. A tag starting with "?" switches the
 * enclosing BaseLayout to the layout number after it. Play closes the gate, level-selection back
 * closes that view's gate, and any other tag becomes a command for Game.onCommand. Play and
 * profiles first need one of four savegame record stores, and otherwise open the create-profile
 * dialog. Static helpers set the content view on the UI thread and strip views of drawables,
 * callbacks and children when the root view is dropped.
 */
package com.hg.infecct.menu;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.hg.infecct.Main;
import com.hg.infecct.conf.Config;
import com.hg.infecct.R;
import com.hg.infecct.canvas.BaseLayout;
import com.hg.infecct.canvas.LevelSelectView;
import com.hg.infecct.canvas.MyViewgroup;
import com.hg.infecct.game.Game;
import com.hg.infecct.util.Util;

public final class Menu implements View.OnClickListener {

	public static ViewGroup rootView = null;
	
	/**
	 * Walks up the parent chain to the first BaseLayout, starting at v itself. baseClass is never
	 * tested; the result is only cast to T. Null comes back once a parent is not a ViewGroup.
	 */
	private <T extends BaseLayout> T findParent(Class<T> baseClass, View v) {
		if (v instanceof BaseLayout) {
			return (T) v;
		} else if (v.getParent() instanceof ViewGroup) {
			return findParent(baseClass, (ViewGroup) v.getParent());
		} else {
			return null;
		}
	}
	
	@Override
	public void onClick(View v) {
    	final String tag = (String) v.getTag();
    	if (tag != null) {
    		if (tag.startsWith("?")) {
    			// Play and profiles only switch when at least one profile's savegame exists.
    			// Otherwise the create-profile dialog opens, remembering which button asked.
    			if (v.getId() == R.id.buttonPlay || v.getId() == R.id.profiles) {
    				int savegames[] = new int[]{Config.RS_SAVEGAME_01, Config.RS_SAVEGAME_02, Config.RS_SAVEGAME_03, Config.RS_SAVEGAME_04};
    				boolean rs_avail = false;
    				for (short i=0;i<savegames.length;i++) {
    					if (Util.doesRecordStoreExist(savegames[i])) {
    						// A tag of "?3" switches to layout 3, and the break stops at the first
    						// savegame found.
    						findParent(BaseLayout.class, v).switchToLayout(Integer.parseInt(tag.substring(1)));
    						rs_avail = true;
    						break;
    					}
    				}
    				if (!rs_avail) {
    					Main.profileRequestString = "";
    					Main.profileRequestID = v.getId();
    					
    					Main.instance.showDialog(Main.DIALOG_ID_CREATE_PROFILE);
    					Log.d(getClass().getName(), "memory available " + Runtime.getRuntime().freeMemory());  
    				}
    			} else {
    				findParent(BaseLayout.class, v).switchToLayout(Integer.parseInt(tag.substring(1)));
    			}
    		} else if (v.getId() == R.id.buttonPlay) {
    			int savegames[] = new int[]{Config.RS_SAVEGAME_01, Config.RS_SAVEGAME_02, Config.RS_SAVEGAME_03, Config.RS_SAVEGAME_04};
				boolean rs_avail = false;
				for (short i=0;i<savegames.length;i++) {
					if (Util.doesRecordStoreExist(savegames[i])) {
						rs_avail = true;
					}
				}
				if (!rs_avail) {
					Main.profileRequestString = "";
					Main.profileRequestID = R.id.buttonPlay;
					Main.instance.showDialog(Main.DIALOG_ID_CREATE_PROFILE);
					Log.d(getClass().getName(), "memory available " + Runtime.getRuntime().freeMemory());  
				} else {
    				findParent(BaseLayout.class, v).closeGate(12, parameter);
				}
    		} else if( v.getId() == R.id.level_selection_back){
				findParent(LevelSelectView.class, v).closeGate(Integer.parseInt(tag), parameter);
    		} else {
    			// Tags that reach here must parse as an int, or Integer.parseInt throws.
    			Game.onCommand(Integer.parseInt(tag), parameter);
    		}
    	}
    }

	public int state = -1;
	/**
	 * Passed on to Game.onCommand and closeGate; it stays -1 until set.
	 */
	public int parameter = -1;

	public static void setMenuState(final int resID) {

			// setContentView has to run on the UI thread, so the change is posted. checkLocale
			// runs before the layout inflates, and exceptions are only logged.
			Main.instance.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Main.checkLocale();
						Main.instance.setContentView(resID);

						MyViewgroup.animStarted = false;
					} catch (Throwable ex) {
						Log.e("menu", "Error setting contentview", ex);
					}
				}
			});
	}
	
	private static void clearView(View v) {
		
		if( v == null){
			Log.w("Menu.clearView", "Warning! Passed a null view to clearView, can only happen in the splashScreen");
		}else{
		
		// Children are cleared first, then this view's own drawable.
		if (v instanceof ViewGroup) {
			clearViews((ViewGroup)v);
		}
		Drawable d = v.getBackground();
		if (v instanceof ImageView) {
			d = ((ImageView)v).getDrawable();
			((ImageView) v).setImageDrawable(null);
		} else if (v instanceof ImageButton) {
			d = ((ImageButton)v).getDrawable();
		}
		if (d != null) {
			// Detaches the drawable so it no longer calls back into this view.
			d.setCallback(null);
		}
		
		v.removeCallbacks(null);
		v.setAnimation(null);
		
		v.setBackgroundDrawable(null);
		v.destroyDrawingCache();
		}
	}

	public static void clearViews(ViewGroup vg) {
		if (vg != null) {
			int cc = vg.getChildCount();
			for (int i=0; i<cc; i++) {
				View v = vg.getChildAt(i);
				// Gate views are skipped and keep their images.
				if (v.getId() == R.id.leftGate || v.getId() == R.id.rightGate) {
					continue;
				}
				clearView(v);
			}
			// AdapterView does not support removeAllViews and throws, so its children stay
			// attached.
			if (!(vg instanceof AdapterView)) {
				vg.removeAllViews();
			}
			vg.clearAnimation();
			vg.clearDisappearingChildren();
		}
	}
	
	public static void changeRootView() {
		if (rootView != null) {
			// The ad view subtree is cleared first, then the whole root. rootView ends null even
			// when it was never set.
			Menu.clearViews((ViewGroup)rootView.findViewById(R.id.adview));
			Log.i("cc", "Clear: R.layout.adview");
			Log.i("cc", "Clear: "+rootView+" "+Main.instance.getResources().getResourceName(rootView.getId()));
			Menu.clearViews(rootView);
			
			System.gc();
		}
		rootView = null;
	}
}
