/*
 * Runs the drawing surface and game loop of a tile-route puzzle. A SurfaceView owns an InfecctGame
 * thread that, about every 30 ms, turns queued tile taps into route moves, advances the finish and
 * solution animations, and redraws a cached board with the route on top. Touch and key handlers on
 * the UI thread only translate input into tile points pushed onto the tiles vector; the thread
 * drains that vector and calls enterTile and nextField, which edit the route arrays and the
 * selector held in static GameData fields. Screen flow is a state machine in setPlayfieldState:
 * NONE becomes OPEN_DOORS on the first frame, the gate animation leads to the replay check and
 * INGAME, and a finished or solved level passes through its animation to TAP_TO_CONTINUE and then
 * a result dialog, whose listeners issue playfield commands. Commands that leave the level are
 * deferred: closeDoors stores them, the end of the gate close animation arms a frame counter, and
 * the loop runs the command two frames later.
 */
package com.hg.infecct.game;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.hg.android.mg.MoreGames;
import com.hg.infecct.AdListener;
import com.hg.infecct.Config;
import com.hg.infecct.HG;
import com.hg.infecct.Main;
import com.hg.infecct.R;
import com.hg.infecct.canvas.MyViewgroup;
import com.hg.infecct.menu.Menu;
import com.hg.infecct.util.Gfx;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Playfield extends SurfaceView implements SurfaceHolder.Callback{

        /**
         * Direction codes passed to moveCursor, which turns NORTH and SOUTH into a y step of minus
         * or plus one and EAST and WEST into an x step of plus or minus one.
         */
        public static final int DIR_NORTH = 0;
		public static final int DIR_EAST = 1;
		public static final int DIR_SOUTH = 2;
        public static final int DIR_WEST = 3;

        /**
         * Challenges are grouped into pages of this size; isNextPageUnlockable, unlockLevels and
         * the profile header written on close all divide the challenge index by it, so challenge
         * 19 lies on page 2.
         */
        public static final byte NUMBER_OF_CHALLENGE_PER_PAGE        = 8;
        /**
         * Solved-level count at which the TAP_TO_CONTINUE handling saves a high score and marks
         * the game finished.
         */
        public static final int  NUMBER_OF_LEVEL_TO_END             = 300;

        /**
         * Ten undo effect frames cut from the undo_fx sheet by the first InfecctGame constructor
         * and kept for later game screens, since the build is skipped while the array is non-null.
         */
        public static Bitmap mUndoFrames[] = null;
        public static Bitmap[] selector;
        /**
         * Cached copy of one stone sheet tile, built once by createCache in unscaled stone units
         * and drawn under each route cell that lies on an empty field.
         */
        public static Bitmap selectedTile;
        /**
         * Counts level completions since the process started; from the third one on, each
         * completion asks MoreGames for a notification.
         */
        private static int mapsPlayedThisSession = 0;
        /**
         * Canvas-sized opaque background holding the stone backdrop and map tiles; createCache
         * allocates it once and later clears and redraws it, and doDraw copies it first on each
         * frame.
         */
        private static Bitmap bgCache = null;
        /**
         * Set whenever the board must be rebuilt, as on a new level, a new surface size or
         * initialize; doDraw then calls createCache, which clears it again.
         */
        public static boolean mInvalidatePlayfield = true;
        
        /**
         * Whole seconds spent on the current level, loaded from the saved statistics and advanced
         * by the run loop; it feeds the on-screen timer, the stored game time and the time bonus.
         */
        public int secondsPlayed = 0;
        /**
         * Set by the FINISH_ANIMATION state so doDraw adds the end-of-level decoration, and read
         * by saveChallenge to tell a level the player finished from a progress save.
         */
        public boolean levelfinishedFlag = false;
        /**
         * Set when the solution animation starts; doDraw then draws the answer route instead of
         * the player's, and saveChallenge records a score of 0.
         */
        public boolean levelSolveFlag = false;
        /**
         * True while a solved level is played again: the run loop stops counting time,
         * saveChallenge writes only the route record, and the result dialog uses its replay form.
         */
        public boolean levelReplayFlag = false;
    
    /** The thread that actually draws the animation */
    public InfecctGame mThread;
    public PlayfieldClickListener lstnr;
    private long lastKeyPress; //time of last set key Press
    // cooldown until a repeated key press is accepted
    private long keypressCooldown;
    /**
     * Read by the field initializers while the view is still being constructed, before layout has
     * positioned it; the values are only handed to the InfecctGame constructor, which keeps them
     * as mCanvasOffsetX and mCanvasOffsetY.
     */
    public int offsetX = getLeft();
    public int offsetY = getTop();
    /**
     * Handles the in-game buttons (back, help, sound, vibration and the drag control area) by
     * forwarding each to the game thread or to Main.
     */
    public class PlayfieldClickListener implements View.OnClickListener {
        
        private InfecctGame mParent;
        
        public PlayfieldClickListener(InfecctGame parent) {
            mParent = parent;
        }
        
        @Override
        public void onClick(View v) {
        	// Taps are dropped while the gates are still shown, while an undo tap waits to be
        	// processed, or outside INGAME, so no button acts during transitions, animations or
        	// dialogs.
        	if (mParent.doorsVisible==true || mParent.undoFlag==true || mParent.playfieldState!=InfecctGame.PLAYFIELD_STATE_INGAME)
        		return;
        	Main.instance.buttonFeedback(v);
        	int viewID = v.getId();
        	switch (viewID)
        	{
	        	case R.id.backbutton:
	        		// Back is ignored while HG reports game state 7 or 8; otherwise it goes
	        		// through SAVE_AND_CLOSE, which closes the gates first and saves once they are
	        		// shut.
	        		if (HG.getGameState()!=7 && HG.getGameState()!=8)
	        			mParent.onPlayfieldCommand(InfecctGame.PLAYFIELD_COMMAND_SAVE_AND_CLOSE_GAME);
	        		break;
	        	case R.id.ingamehelpbutton:
	        		// The solution dialog is shown for levels not yet solved and its replay form
	        		// for solved levels.
	        		if(GameData.getSolvedLevel()==0)
	        			Main.instance.showDialog(Main.DIALOG_ID_SHOW_SOLUTION);
	        		else
	        			Main.instance.showDialog(Main.DIALOG_ID_SHOW_SOLUTION_REPLAY);
	        		break;
        		case R.id.ingamesoundbutton:
    	            // Toggling sound flips the shared Sound flag, starts or stops playback and
    	            // swaps the button icon to match.
    	            if (Sound.soundsActive) {
    	                Sound.soundsActive = false;
    	                Sound.stopSounds();
    	    			((ImageButton)v).setImageResource(R.drawable.soundbuttonoff);
    	            } else {
    	                Sound.soundsActive = true;
    	                Sound.startSounds();
    	    			((ImageButton)v).setImageResource(R.drawable.soundbuttonon);
    	            }
        			break;
        		case R.id.ingamevibrabutton:
    	            // The vibration flag is flipped, the icon swapped, and the options stored
    	            // through Main.saveOptions so the choice is kept.
    	            if (HG.vibraActive) {
    	                HG.vibraActive = false;
    	    			((ImageButton)v).setImageResource(R.drawable.button_vibra_off);
    	            } else {
    	                HG.vibraActive = true;
    	    			((ImageButton)v).setImageResource(R.drawable.button_vibra_on);
    	            }
    	            Main.saveOptions();
        			break;
        		// The drag control area has no game action of its own; Main.handleDragArea deals
        		// with it.
        		case R.id.gamescreen_control_area_drag:
        			Main.instance.handleDragArea();
        			break;
        	}
        }
    }
    /**
     * Receives the end of the gate and tap-hint animations and moves the game thread on: opened
     * gates unlock input, closed gates arm the deferred command, and the hint animations start the
     * hint timer or hide the hint.
     */
    class GateAnimationListener implements Animation.AnimationListener {
    	
    	public static final int GATE_ANIMATION_TYPE_OPEN = 0;
    	public static final int GATE_ANIMATION_TYPE_CLOSE = 1;
    	public static final int TAP_ANIMATION_IN = 2;
    	public static final int TAP_ANIMATION_OUT = 3;
    	/**
    	 * One of the four type constants above, fixed at construction; it selects which branch of
    	 * onAnimationEnd runs.
    	 */
    	private int mAnimationType;
    	private InfecctGame mParent;
    	
    	public GateAnimationListener(int AnimationType, InfecctGame parent) {
    		mAnimationType = AnimationType;
    		mParent = parent;
    	}
    	
    	public void onAnimationEnd(Animation animation) {
    		// Cleared first for every type so a stale count cannot fire a command; only the close
    		// branch re-arms it.
    		mParent.requestDoorCommand = -1;
    		if (mAnimationType==GATE_ANIMATION_TYPE_OPEN) {
    			// Opening finished: the gates are hidden, doorsVisible is cleared so taps reach
    			// checkField, the buttons are enabled, and the level moves to the replay check,
    			// which either shows the replay dialog or enters INGAME directly.
    			View parent = mParent.mCurrentView.getRootView();
    			parent.findViewById(R.id.leftGate).setVisibility(View.INVISIBLE);
    			parent.findViewById(R.id.rightGate).setVisibility(View.INVISIBLE);
    			mParent.doorsVisible = false;
    			parent.findViewById(R.id.backbutton).setClickable(true);
    			parent.findViewById(R.id.ingamehelpbutton).setClickable(true);
    			if (parent.findViewById(R.id.ingamesoundbutton)!=null)
    				parent.findViewById(R.id.ingamesoundbutton).setClickable(true);
    			if (parent.findViewById(R.id.ingamevibrabutton)!=null)
    				parent.findViewById(R.id.ingamevibrabutton).setClickable(true);
    			mParent.setPlayfieldState(InfecctGame.PLAYFIELD_STATE_DIALOG_REPLAY_LEVEL);
    		} else if (mAnimationType==GATE_ANIMATION_TYPE_CLOSE) {
    			// Arming at 0 lets doDraw count frames; once the count reaches 2 the run loop
    			// executes closeDoorCommand, so the command runs after the gates are fully shut
    			// and two more frames have been drawn.
    			if (mParent.closeDoorCommand >= 0)
    				mParent.requestDoorCommand = 0;
    		} else if (mAnimationType==TAP_ANIMATION_IN) {
    			// The fade-in finished, so hintTime starts at 0 and the run loop adds elapsed
    			// milliseconds to it from now on.
    			mParent.hintTime = 0;
    		} else if (mAnimationType==TAP_ANIMATION_OUT) {
				// After the fade-out the hint view is hidden so it no longer covers the board.
				mParent.mCurrentView.getRootView().findViewById(R.id.gamescreen_tap_hint).setVisibility(View.INVISIBLE);
    		}
    	}
    	
        public void onAnimationRepeat(Animation animation) {
        }
        
        public void onAnimationStart(Animation animation) {
        }
    }
    /**
     * Handles the buttons of the replay, solution, result and finish dialogs; each branch removes
     * the dialog first and drops mOwner, so a second click after removal returns at the null
     * check.
     */
    public class PlayfieldDialogClickListener implements View.OnClickListener {
        
        private InfecctGame mParent;
        private InfecctDialog mOwner;
        
        public PlayfieldDialogClickListener(InfecctGame parent, InfecctDialog owner) {
            mParent = parent;
            mOwner  = owner;
        }
        
        @Override
        public void onClick(View v) {
           	if(mOwner==null)
        		return;
           		
			Main.instance.buttonFeedback(v);
        	int viewID = v.getId();
        	switch (viewID)
        	{
        		// The finish dialog's OK closes the gates and then returns to the main menu.
        		case R.id.game_finished_ok:
    				Main.instance.removeDialog(mOwner.mDialogID);
    				mOwner=null;
    				System.gc();
    				mParent.closeDoors(mParent.PLAYFIELD_COMMAND_CLOSE_TO_MAIN);
        			break;
	        	// Replay OK starts playing the solved level again; levelReplayFlag was already set
	        	// when the replay dialog was shown.
	        	case R.id.replay_level_ok:
	        		Main.instance.removeDialog(mOwner.mDialogID);
    				mOwner=null;
    				System.gc();
	        		mParent.setPlayfieldState(InfecctGame.PLAYFIELD_STATE_INGAME);
	        		break;
                // Accepting the solution switches to SOLVE_ANIMATION, whose setup resets
                // selectorMoveCounter so the run loop replays the answer from its first step.
                case R.id.show_solution_ok:
	        		Main.instance.removeDialog(mOwner.mDialogID);
    				mOwner=null;
    				System.gc();
                    mParent.setPlayfieldState(InfecctGame.PLAYFIELD_STATE_SOLVE_ANIMATION);
	        		break;
	        	// Declining the replay saves progress and leaves through the gates to level
	        	// selection.
	        	case R.id.replay_level_back:
	        		Main.instance.removeDialog(mOwner.mDialogID);
    				mOwner=null;
    				System.gc();
	        		mParent.onPlayfieldCommand(InfecctGame.PLAYFIELD_COMMAND_SAVE_AND_CLOSE_GAME);
	        		break;
                // Dismissing the solution offer only removes the dialog; the level stays in its
                // current state.
                case R.id.show_solution_back:
	        		Main.instance.removeDialog(mOwner.mDialogID);
    				mOwner=null;
    				System.gc();
	        		break;
	        	// Back on the result dialog closes the gates and then runs CLOSE_GAME, which
	        	// stores the current page in the profile record and opens level selection.
	        	case R.id.result_dialog_back:
	        		Main.instance.removeDialog(mOwner.mDialogID);
	        		mOwner=null;
    				System.gc();
	        		mParent.closeDoors(mParent.PLAYFIELD_COMMAND_CLOSE_GAME);
	        		break;
	        	case R.id.result_dialog_next:
	        		Main.instance.removeDialog(mOwner.mDialogID);
	        		mOwner=null;
    				System.gc();
	        		// Next shows the finish dialog once the game is finished; on the last
	        		// challenge of the list it returns to level selection, since there is no next
	        		// level; otherwise it sends ENTER_NEXT_LEVEL, which itself first closes the
	        		// gates. Example: with 40 challenges, curChallenge 39 gives 39 + 1 == 40, so
	        		// the gates close to level selection.
	        		if(mParent.gameFinishedFlag==true) {
	        			mParent.onPlayfieldCommand(InfecctGame.PLAYFIELD_COMMAND_FINISH_GAME);
	        		}
	        		else if(GameData.curChallenge+1 == GameData.challenge_count)
	       				mParent.closeDoors(mParent.PLAYFIELD_COMMAND_CLOSE_GAME);
	       			else
	       				mParent.onPlayfieldCommand(InfecctGame.PLAYFIELD_COMMAND_ENTER_NEXT_LEVEL);
	               break;
        	}
        }
    }
    /**
     * Back-key handler for the replay, result and finish dialogs; mDialogID is the id it was
     * registered with, and it selects the command run after the dialog is removed.
     */
    public class PlayfieldDialogKeyListener implements DialogInterface.OnKeyListener {
        
        private InfecctGame mParent;
        private InfecctDialog mOwner;
        private int mDialogID;
        
        public PlayfieldDialogKeyListener(InfecctGame parent, InfecctDialog owner, int DialogID) {
            mParent = parent;
            mOwner  = owner;
            mDialogID = DialogID;
        }

		public boolean onKey(DialogInterface dialogInterface, int keyCode,
				KeyEvent evt) {
			// Back closes the dialog. The replay, result and result-replay dialogs end the game or
			// close to level selection, and the finish dialog closes to the main menu.
			if( evt.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				Main.instance.removeDialog(mOwner.mDialogID);
				switch(mDialogID) {
				case Main.DIALOG_ID_REPLAY_LEVEL:
				case Main.DIALOG_ID_SHOW_RESULT_SCREEN:
				case Main.DIALOG_ID_SHOW_RESULT_REPLAY:
				if(mParent.gameFinishedFlag==true) 
					mParent.onPlayfieldCommand(mParent.PLAYFIELD_COMMAND_FINISH_GAME);
				else
					mParent.closeDoors(mParent.PLAYFIELD_COMMAND_CLOSE_GAME);
					break;
				case Main.DIALOG_ID_FINISH_GAME:
					mParent.closeDoors(mParent.PLAYFIELD_COMMAND_CLOSE_TO_MAIN);
					break;

				}
				// Returning true marks the back key as consumed; every other key returns false and
				// keeps the dialog's default handling.
				return true;
			}
			return false;
		}
    }
        /**
         * Game thread: holds the board geometry, the input queue and the screen state, runs the
         * frame loop, builds the cached board, draws the route and applies the route rules. Many
         * of its public methods are also called from the UI thread.
         */
        public class InfecctGame extends Thread {
                
			
    		/**
    		 * Commands for onPlayfieldCommand; these values are also stored in closeDoorCommand,
    		 * to be run once the gates have closed.
    		 */
    		public static final int PLAYFIELD_COMMAND_SAVE_AND_CLOSE_GAME = 1;
    		public static final int PLAYFIELD_COMMAND_OPEN_DOORS = 2;
    	    public static final int PLAYFIELD_COMMAND_ENTER_NEXT_LEVEL = 3;
    		public static final int PLAYFIELD_COMMAND_CLOSE_GAME = 4;
    		public static final int PLAYFIELD_COMMAND_FINISH_GAME = 11;
    		public static final int PLAYFIELD_COMMAND_CLOSE_TO_MAIN = 10;
    		/**
    		 * Deferred form of SAVE_AND_CLOSE: the public command only closes the gates with this
    		 * value, and when the loop runs it the route is copied, the challenge saved and the
    		 * profile header rewritten.
    		 */
    		public static final int _PLAYFIELD_COMMAND_SAVE_AND_CLOSE_GAME = 100;

    		/**
    		 * Screen states stored in playfieldState; setPlayfieldState performs the entry actions
    		 * of each, and the run loop advances the three that animate frame by frame.
    		 */
    		public static final int PLAYFIELD_STATE_CLOSE_DOORS = 0;
    		public static final int PLAYFIELD_STATE_OPEN_DOORS = 1;
    		public static final int PLAYFIELD_STATE_DIALOG_REPLAY_LEVEL = 2;
    		public static final int PLAYFIELD_STATE_INGAME = 3;
    		public static final int PLAYFIELD_STATE_UNDO_ANIMATION = 4;
    		public static final int PLAYFIELD_STATE_FINISH_ANIMATION = 5;
    		public static final int PLAYFIELD_STATE_DIALOG_RESULT = 8;
    		public static final int PLAYFIELD_STATE_SOLVE_ANIMATION = 6;
    		public static final int PLAYFIELD_STATE_TAP_TO_CONTINUE = 7;
    		public static final int PLAYFIELD_STATE_NONE = 9;
    		
    		/**
    		 * Milliseconds; a tap or key during TAP_TO_CONTINUE sets a running hint timer to this
    		 * value.
    		 */
    		public static final int PLAYFIELD_HINT_DURATION = 2500;
    		
            /**
             * Timer view fetched in initialize; the UI-thread handler writes the formatted time
             * into it.
             */
            private TextView TimerText;
            /**
             * Surface size in pixels, set by setSurfaceSize; doDraw draws nothing while the width
             * is 0.
             */
            public int mCanvasWidth;
            public int mCanvasHeight;
            public int mCanvasOffsetX;
            public int mCanvasOffsetY;

            
                /** Handle to the surface manager object we interact with */
                public SurfaceHolder mSurfaceHolder;
                /**
                 * Factor that fits the largest map into the surface; tiles are drawn in unscaled
                 * stone units and the matrix applies this factor.
                 */
                public float scale;
                public Resources mRes;
                public Playfield mCurrentView;
                /**
                 * Translates to the centred map origin and scales by scale; built in createCache
                 * and applied in doDraw, so route drawing uses stone-unit coordinates.
                 */
                private Matrix matrix;
                
                /**
                 * Filtered paint for scaled bitmap draws; recreated on each createCache.
                 */
                private Paint smoothPaint;
                /**
                 * Whether the loop draws frames; while false the thread waits on its own monitor
                 * until initialize sets it and calls notify.
                 */
                private boolean    mRun = false;

                /**
                 * Tile last queued by checkField, checkUndo, moveCursor or undoLastMove;
                 * checkField compares against it, so dragging inside one tile queues that tile
                 * only once.
                 */
                public int pointX = -1; 

                public int pointY = -1;
                
                /**
                 * Tile under the latest in-game touch, stored even when it lies outside the map.
                 */
                public int clickedX = -1;
                public int clickedY = -1;
                
                
                /**
                 * Pixel offset of the centred map inside the surface, computed in createCache and
                 * subtracted from touch coordinates in onTouchEvent.
                 */
                public int playFieldX = 0;
                
                public int playFieldY = 0;


                /**
                 * Queue of tile points from the input handlers, drained on each INGAME frame under
                 * its own lock; Vector's methods are also synchronized for additions from the UI
                 * thread.
                 */
                private Vector<Point> tiles        = new Vector<Point>(5);
                /**
                 * Read and reset in enterTile to skip one click on a route tile.
                 */
                private boolean       clickFlag    = false;

                /**
                 * Marks the next queued tile as an undo or explicit tap: the first drained point
                 * is passed to enterTile with it, and it is then cleared. While it is set, the
                 * button listener, checkField and moveCursor ignore input.
                 */
                private boolean       undoFlag     = false;

                /**
                 * Set when the required number of levels is solved; result dialogs then offer only
                 * OK, and the click and key listeners lead to the finish dialog.
                 */
                private boolean       gameFinishedFlag = false;
                
                private int           hintTime = -1; 
                /**
                 * True until initialize has fetched the views, reset the level and started the
                 * thread.
                 */
                private boolean       reInit = true;
                /**
                 * True while the gates cover the board; cleared when the opening animation ends
                 * and set again once closing starts. checkField, checkUndo and moveCursor require
                 * it to be false.
                 */
                private boolean       doorsVisible = true;
                /**
                 * Command to run after the gates close, or -1.
                 */
                private int			  closeDoorCommand = -1;
                /**
                 * Frame counter for the deferred command: -1 when idle, set to 0 when closing
                 * ends, raised by each doDraw, and acted on by the loop at 2.
                 */
                private int			  requestDoorCommand = -1;
                /**
                 * Milliseconds gathered toward the next whole second of secondsPlayed.
                 */
                private int			  secPlayed = 0;
                private int           playfieldState; 
                
                
                /**
                 * Stores the surface holder, resources, view and offsets, and on first use slices
                 * the undo effect sheet into the shared mUndoFrames array.
                 */
                public InfecctGame(SurfaceHolder surfaceHolder, Context context, 
                                int offsetX, int offsetY, Playfield view) {
                        mSurfaceHolder = surfaceHolder;
                        mRes = context.getResources();
                        mCurrentView = view;
                        mCanvasOffsetX = offsetX;
                        mCanvasOffsetY = offsetY;
                        
                        if (mUndoFrames==null) {
                    		mUndoFrames = new Bitmap[10];
                    		// The sheet is a grid of 5 columns and 2 rows; frame i takes column i
                    		// % 5 and row i / 5, so frame 7 sits at column 2, row 1, and with a
                    		// 500x200 sheet its source rect is (200,100)-(300,200).
                    		final int framesX = 5;
                    		final int framesY = 2;
                    		Bitmap baseBitmap = BitmapFactory.decodeResource(mRes, R.drawable.undo_fx);
                    		Rect source = new Rect();
                    		Rect dest   = new Rect();
                    		
                    		int undoWidth = baseBitmap.getWidth()/framesX;
                    		int undoHeight= baseBitmap.getHeight()/framesY;
                    		dest.top = 0;
                    		dest.left = 0;
                    		dest.bottom = undoHeight;
                    		dest.right = undoWidth;
                    		
                    		int frameX;
                    		int frameY;

                            for (int i = 0; i < mUndoFrames.length; i++) {
                    			boolean loaded = false;
                    			// Each frame allocation is retried after a garbage collection
                    			// until it succeeds, so construction waits rather than failing on
                    			// a temporary memory shortage.
                    			while (!loaded) {
                    				try {
                    					mUndoFrames[i] = Bitmap.createBitmap( undoWidth,  undoHeight, Bitmap.Config.ARGB_4444 );
                    					mUndoFrames[i].eraseColor( Color.TRANSPARENT );
                    					loaded = true;
                    				} catch (OutOfMemoryError e) {
                    					System.gc();
                    					Log.e(this.getClass().getName() , "too much memory used, try to call gc() and retry to load the bitmap"); 
                    				} 
                    			}
                    			
                                Canvas frameCanvas = new Canvas(mUndoFrames[i]);
                                frameX = i % framesX;
                    			frameY = i / framesX;
                                source.left = undoWidth * frameX;
                                source.top = undoHeight * frameY;
                                source.right = source.left + undoWidth;
                                source.bottom = source.top + undoHeight;
                                frameCanvas.drawBitmap(baseBitmap, source, dest, null);
                            }
                            // The sheet is recycled after all ten frames are copied, since only
                            // the separate frame bitmaps are kept.
                            baseBitmap.recycle();
                            System.gc();
                        }
                    

                }
                
                /**
                 * Drops the timer view, resources and input queue; tiles is left null, so this
                 * must only run when the thread will no longer receive input or draw a frame.
                 */
                public void releaseMemory() {
                	TimerText         = null;
                    mRes = null;
                    tiles.clear();
                    tiles = null;
                }
                
                /**
                 * Called from surfaceCreated: marks the loop as running, performs the one-time
                 * level setup and thread start, requests a board rebuild and wakes a loop parked
                 * in wait.
                 */
                public void initialize() {
                    setRunning(true);
                    if (reInit) {
                        TimerText = ((TextView) mCurrentView.getRootView().findViewById(R.id.timer));
                        setPlayfieldState(PLAYFIELD_STATE_NONE);
                        // The saved game time in milliseconds is element 1 of the challenge's
                        // statistics vector; secondsPlayed continues from it.
                        Time.cur_game_time = (Long) GameData.mapStatistic[GameData.curChallenge].elementAt(1);
                    	secondsPlayed = (int) Time.cur_game_time / 1000;
                        levelfinishedFlag = false;
                        levelSolveFlag = false;
                        hintTime     = -1;
                		// Solved levels show dashes instead of a time.
                		if (GameData.getSolvedLevel()!=0)
                			postTimerUpdate(-1);
                		else
                			postTimerUpdate(secondsPlayed);

                        
                        // Thread.start throws if the thread has already been started; that
                        // exception is swallowed here.
                        try { 
                            start(); 
                        } catch ( Exception e ) {} 
                        reInit = false;
                    }
                    
                    mInvalidatePlayfield = true;
                    
                            // notify needs the thread's own monitor; it wakes the run loop if it
                            // is waiting after a surface was destroyed.
                            synchronized (this) {
                            try { notify(); } catch ( Exception e ) {}
                            return;
                    }
                }


                public void setRunning(boolean b) {
                	mRun = b;
                }
                
                /**
                 * Picks the smaller of the width and height ratios so the largest map fits both
                 * ways. Example: a 480x320 surface and a maximum map of 640x480 stone pixels give
                 * 0.75 and about 0.667, so scale is 0.667 and a 32-pixel stone becomes 21 pixels.
                 */
                public void setSurfaceSize(int width, int height) {
                    // synchronized to make sure these all change atomically
                    synchronized (mSurfaceHolder) {
                    	mCanvasWidth = width;
                    	mCanvasHeight = height;
                    	mInvalidatePlayfield = true;
                    	float scaleX = (float)mCanvasWidth / (GameData.MAX_MAP_WIDTH * GameData.stoneWidth);
                    	float scaleY = (float)mCanvasHeight / (GameData.MAX_MAP_HEIGHT * GameData.stoneHeight);
                    	scale = Math.min(scaleX, scaleY);
                    	GameData.stoneWidthScaled = (int) (scale * GameData.stoneWidth);
                    	GameData.stoneHeightScaled = (int) (scale * GameData.stoneHeight);
                    }
                }
                
                public void free() {}
                
                /**
                 * Wires the replay dialog: OK and back go to the shared click listener, and the
                 * back key to a listener registered as DIALOG_ID_REPLAY_LEVEL.
                 */
                public void createReplayDialog(InfecctDialog dialog) {
                	PlayfieldDialogClickListener lstnr = new PlayfieldDialogClickListener(this, dialog); 
                	View btn = dialog.findViewById(R.id.replay_level_ok);
                	btn.setOnClickListener(lstnr);
                	btn = dialog.findViewById(R.id.replay_level_back);
                	btn.setOnClickListener(lstnr);
                    dialog.setOnKeyListener(new PlayfieldDialogKeyListener(this, dialog, Main.DIALOG_ID_REPLAY_LEVEL));
                    
                }
                
				/**
				 * Wires the OK and back buttons of the solution offer to the shared click
				 * listener.
				 */
				public void createSolutionDialog(InfecctDialog dialog) {
                	PlayfieldDialogClickListener lstnr = new PlayfieldDialogClickListener(this, dialog); 
                	View btn = dialog.findViewById(R.id.show_solution_ok);
                	btn.setOnClickListener(lstnr);
                	btn = dialog.findViewById(R.id.show_solution_back);
                	btn.setOnClickListener(lstnr);
					
				}

                /**
                 * Sets up the result dialog for a replayed level. Normally it shows Next and Back,
                 * but once the game is finished Next becomes an OK button, and Back is hidden and
                 * left unwired.
                 */
                public void createResultReplayDialog(InfecctDialog dialog) {
                    if (gameFinishedFlag==false) {
                    	PlayfieldDialogClickListener lstnr = new PlayfieldDialogClickListener(this, dialog); 
                    	View nextBtn = dialog.findViewById(R.id.result_dialog_next);
                    	nextBtn.setOnClickListener(lstnr);
                    	((ImageButton)nextBtn).setImageResource(R.drawable.nextbutton);
                    	View backBtn = dialog.findViewById(R.id.result_dialog_back);
                    	backBtn.setOnClickListener(lstnr);
                    	backBtn.setVisibility(View.VISIBLE);
                    	
                    } else {
                    	PlayfieldDialogClickListener lstnr = new PlayfieldDialogClickListener(this, dialog); 
                    	ImageButton nextBtn = (ImageButton)dialog.findViewById(R.id.result_dialog_next);
                    	nextBtn.setOnClickListener(lstnr);
                    	nextBtn.setImageResource(R.drawable.okbutton);
                    	dialog.findViewById(R.id.result_dialog_back).setVisibility(View.INVISIBLE);
                    }
                    dialog.setOnKeyListener(new PlayfieldDialogKeyListener(this, dialog, Main.DIALOG_ID_SHOW_RESULT_REPLAY));
                    
                }
                
				/**
				 * Computes and shows the level score: a fixed 500, minus 10 per undo step with the
				 * loss capped at 500, plus the time bonus for secondsPlayed. Example: 12 undo
				 * steps give max(-500, -120) = -120, so the total is 380 plus the bonus; 60 undo
				 * steps would be capped at -500. The total is kept in GameData.curScore, and the
				 * button setup matches createResultReplayDialog.
				 */
				public void createResultDialog(InfecctDialog dialog) {
					 int scoreMalus = Math.max(-500, -(GameData.undoStepCounter * 10));

					 GameData.curScore = scoreMalus + 500 + GameData.getTimeBonus(secondsPlayed*1000);
					 TextView solutionScore = (TextView) dialog.findViewById(R.id.solutionScore);
					 solutionScore.setText("500");
					 TextView errorScore = (TextView) dialog.findViewById(R.id.errorScore);
					 errorScore.setText(""+scoreMalus);
					 TextView timeScore = (TextView) dialog.findViewById(R.id.timebonusScore);
					 timeScore.setText(""+GameData.getTimeBonus(secondsPlayed*1000));
					 TextView totalScore = (TextView) dialog.findViewById(R.id.totalScore);
					 totalScore.setText(""+GameData.curScore);
					 
	                 if (gameFinishedFlag==false) {
	                    	PlayfieldDialogClickListener lstnr = new PlayfieldDialogClickListener(this, dialog); 
	                    	View nextBtn = dialog.findViewById(R.id.result_dialog_next);
	                    	nextBtn.setOnClickListener(lstnr);
	                    	((ImageButton)nextBtn).setImageResource(R.drawable.nextbutton);
	                    	View backBtn = dialog.findViewById(R.id.result_dialog_back);
	                    	backBtn.setOnClickListener(lstnr);
	                    	backBtn.setVisibility(View.VISIBLE);
	                    	
	                    } else {
	                    	PlayfieldDialogClickListener lstnr = new PlayfieldDialogClickListener(this, dialog); 
	                    	ImageButton nextBtn = (ImageButton)dialog.findViewById(R.id.result_dialog_next);
	                    	nextBtn.setOnClickListener(lstnr);
	                    	nextBtn.setImageResource(R.drawable.okbutton);
	                    	dialog.findViewById(R.id.result_dialog_back).setVisibility(View.INVISIBLE);
	                    }
	                    dialog.setOnKeyListener(new PlayfieldDialogKeyListener(this, dialog, Main.DIALOG_ID_SHOW_RESULT_SCREEN));
					
				}

				/**
				 * Shows the sum of all level scores in the active profile's record, then wires OK
				 * and the back key to return to the main menu.
				 */
				public void createFinalDialog(InfecctDialog dialog) {
	                final int[] arrRS = GameData.getRSArrayFromProfileId(Main.getActiveProfile());
	                long totalScore = calculateHighScore(arrRS[1]);
	                TextView solutionScore = (TextView) dialog.findViewById(R.id.solutionScore);
	                solutionScore.setText(""+totalScore);
                	PlayfieldDialogClickListener lstnr = new PlayfieldDialogClickListener(this, dialog); 
                	View btn = dialog.findViewById(R.id.game_finished_ok);
                	btn.setOnClickListener(lstnr);
                	dialog.setOnKeyListener(new PlayfieldDialogKeyListener(this, dialog, Main.DIALOG_ID_FINISH_GAME));
				}

                @Override
                public void run() {
                        while (true) {
                		// The thread parks while not running, and initialize wakes it with notify
                		// after setting mRun. It ends when its view leaves the window and
                		// interrupts it.
                		if (!mRun) {
                                synchronized (this) {
                                        try { wait(); } catch ( Exception e ) { return; }
                                }
                		} else {
                			// A deferred command runs here, on the game thread, once doDraw has
                			// counted two frames after the gate close animation; both fields are
                			// cleared after the call, so it runs once.
                			if (requestDoorCommand >= 2) { 
                				onPlayfieldCommand(closeDoorCommand);
                				closeDoorCommand = -1;
                				requestDoorCommand = -1;
                			}
                			long time = System.currentTimeMillis();
                			switch (playfieldState) {
                    		case PLAYFIELD_STATE_INGAME:
                				// Only the first drained point can carry the undo or explicit-tap
                				// meaning: undoFlag is passed for it and cleared before the next
                				// point.
                				synchronized (tiles) {
                					int tileCount = tiles.size();
                					for (int i = 0; i < tileCount; i++) {
                						Point point = tiles.elementAt(i);
                						enterTile(point.x, point.y, undoFlag);
                                        undoFlag = false;
                					}
                					
                					tiles.removeAllElements();
                				}
                				
                				// After the queued moves are applied, a completed level switches
                				// to FINISH_ANIMATION, whose flag makes doDraw add the decoration.
                				if(GameData.checkLevelOver() == true) {
                					setPlayfieldState(PLAYFIELD_STATE_FINISH_ANIMATION);
                				}
                                // While HG reports game state 8, which enterTile sets when a route
                                // tile is clicked, GamePointer's current route is reset on every
                                // frame.
                                if ( HG.getGameState() == 8 ) {
                                                GamePointer.resetCurrentRoute();
                                }
                				break;
                    		// The decoration steps through decorRouteData: decorStepCounter is
                    		// raised once on every frame and once more when decorStepdelay has run
                    		// down, and the state passes to TAP_TO_CONTINUE once the counter
                    		// reaches the last entry.
                    		case PLAYFIELD_STATE_FINISH_ANIMATION:
                	    		// calculate end screen		
                	    		if (GameData.decorStepCounter < GameData.decorRouteData.length - 1) {
                		            GameData.updateSelectorFrames();		
                		            if (GameData.decorStepdelay > 0) GameData.decorStepdelay--;
                		            else {
                		                GameData.decorStepdelay = 0;
                		                GameData.decorStepCounter++;
                		            }
                	    		} else {
									setPlayfieldState(PLAYFIELD_STATE_TAP_TO_CONTINUE);
                	    			
                	    		}
                	    		GameData.decorStepCounter++;
                				break;
                    		// One answer step per frame: the counter is raised and the selector
                    		// set to that entry. For a three-step answer, frames 1 to 3 visit
                    		// entries 0, 1 and 2, and frame 4 switches to TAP_TO_CONTINUE.
                    		case PLAYFIELD_STATE_SOLVE_ANIMATION:
                    	        //play solution animation

                    	        if (GameData.selectorMoveCounter < GameData.curAnswerMap.length) {
                    	            GameData.selectorMoveCounter++;
                    	            GameData.selectorX = GameData.curAnswerMap[GameData.selectorMoveCounter - 1][0];
                    	            GameData.selectorY = GameData.curAnswerMap[GameData.selectorMoveCounter - 1][1];
                    	        } else {
                    	        	setPlayfieldState(PLAYFIELD_STATE_TAP_TO_CONTINUE);    	
                    	        }
                				break;
                			}
                	        // Selector animation frames advance on every frame, whatever the
                	        // state.
                	        GameData.updateSelectorFrames();
                	        
                            // Locking returns a null canvas when the surface is gone;
                            // unlockCanvasAndPost only runs for a locked canvas, and any drawing
                            // exception is swallowed so the loop keeps going.
                            Canvas c = null;
                            try {
                                    if (mSurfaceHolder != null) {
	                                    try {
	                                            c = mSurfaceHolder.lockCanvas(null);
	                                            doDraw(c);
	                                    } finally {
	                                            if (c != null) {
	                                                    mSurfaceHolder.unlockCanvasAndPost(c);
	                                            }
	                                    }
                                    }
                            } catch ( Exception e ) {}
                            
                            time = System.currentTimeMillis() - time;
                			// Frames aim at 30 ms: a 12 ms frame sleeps 18 ms, while a 45 ms frame
                			// only yields. After clamping, time plus delayTime is the frame's
                			// length (30 in the first case, 45 in the second), and that is what
                			// the timers add.
                			long delayTime = 30 - time;
                			// An interrupt arriving during sleep, as sent by onDetachedFromWindow,
                			// ends the thread by returning.
                			try {
	                			if (delayTime > 0)
	                				sleep(delayTime);
	                			else
	                				yield();
                			} catch ( Exception e ) { return; }
                			
                			delayTime = Math.max(0, delayTime);
                			// hintTime is -1 while no hint runs. From 0, set when the tap
                			// hint has faded in, it adds up elapsed ms, and checkField or
                			// moveCursor can jump it to PLAYFIELD_HINT_DURATION.
                			if (hintTime >= 0) {
                				hintTime += time + delayTime;
                			}
                			
                			if (playfieldState == PLAYFIELD_STATE_INGAME && !levelReplayFlag) {
                				// Level time counts only in INGAME and not in replays, and
                				// leftover milliseconds carry over. After 34 frames of 30 ms,
                				// secPlayed reaches 1020, so secondsPlayed rises by one, 20 ms
                				// remain, and the timer view is updated.
                				secPlayed += time + delayTime;
                				if (secPlayed >= 1000) {
                					secondsPlayed++;
                					secPlayed -= 1000;
                                    postTimerUpdate(secondsPlayed);
                				}
                			}
                			// NONE is the state right after setup; one frame is drawn before the
                			// gates start opening.
                			if (playfieldState == PLAYFIELD_STATE_NONE)
                				setPlayfieldState(PLAYFIELD_STATE_OPEN_DOORS);
                		}
                	}
                }
                
                /**
                 * Loads the next challenge and resets the per-level state for it. It runs from the
                 * ad countdown thread or from onPlayfieldCommand, rebuilds the board at once, and
                 * sets NONE so the loop opens the gates on its next frame.
                 */
                public void prepareNextLevel() {
					// curChallenge is incremented before initGameChallenge reads it, so the saved
					// time read next belongs to the new level.
					GameData.curMap = GameData.initGameChallenge(this.mCurrentView,++GameData.curChallenge);
					secondsPlayed =(int) ((Long)GameData.mapStatistic[GameData.curChallenge].get(1)).longValue() / 1000;
					HG.setGameState(0);
					mInvalidatePlayfield = true;
					levelfinishedFlag = false;
					levelSolveFlag = false;
					hintTime = -1;
					// Input queued for the old level is discarded.
					tiles.removeAllElements();
					System.gc();
					Log.d(this.getClass().getName(), "memory available before creating cache " + Runtime.getRuntime().freeMemory());
					createCache();
					Log.d(this.getClass().getName(), "memory available after creating cache " + Runtime.getRuntime().freeMemory());
					setPlayfieldState(PLAYFIELD_STATE_NONE);
					if (GameData.getSolvedLevel()!=0) {
            			postTimerUpdate(-1);
					} else
            			postTimerUpdate(secondsPlayed);
                }
                
                /**
                 * Sets CLOSE_DOORS first, which posts the close animation to the UI thread; the
                 * command is stored right after, before that animation can end and read it.
                 */
                public void closeDoors(int closeCommand) {
                	setPlayfieldState(PLAYFIELD_STATE_CLOSE_DOORS);
					closeDoorCommand = closeCommand;
                	
                }
                
                /**
                 * Posts the hint fade-out; its listener hides the hint view when done.
                 */
                public void removeHint() {
					Main.instance.runOnUiThread(new Runnable() {
						public void run() {
		    				View parent = mCurrentView.getRootView(); 
		    	        	Animation hintAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.hint_animation_out);
		    	            hintAnim.setAnimationListener(new GateAnimationListener(GateAnimationListener.TAP_ANIMATION_OUT, mThread)); 

		    	        	View hint = parent.findViewById(R.id.gamescreen_tap_hint);
		    	        	hint.startAnimation(hintAnim);
		    	        	hint.setVisibility(View.VISIBLE);
						}
					});

                	
                }

        		/**
        		 * Stores the new state and runs its entry actions. View changes are posted to the
        		 * UI thread, while saving, unlocking and dialog requests run on the calling
        		 * thread, which may be the game thread or the UI thread.
        		 */
        		public void setPlayfieldState(int newState) {
        			playfieldState = newState;
        			switch (newState) {
            		// The hint is shown and the buttons disabled, so only a tap or key on the
            		// board moves on.
            		case PLAYFIELD_STATE_TAP_TO_CONTINUE:
    					Main.instance.runOnUiThread(new Runnable() {
    						public void run() {
    		    				View parent = mCurrentView.getRootView(); 
    		    	        	Animation hintAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.hint_animation_in);
    		    	            hintAnim.setAnimationListener(new GateAnimationListener(GateAnimationListener.TAP_ANIMATION_IN, mThread)); 

    		    	        	View hint = parent.findViewById(R.id.gamescreen_tap_hint);
    		    	        	hint.startAnimation(hintAnim);
    		    	        	hint.setVisibility(View.VISIBLE);
    		    	        	hint.bringToFront();
    		    	        	parent.findViewById(R.id.backbutton).setClickable(false);
    		    	        	parent.findViewById(R.id.ingamehelpbutton).setClickable(false);
    		    	        	if (parent.findViewById(R.id.ingamesoundbutton)!=null)
    		    	        		parent.findViewById(R.id.ingamesoundbutton).setClickable(false);
    		    	        	if (parent.findViewById(R.id.ingamevibrabutton)!=null)
    		    	        		parent.findViewById(R.id.ingamevibrabutton).setClickable(false);
    						}
    					});
    	                // Saving, unlocking and the finish check run only for a first solve;
    	                // levels already marked solved skip them.
    	                gameFinishedFlag = false;
    	                if(GameData.isLevelAlreadySolved(GameData.curChallenge) == false) {
    	                    saveChallenge();
    	                    
    		                // Solving the last open level of a page unlocks the whole next page.
    		                if(isNextPageUnlockable(GameData.curChallenge)) {
    		                    unlockLevels(GameData.curChallenge);
    		                }

    		                //check if enough levels are solved to finish the game
    		                short i = 0;
    		                short solveCount = 0;
                			// Counting stops as soon as NUMBER_OF_LEVEL_TO_END solved levels are
                			// found, so solveCount equals it exactly when enough levels are
                			// solved, however many challenges exist.
                			while ((i < GameData.challenge_count) && (solveCount < NUMBER_OF_LEVEL_TO_END)) {
                				if(GameData.isLevelAlreadySolved(i))
                					solveCount++;
                				i++;
                			}
                			if(solveCount == NUMBER_OF_LEVEL_TO_END) {
                				saveHighScore();
    	                        gameFinishedFlag = true;
    	                		
    	                	}

    	            	}
    	        		// The counter rises with every completion, and from the third one on a
    	        		// notification request is sent each time.
    	        		if (++mapsPlayedThisSession>=3) {
    	  	          		  MoreGames.Notifications.requestNotification(Main.instance);
    	  	            	} 
                    break;
            		// The hint fades out and its timer stops; the dialog form follows the flags,
            		// with replay taking precedence over solution.
            		case PLAYFIELD_STATE_DIALOG_RESULT:
    					removeHint();
    					hintTime = -1;
                		if (levelReplayFlag)
                			Main.instance.showDialog(Main.DIALOG_ID_SHOW_RESULT_REPLAY);
                		else if (levelSolveFlag)
                			Main.instance.showDialog(Main.DIALOG_ID_SHOW_RESULT_SOLUTION);
                		else
                			Main.instance.showDialog(Main.DIALOG_ID_SHOW_RESULT_SCREEN);
            			break;
            		// The gates open on the UI thread; doorsVisible stays true until the opening
            		// animation ends, so input waits until then.
            		case PLAYFIELD_STATE_OPEN_DOORS:
						Main.instance.runOnUiThread(new Runnable() {
							public void run() {
			    				View parent = mCurrentView.getRootView(); 
			    	        	Animation gateAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.left_gate_open);
			    	            gateAnim.setAnimationListener(new GateAnimationListener(GateAnimationListener.GATE_ANIMATION_TYPE_OPEN, mThread)); 
			    	        	parent.findViewById(R.id.leftGate).startAnimation(gateAnim);
			    	        	parent.findViewById(R.id.rightGate).startAnimation(AnimationUtils.loadAnimation(parent.getContext(), R.anim.right_gate_open));
			    	        	requestDoorCommand = -1;
			    	        	parent.findViewById(R.id.backbutton).setClickable(true);
			    	        	parent.findViewById(R.id.ingamehelpbutton).setClickable(true);
			    	        	if (parent.findViewById(R.id.ingamesoundbutton)!=null)
			    	        		parent.findViewById(R.id.ingamesoundbutton).setClickable(true);
			    	        	if (parent.findViewById(R.id.ingamevibrabutton)!=null)
			    	        		parent.findViewById(R.id.ingamevibrabutton).setClickable(true);
			    	        	parent.findViewById(R.id.leftGate).bringToFront();
			    	        	parent.findViewById(R.id.rightGate).bringToFront();
							}
						});

		
            			break;
            		// doorsVisible is set inside the posted runnable, so input stays possible
            		// until the UI thread runs it.
            		case PLAYFIELD_STATE_CLOSE_DOORS:
						Main.instance.runOnUiThread(new Runnable() {
							public void run() {
			    				View parent = mCurrentView.getRootView(); 
			    	        	Animation gateAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.left_gate_close);
			    	            gateAnim.setAnimationListener(new GateAnimationListener(GateAnimationListener.GATE_ANIMATION_TYPE_CLOSE, mThread)); 
			    	        	View gate = parent.findViewById(R.id.leftGate);
			    	        	gate.startAnimation(gateAnim);
			    	        	gate.setVisibility(View.VISIBLE);
			    	        	gate =parent.findViewById(R.id.rightGate);
			    	        	gate.startAnimation(AnimationUtils.loadAnimation(parent.getContext(), R.anim.right_gate_close));
			    	        	gate.setVisibility(View.VISIBLE);
			    	        	parent.findViewById(R.id.leftGate).bringToFront();
			    	        	parent.findViewById(R.id.rightGate).bringToFront();
			    	        	doorsVisible = true;
			    	        	requestDoorCommand = -1;
							}
						});
            			break;
            		// Unsolved levels go straight to INGAME through a nested call; solved ones
            		// show the replay dialog and mark the session as a replay, which stops the
            		// timer and limits saving.
            		case PLAYFIELD_STATE_DIALOG_REPLAY_LEVEL:
                		if (GameData.getSolvedLevel()==0) {
                			setPlayfieldState(PLAYFIELD_STATE_INGAME);
                			levelReplayFlag = false;
                		} else {
                        	Main.instance.showDialog(Main.DIALOG_ID_REPLAY_LEVEL);
                			levelReplayFlag = true;
                		}
                    	
            			break;
            		// requestFocus here, and isFocused and isInTouchMode in drawSelector, resolve
            		// to the enclosing Playfield view, since Thread has no such methods.
            		case PLAYFIELD_STATE_SOLVE_ANIMATION:
            			levelSolveFlag = true;

                    	// The score is zeroed and the move counter reset, so the run loop replays
                    	// the answer from its first entry.
                    	GameData.curScore = 0;
                    	GameData.selectorMoveCounter = 0;
	                	requestFocus();
            			break;
            		case PLAYFIELD_STATE_FINISH_ANIMATION:
            			levelfinishedFlag = true;
            			break;
                    }
                }
        		
        		private boolean isNextPageUnlockable(int currChallenge) {
        			// A page holds NUMBER_OF_CHALLENGE_PER_PAGE (8) challenges. Challenge 19 is on
        			// page 2, whose levels 16 to 23 must all be solved before the next page
        			// unlocks. The last page, short of 8 levels, has no next page.
        			int actualPage = currChallenge/NUMBER_OF_CHALLENGE_PER_PAGE;
        			
        			short i = 0;
        			while(i < NUMBER_OF_CHALLENGE_PER_PAGE) {
        				if(actualPage*NUMBER_OF_CHALLENGE_PER_PAGE+i >= GameData.challenge_count || GameData.isLevelAlreadySolved((actualPage*NUMBER_OF_CHALLENGE_PER_PAGE+i)) == false) {
        					return(false);
        				}
        				i++;
        			}
        			
        			return(true);
        		}

        		/**
        		 * Unlocks the page after the one holding currChallenge and saves the profile
        		 * record. Example: challenge 19 is on page 2, so page 3 (entries 24 to 31) is
        		 * opened; for page 37 only its first four entries, 296 to 299, are set.
        		 */
        		private void unlockLevels(int currChallenge) {
        			int page = (currChallenge / NUMBER_OF_CHALLENGE_PER_PAGE) + 1;  

        			if(page == 37) {
        				for(short i=0; i<4; i++) {
            				// UNLOCKED is the flag that unlockOneLevel also
            				// sets to 1. The profile record is stored right after.
            				GameData.mapStatistic[(page*NUMBER_OF_CHALLENGE_PER_PAGE)+i].setElementAt(new Byte((byte) 1), GameData.UNLOCKED);
            				
            			}
        				final int[] arrRS = GameData.getRSArrayFromProfileId(Main.getActiveProfile());
        				GameData.storeSaveGame(arrRS[1]);
        			} else {
        				for(short i=0; i<NUMBER_OF_CHALLENGE_PER_PAGE; i++) {
            				GameData.mapStatistic[(page*NUMBER_OF_CHALLENGE_PER_PAGE)+i].setElementAt(new Byte((byte) 1), GameData.UNLOCKED);
            				
            			}
        				final int[] arrRS = GameData.getRSArrayFromProfileId(Main.getActiveProfile());
        				GameData.storeSaveGame(arrRS[1]);
        			}
        		}
        		
        		/**
        		 * Sets the unlocked flag of one challenge in memory; saveChallenge uses it on the
        		 * current level before storing.
        		 */
        		private void unlockOneLevel(int level) {
        			GameData.mapStatistic[level].setElementAt(new Byte((byte) 1), GameData.UNLOCKED);
        		}

        		/**
        		 * Writes the current level's result: the game time in ms (at least 1000), the
        		 * score from undos and time, the selector position, the move counter and the undo
        		 * count, then stores the profile and route records.
        		 */
        		private void saveChallenge() {
                    ///// save game data which is necessary for player
                    Time.cur_game_time = secondsPlayed * 1000;
                    int scoreMalus = Math.max(-500, -(GameData.undoStepCounter * 10));
                    GameData.curScore = scoreMalus + 500 + GameData.getTimeBonus(secondsPlayed*1000);
                	
        			final int activeProfile = Main.getActiveProfile();
        			final int[] arrRS = GameData.getRSArrayFromProfileId(activeProfile);


                    
                    unlockOneLevel(GameData.curChallenge);

                    if (Time.cur_game_time < 1000)
                            Time.cur_game_time = 1000;

                    // Outside replays, one of three stat sets is recorded: score 0 with third
                    // argument 0 when the level is neither finished nor shown solved, as on a save
                    // when leaving; curScore with 1 when the player finished it; and 0 with 1
                    // after the solution was shown.
                    if (levelReplayFlag == false) {

                            //sets the actual level solve status in ram
                            if (levelSolveFlag == false && levelfinishedFlag == false) {
                                    GameData.setOneLevelStatisticData( 0 ,
                                                                                       Time.cur_game_time ,
                                                                                       0,
                                                                                       GameData.selectorX,
                                                                                       GameData.selectorY,
                                                                                       GameData.selectorMoveCounter,
                                                                                       (short)GameData.undoStepCounter);

                            } else if (levelSolveFlag == false) {
                                    GameData.setOneLevelStatisticData(GameData.curScore ,
                                                                                        Time.cur_game_time ,
                                                                                        1,                           
                                                                                        GameData.selectorX,
                                                                                        GameData.selectorY,
                                                                                        GameData.selectorMoveCounter,
                                                                                        (short)GameData.undoStepCounter);
                            } else
                                    //stats for show solution clicked levels
                                    GameData.setOneLevelStatisticData(0 ,
                                                                                        Time.cur_game_time ,
                                                                                        1,                           
                                                                                        GameData.selectorX,
                                                                                        GameData.selectorY,
                                                                                        GameData.selectorMoveCounter,
                                                                                        (short)GameData.undoStepCounter);
                            
                            GameData.storeSaveGame(arrRS[1]);
                            GameData.storeSaveGame(Main.getRouteRSId(activeProfile, GameData.curChallenge)); 

                      
                    }
                    else {
                            // A replay stores only the route record, so the level's saved score
                            // and time stay as they were.
                            GameData.storeSaveGame(Main.getRouteRSId(activeProfile, GameData.curChallenge)); 
                    }
        		}

                /**
                 * Executes a command either right away or, for the values stored by closeDoors,
                 * from the run loop after the gates are shut.
                 */
                public void onPlayfieldCommand(int commandID) {
                	switch (commandID) {
                	case PLAYFIELD_COMMAND_SAVE_AND_CLOSE_GAME:
                		closeDoors(_PLAYFIELD_COMMAND_SAVE_AND_CLOSE_GAME);
                	break;
					case PLAYFIELD_COMMAND_OPEN_DOORS:
						setPlayfieldState(PLAYFIELD_STATE_OPEN_DOORS);
	    				break;
					// Runs in two phases. From the result dialog the gates are open, so it only
					// closes them and stores itself, or CLOSE_GAME if the next level is locked.
					// When the loop runs it again with the gates shut, the next level is prepared,
					// after an ad pause on levels Config marks.
					case PLAYFIELD_COMMAND_ENTER_NEXT_LEVEL:
	            		if(!doorsVisible) {
		                	//if the next level is locked go back to level selection screen
		            		if(GameData.isLevelLocked(GameData.curChallenge+1) == true) {
		            			closeDoors(PLAYFIELD_COMMAND_CLOSE_GAME);
		            		}//else launch next level
		            		else {
		            			closeDoors(PLAYFIELD_COMMAND_ENTER_NEXT_LEVEL);
		            		}
	            		} else {
		            		// Switches to the ad layout, and hides the purchase button when
		            		// Config.showBuyLink is 0.
		            		if (Config.isAdmobLevel(GameData.curChallenge+1)) {
		            			Main.instance.runOnUiThread(new Runnable() {
		        		        	public void run() {
		        		        		Main.instance.setContentView(R.layout.adview);
		        		        		if(Config.showBuyLink==0)
		        		        			((ImageButton)Main.instance.findViewById(R.id.purchase_game)).setVisibility(View.GONE);
		        		        	}
		            			});
		            	    	 // Counts down Config.admobTime seconds on its own thread while
		            	    	 // the ad is shown, then prepares the next level and restores the
		            	    	 // game screen; setting Game.mAdThreadStopped ends the wait early
		            	    	 // without advancing.
		            	    	 Thread AdThread = new Thread(new Runnable() {
		            	    		 public void run() {
		            	    	    	 try {
		            	    	    		 Main.instance.runOnUiThread(new Runnable() {
		            	    			    		public void run() {
		            	    			    		    AdView adView = (AdView)Main.instance.findViewById(R.id.ad);
		            	    						    adView.setVisibility(View.VISIBLE);
		            	    						 	adView.setAdListener(new AdListener());
		            	    			    		}
		            	    	    		 });

		            	    	    	 } catch(Exception e) {
		            	    				Log.e("Exception", e.toString());
		            	    	    	 }
		            	    	    	 Main.instance.mPaused = false;
		            	    	    	 Game.mAdThreadStopped = false;
		            	    	    	 long startTime = java.lang.System.currentTimeMillis();
		            	    	    	 int lastSec = Config.admobTime;
		            	    	    	 try {
			            	    	    	 long pausedTimeAmount = 0;
			            	 				long lastPausedTimeAmount = 0;
			            	    	    	 // Time while Main is paused is excluded: during a
			            	    	    	 // pause, pausedTimeAmount is recomputed from
			            	    	    	 // Game.mPauseTime plus the earlier total, and both
			            	    	    	 // the loop bound and the countdown subtract it.
			            	    	    	 while(java.lang.System.currentTimeMillis()-startTime-pausedTimeAmount < Config.admobTime*1000 && !Game.mAdThreadStopped) {
			            	 					while (Main.instance.mPaused){
			            	 	            		pausedTimeAmount = java.lang.System.currentTimeMillis() - (Game.mPauseTime) + lastPausedTimeAmount;
			            	 	            	}
			            	 					lastPausedTimeAmount = pausedTimeAmount;
			            	 					long curTime =  java.lang.System.currentTimeMillis() - pausedTimeAmount;
			            	 					// The label changes only when the remaining whole
			            	 					// seconds drop. Example: with admobTime 10, after
			            	 					// 1.0 s unpaused, 10 - 1 = 9 is below lastSec 10, so
			            	 					// 00:09 is shown; at 9.4 s it shows 00:01.
			            	 					if ((Config.admobTime - ((curTime-startTime)/1000)) < lastSec) {
			            	 						final int sec = (int)(Config.admobTime - ((curTime-startTime)/1000));
			            	            			Main.instance.runOnUiThread(new Runnable() {
			            	    					public void run() {
			            			   		            TextView TimerText = (TextView)Main.instance.findViewById(R.id.adtimer);        	  		                	
			            	  		                	if (TimerText != null)
			            	  		                		TimerText.setText("00:"+ (sec>=10 ? sec :"0"+sec));
			            		   		             	}
			            	         		    		});
			            	 						lastSec = sec;
			            	 					}
			            	    	    	 }
			            	 					if(!Game.mAdThreadStopped) {
		            	    	    				prepareNextLevel();
		            	    	    				Main.instance.runOnUiThread(new Runnable() {
	  		        		        	    			public void run() {
	     		        		        	    		Main.instance.setContentView(R.layout.gamescreen);
	     		        		        	    		}
		         		        		}
	     	            	    							);
			            	 					}
		            	    	         } catch(Exception e) {
		            	    				// If the countdown fails, the next level is still
		            	    				// prepared and the game screen restored.
		            	    				Log.e("Exception", e.toString());
				            	    		prepareNextLevel();
		            	    	   			Main.instance.runOnUiThread( new Runnable() {
	   		        		        		public void run() {
	     		        		        		Main.instance.setContentView(R.layout.gamescreen);
		     		        		        }
		     	            		});
		            	    	    }
		            	    	}    
		            	    });
		            		AdThread.start();
		            		System.gc();
		            	} else {
		            		// Levels without an ad switch to the next level directly.
		            		prepareNextLevel();
		            		Main.instance.runOnUiThread( new Runnable() {
		            			public void run() {
		            				Main.instance.setContentView(R.layout.gamescreen);
		            			}
		            		});
		            	}
	            	}
					break;
		            case PLAYFIELD_COMMAND_FINISH_GAME:
		            	Main.instance.showDialog(Main.DIALOG_ID_FINISH_GAME);

		          
		            	break;
					// Rewrites the profile header record: the leading 4-byte int is replaced by
					// curChallenge / 8 + 4, and the remaining bytes are copied back unchanged, so
					// challenge 19 writes 6. Failures are logged, and the menu still switches.
					case PLAYFIELD_COMMAND_CLOSE_GAME:
        				try {
                            final int activeProfile = Main.getActiveProfile();
                            final int[] arrRS = GameData.getRSArrayFromProfileId(activeProfile);
                    		DataInputStream dis = Util.readRecordStore(arrRS[0]);		
                    		dis.skip(4);
                    		byte[] profNameB = new byte[dis.available()];
                    		dis.read(profNameB);
                    		dis.close();
                    		DataOutputStream dos = Util.writeRecordStore(arrRS[0]);
                    		dos.writeInt(GameData.curChallenge/NUMBER_OF_CHALLENGE_PER_PAGE+4);
                    		dos.write(profNameB);
                    		Util.flushRecordStore();
                    		dos.close();
                    	} catch (Exception ex) {
                    		Logger.getLogger(Game.class.getName()).log(Level.SEVERE, null, ex);
                    	};
            			Menu.setMenuState(R.layout.menu_levelselect);
	                    break;

					// Returns to the main menu after resetting MyViewgroup.animStarted.
					case PLAYFIELD_COMMAND_CLOSE_TO_MAIN:
		                MyViewgroup.animStarted = false;

            			Menu.setMenuState(R.layout.menu_main);
	                    break;

					// Keeps the current route in the preview slot curChallenge % PREVIEW_MAX_MAPS,
					// saves progress, then writes the same profile header as CLOSE_GAME, but reads
					// the active profile id from the RS_ACTIVE_PROFILE record instead of from
					// Main.
					case _PLAYFIELD_COMMAND_SAVE_AND_CLOSE_GAME:
            			GameData.RouteMap[GameData.curChallenge % GameData.PREVIEW_MAX_MAPS] = GameData.curRouteMap;	            			
                		saveChallenge();
	            		DataInputStream dis = Util.readRecordStore(com.hg.infecct.conf.Config.RS_ACTIVE_PROFILE);
	            		try {
                    		final int activeProfile = dis.readInt();
                            final int[] arrRS = GameData.getRSArrayFromProfileId(activeProfile);
                    		dis.close();
                    		dis = Util.readRecordStore(arrRS[0]);		
                    		dis.skip(4);
                    		byte[] profNameB = new byte[dis.available()];
                    		dis.read(profNameB);
                    		dis.close();
                    		DataOutputStream dos = Util.writeRecordStore(arrRS[0]);
                    		dos.writeInt(GameData.curChallenge/NUMBER_OF_CHALLENGE_PER_PAGE+4);
                    		dos.write(profNameB);
                    		Util.flushRecordStore();
                    		dos.close();
                    	} catch (Exception ex) {
                    		Logger.getLogger(Game.class.getName()).log(Level.SEVERE, null, ex);
                    	};
            			Menu.setMenuState(R.layout.menu_levelselect);
	                    break;
					
                	}	
                	
                }
                
                
                
                /**
                 * Draws one frame: the cached board unscaled, then, under the map matrix, the
                 * route, the undo effects and the end decoration. It rebuilds the cache first when
                 * needed and advances the deferred-command counter on every call.
                 */
                public void doDraw(Canvas canvas) {
                        if (mCanvasWidth > 0) {
                        	if (bgCache==null || mInvalidatePlayfield) {
                        		createCache();
                        	}
		                    canvas.drawBitmap(bgCache, 0, 0, null);
                            canvas.save();
                            canvas.setMatrix(matrix);
                            // The solution shows selectorMoveCounter answer entries; the player
                            // route includes one more entry, the head at selectorMoveCounter.
                            if ( levelSolveFlag == true ){
                                //animate solution route
                            	drawRankRoute(canvas, GameData.curAnswerMap,0, 0 , GameData.selectorMoveCounter);
                            } else {
                            	//animate player route
                            	drawRankRoute(canvas, GameData.curRouteMap,0, 0, GameData.selectorMoveCounter + 1);
                            }
                            
                            GameData.drawUndoFx(canvas, 0, 0);

                            
	                        //final screen 
	                        if (levelfinishedFlag==true) 
		                		GameData.drawDecorLevelEndScreen(canvas, GameData.decorRouteData ,0 ,0 ,GameData.decorStepCounter, smoothPaint);

		                    canvas.restore();

                        }
                        // Counting runs even when nothing was drawn because the width is still 0.
                        if (requestDoorCommand >= 0)
                			requestDoorCommand++;

                }

				/**
				 * Rebuilds the board cache: the backdrop, the centred map tiles and, once, the
				 * selectedTile bitmap. It also fixes playFieldX, playFieldY and matrix, which
				 * doDraw and onTouchEvent depend on.
				 */
				public void createCache() {
					boolean loaded = false;
					smoothPaint = new Paint();
					smoothPaint.setFilterBitmap(true);
					
					System.gc();
					// Allocation is retried after a collection until it succeeds; an existing
					// cache is reused and cleared instead.
					while (!loaded) {
						try {
							if (bgCache == null) 
								bgCache = Bitmap.createBitmap(mCanvasWidth , mCanvasHeight,Bitmap.Config.RGB_565);
							else
								bgCache.eraseColor(0);
							loaded = true;
						} catch (OutOfMemoryError e) {
							System.gc();
						} 
					}

					// getResources, getLeft, getTop, getWidth and getHeight here belong to the
					// enclosing Playfield view.
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					Canvas canvas = new Canvas(bgCache);
					
					System.gc();
					Bitmap stoneBG = null;
					loaded = false;
					while (!loaded) {
						try {
							stoneBG = BitmapFactory.decodeResource(mRes, R.drawable.bg_stone);
							loaded = true;
						} catch (OutOfMemoryError e) {
							System.gc();
						} 
					}
					// A backdrop exactly the size of the display is drawn 1:1, shifted by the
					// view's position so it lines up with the full screen; otherwise its borders,
					// given as fractions, are cropped and the rest stretched over the view.
					// Example: borderLeft 0.1 on a 480-pixel-wide backdrop starts the source at x
					// = 48.
					if(metrics.widthPixels == stoneBG.getWidth() && metrics.heightPixels == stoneBG.getHeight()) {
	                	canvas.drawBitmap(stoneBG, -getLeft(), -getTop(), null);
					}
					else {
						float borderTop = Float.parseFloat(getResources().getString(R.raw.GAMESCREEN_PLAYFIELD_BORDER_TOP));
						float borderLeft = Float.parseFloat(getResources().getString(R.raw.GAMESCREEN_PLAYFIELD_BORDER_LEFT));
						float borderRight = Float.parseFloat(getResources().getString(R.raw.GAMESCREEN_PLAYFIELD_BORDER_RIGHT));
						float borderBottom = Float.parseFloat(getResources().getString(R.raw.GAMESCREEN_PLAYFIELD_BORDER_BOTTOM));
						
						canvas.drawBitmap(stoneBG, new Rect((int)(stoneBG.getWidth()*borderLeft), (int)(stoneBG.getHeight()*borderTop),(int)(stoneBG.getWidth()*(1.0f-borderRight)),(int)(stoneBG.getHeight()*(1.0f-borderBottom))), new Rect(0,0,getWidth(), getHeight()), smoothPaint);
					}
					stoneBG.recycle();

					short[][] map = GameData.curMap;

					System.gc();
                	Bitmap stoneTiles = BitmapFactory.decodeResource(mRes, R.drawable.stone_tiles_01);
					

					Log.d(this.getClass().getName(), "GameData.stoneWidth "+GameData.stoneWidth+" GameData.stoneHeight "+GameData.stoneHeight);
					
					// Centres the scaled map. Example: a 480-pixel surface, 32-pixel stones, scale
					// 0.667 and 10 columns give a 213-pixel map, so playFieldX = (480 - 213) / 2 =
					// 133.
					playFieldX = (int)(( mCanvasWidth - GameData.stoneWidth*scale*map[0].length) / 2.0f);
					playFieldY = (int)(( mCanvasHeight - GameData.stoneHeight*scale*map.length) / 2.0f);
					
					matrix = new Matrix();
					//center and scale the playfield on the display
					matrix.preTranslate(playFieldX, playFieldY);
					// With preTranslate then preScale, a map point (x, y) lands at (playFieldX +
					// scale*x, playFieldY + scale*y), which onTouchEvent inverts.
					matrix.preScale(scale, scale);
					canvas.setMatrix(matrix);
					
					Log.d(this.getClass().getName(), "playfieldX "+playFieldX+" playFieldY "+playFieldY);

					final Rect sourceRect = new Rect();
					final Rect destRect  = new Rect();
					
					// Each cell value's low nibble and next nibble index stone_frame_table, so a
					// cell of 0x23 uses first index 3 and second index 2. Gfx splits the frame id
					// into sheet X and Y indices for the source rect, and the destination is the
					// cell's position in stone units.
					for ( int j=0 ; j<map.length ; j++ ) {
						for ( int i=0 ; i<map[ j ].length ; i++ ) {
							// draw real field - wall or underground
							final short frame = GameData.stone_frame_table[ map[ j ][ i ] & 0xF ][ ( map[ j ][ i ] >> 4 ) & 0xF ];
							final int frameX = Gfx.getFrameIdX(frame);
							final int frameY = Gfx.getFrameIdY(frame);
							sourceRect.left = GameData.stoneWidth * frameX;
		                    sourceRect.top = GameData.stoneHeight * frameY;
		                    sourceRect.right = (sourceRect.left + GameData.stoneWidth);
		                    sourceRect.bottom = (sourceRect.top + GameData.stoneHeight );
		                    destRect.left = ( GameData.stoneWidth * i );
		                    destRect.right = ( destRect.left + GameData.stoneWidth);
		                    destRect.top = ( GameData.stoneHeight * j );
		                    destRect.bottom = ( destRect.top + GameData.stoneHeight);
		                    canvas.drawBitmap( stoneTiles, sourceRect, destRect , smoothPaint );
		                
						}
					}
					// selectedTile is static and kept in unscaled units, so it is built only once
					// and serves every level and surface size.
					if( selectedTile == null ) {
	                    Log.d("load","load selected tile");

						//cache selected tile for different usage (paint, target cursor, solution playback)
		                selectedTile = Bitmap.createBitmap( GameData.stoneWidth , GameData.stoneHeight, Bitmap.Config.ARGB_4444 );
	                    selectedTile.eraseColor( Color.TRANSPARENT );
	                    destRect.top = 0;
	                    destRect.left = 0 ;
	                    destRect.right = GameData.stoneWidth; 
	                    destRect.bottom = GameData.stoneHeight; 
	                    sourceRect.left = GameData.stoneWidth * 2;
	                    sourceRect.top = GameData.stoneHeight * 1;
	                    sourceRect.right = (sourceRect.left + GameData.stoneWidth); 
	                    sourceRect.bottom = (sourceRect.top + GameData.stoneHeight);
	                    Canvas selCanvas = new Canvas(selectedTile);
	                    selCanvas.drawBitmap( stoneTiles, sourceRect, destRect , smoothPaint);
	                    
	                  } 
					
					stoneTiles.recycle();
					
					System.gc();

					// Cleared only after the rebuild, so doDraw stops calling createCache.
					mInvalidatePlayfield = false;
				}
				/**
				 * Draws the first step_count route entries: first the selectedTile under every
				 * entry on an empty field, then the selector, then each entry's path frame from
				 * Gfx image 3, so the path sits on top.
				 */
				public void drawRankRoute( Canvas canvas, short[][] map, int start_x, int start_y, int step_count) {
					int type;
					int cur_frame;

					// Outside game state 10 the count is clamped to the route length, so the extra
					// head entry that doDraw asks for cannot read past the array.
					if (HG.getGameState()!=10) {
						if (step_count > map.length)
							step_count = map.length;
					}

					final Rect sourceRect = new Rect();
					final Rect destRect  = new Rect();
					for (int j=0 ; j<step_count ; j++ ) {
						// Route cells on empty fields get the cached selected
						// tile drawn beneath the route, before the selector and path frames.
						if ( (GameData.curMap[ map[ j ][ 1 ] ][ map[ j ][ 0 ] ] & 0xf ) == GameData.FIELD_TYPE_EMPTY ) {
	                        sourceRect.left = 0;
	                        sourceRect.top = 0;
	                        sourceRect.right = GameData.stoneWidth;
	                        sourceRect.bottom = GameData.stoneHeight;
	                        destRect.left = map[ j ][ 0 ] * GameData.stoneWidth + start_x;
	                        destRect.right = (destRect.left + GameData.stoneWidth);
	                        destRect.top = map[ j ][ 1 ] * GameData.stoneHeight + start_y;
	                        destRect.bottom = ( destRect.top + GameData.stoneHeight);
	                        canvas.drawBitmap( selectedTile, sourceRect, destRect , smoothPaint);
	                    }
					}
					drawSelector(canvas);
				        
					for (int j=0 ; j<step_count ; j++ ) {
		                 // choose the route frame from the path type stored in the route data
		                 type = map[ j ][ 2 ] & 0xff00;
		                 cur_frame = 0;
	                     switch ( type ) {
	                        case GameData.FIELD_PATH_NORTH:
	                               // The first route entry, or an entry on a tunnel cell,
	                               // uses the short frame. Any other entry of this
	                               // shape uses the alternate frame.
	                               if ( j == 0 ) cur_frame = 1;
	                               else if ( ( GameData.curMap[ map[ j ][ 1 ] ][ map[ j ][ 0 ] ] & 0xf ) == GameData.FIELD_TYPE_TUNNEL ) cur_frame = 1;
	                               else cur_frame = 49;
	                               break;
	                        case GameData.FIELD_PATH_EAST:
	                               if ( j == 0 ) cur_frame = 2;
	                               else if ( ( GameData.curMap[ map[ j ][ 1 ] ][ map[ j ][ 0 ] ] & 0xf ) == GameData.FIELD_TYPE_TUNNEL ) cur_frame = 2;
	                               else cur_frame = 50;
	                               break;
	                        case GameData.FIELD_PATH_NORTH_EAST:
	                              cur_frame = 34;
	                              break;
	                        case GameData.FIELD_PATH_SOUTH:
	                               if ( j == 0 ) cur_frame = 3;
	                               else if ( ( GameData.curMap[ map[ j ][ 1 ] ][ map[ j ][ 0 ] ] & 0xf ) == GameData.FIELD_TYPE_TUNNEL ) cur_frame = 3;
	                               else cur_frame = 36;
	                               break;
	                        // A straight north-south piece picks between two frames by whether the
	                        // low nibble of the path data is zero; the east-west case below does
	                        // the same.
	                        case GameData.FIELD_PATH_NORTH_SOUTH:
	                              if ( ( map[ j ][ 2 ] & 0xf ) == 0 ) cur_frame = 18;
	                              else cur_frame = 19;
	                              break;
	                        case GameData.FIELD_PATH_SOUTH_EAST:
	                              cur_frame = 20;
	                              break;
	                        case GameData.FIELD_PATH_WEST:
	                              if ( j == 0 ) cur_frame = 4;
	                              else if ( ( GameData.curMap[ map[ j ][ 1 ] ][ map[ j ][ 0 ] ] & 0xf ) == GameData.FIELD_TYPE_TUNNEL ) cur_frame = 4;
	                              else cur_frame = 48;
	                              break;
	                        case GameData.FIELD_PATH_NORTH_WEST:
	                              cur_frame = 33;
	                              break;
	                        case GameData.FIELD_PATH_EAST_WEST:
	                              if ( ( map[ j ][ 2 ] & 0xf ) == 0 ) cur_frame = 16;
	                              else cur_frame = 17;
	                              break;
	                        case GameData.FIELD_PATH_SOUTH_WEST:
	                              cur_frame = 32;
	                              break;
	                        case GameData.FIELD_PATH_CROSSING:
	                              cur_frame = 35;
	                              break;
	                     }
	                     Gfx.drawImage( canvas, start_x + map[j][0] * GameData.stoneWidth  , start_y + map[j][1] * GameData.stoneHeight  , 3, cur_frame, smoothPaint);
					}
				}

				/**
				 * Draws the animated selector at the selector tile when the view has focus or is
				 * in touch mode; the frame is selectorFrameCounter / selectorMaxLoopCounter, so a
				 * counter of 7 with a loop count of 3 shows frame 2.
				 */
				public void drawSelector(Canvas canvas) {
					if (isFocused() || isInTouchMode()) {
						int frame = GameData.selectorFrameCounter / GameData.selectorMaxLoopCounter;
				    	Gfx.drawImage(canvas, GameData.stoneWidth * GameData.selectorX, GameData.stoneHeight * GameData.selectorY, 4,	frame, smoothPaint);
					}
				}

        /**
         * Handles a touch point in unscaled map coordinates; it runs on the UI thread and only
         * queues tiles for the run loop.
         */
        public void checkField( int pX, int pY) {
                int tileX;
                int tileY;
                // During TAP_TO_CONTINUE any touch cuts the hint short and opens the result
                // dialog; the state change then keeps the block below from running.
                if (playfieldState == PLAYFIELD_STATE_TAP_TO_CONTINUE) {
                	if (hintTime >= 0 && hintTime < PLAYFIELD_HINT_DURATION)
                		hintTime = PLAYFIELD_HINT_DURATION;
                	setPlayfieldState(PLAYFIELD_STATE_DIALOG_RESULT);
                }
                if (undoFlag == false && doorsVisible == false && playfieldState == PLAYFIELD_STATE_INGAME) {
	                // Example: x = 70 with 32-pixel stones is tile 2. Negative coordinates do not
	                // arrive, because onTouchEvent drops touches above or left of the map.
	                tileX = ( ( pX ) / GameData.stoneWidth );
	                tileY = ( ( pY ) / GameData.stoneHeight );
                    clickedX = tileX;
                    clickedY = tileY;
	
	                // Only a change of tile queues a point; tiles outside the map update pointX
	                // and pointY without being queued.
	                if (tileX != pointX || tileY != pointY) {
                    pointX = tileX;
                    pointY = tileY;

	                    if (pointX >= 0 && pointY >= 0 && pointX < GameData.curMap[0].length && pointY < GameData.curMap.length)
	                            tiles.addElement(new Point(pointX,pointY));
	                }
                }
        }
        /**
         * Handles a release. When it lands on the tile where the touch began and enterTile drew
         * nothing during the gesture, the queue is replaced by that single tile with undoFlag set,
         * so enterTile treats it as an explicit tap.
         */
        public void checkUndo( int pX, int pY) {
	                int tileX;
	                int tileY;
	                int touchStartXTile;
	                int touchStartYTile;
                if (doorsVisible == false && playfieldState == PLAYFIELD_STATE_INGAME) {
	                    
	                tileX = (pX / GameData.stoneWidth);
	                tileY = (pY / GameData.stoneHeight);
	                touchStartXTile = (touchStartX/ GameData.stoneWidth);
	                touchStartYTile = (touchStartY/ GameData.stoneHeight);
	                if (tileX == touchStartXTile && tileY == touchStartYTile && drawn == false) {
	    	                    pointX = tileX;
	    	                    pointY = tileY;

	                    if (pointX >= 0 && pointY >= 0 && pointX < GameData.curMap[0].length && pointY < GameData.curMap.length) {
	                    					undoFlag = true;
                                			tiles.removeAllElements();
	                    					tiles.addElement(new Point(pointX,pointY));
	                    }
	                }
                }
        }
        
        /**
         * Moves the selector one tile from the keyboard by queueing the neighbour; a press while a
         * tile is still queued is dropped, and stepping onto the previous route entry is marked as
         * an undo. Example: with the previous entry at (3,4) and the selector at (4,4), DPAD left
         * queues (3,4) with undoFlag set.
         */
        public void moveCursor( int dir ) {
            if (playfieldState == PLAYFIELD_STATE_TAP_TO_CONTINUE) {
            	if (hintTime >= 0 && hintTime < PLAYFIELD_HINT_DURATION)
            		hintTime = PLAYFIELD_HINT_DURATION;
            	setPlayfieldState(PLAYFIELD_STATE_DIALOG_RESULT);
            }
            if ( undoFlag == false && doorsVisible == false && playfieldState == PLAYFIELD_STATE_INGAME) {
	        	int tileX = GameData.selectorX;
	        	int tileY = GameData.selectorY;
	        	switch (dir) {
	        	case DIR_NORTH:
	        		tileY--;
	        		break;
	        		case DIR_EAST:
	        			tileX++;
	        		break;
	        		case DIR_SOUTH:
	        			tileY++;
	        		break;
	        		case DIR_WEST:
	        			tileX--;
	        		break;
	        		default:
		        		return;
	        	}
	        	if (tiles.size() > 0)
	        		return;
	            if ( tileX >= 0 && tileY >= 0 && tileX < GameData.curMap[0].length && tileY < GameData.curMap.length ) {
	        		pointX = tileX;
	        		pointY = tileY;
	                tiles.addElement(new Point(pointX,pointY));
	                if (GameData.selectorMoveCounter > 0) {
	                	if (GameData.curRouteMap[GameData.selectorMoveCounter-1][0] == pointX
	                			&& GameData.curRouteMap[GameData.selectorMoveCounter-1][1] == pointY)
	                		undoFlag = true;
	                }
	            }
	        }
	    }
    	/**
    	 * Steps the route back one entry, or two when both the current and previous cells are
    	 * tunnels and at least two entries exist, by queueing that tile with undoFlag set. Nothing
    	 * happens at the route's start, or when the counter has reached the route array's length.
    	 */
    	public void undoLastMove() {
            if ( GameData.selectorMoveCounter > 0 && GameData.selectorMoveCounter < GameData.curRouteMap.length ){
            	int currField;
            	int lastField;
            	pointX = GameData.curRouteMap[GameData.selectorMoveCounter - 1][0];
            	pointY = GameData.curRouteMap[GameData.selectorMoveCounter - 1][1];
            	// special case if the last field is tunnel and the current field is also a tunnel
    	        currField = (GameData.curMap[ GameData.selectorY ][ GameData.selectorX ]) & 0xf;
    	        lastField = (GameData.curMap[ pointY ][ pointX ]) & 0xf;
    	        if ( currField == GameData.FIELD_TYPE_TUNNEL && lastField == GameData.FIELD_TYPE_TUNNEL ) {
    	            if (GameData.selectorMoveCounter >= 2) {
    	            	pointX = GameData.curRouteMap[GameData.selectorMoveCounter - 2][0];
    	            	pointY = GameData.curRouteMap[GameData.selectorMoveCounter - 2][1];
    	            }
    	        }
    	        tiles.addElement(new Point(pointX,pointY));
    	        undoFlag = true;
            }
    	}
    	/**
    	 * Applies one queued tile to the route, splitting tunnel tiles from other walkable tiles.
    	 * A tile already on the route counts as a click that moves GamePointer there and sets game
    	 * state 8; a new tile is passed to nextField with drawn set. Every path returns false.
    	 */
    	public boolean enterTile( int tileX, int tileY, boolean performedClick) {
            int field;
            if ( tileX < 0 || tileY < 0 ) return false;
            if ( tileY < GameData.curMap.length && tileX < GameData.curMap[ 0 ].length ) {
                //get current field id
                field = ( GameData.curMap[ tileY ][ tileX ] ) & 0xf;

                // Tunnel
                if ( field == GameData.FIELD_TYPE_TUNNEL ) {

                    //allow entering next tunnel
                    if ( GameData.curRouteMap[ GameData.selectorMoveCounter ][ 0 ] != tileX || GameData.curRouteMap[ GameData.selectorMoveCounter ][ 1 ] != tileY ) {
                        int clickedField = getClickedFieldPath( tileX, tileY );

                        if ( clickedField > -1 ) {
                        	
                            // For a tunnel tile already on the route, earlier matching entries are
                            // scanned from the newest back, stopping above index 1 so i - 2 stays
                            // valid. The method returns at once if the entry before a match is not
                            // a tunnel; otherwise the match is selectable depending on the tunnel
                            // state of the cells two before, one after and two after it.
                            for ( int i=GameData.selectorMoveCounter-1 ; i>1 ; i-- ) {
                                if ( GameData.curRouteMap[ i ][ 0 ] == tileX && GameData.curRouteMap[ i ][ 1 ] == tileY )  {
                                    boolean sel = false;
                                    if ( ( GameData.curMap[ GameData.curRouteMap[ i - 1 ][ 1 ] ][ GameData.curRouteMap[ i - 1 ][ 0 ] ] & 0xf ) != GameData.FIELD_TYPE_TUNNEL ) return false; //no tunnel before
                                    if ( ( GameData.curMap[ GameData.curRouteMap[ i - 2 ][ 1 ] ][ GameData.curRouteMap[ i - 2 ][ 0 ] ] & 0xf ) != GameData.FIELD_TYPE_TUNNEL ) { //no longer tunnel - check if it is now tunnel after route crossing
                                        if ( ( GameData.curMap[ GameData.curRouteMap[ i + 2 ][ 1 ] ][ GameData.curRouteMap[ i + 2 ][ 0 ] ] & 0xf ) == GameData.FIELD_TYPE_TUNNEL ) sel = true;
                                        else if ( ( GameData.curMap[ GameData.curRouteMap[ i + 1 ][ 1 ] ][ GameData.curRouteMap[ i + 1 ][ 0 ] ] & 0xf ) != GameData.FIELD_TYPE_TUNNEL ) sel = true;
                                    } else if ( ( GameData.curMap[ GameData.curRouteMap[ i + 1 ][ 1 ] ][ GameData.curRouteMap[ i + 1 ][ 0 ] ] & 0xf ) != GameData.FIELD_TYPE_TUNNEL ) sel = true; //route crossing
                                    if (sel) {
                                        // A selectable match becomes the pointer target only on an
                                        // explicit tap with clickFlag clear; otherwise clickFlag
                                        // is reset and the method returns.
                                        if (clickFlag==false && performedClick==true) {
                                        	GamePointer.selectorX = (short) tileX;
                                        	GamePointer.selectorY = (short) tileY;
                                        	HG.setGameState( 8 );
                                        } else {
                                            //route was clicked before - do nothing
                                            clickFlag = false;
                                            return false;
                                        }
                                    }
                                }
                            }
                            return false;
                        }
                        else {
	    		    		// A tunnel tile not yet on the route extends it; drawn tells checkUndo
	    		    		// that this gesture changed the route.
	    		    		drawn = true;
                            nextField((short) tileX, (short) tileY);
                        }
                    }
                } else if ( field != -1 && field != GameData.FIELD_TYPE_BLOCK && field != GameData.FIELD_TYPE_UNKNOW ) {
                    // For tiles that are neither blocks nor unknown: one already on the route
                    // moves the pointer there on an explicit tap unless it is the head entry, and
                    // a new one other than the start field extends the route.
                    int clickedField = getClickedFieldPath( tileX, tileY );
                    if ( clickedField > -1 ) { // route was clicked before
                        if (clickFlag==false && performedClick==true) {
                            //if it was not the last clicked field the cursor should be moved there.
                            if ( GameData.curRouteMap[ GameData.selectorMoveCounter ][ 1 ] != tileY || GameData.curRouteMap[ GameData.selectorMoveCounter ][ 0 ] != tileX ) {
                            	GamePointer.selectorX = (short) tileX;
                            	GamePointer.selectorY = (short) tileY;
                            	HG.setGameState( 8 );
                            }
                        } else {
                            //route was clicked before - do nothing
                            clickFlag = false;
                        }
                    }
                    else {
                        if (field != GameData.FIELD_TYPE_START) {
                        	drawn = true;
                            nextField((short) tileX, (short) tileY);
                        }
                    }
                }
            }
            return false;
    	}

        /**
         * True when (x, y) is the entry just before the head; false on an empty route.
         */
        private boolean isPreviousRouteField( int x, int y) {
            if ( GameData.selectorMoveCounter < 1 )
                    return false;
            if ( GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 0 ] == x && GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 1 ] == y )
                    return true;
            return false;
        }

        /**
         * True when the tile is orthogonally next to the head entry. Example: for a head at (5,5),
         * tiles (5,4), (5,6), (4,5) and (6,5) qualify and (6,6) does not.
         */
        private boolean isNextToRouteHead( int selX, int selY ) {
            if ( GameData.curRouteMap[ GameData.selectorMoveCounter ][ 0 ] == selX && (GameData.curRouteMap[ GameData.selectorMoveCounter ][ 1 ] + 1 == selY || GameData.curRouteMap[ GameData.selectorMoveCounter ][ 1 ] - 1 == selY ) ) return true;
            else if( GameData.curRouteMap[ GameData.selectorMoveCounter ][ 1 ] == selY && (GameData.curRouteMap[ GameData.selectorMoveCounter ][ 0 ] + 1 == selX || GameData.curRouteMap[ GameData.selectorMoveCounter ][ 0 ] - 1 == selX) )
                return true;
            return false;
        }

        /**
         * Returns the index of the route entry at this tile, counting only entries with non-zero
         * path data, or -1. The two crossing checks do not depend on i, so they decide on the
         * first pass: a crossing that is the previous entry returns 0, and one next to the head
         * returns -1.
         */
        private int getClickedFieldPath( int selX, int selY ) {
            if ( selX < 0 || selY < 0 ) return -1;
            if ( selX < GameData.curMap[ 0 ].length && selY < GameData.curMap.length ) {

                for ( int i=0 ; i<GameData.curRouteMap.length ; i++ ) {
                    short type = (short) (GameData.curMap[ selY ][ selX ] & 0xf);

                    //movement over crossing field
                    if ( type == GameData.FIELD_TYPE_CROSSING && isPreviousRouteField( selX, selY ) ) return i;

                    //if crossing field is next field - do not move to front or back
                    if ( type == GameData.FIELD_TYPE_CROSSING && isNextToRouteHead( selX, selY ) ) return -1;

                    if ( GameData.curRouteMap[ i ][ 2 ] != 0) {
                        if ( GameData.curRouteMap[ i ][ 0 ] == selX && GameData.curRouteMap[ i ][ 1 ] == selY ) {
                            return i;
                        }
                    }
                }
            }
            return -1;
        }



        /**
         * Moves the route head onto the given tile. With at least one step made, it first refuses
         * to leave a crossing across the axis it was entered on, then handles a tile within one
         * step of the previous entry by moving the head entry there; otherwise a tile at most one
         * step from the head advances selectorMoveCounter.
         */
        private void nextField( short selectorX, short selectorY ) {
                if ( selectorX >= GameData.mapWidth || selectorY >= GameData.mapHeight ) return;


                int old_x ;
                int old_y ;

                //get distance between selector and new clicked field
                int d1 = (selectorX - GameData.curRouteMap[ GameData.selectorMoveCounter ][ 0 ]);
                int d2 = (selectorY - GameData.curRouteMap[ GameData.selectorMoveCounter ][ 1 ]);
                // Manhattan distance from the head entry. Example: with the head at (3,3), (3,4)
                // gives 1 and is accepted later, while (5,3) gives 2 and is ignored.
                int dist1 = Math.abs(d1) + Math.abs(d2);

                if ( GameData.selectorMoveCounter >= 1 ) { //check that route rank fields are not empty

                        //check if last field isn't crossing field and will be crossed this round
                        //prevent move back and forward over the crossing fields
                        //stored old_* = route rank positions
                        old_x = GameData.curRouteMap[ GameData.selectorMoveCounter ][ 0 ];
                        old_y = GameData.curRouteMap[ GameData.selectorMoveCounter ][ 1 ];

                        int oldPath = GameData.curRouteMap[ GameData.selectorMoveCounter ][ 2];

                        if ( ( GameData.curMap[ old_y ][ old_x ] & 0xf ) == GameData.FIELD_TYPE_CROSSING ) { //Crossing
                                // On a crossing cell, leaving across the axis of the stored path
                                // bits is refused. X movement is blocked by the north/south bits,
                                // and Y movement by the east/west bits.
                                if ( (  ( selectorX - old_x ) != 0 ) && ( ( ( oldPath & GameData.FIELD_PATH_NORTH ) == GameData.FIELD_PATH_NORTH ) || ( ( oldPath & GameData.FIELD_PATH_SOUTH ) == GameData.FIELD_PATH_SOUTH ) ) ||
                                         (  ( selectorY - old_y ) != 0 ) && ( ( ( oldPath & GameData.FIELD_PATH_EAST ) == GameData.FIELD_PATH_EAST ) || ( ( oldPath & GameData.FIELD_PATH_WEST ) == GameData.FIELD_PATH_WEST ) ) ) {
                                    return;
                                }
                        }

                        //check if next field isn't before the last
                        //prevent move back and forward over the crossing fields
                        int d3 = (selectorX - GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 0 ]);
                        int d4 = (selectorY - GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 1 ]);


                        //allow movement between neighbor fields - exclude undergrounds between fields
                        if ( ( Math.abs(d3) + Math.abs(d4) <=1 ) && ( ( GameData.curMap[ old_y ][ old_x ] & 0xf ) != GameData.FIELD_TYPE_TUNNEL ) ) {
                                if ( ( GameData.curMap[ GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 1 ] ][ GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 0 ] ] & 0xf ) == GameData.FIELD_TYPE_CROSSING ) {
                                        if (  ( (  ( selectorX - old_x ) != 0 ) && ( ( ( oldPath & GameData.FIELD_PATH_NORTH ) == GameData.FIELD_PATH_NORTH ) || ( ( oldPath & GameData.FIELD_PATH_SOUTH ) == GameData.FIELD_PATH_SOUTH ) ) ) ||
                                                  ( (  ( selectorY - old_y ) != 0 ) && ( ( ( oldPath & GameData.FIELD_PATH_EAST ) == GameData.FIELD_PATH_EAST ) || ( ( oldPath & GameData.FIELD_PATH_WEST ) == GameData.FIELD_PATH_WEST ) ) ) ) {
                                         return;
                                        }
                                }
                                
                                //select clicked field in route rank std pos

                                GameData.curRouteMap[ GameData.selectorMoveCounter ][ 0 ] = selectorX;
                                GameData.curRouteMap[ GameData.selectorMoveCounter ][ 1 ] = selectorY;

                                GameData.selectorX = GameData.curRouteMap[ GameData.selectorMoveCounter ][ 0 ];
                                GameData.selectorY = GameData.curRouteMap[ GameData.selectorMoveCounter ][ 1 ];
                                //check if a crossingfield was crossed this round and convert byte data
                                updateFieldRank();

                                // GameData.undoFlag makes the vacated head tile show an undo
                                // effect once.
                                if (GameData.undoFlag ) {
                                    GameData.addUndoFx(old_x, old_y);
                                    GameData.undoFlag = false;
                                }


                                GameData.toMoveOn(0);
        		    		GameData.updateTunnel( GameData.selectorX , GameData.selectorY, 0 , true );
                                return;
                        }
                }

                //allowed just one field move
                if ( dist1 <= 1 ) {
                       GameData.selectorX = selectorX; 
                       GameData.selectorY = selectorY;
                       GameData.selectorMoveCounter++ ;
                       GameData.undoFlag = false;
                       
                        //no tunnel was crossed - increase rank counter
                        
                        GameData.toMoveOn(0);
		    		GameData.updateTunnel( GameData.selectorX , GameData.selectorY, 0 , true );
                }
        }

        /**
         * Matches the head entry's path type against single directions; only an exact
         * single-direction mask toggles a bit, so combined masks leave the previous entry
         * unchanged.
         */
        private void updateFieldRank() {
                //updateFieldRank rank for selectorMoveCounter field
                int mask = GameData.curRouteMap[ GameData.selectorMoveCounter ][ 2] & 0xff00;

                if ( ( GameData.selectorMoveCounter - 1 ) >= 0 ) {
                        // Each path bit toggles its opposite bit on the previous entry: north with
                        // south, and east with west.
                        if ( mask == GameData.FIELD_PATH_NORTH) GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 2] ^= GameData.FIELD_PATH_SOUTH;
                        if ( mask == GameData.FIELD_PATH_SOUTH) GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 2] ^= GameData.FIELD_PATH_NORTH;
                        if ( mask == GameData.FIELD_PATH_EAST) GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 2] ^= GameData.FIELD_PATH_WEST;
                        if ( mask == GameData.FIELD_PATH_WEST) GameData.curRouteMap[ GameData.selectorMoveCounter - 1 ][ 2] ^= GameData.FIELD_PATH_EAST;
                }
        }
    }

    /**
     * Builds the view with the application context, loads the current challenge's map unless HG
     * reports game state 13, registers for surface callbacks, reads the key cooldown and creates
     * the game thread.
     */
    public Playfield(Context context, AttributeSet attrs) {
    	super(context.getApplicationContext(), attrs);
		if (HG.getGameState() != 13)
			GameData.curMap = GameData.initGameChallenge(this,GameData.curChallenge);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        keypressCooldown = context.getResources().getInteger(R.integer.KEYPRESS_COOLDOWN);
        // a reference to the playfieldthread
        if (mThread == null) {
        	mThread = new InfecctGame(holder, context.getApplicationContext(), offsetX, offsetY, this);
        } else {
            mThread.mCurrentView = this;
        	mThread.mSurfaceHolder = holder;
        	mThread.mRes = context.getApplicationContext().getResources();
        	mThread.reInit = true;
        }
        
    }
    
    /**
     * Looks the playfield up by id in Main's current content, so it returns null when the game
     * screen is not shown.
     */
    public static Playfield getInstance() {
    	return (Playfield) Main.instance.findViewById(R.id.playfield);
    }

    /**
     * Starts or wakes the game thread before wiring the buttons, then sets the surface size so
     * drawing can begin; the sound, vibration and drag buttons are optional and are skipped when
     * the layout lacks them.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    	mThread.initialize();
    	lstnr = new PlayfieldClickListener(mThread);
        View parent = getRootView();
        
       	// The back, help, sound and vibration buttons need an AnimationDrawable background, which
       	// is cast and started here.
       	View btn = parent.findViewById(R.id.backbutton);
       	btn.setOnClickListener(lstnr);
       	((AnimationDrawable)btn.getBackground()).start();
       	btn = parent.findViewById(R.id.gamescreen_control_area_drag);
       	if (btn!=null)
       		btn.setOnClickListener(lstnr);
       	btn = parent.findViewById(R.id.ingamesoundbutton);
		if (btn!=null) {
           	btn.setOnClickListener(lstnr);
            if (Sound.soundsActive) 
    			((ImageButton)btn).setImageResource(R.drawable.soundbuttonon);
            else 
    			((ImageButton)btn).setImageResource(R.drawable.soundbuttonoff);
        	((AnimationDrawable)btn.getBackground()).start();
		}
       	btn = parent.findViewById(R.id.ingamevibrabutton);
		if (btn!=null) {
           	btn.setOnClickListener(lstnr);
            if (HG.vibraActive) 
    			((ImageButton)btn).setImageResource(R.drawable.button_vibra_on);
            else 
    			((ImageButton)btn).setImageResource(R.drawable.button_vibra_off);
        	((AnimationDrawable)btn.getBackground()).start();
		}
       	btn = parent.findViewById(R.id.ingamehelpbutton);
       	btn.setOnClickListener(lstnr);
       	((AnimationDrawable)btn.getBackground()).start();
       	// When the control area exists, its tag is cleared before Main.handleDragArea is called.
       	btn = parent.findViewById(R.id.gamescreen_control_area);
       	if (btn!=null) {
       		btn.setTag(null);
       		Main.instance.handleDragArea();
       	}

        
        
        // Menu, start and select keys on a button return focus to the playfield when not in touch
        // mode, and are consumed either way.
        OnKeyListener listener = new OnKeyListener() {
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		boolean handled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_BUTTON_START:
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					// in non-touch-mode give the focus back to the playfield
            		if (!isInTouchMode() && event.getAction() == KeyEvent.ACTION_DOWN) {
            			requestFocus();
            		}
            		handled = true;
				}
            	return handled;
			}
        };
        // sets OnKeyListeners on the ingame buttons so the menu keys return the focus to the playfield
        getRootView().findViewById(R.id.ingamehelpbutton).setOnKeyListener(listener);
        getRootView().findViewById(R.id.backbutton).setOnKeyListener(listener);
        if (getRootView().findViewById(R.id.ingamesoundbutton)!=null) {
            getRootView().findViewById(R.id.ingamesoundbutton).setOnKeyListener(listener);
         }
        if (getRootView().findViewById(R.id.ingamevibrabutton)!=null) {
            getRootView().findViewById(R.id.ingamevibrabutton).setOnKeyListener(listener);
         }
        // The view's current size is applied now; surfaceChanged, which Android calls after
        // surfaceCreated, applies the surface's size again.
        mThread.setSurfaceSize(getWidth(), getHeight());
	    requestFocus();
    }


    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	mThread.setSurfaceSize(width, height);
    }

    /**
     * Only stops drawing: the loop waits on its next pass, and a later surfaceCreated resumes it
     * through initialize without repeating the level setup.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	mThread.setRunning(false);
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// each game screen makes its own view and thread, so this view's thread ends with it
    	mThread.interrupt();
    }

    /**
     * Static gesture state shared by onTouchEvent, checkUndo and enterTile: the touch-down point
     * in map coordinates, and whether the gesture extended the route.
     */
    private static int touchStartX=0;
    private static int touchStartY=0;
	private static boolean drawn = false;
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
    	// Touches above or left of the map origin are consumed and ignored, so later coordinates
    	// are never negative.
    	if (evt.getX() < mThread.playFieldX || evt.getY() < mThread.playFieldY)
    		return true;

    	final int eventID = evt.getAction();
    	// Converts to unscaled map coordinates by undoing the matrix. Example: a touch at x = 200
    	// with playFieldX 133 and scale 0.667 gives 100, which is tile 3 with 32-pixel stones.
    	final int x = (int) ((evt.getX() - mThread.playFieldX) / mThread.scale);
    	final int y = (int) ((evt.getY() - mThread.playFieldY) / mThread.scale);
        switch( eventID ){
        // ACTION_DOWN deliberately falls through into ACTION_MOVE, so the touched tile is
        // entered at once as well as recorded as the gesture start.
        case MotionEvent.ACTION_DOWN:
                Main.instance.buttonFeedback(this);
            	touchStartX = x;
            	touchStartY = y;
        case MotionEvent.ACTION_MOVE:
        	mThread.checkField( x, y);
          // The 16 ms sleep on the UI thread limits how fast move events are processed.
          try {
        	  Thread.sleep(16);
        	}
        	catch ( Exception e ) {}
        	break;
        case MotionEvent.ACTION_UP:
                // On ACTION_UP, a release on the same tile as the press with no field drawn
                // during the gesture counts as an undo tap. drawn is then reset for the next
                // gesture.
                mThread.checkUndo( x, y);
                drawn = false;
        	break;
        }
        return true;
}

	/**
	 * Maps DPAD keys to moveCursor, centre and enter to the result dialog or an undo step, and
	 * menu keys to focusing the back button; unhandled keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		// ignores repeated cursor and confirm key presses within the cooldown
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Example: with a cooldown of 200 ms, a held key's repeat events arriving 50 ms
				// apart are dropped until 200 ms have passed since the last accepted press; a
				// fresh press has equal event and down times, so it always passes.
				long thisTime = System.currentTimeMillis();
				long ct = thisTime - lastKeyPress;
				// only process first keypress, ignore key repeat events.
				if (event.getEventTime() - event.getDownTime() > 0 && ct < keypressCooldown) {
					return true;
				}
				lastKeyPress = thisTime;
				break;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
				mThread.moveCursor(DIR_SOUTH);
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				mThread.moveCursor(DIR_WEST);
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mThread.moveCursor(DIR_EAST);
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				mThread.moveCursor(DIR_NORTH);
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				switch (mThread.playfieldState) {
					case InfecctGame.PLAYFIELD_STATE_TAP_TO_CONTINUE:
						mThread.setPlayfieldState(InfecctGame.PLAYFIELD_STATE_DIALOG_RESULT);
						break;
					case InfecctGame.PLAYFIELD_STATE_INGAME:
						mThread.undoLastMove();
						break;
				}
				handled = true;
				break;
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				View v = getRootView().findViewById(R.id.backbutton);
				// if hovering over a controlbutton in non-touch-mode, give them focus.
				if (v != null && !isInTouchMode()) {
					v.requestFocus();
				}
				handled = true;
				break;
		}
		return handled ? handled : super.onKeyDown(keyCode, event);
	}

	/**
	 * Requires the game screen to be shown, since the result of getInstance is dereferenced
	 * directly.
	 */
	public static InfecctGame getPlayfield() {
		return getInstance().mThread;
	}

	/**
	 * Frees the thread's references; InfecctGame.releaseMemory sets the conditions under which it
	 * may be called.
	 */
	public void releaseMemory() {
		mThread.releaseMemory();
		System.gc();
	}
	public static void releaseStaticMemory() {
		System.gc();
	}
	
	/**
	 * Created on the thread that constructs the view, so its messages are handled there; the game
	 * thread posts formatted time strings through it, and the text is set on that thread.
	 */
	private Handler UpdateTimerHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			if (mThread.TimerText != null)
	            if ( msg.getData().containsKey("time")) {
	             mThread.TimerText.setText(msg.getData().getString("time"));
	             mThread.TimerText.forceLayout();
	            }
        }
	};

    /**
     * Formats seconds as mm:ss, or dashes for -1, and posts the result to the handler. Example:
     * 125 becomes 02:05; minutes are not capped, so 6000 becomes 100:00.
     */
    private void postTimerUpdate(int time) {
    	String min;
    	String sec;
    	if (time==-1) {
    		min = "-- ";
    		sec = " --";
    	} else {
	    	int minutes = time / 60;
	    	if (minutes < 10)
	    		min = "0" + minutes;
	    	else
	    		min = "" + minutes;
	    	int seconds = time % 60;
	    	if (seconds < 10)
	    		sec = "0" + seconds;
	    	else
	    		sec = "" + seconds;
    	}
        Message msg = UpdateTimerHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("time", min + ":" + sec);
        msg.setData(bundle);
        UpdateTimerHandler.sendMessage(msg);
        
    }

    /**
     * Adds the active profile's total score and name to record store 162. If the store exists, its
     * entries are read as long and UTF pairs, the store is deleted and rewritten with the new
     * entry appended, then read back into vec; if it does not exist, it is created with just the
     * new entry. Errors are printed.
     */
    private void saveHighScore() {
    	Vector<Object[]> vec = new Vector<Object[]>();
    	try {
            final int[] arrRS = GameData.getRSArrayFromProfileId(Main.getActiveProfile());
        	DataInputStream dis = Util.readRecordStore(arrRS[0]);
        	// The profile header starts with a 4-byte int; the remaining bytes are used as the
        	// name.
        	dis.skip(4);
        	byte[] profNameB = new byte[dis.available()];
        	dis.read(profNameB);
        	dis.close();
        	if (Util.doesRecordStoreExist(162)) {
	        	dis = Util.readRecordStore(162);
	        	while (dis.available() > 0) {
	        		Object[] buffer = new Object[2];
	        		buffer[0] = dis.readLong();
	        		buffer[1] = dis.readUTF();
	        		vec.add(buffer);
	        	}
	        	dis.close();
	        	Util.deleteRecordStore(162);
	        	DataOutputStream dos = Util.writeRecordStore(162);
	        	Object[] buffer = new Object[2];
	        	buffer[0] = calculateHighScore(arrRS[1]);
	        	buffer[1] = new String(profNameB);
	        	vec.add(buffer);
	
	        	for (int i = 0; i < vec.size(); i++) {
	        		buffer = vec.get(i);
	    			dos.writeLong((Long) vec.get(i)[0]);
	    			dos.writeUTF((String) vec.get(i)[1]);
	        	}
	        	Util.flushRecordStore();
	        	dos.close();
	        	dis = Util.readRecordStore(162);
	        	for (long i = 0; i < dis.available();) {
	        		buffer[0] = dis.readLong();
	        		i += 8;
	        		buffer[1] = dis.readUTF();
	        		i += ((String) buffer[1]).getBytes().length;
	        		vec.add(buffer);
	        	}
	        	dis.close();
        	} else {
	        	DataOutputStream dos = Util.writeRecordStore(162);
	        	long score = calculateHighScore(arrRS[1]);
	        	dos.writeLong(score);
	        	String name = new String(profNameB); 
	        	dos.writeUTF(name);
	        	Util.flushRecordStore();
	        	dos.close();
	        	dis = Util.readRecordStore(162);
	        	for (int i = 0; i < dis.available();) {
	        		Object[] buffer = new Object[2];
	        		buffer[0] = dis.readLong();
	        		i += 8;
	        		buffer[1] = dis.readUTF();
	        		i += ((String) buffer[1]).getBytes().length;
	        		vec.add(buffer);
	        	}
	        	dis.close();
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Sums the leading int of each 22-byte record in the store, skipping the 18 bytes after it.
     * Example: entries with 500, 0 and 620 give 1120. A read error is logged and the partial sum
     * is returned.
     */
    private long calculateHighScore(int rsID) {
    	DataInputStream in = Util.readRecordStore(rsID);
    	long score = 0;
    	try {
    		while (in.available() > 0) {
    			score += in.readInt();
    			in.skipBytes(18);
    		}
    	} catch (IOException e) {
    		Log.e("ProfileScreen", "getProfileData("+rsID+")", e);
    	}
    	return score;
    }
}
