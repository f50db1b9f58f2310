/*
 * Runs the game's single activity. At start it reads ad and buy-link settings from an optional
 * asset file and from feature config, then shows the splash layout. Afterwards it sends the back
 * and menu keys to whichever screen is showing, which it finds by probing for each screen's root
 * view. It builds and refreshes every modal dialog through the Activity dialog callbacks, passing
 * most of the content to Playfield. Player profiles live in numbered record stores reached through
 * Util: one name store, one save-game store and 38 route pages per slot, plus a store naming the
 * active profile. Options go to a private file, and the static helpers reach the activity through
 * the static instance field, so onCreate must run before any of them.
 */
package com.hg.infecct;

import static com.hg.infecct.conf.Config.RS_ACTIVE_PROFILE;
import static com.hg.infecct.conf.Config.RS_PROFILE_NAME_01;
import static com.hg.infecct.conf.Config.RS_PROFILE_NAME_02;
import static com.hg.infecct.conf.Config.RS_PROFILE_NAME_03;
import static com.hg.infecct.conf.Config.RS_PROFILE_NAME_04;
import static com.hg.infecct.conf.Config.RS_SAVEGAME_01;
import static com.hg.infecct.conf.Config.RS_SAVEGAME_02;
import static com.hg.infecct.conf.Config.RS_SAVEGAME_03;
import static com.hg.infecct.conf.Config.RS_SAVEGAME_04;
import static com.hg.infecct.conf.Config.RS_SAVE_ROUTE_01_P1;
import static com.hg.infecct.conf.Config.RS_SAVE_ROUTE_01_P38;
import static com.hg.infecct.conf.Config.RS_SAVE_ROUTE_02_P1;
import static com.hg.infecct.conf.Config.RS_SAVE_ROUTE_02_P38;
import static com.hg.infecct.conf.Config.RS_SAVE_ROUTE_03_P1;
import static com.hg.infecct.conf.Config.RS_SAVE_ROUTE_03_P38;
import static com.hg.infecct.conf.Config.RS_SAVE_ROUTE_04_P1;
import static com.hg.infecct.conf.Config.RS_SAVE_ROUTE_04_P38;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.admob.android.ads.AdManager;
import com.hg.android.Configuration;
import com.hg.android.mg.MoreGames;
import com.hg.infecct.canvas.BaseLayout;
import com.hg.infecct.canvas.InfecctView;
import com.hg.infecct.canvas.MyViewgroup;
import com.hg.infecct.canvas.ProfileView;
import com.hg.infecct.canvas.PurchaseView;
import com.hg.infecct.game.Game;
import com.hg.infecct.game.GameData;
import com.hg.infecct.game.InfecctDialog;
import com.hg.infecct.game.Playfield;
import com.hg.infecct.game.Sound;
import com.hg.infecct.menu.Menu;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main extends Activity
{

    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch
     * on them, so each value must stay distinct.
     */
    public static final int DIALOG_ID_REPLAY_LEVEL = 0;
    public static final int DIALOG_ID_SHOW_SOLUTION = 1;
    public static final int DIALOG_ID_SHOW_SOLUTION_REPLAY = 2;
    public static final int DIALOG_ID_SHOW_RESULT_SCREEN = 3;
    public static final int DIALOG_ID_LEVEL_LOCKED = 4;
    public static final int DIALOG_ID_SHOW_RESULT_SOLUTION = 5;
    public static final int DIALOG_ID_SHOW_RESULT_REPLAY = 6;
    public static final int DIALOG_ID_DELETE_PROFILE = 7;
    public static final int DIALOG_ID_CREATE_PROFILE = 8;
    public static final int DIALOG_ID_DELETE_HIGHSCORE = 9;
    public static final int DIALOG_ID_SOUND_QUESTION = 10;
    public static final int DIALOG_ID_FINISH_GAME = 11;
    public static final int DIALOG_ID_FINISH_DUMMY = 12;
    /**
     * Set true in onPause and false in onResume. Volatile makes the latest value visible to
     * threads other than the UI thread.
     */
    public volatile boolean mPaused;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Reset on every start, so onResume restarts no sounds until the sound question dialog has
        // been answered in this run.
        MyViewgroup.soundQuestion = false;
        // Published early because the static helpers and the dialog listeners all go through
        // Main.instance.
        instance = this;

        Configuration.init(this);
        MoreGames.init(this);
        
        MoreGames.Notifications.updateCounters();
        
        Config.checkIsPSP();
        
        //adjust game scale to screen
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Only screens wider than 480 pixels change the scale, to 1.5 divided by the density. A
        // density of 1.5 gives 1.0 and a density of 2.0 gives 0.75. Narrower screens keep whatever
        // scale Config already holds.
        if (dm.widthPixels > 480) {
            Config.scale = 1.5F / dm.density;
        }
        
        //start splashview
        setContentView(R.layout.screen_splash);
        
        
        //start by setting default publisher id
        String pubID = AdManager.getPublisherId(this);
        
        //ad distributor from the configuration
        final String distributor = Configuration.getConfigString("ad.distributor");
        
        //a distributor specific publisher id overrides the default
        
        String configValue = Configuration.getFeatureConfigString(distributor, "publisher.id");
        // A distributor-specific publisher id, when present, replaces the ad library's default.
        if(configValue != null){
        	pubID = configValue;
        }
        
        
        //now check if assets/config is available
        
        InputStream is = null;
        
        // Parses the optional config asset line by line. Each line is matched by its prefix, and a
        // line with no known prefix is skipped.
        try {
        	is = getAssets().open("config", AssetManager.ACCESS_BUFFER);

        	if(is != null){
        		DataInputStream dis = new DataInputStream(is);

        		String line = dis.readLine();

        		while(line != null){

        			if(line.startsWith("publisher=")){
        				String publisherId = line.replace("publisher=", "").trim();

        				// An id from the asset is taken only when it has the same length as the
        				// current one, so an id of any other length is ignored.
        				if(publisherId.length() == pubID.length()){
        					pubID = publisherId;
        				}

        			}else
        				if(line.startsWith("levels=")){
        					// The levels line holds two numbers separated by a semicolon, start
        					// level first and then interval. For example, levels=5;4 gives start
        					// level 5 and interval 4. A missing second part or a non-number
        					// throws, and control goes to the catch below.
        					String config = line.replace("levels=", "").trim();
        					String[] splitted = config.split(";"); 

        					Config.admobStartLevel = Integer.parseInt(splitted[0]);
        					Config.admobLevelInterval = Integer.parseInt(splitted[1]);

        				}else
        					if(line.startsWith("time=")){
        						String config = line.replace("time=", "").trim();
        						// parseInt throws on a non-number, which also sends control to the
        						// catch.
        						Config.admobTime = Integer.parseInt(config); 
        					}else
        						if(line.startsWith("buy=")){
        							String config = line.replace("buy=", "").trim();
        							// Whatever this sets is replaced in the finally block, which
        							// always sets showBuyLink to 1.
        							Config.showBuyLink =  Integer.parseInt(config); 
        						}else
        							if(line.startsWith("marketLink=")){
        								String config = line.replace("marketLink=", "").trim();
        								// Also replaced in the finally block, either by the
        								// buy.now feature URL or by the built-in market URL.
        								Config.buyLinkUrl =  config; 
        							}	

        			// readLine returns null at end of stream, which ends the loop.
        			line = dis.readLine();
        		}

        		//Close the input stream
        		dis.close();   
        	}

        } catch (Exception e) {//Catch exception if any
        	// if file is not available use default values!
        	Log.e("ASSETS_EXP", e.toString());

        	// Any failure, whether a missing asset or a bad number on some line, resets all five
        	// values to built-in defaults. Values already parsed from earlier lines are discarded
        	// too.
        	Config.admobTime = 15;
        	Config.admobStartLevel = 5;
        	Config.admobLevelInterval = 4;
        	Config.showBuyLink =  1;
        	Config.buyLinkUrl = "market://details?id=com.hg.infecct";
        	
        	// The publisher id goes back to the library default, dropping both the distributor
        	// override and any id read from the asset.
        	pubID = AdManager.getPublisherId(this);
        	
        }finally{
        	// The finally block runs after success and failure alike, so these two values never
        	// come from the asset file.
        	Config.showBuyLink =  1;
        	
        	String buyNowUrl = Configuration.getFeatureConfigString("buy.now", "url");
        	// A buy.now feature URL takes precedence; without one the built-in market URL is used.
        	if(buyNowUrl == null){
        		Config.buyLinkUrl = "market://details?id=com.hg.infecct";
        	}else{
        		Config.buyLinkUrl = buyNowUrl;
        	}
        	   
        	
        	Log.e("ADMOB", "admobTime = "+Config.admobTime);
        	Log.e("ADMOB", "admobStartLevel = "+Config.admobStartLevel);
        	Log.e("ADMOB", "admobLevelInterval = "+Config.admobLevelInterval);
        	Log.e("ADMOB", "showBuyLink = "+Config.showBuyLink);
        	Log.e("ADMOB", "buyLinkUrl = "+Config.buyLinkUrl);
        	
        	//Close the input stream
        	try{
        		// If the asset could not be opened, is is null and close throws; the empty catch
        		// absorbs that as well.
        		is.close();
        	}catch(Exception e){}
        }
        	
        // Registered only after the finally block, so the id chosen by whichever path ran is the
        // one the ad library receives.
        AdManager.setPublisherId(pubID);
        
    }
    
    @Override
    public void onResume()
    {
    	Log.d("main", "----------------- resume");
    	
        super.onResume();      
        // Sounds restart only when three things hold: the sound question has been answered, sound
        // is enabled, and onPause paused them. Clearing soundsPaused keeps a second resume from
        // starting them again.
        if (MyViewgroup.soundQuestion == true)
        {
            if (Sound.soundsActive && Sound.soundsPaused)
            {
                Sound.startSounds();
                Sound.soundsPaused = false;
            }
        }
        mPaused = false;
    }

    @Override
    public void onPause()
    {
       super.onPause();
       
       Log.d("main", "----------------- pause");
       
       mPaused = true;
       
       // Wall-clock milliseconds of this pause, written on every pause.
       Game.mPauseTime = System.currentTimeMillis();
       
       Log.i("Activity", "onPause()");

       // Sounds always stop here, but soundsPaused is set only when sound is enabled. That flag is
       // how onResume knows it should restart them.
       Sound.stopSounds();
       if ((Sound.soundsActive) && (!Sound.soundsPaused))
       {
           Sound.soundsPaused = true;
       }
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
		// Ending the process on destroy means static state such as instance, Config and Sound
		// starts fresh on the next launch instead of carrying over.
		android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Each screen is identified by looking up its root view id. The first id found wins, so
    	// the order of these checks decides which screen handles the key.
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		// On the main menu, back ends the process outright. True is returned either way, so
    		// the key is consumed even while input is refused.
    		if(this.findViewById(R.id.menu_main)!=null) { // main menu
    			if( isInputAllowed(R.id.menu_main) )
    				android.os.Process.killProcess(android.os.Process.myPid());
    			return true;
    			
    		} else  if( (this.findViewById(R.id.menu_profiles)!=null) ) { // profiles menu
    			if( isInputAllowed(R.id.menu_profiles) ) {
	    			ProfileView pv = (ProfileView) this.findViewById(R.id.menu_profiles);
	    			// Back is forwarded as a click on the screen's own back button, so it goes
	    			// through the same code as a tap.
	    			pv.onClick(pv.findViewById(R.id.buttonback));
    			}
    			return true;
    		} else  if( (this.findViewById(R.id.abshighscorelayout)!=null) ) { // highscore
    			if( isInputAllowed(R.id.abshighscorelayout) ) {
	    			InfecctView iv = (InfecctView) this.findViewById(R.id.abshighscorelayout);
	    			iv.onClick(iv.findViewById(R.id.gotoMainMenu));
    			}
    			return true;
    		} else  if( (this.findViewById(R.id.menu_help01)!=null) ) { // help page 1
    			// The help page and the no-open-gates screen have no back handler to reuse, so
    			// they switch straight to the main menu layout.
    			if( isInputAllowed(R.id.menu_help01) ) {
	    			InfecctView iv = (InfecctView) this.findViewById(R.id.menu_help01);
	    			instance.buttonFeedback(iv); // give a vibration feedback when going back
					iv.switchToLayout(R.layout.menu_main);
    			}
    			return true;
    		} else  if( (this.findViewById(R.id.layout_no_open_gates)!=null) ) { // no open gates screen
    			if( isInputAllowed(R.id.layout_no_open_gates) ) {
	    			InfecctView iv = (InfecctView) this.findViewById(R.id.layout_no_open_gates);
	    			instance.buttonFeedback(iv); // give a vibration feedback when going back
					iv.switchToLayout(R.layout.menu_main);
    			}
    			return true;
    		} else  if( (this.findViewById(R.id.menu_levelselect)!=null) ) { // levelselect menu
    			// Level select reuses the shared Game menu listener, passing the back view as the
    			// clicked view.
    			if( isInputAllowed(R.id.menu_levelselect) )
    				Game.menuClickListener.onClick(this.findViewById(R.id.level_selection_back));
    			return true;
    		} else  if( (this.findViewById(R.id.gamescreen)!=null) ) { // playscreen
    			// In play, the back view is handed to the Playfield listener, so back behaves like
    			// the on-screen back button.
    			if( isInputAllowed(R.id.gamescreen) )
    				Playfield.getInstance().lstnr.onClick(this.findViewById(R.id.backbutton));
    			return true;
    		} else  if( (this.findViewById(R.id.menu_purchase)!=null) ) {
    			if( isInputAllowed(R.id.menu_purchase) ) {
	    			PurchaseView iv = (PurchaseView) this.findViewById(R.id.menu_purchase);
	    			iv.onClick(iv.findViewById(R.id.gotoMainMenu));
    			}
    			return true;
    		} else if((this.findViewById(R.id.adtimer)!=null)) {
    			
    			if( isInputAllowed(R.id.adtimer) ) {
    				// Sets the stop flag before sending command 27 to Game.
    				Game.mAdThreadStopped = true;
    				Game.onCommand(27, 0);
    			}
    			return true;
    		}else if((this.findViewById(R.id.languageselection)!=null)){
    			// Back is handled here only when input is allowed and the screen's back view is
    			// visible. If input is allowed but that view is hidden, control breaks out to
    			// super.onKeyDown and the platform default applies. If input is refused, the key
    			// is consumed.
    			if( isInputAllowed(R.id.languageselection) ) {
	    			InfecctView iv = (InfecctView) this.findViewById(R.id.languageselection);
	    			View v = iv.findViewById(R.id.gotoMainMenu);
	    			if( v.getVisibility() == View.VISIBLE ) {
	    				iv.onClick(v);
	    				return true;
	    			}
    			} else {
    				return true;
    			}
    		}
	    	break;
    	case KeyEvent.KEYCODE_MENU:
    		// The menu key toggles the gamescreen control area. Off the gamescreen, handleDragArea
    		// returns false and the key goes to the default handler.
    		if( handleDragArea() )
    			return true;
    		break;
    	}
    	return super.onKeyDown(keyCode, event);
    }

    /**
     * check whether user input is allowed or not.
     * not allowed if the view is missing or its BaseLayout refuses input.
     * @param id resource id of baselayout
     * @return true if input is allowed
     */
	public boolean isInputAllowed(int id) {
		View v = this.findViewById(id);
		if( v==null )
			return false;
		// Views that are not a BaseLayout have no input lock, so they always allow input.
		return
			v instanceof BaseLayout ?
				((BaseLayout) v).isInputAllowed() :
				true;
	}

	/**
	 * OnGamescreen only:
	 * show\hide the drag area or do nothing if we are not on Gamescreen
	 * @return true if the drag area was handled
	 */
    public boolean handleDragArea() {
    	// The control area's tag is its open/closed flag: null means open, and any object means
    	// closed.
    	final View v = this.findViewById(R.id.gamescreen_control_area);
		boolean ret = false;
		if( v!=null ) {
			if( v.getTag()==null ) {
				// When closing, the tag is set at once so the next press reverses the toggle. The
				// buttons hide and the area shifts 48 pixels right only when the close animation
				// ends.
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.gamescreen_drag_close);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
					    Main.this.findViewById(R.id.backbutton).setVisibility(View.INVISIBLE);
					    Main.this.findViewById(R.id.ingamehelpbutton).setVisibility(View.INVISIBLE);
					    Main.this.findViewById(R.id.ingamesoundbutton).setVisibility(View.INVISIBLE);
					    Main.this.findViewById(R.id.ingamevibrabutton).setVisibility(View.INVISIBLE);
					    
					    // The open branch undoes this shift with -48. The two offsets must stay
					    // equal, or the area drifts a little on every toggle.
					    Main.this.findViewById(R.id.gamescreen_control_area).offsetLeftAndRight(48);
					}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override public void onAnimationStart(Animation animation) {}
				});
				v.startAnimation(anim);
				v.setTag(new Object());
			} else {
				// Opening acts immediately: the area shifts back and the buttons show while the
				// open animation plays.
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.gamescreen_drag_open);
				v.startAnimation(anim);
				v.setTag(null);
				v.offsetLeftAndRight(-48);
			    Main.this.findViewById(R.id.backbutton).setVisibility(View.VISIBLE);
			    Main.this.findViewById(R.id.ingamehelpbutton).setVisibility(View.VISIBLE);
			    Main.this.findViewById(R.id.ingamesoundbutton).setVisibility(View.VISIBLE);
			    Main.this.findViewById(R.id.ingamevibrabutton).setVisibility(View.VISIBLE);
			}
			// True tells onKeyDown that the menu key was consumed.
			ret = true;
		}
		return ret;
	}

	public void buttonFeedback( View v ) {
		// Vibrates only when the PERFORM_HAPTIC_FEEDBACK resource is 1. The flags make it vibrate
		// even when the system or the view has haptic feedback turned off.
		if (instance.getResources().getInteger(R.integer.PERFORM_HAPTIC_FEEDBACK) == 1) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		}
	}


    /**
     * Set in onCreate and null before then. Every static helper and dialog listener in this class
     * reaches the activity through it.
     */
    public static Main instance = null;
    /**
     * The locale last applied by setLanguage. It is null until then, and while it is null
     * checkLocale does nothing.
     */
    public Locale currentLocale;
    /**
     * Profile slot the create-profile dialog works on. Its submit button passes this value to
     * createProfile as the request code.
     */
    public static int profileRequestID = -1;
    /**
     * Text placed in the create-profile input each time that dialog is prepared.
     */
    public static String profileRequestString = "";
    public static View canvas;
    
    @Override
    public Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	// checkLocale runs first so the layouts inflated below use the stored language if the
    	// default locale has changed meanwhile.
    	checkLocale();

    	System.gc();
    	
    	// With the Activity dialog API, this runs once per id until removeDialog drops the cached
    	// dialog. onPrepareDialog then refreshes it on every show. On a first show of a
    	// Playfield-backed dialog, both the create call here and the one there run.
    	switch(id) {
    	case DIALOG_ID_REPLAY_LEVEL:
    		// The Large and Final themes are used for the bigger solution, result, locked and
    		// finish screens; the rest use the plain dialog theme.
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialog, id);
    		dialog.setContentView(R.layout.dialog_replay_level);
    		Playfield.getPlayfield().createReplayDialog((InfecctDialog)dialog);
    		break;
    	case DIALOG_ID_SHOW_SOLUTION:
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialogLarge, id);
    		dialog.setContentView(R.layout.dialog_show_solution);
    		Playfield.getPlayfield().createSolutionDialog((InfecctDialog)dialog);
    		break;
    	case DIALOG_ID_SHOW_SOLUTION_REPLAY:
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialog, id);
    		dialog.setContentView(R.layout.dialog_show_solution_replay);
    		Playfield.getPlayfield().createSolutionDialog((InfecctDialog)dialog);
    		break;
    	case DIALOG_ID_SHOW_RESULT_SCREEN:
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialogLarge, id);
    		dialog.setContentView(R.layout.dialog_level_result);
    		Playfield.getPlayfield().createResultDialog((InfecctDialog)dialog);
    		break;
    	case DIALOG_ID_LEVEL_LOCKED:
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialogLarge, id);
    		dialog.setContentView(R.layout.dialog_level_locked);
            // The locked-level dialog needs no game data. Its OK button only removes it, so the
            // next show builds it again.
            View v = dialog.findViewById(R.id.level_locked_ok);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Main.instance.buttonFeedback(v);
                    
                    Main.this.removeDialog(DIALOG_ID_LEVEL_LOCKED);
                    
                    System.gc();
                }
            });
    		break;
    	case DIALOG_ID_SHOW_RESULT_SOLUTION:
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialog, id);
    		dialog.setContentView(R.layout.dialog_level_result_replay);
    		Playfield.getPlayfield().createResultReplayDialog((InfecctDialog)dialog);
    		break;
    	case DIALOG_ID_SHOW_RESULT_REPLAY:
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialog, id);
    		dialog.setContentView(R.layout.dialog_level_result_solution);
    		Playfield.getPlayfield().createResultReplayDialog((InfecctDialog)dialog);
    		break;
    	case DIALOG_ID_DELETE_PROFILE:
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialog, id);
    		dialog.setContentView(R.layout.dialog_menu_delete_profile);
            v = dialog.findViewById(R.id.delete_profile_cancel);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Main.instance.buttonFeedback(v);
                    
                    Main.this.removeDialog(DIALOG_ID_DELETE_PROFILE);
                    System.gc();
                }
            });
            v = dialog.findViewById(R.id.delete_profile_ok);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                   Main.instance.buttonFeedback(v);
                    
                    // Expects the profiles screen to be showing, since the deletion goes through
                    // its ProfileView.
                    ProfileView pv = (ProfileView) Main.instance.findViewById(R.id.menu_profiles);
                    pv.deleteProfile();
                    
                    Main.this.removeDialog(DIALOG_ID_DELETE_PROFILE);
                    System.gc();
                }
            });
    		break;
    	case DIALOG_ID_CREATE_PROFILE:
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialog, id);
    		dialog.setContentView(R.layout.dialog_menu_new_profile);
    		// Only the layout is set here. The input text and button listeners are attached in
    		// onPrepareDialog, so they are refreshed on every show.
    		break;
    	case DIALOG_ID_DELETE_HIGHSCORE:
            dialog = new InfecctDialog(this, R.style.Theme_InfecctDialog, id);
            dialog.setContentView(R.layout.dialog_menu_delete_highscore);
            v = dialog.findViewById(R.id.delete_highscore_cancel);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Main.instance.buttonFeedback(v);
                    
                    Main.this.removeDialog(DIALOG_ID_DELETE_HIGHSCORE);
                    System.gc();
                }
            });
            v = dialog.findViewById(R.id.delete_highscore_ok);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Main.instance.buttonFeedback(v);
                    
                    // deleteHighscore runs before the dialog is removed, so it updates the
                    // highscore screen beneath the dialog.
                    Main.instance.deleteHighscore();
                    Main.this.removeDialog(DIALOG_ID_DELETE_HIGHSCORE);
                    System.gc();
                }
            });
            break;
    	case DIALOG_ID_SOUND_QUESTION:
            dialog = new InfecctDialog(this, R.style.Theme_InfecctDialog, id);
            dialog.setContentView(R.layout.dialog_menu_ask_sound);
            // Either answer sets soundQuestion, which is what later lets onResume restart sounds.
            v = dialog.findViewById(R.id.sound_disable);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Main.instance.buttonFeedback(v);
                    
                    Sound.soundsActive = false;
                    Main.this.removeDialog(DIALOG_ID_SOUND_QUESTION);
                    System.gc();
                    MyViewgroup.soundQuestion = true;
                }
            });
            v = dialog.findViewById(R.id.sound_enable);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Main.instance.buttonFeedback(v);
                    Sound.soundsActive = true;
                    // Enabling starts sounds right away, without waiting for a resume.
                    Sound.startSounds();
                    Main.this.removeDialog(DIALOG_ID_SOUND_QUESTION);
                    System.gc();
                    MyViewgroup.soundQuestion = true;
                }
            });
            break;
    	case DIALOG_ID_FINISH_GAME:
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialogFinal, id);
    		dialog.setContentView(R.layout.dialog_game_finished);
    		Playfield.getPlayfield().createFinalDialog((InfecctDialog)dialog);
    		break;
      	case DIALOG_ID_FINISH_DUMMY:
    		// Builds the finished-game layout without Playfield: the score field gets a fixed
    		// text, and OK only removes the dialog.
    		dialog = new InfecctDialog(this, R.style.Theme_InfecctDialogFinal, id);
    		dialog.setContentView(R.layout.dialog_game_finished);
    		((TextView) dialog.findViewById(R.id.solutionScore)).setText("300000");
	        v = dialog.findViewById(R.id.game_finished_ok);
	        v.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
                    Main.instance.buttonFeedback(v);
        			Main.this.removeDialog(DIALOG_ID_FINISH_DUMMY);
	            }
	        });
    		break;
    	}
    	return dialog;
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog d) {
    	// Runs on every show of a cached dialog, so dialogs whose content depends on the current
    	// level are rebuilt from Playfield here.
    	switch(id) {
    	case DIALOG_ID_REPLAY_LEVEL:
    		Playfield.getPlayfield().createReplayDialog((InfecctDialog)d);
    		break;
    	case DIALOG_ID_SHOW_SOLUTION:
    	case DIALOG_ID_SHOW_SOLUTION_REPLAY:
    		Playfield.getPlayfield().createSolutionDialog((InfecctDialog)d);
    		break;
    	case DIALOG_ID_SHOW_RESULT_SCREEN:
            Playfield.getPlayfield().createResultDialog((InfecctDialog)d);
            break;
    	case DIALOG_ID_SHOW_RESULT_SOLUTION:
    	case DIALOG_ID_SHOW_RESULT_REPLAY:
            Playfield.getPlayfield().createResultReplayDialog((InfecctDialog)d);
            break;
    	case DIALOG_ID_CREATE_PROFILE:
        	EditText input = (EditText) d.findViewById(R.id.inputprofile);
        	// The input starts with profileRequestString each time the dialog opens, not with what
        	// was typed last time.
        	input.setText(profileRequestString);
            View button = d.findViewById(R.id.cancelprofile);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Main.instance.buttonFeedback(v);
                    
                    // Cancelling restores the profile list selection: the stored active profile if
                    // it can be selected, otherwise the first available one. The cancel listener
                    // below does the same when the dialog is dismissed by the back key.
                    ProfileView pv = (ProfileView) Main.this.findViewById(R.id.menu_profiles);
                    if( pv!=null && !pv.selectActiveProfile() )
                    	pv.selectFirstAvailableProfile();
                    Main.this.removeDialog(Main.DIALOG_ID_CREATE_PROFILE);
                }
            });
            d.setOnCancelListener(new Dialog.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
                    ProfileView pv = (ProfileView) Main.this.findViewById(R.id.menu_profiles);
                    if( pv!=null && !pv.selectActiveProfile() )
                    	pv.selectFirstAvailableProfile();
				}
			});
        	button = d.findViewById(R.id.submitprofile);
        	button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Main.instance.buttonFeedback(v);

                    // The input is looked up from the clicked view's root view, which is the
                    // dialog's window.
                    EditText ev = (EditText) v.getRootView().findViewById(R.id.inputprofile);
                    String profileName = ev.getText().toString();
                    // Empty and whitespace-only names are rejected, and the dialog stays open.
                    if(!profileName.equals(new String("")) && !profileName.trim().equals(new String("")))
                    {
                    	int maxLength = Main.this.getResources().getInteger(R.integer.PROFILENAME_MAX_LENGTH);
                        if (profileName.length() > maxLength)
                        {
                            // A longer name is cut to the resource limit. With a limit of 10,
                            // ABCDEFGHIJKL would become ABCDEFGHIJ.
                            profileName = profileName.substring(0,maxLength);
                        }
                        // The dialog is removed only after the profile has been written, so a
                        // failed lookup leaves it on screen.
                        Main.instance.createProfile(profileRequestID, profileName);   
                        Main.this.removeDialog(Main.DIALOG_ID_CREATE_PROFILE);
                    }
                }
            });
	           
        	break;
    	case DIALOG_ID_FINISH_GAME:
    		Playfield.getPlayfield().createFinalDialog((InfecctDialog)d);
    		break;
    	}
    }
    
    public void setProfileLayout(int visibility)
    {
        // Needs the profiles screen to be showing, since every id here is looked up on it.
        findViewById(R.id.textsolved).setVisibility(visibility);
        findViewById(R.id.texttotal).setVisibility(visibility);
        findViewById(R.id.texttotalscore).setVisibility(visibility);
        findViewById(R.id.texttotaltime).setVisibility(visibility);
        findViewById(R.id.textunsolved).setVisibility(visibility);
        findViewById(R.id.totalscorelabel).setVisibility(visibility);
        findViewById(R.id.challengelabel).setVisibility(visibility);
        findViewById(R.id.solvedlabel).setVisibility(visibility);
        findViewById(R.id.unsolvedlabel).setVisibility(visibility);
        findViewById(R.id.totallabel).setVisibility(visibility);
        findViewById(R.id.totaltimelabel).setVisibility(visibility);
    }
    
    public static int getActiveProfile()
    {
        // Stays 0 when no active-profile store exists, when the stored value is not a known code,
        // or when reading fails.
        int resID = 0;

        try
        {
            if(Util.doesRecordStoreExist(RS_ACTIVE_PROFILE))
            {
                DataInputStream in = Util.readRecordStore(RS_ACTIVE_PROFILE);
    
                resID = in.readInt();
                
                in.close();
                
                // Only the low 16 bits of the stored int are compared: codes 11 to 14 map to the
                // four profile buttons.
                switch(resID & 0x0000FFFF)
                {
                    case 11:
                        resID = R.id.buttonprofile1;
                        break;
                    case 12:
                        resID = R.id.buttonprofile2;
                        break;
                    case 13:
                        resID = R.id.buttonprofile3;
                        break;
                    case 14:
                        resID = R.id.buttonprofile4;
                        break;
                    default:
                        resID = 0;
                        break;
                }
            }
        }
        catch(IOException ex)
        {
            Logger.getLogger(ProfileView.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        return resID;
    }
    
    public static void writeActiveProfile( int activeProfileId ) {
        // Writes a single int to the store, which getActiveProfile reads back.
        DataOutputStream out = Util.writeRecordStore(RS_ACTIVE_PROFILE);
        try {
            out.writeInt(activeProfileId);
            Util.flushRecordStore();
            out.close();
        }
        catch (IOException e) {
            Log.e("Main", "CreateProfile()", e);
        }
    }
    
    public static void deleteRouteRS(int profile) {
        // Deletes each store in the profile's inclusive route range. Any other id deletes nothing.
        switch(profile) {
            case R.id.buttonprofile1:
                for (int i = RS_SAVE_ROUTE_01_P1; i <= RS_SAVE_ROUTE_01_P38; i++)
                    Util.deleteRecordStore(i);
                break;
            case R.id.buttonprofile2:
                for (int i = RS_SAVE_ROUTE_02_P1; i <= RS_SAVE_ROUTE_02_P38; i++)
                    Util.deleteRecordStore(i);
                break;
            case R.id.buttonprofile3:
                for (int i = RS_SAVE_ROUTE_03_P1; i <= RS_SAVE_ROUTE_03_P38; i++) 
                    Util.deleteRecordStore(i);
                break;
            case R.id.buttonprofile4:
                for (int i = RS_SAVE_ROUTE_04_P1; i <= RS_SAVE_ROUTE_04_P38; i++) 
                    Util.deleteRecordStore(i);
                break;
        }
    }
    /**
     * record store id holding the route page of a challenge for a profile
     * @param profile profile button id
     * @param challenge challenge index
     * @return record store id, 0 for an unknown profile
     */
    public static int getRouteRSId(int profile, int challenge) {
        // Each record store holds a page of 8 challenges, and the profile chooses a base. For
        // example, challenge 17 in profile 1 gives 17/8+1 = 3, plus 9, which is 12. Profile 1
        // pages run from 10 to 47 for challenges 0 to 303, and each later base is 38 higher, so
        // the four ranges of 38 ids do not overlap.
        int datanr = challenge/8 + 1;

        switch(profile) {
            case R.id.buttonprofile1:
                datanr += 9;
                break;
            case R.id.buttonprofile2:
                datanr += 47;
                break;
            case R.id.buttonprofile3:
                datanr += 85;
                break;
            case R.id.buttonprofile4:
                datanr += 123;
                break;
            default:
                datanr = 0;
                break;
        }
        return datanr;
    }

    public void createProfile(int requestCode, String profileName)
    {
    	DataOutputStream out;
    	
    	// The request code picks the action. The four profile buttons create that slot and refresh
    	// the profiles screen. The profiles and buttonPlay codes create slot 1 without touching
    	// that screen. The renameprofile code renames the active profile.
    	switch(requestCode)
    	{
    	case R.id.buttonprofile1:

    		//show profile data on menu
    		setProfileLayout(View.VISIBLE);
    		//set profile data at rms
            try
            {
                // An existing name store is deleted first so that the new record replaces it. The
                // record is an int, 0 for a new profile, followed by the name bytes in the
                // platform default charset. The rename case reads that int back.
                if(Util.doesRecordStoreExist(RS_PROFILE_NAME_01))
                {
                	Util.deleteRecordStore(RS_PROFILE_NAME_01);
                }

                out = Util.writeRecordStore(RS_PROFILE_NAME_01); 
                out.writeInt(0);
                out.write(profileName.getBytes());


                Util.flushRecordStore();
                // Challenge statistics are reset here. After that the first route map set is
                // initialised, the starting levels are unlocked, and the result is stored in this
                // slot's save game.
                GameData.initChallengeStatistic();
                out.close();
            }
            catch (Exception e)
            {
                Log.e("Main", "createProfile()", e);
            }

            //initialize map statistic for the first route
            GameData.initRouteMapSet(0, GameData.challenge_count);


            //flag the initially unlocked levels
            for (short i = 0; i < GameData.UNLOCKED_LEVELS; i++)
            {
                // Setting UNLOCKED to 1 marks the map unlocked. It must follow initRouteMapSet(0,
                // ...), which resets the statistic, and precede storeSaveGame, which writes it.
                GameData.mapStatistic[i].setElementAt(new Byte((byte)1), GameData.UNLOCKED);
            } 

            //store to rms
            GameData.storeSaveGame(RS_SAVEGAME_01); 

    		//initialize route data too
    		for(int i = 0; i < 38; i++)
    		{
    			// Each of the 38 route pages is reset and stored. i*8 is the first challenge of
    			// page i, so getRouteRSId gives ids 10 to 47 for profile 1.
    			GameData.initRouteMapSet(i,GameData.challenge_count);
    			GameData.storeSaveGame(getRouteRSId(R.id.buttonprofile1, i * 8));
    		}
            // The new profile becomes the active one before the screen is updated, so the
            // active-profile store and the shown profile agree.
            writeActiveProfile(requestCode);
            ((Button)findViewById(requestCode)).setText(profileName);
            findViewById(requestCode).setTag("+");
            ((TextView)findViewById(R.id.texttotalscore)).setText(String.valueOf(0));
            ((TextView)findViewById(R.id.textsolved)).setText(String.valueOf(0));
            ((TextView)findViewById(R.id.textunsolved)).setText(String.valueOf(GameData.challenge_count));
            ((TextView)findViewById(R.id.texttotal)).setText(String.valueOf(GameData.challenge_count));
            ((TextView)findViewById(R.id.texttotaltime)).setText("0:00:00");
            ((TextView)findViewById(R.id.name)).setText(profileName);
            // The profile screen is set to show a fresh profile: zero score, zero solved, all
            // challenges unsolved, zero time, and every stat view visible.
            findViewById(R.id.name).setVisibility(View.VISIBLE);
            findViewById(R.id.totalscorelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.challengelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.solvedlabel).setVisibility(View.VISIBLE);
            findViewById(R.id.unsolvedlabel).setVisibility(View.VISIBLE);
            findViewById(R.id.totallabel).setVisibility(View.VISIBLE);
            findViewById(R.id.totaltimelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotalscore).setVisibility(View.VISIBLE);
            findViewById(R.id.textsolved).setVisibility(View.VISIBLE);
            findViewById(R.id.textunsolved).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotal).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotaltime).setVisibility(View.VISIBLE);
    		break;
    	// Same steps as the first slot, using slot 2's name and save-game stores; its route pages
    	// get ids 48 to 85.
    	case R.id.buttonprofile2:

    		//show profile data on menu
    		setProfileLayout(View.VISIBLE);
    		//set profile data at rms
            try
            {
                if(Util.doesRecordStoreExist(RS_PROFILE_NAME_02))
                {
                	Util.deleteRecordStore(RS_PROFILE_NAME_02);
                }

                out = Util.writeRecordStore(RS_PROFILE_NAME_02);
                out.writeInt(0);
                out.write(profileName.getBytes());
                
                Util.flushRecordStore();
                GameData.initChallengeStatistic();
                out.close();
            }
            catch (Exception e)
            {
                Log.e("Main", "createProfile()", e);
            }
            
            //flag the initially unlocked levels
            for (short i = 0; i < GameData.UNLOCKED_LEVELS; i++)
            {
                // Unlocks the starting levels in the map statistic, which storeSaveGame then
                // writes to slot 2.
                GameData.mapStatistic[i].setElementAt(new Byte((byte)1), GameData.UNLOCKED);
            } 

            //store to rms
            GameData.storeSaveGame(RS_SAVEGAME_02);    
            //initialize route data too
            for (int i = 0; i < 38; i++)
            {
                GameData.initRouteMapSet(i, GameData.challenge_count);
                GameData.storeSaveGame(getRouteRSId(R.id.buttonprofile2, i * 8));
            }
            writeActiveProfile(requestCode);
            ((Button)findViewById(requestCode)).setText(profileName);
            findViewById(requestCode).setTag("+");
            ((TextView)findViewById(R.id.texttotalscore)).setText(String.valueOf(0));
            ((TextView)findViewById(R.id.textsolved)).setText(String.valueOf(0));
            ((TextView)findViewById(R.id.textunsolved)).setText(String.valueOf(GameData.challenge_count));
            ((TextView)findViewById(R.id.texttotal)).setText(String.valueOf(GameData.challenge_count));
            ((TextView)findViewById(R.id.texttotaltime)).setText("0:00:00");
            ((TextView)findViewById(R.id.name)).setText(profileName);
            findViewById(R.id.name).setVisibility(View.VISIBLE);
            findViewById(R.id.totalscorelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.challengelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.solvedlabel).setVisibility(View.VISIBLE);
            findViewById(R.id.unsolvedlabel).setVisibility(View.VISIBLE);
            findViewById(R.id.totallabel).setVisibility(View.VISIBLE);
            findViewById(R.id.totaltimelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotalscore).setVisibility(View.VISIBLE);
            findViewById(R.id.textsolved).setVisibility(View.VISIBLE);
            findViewById(R.id.textunsolved).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotal).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotaltime).setVisibility(View.VISIBLE);
    		break;
    	// Same steps as the first slot, using slot 3's stores; its route pages get ids 86 to 123.
    	case R.id.buttonprofile3:

    		//show profile data on menu
    		setProfileLayout(View.VISIBLE);
    		//set profile data at rms
            try
            {
                if(Util.doesRecordStoreExist(RS_PROFILE_NAME_03))
                {
                    Util.deleteRecordStore(RS_PROFILE_NAME_03);
                }

                out = Util.writeRecordStore(RS_PROFILE_NAME_03); 

                out.writeInt(0);
                out.write(profileName.getBytes());
                GameData.initChallengeStatistic();
                Util.flushRecordStore();
                out.close();
            }
            catch (Exception e)
            {
                Log.e("Main", "createProfile", e);
            }

            //initialize map statistic for the first route
            GameData.initRouteMapSet(0, GameData.challenge_count);


            //flag the initially unlocked levels
            for (short i = 0; i < GameData.UNLOCKED_LEVELS; i++)
            {
                GameData.mapStatistic[i].setElementAt(new Byte((byte)1), GameData.UNLOCKED);
            } 

            //store to rms
            GameData.storeSaveGame(RS_SAVEGAME_03); 
    		//initialize route data too
    		for(int i = 0; i < 38; i++)
    		{
    			GameData.initRouteMapSet(i,GameData.challenge_count);
    			GameData.storeSaveGame(getRouteRSId(R.id.buttonprofile3, i * 8));
    		}
            writeActiveProfile(requestCode);
            ((Button)findViewById(requestCode)).setText(profileName);
            findViewById(requestCode).setTag("+");
            ((TextView)findViewById(R.id.texttotalscore)).setText(String.valueOf(0));
            ((TextView)findViewById(R.id.textsolved)).setText(String.valueOf(0));
            ((TextView)findViewById(R.id.textunsolved)).setText(String.valueOf(GameData.challenge_count));
            ((TextView)findViewById(R.id.texttotal)).setText(String.valueOf(GameData.challenge_count));
            ((TextView)findViewById(R.id.texttotaltime)).setText("0:00:00");
            ((TextView)findViewById(R.id.name)).setText(profileName);
            findViewById(R.id.name).setVisibility(View.VISIBLE);
            findViewById(R.id.totalscorelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.challengelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.solvedlabel).setVisibility(View.VISIBLE);
            findViewById(R.id.unsolvedlabel).setVisibility(View.VISIBLE);
            findViewById(R.id.totallabel).setVisibility(View.VISIBLE);
            findViewById(R.id.totaltimelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotalscore).setVisibility(View.VISIBLE);
            findViewById(R.id.textsolved).setVisibility(View.VISIBLE);
            findViewById(R.id.textunsolved).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotal).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotaltime).setVisibility(View.VISIBLE);
    		break;
    	// Same steps as the first slot, using slot 4's stores; its route pages get ids 124 to 161.
    	case R.id.buttonprofile4:

    		//show profile data on menu
    		setProfileLayout(View.VISIBLE);
    		//set profile data at rms
            try
            {
                if(Util.doesRecordStoreExist(RS_PROFILE_NAME_04))
                {
                   Util.deleteRecordStore(RS_PROFILE_NAME_04);
                }

                out = Util.writeRecordStore(RS_PROFILE_NAME_04);
                out.writeInt(0);
                out.write(profileName.getBytes());
                GameData.initChallengeStatistic();
                Util.flushRecordStore();
                out.close();
            }
            catch (Exception e)
            {
                Log.e("Main", "createProfile", e);
            }

            //initialize map statistic for the first route
            GameData.initRouteMapSet(0, GameData.challenge_count);


            //flag the initially unlocked levels
            for (short i = 0; i < GameData.UNLOCKED_LEVELS; i++)
            {
                GameData.mapStatistic[i].setElementAt(new Byte((byte)1), GameData.UNLOCKED);
            } 

            //store to rms
            GameData.storeSaveGame(RS_SAVEGAME_04); 
    		//initialize route data too
    		for(int i = 0; i < 38; i++)
    		{
    			GameData.initRouteMapSet(i,GameData.challenge_count);
    			GameData.storeSaveGame(getRouteRSId(R.id.buttonprofile4,i * 8));
    		}
            writeActiveProfile(requestCode);
            ((Button)findViewById(requestCode)).setText(profileName);
            findViewById(requestCode).setTag("+");
            ((TextView)findViewById(R.id.texttotalscore)).setText(String.valueOf(0));
            ((TextView)findViewById(R.id.textsolved)).setText(String.valueOf(0));
            ((TextView)findViewById(R.id.textunsolved)).setText(String.valueOf(GameData.challenge_count));
            ((TextView)findViewById(R.id.texttotal)).setText(String.valueOf(GameData.challenge_count));
            ((TextView)findViewById(R.id.texttotaltime)).setText("0:00:00");
            ((TextView)findViewById(R.id.name)).setText(profileName);
            findViewById(R.id.name).setVisibility(View.VISIBLE);
            findViewById(R.id.totalscorelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.challengelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.solvedlabel).setVisibility(View.VISIBLE);
            findViewById(R.id.unsolvedlabel).setVisibility(View.VISIBLE);
            findViewById(R.id.totallabel).setVisibility(View.VISIBLE);
            findViewById(R.id.totaltimelabel).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotalscore).setVisibility(View.VISIBLE);
            findViewById(R.id.textsolved).setVisibility(View.VISIBLE);
            findViewById(R.id.textunsolved).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotal).setVisibility(View.VISIBLE);
            findViewById(R.id.texttotaltime).setVisibility(View.VISIBLE);
    		break;
    	// Writes slot 1's name store without deleting the old one first and without updating any
    	// profile view. It then makes slot 1 active and switches to the profiles menu.
    	case R.id.profiles:
            try
            {
                out = Util.writeRecordStore(RS_PROFILE_NAME_01);
                out.writeInt(0);
                out.write(profileName.getBytes());
                Util.flushRecordStore();
                GameData.initChallengeStatistic();
                out.close();
            }
            catch (Exception e)
            {
                Log.e("Main", "CreateProfile()", e);
            }

            //initialize map statistic for the first route
            GameData.initRouteMapSet(0, GameData.challenge_count);

            //flag the initially unlocked levels
            for (short i = 0; i < GameData.UNLOCKED_LEVELS; i++)
            {
                GameData.mapStatistic[i].setElementAt(new Byte((byte)1), GameData.UNLOCKED);
            } 

            //store to rms
            GameData.storeSaveGame(RS_SAVEGAME_01); 

            //initialize route data too
            for (int i = 0; i < 38; i++)
            {
                GameData.initRouteMapSet(i, GameData.challenge_count);
                GameData.storeSaveGame(getRouteRSId(R.id.buttonprofile1, i * 8));
            }

    		writeActiveProfile(R.id.buttonprofile1);
    		Menu.setMenuState(R.layout.menu_profiles);
    		break;
    	case R.id.renameprofile:
    		// Renames whichever profile getActiveProfile reports. profileRS stays 0 when none is
    		// active.
    		int profile = getActiveProfile();
    		
    		int profileRS = 0;
    		switch(profile) {
    		
        	case R.id.buttonprofile1:
        		profileRS = RS_PROFILE_NAME_01;
        		break;
        	case R.id.buttonprofile2:
        		profileRS = RS_PROFILE_NAME_02;
        		break;
        	case R.id.buttonprofile3:
        		profileRS = RS_PROFILE_NAME_03;
        		break;
        	case R.id.buttonprofile4:
        		profileRS = RS_PROFILE_NAME_04;
        		break;
        	}
        	//copy data, delete RS, write data with new name
        
        	try
        	{
        		DataInputStream in = Util.readRecordStore(profileRS);
        		// The leading int is read and written back unchanged, so only the name part of the
        		// record changes.
        		int lastPage = in.readInt();
        		in.close();

        		//delete former profile data
        		Util.deleteRecordStore(profileRS);
        		
        		//write profile with the new name
        		out = Util.writeRecordStore(profileRS);
        		out.writeInt(lastPage);
        		out.write(profileName.getBytes());
        		out.close();
        		
        		Util.flushRecordStore();
        	}
        	catch (IOException e)
        	{
        		Log.e("Main", "createProfile", e);
        	}
    		((Button)findViewById(profile)).setText(profileName);
    		RadioGroup group = (RadioGroup)findViewById(R.id.profile_list);
    		if( group!=null ) {
    			// Clearing the check and then checking the same button again makes the radio group
    			// show the renamed profile as selected.
    			group.clearCheck();
    			group.check(profile);
    		}
    		break;
    		
    	// Sets up slot 1 the same way as the profiles case, then starts the game with the command
    	// stored in the Play button's tag. That tag must parse as an int.
    	case R.id.buttonPlay:


    		try
    		{
    			if(Util.doesRecordStoreExist(RS_PROFILE_NAME_01))
    			{
    				Util.deleteRecordStore(RS_PROFILE_NAME_01);
    			}

    			out = Util.writeRecordStore(RS_PROFILE_NAME_01);
    			out.writeInt(0);
    			out.write(profileName.getBytes());
    			Util.flushRecordStore();
    			GameData.initChallengeStatistic();
    			out.close();
    		}
    		catch (Exception e)
    		{
    			Log.e("Main", "CreateProfile()", e);
    		}

    		//initialize map statistic for the first route
    		GameData.initRouteMapSet(0, GameData.challenge_count);

    		//flag the initially unlocked levels
    		for (short i = 0; i < GameData.UNLOCKED_LEVELS; i++)
    		{
    			GameData.mapStatistic[i].setElementAt(new Byte((byte)1), GameData.UNLOCKED);
    		} 

    		//store to rms
    		GameData.storeSaveGame(RS_SAVEGAME_01); 

    		//initialize route data too
    		for (int i = 0; i < 38; i++)
    		{
    			GameData.initRouteMapSet(i, GameData.challenge_count);
    			GameData.storeSaveGame(getRouteRSId(R.id.buttonprofile1, i * 8));
    		}

    		writeActiveProfile(R.id.buttonprofile1);
    		View button = this.findViewById(R.id.buttonPlay);
    		if( button != null ) {
    			Game.onCommand(Integer.parseInt((String)button.getTag()),0);
    		}
    		break;
    	}
    }
    
    public void deleteHighscore() {
        // When record store 162 exists, it is deleted and the highscore screen switches to its
        // empty text, hiding the name list, the score list and the delete button.
        if (Util.doesRecordStoreExist(162))
        {
            Util.deleteRecordStore(162);
            findViewById(R.id.highscoretext).setVisibility(View.VISIBLE);
            findViewById(R.id.higscorenames).setVisibility(View.INVISIBLE);
            findViewById(R.id.higscorescores).setVisibility(View.INVISIBLE);
            findViewById(R.id.deleteHighscore).setVisibility(View.INVISIBLE);
        }
    }
    
   	public static void loadOptions() {
		// Options live in a private file named by the app name with Options appended.
		// Try-with-resources closes the file.
		try (FileInputStream fis = instance.openFileInput(instance.getResources()
					.getString(R.string.T_APPNAME) + "Options")) {
			DataInputStream in = new DataInputStream(fis);
			// Fields are read in the order saveOptions writes them: a boolean, then an int.
			HG.vibraActive = in.readBoolean();
			HG.languageID = in.readInt();
		} catch (Exception e) {
			// Any failure, such as a missing file on first run, falls back to vibration on and
			// language -1. setLanguage turns -1 into English.
			HG.vibraActive = true;
			HG.languageID = -1;
		}
	}

	public static void saveOptions() {
		try (FileOutputStream fos = instance.openFileOutput(instance.getResources()
					.getString(R.string.T_APPNAME) + "Options", Context.MODE_PRIVATE)) {
			// Writes the same two fields in the order loadOptions reads them; changing one order
			// without the other misreads the file. Failures are ignored.
			DataOutputStream out = new DataOutputStream(fos);
			out.writeBoolean(HG.vibraActive);
			out.writeInt(HG.languageID);
		} catch (Exception e) {
		}
	}
	
	public static void checkLocale() {
		// Reapplies the stored language only when a locale has been set and the default locale now
		// differs from it, for instance after the system changed it.
		if( instance.currentLocale!=null && !Locale.getDefault().toString().equals( instance.currentLocale.toString()) )
			setLanguage(HG.languageID);
	}
    
	public static void setLanguage(int id) {

		Log.i("Lng", "Set Language: "+id);
		
		// Only id 9 (the Russian row of LanguageListAdapter) selects Russian. Every other id,
		// including -1 from loadOptions, becomes English and is stored as 0.
		switch(id) {
		case 9:
			instance.currentLocale = new Locale("ru");
			break;
		default:
			id = 0;
			instance.currentLocale = Locale.ENGLISH;
			break;
		}
		// Both the JVM default locale and the resource configuration are updated, so layouts
		// inflated afterwards and Locale.getDefault agree. Locale.getDefault is the value
		// checkLocale compares against.
		Locale.setDefault(instance.currentLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = instance.currentLocale;
        instance.getBaseContext().getResources().updateConfiguration(config, null);
        
        HG.languageID = id;
	
        System.gc();
        System.runFinalization();
        System.gc();
        
        // Every call saves the options, including the id normalised to 0 for anything other than
        // 9.
        saveOptions();
    }
    

}
