/*
 * The main menu layout. When attached, it shows the sound and vibration icons as "on" and creates
 * a MenuIntro, whose run() is called again on every dispatchDraw. Until the leaf animations have
 * started, run() asks the sound question while soundQuestion is false. Once soundQuestion is true,
 * it applies the real sound and vibration states to the icons, opens the gate and starts the
 * leaves. Each call also sleeps to keep calls about 75 ms apart. Clicks toggle sound or vibration,
 * and every other button goes to Game.menuClickListener.
 */
package com.hg.infecct.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.hg.infecct.HG;
import com.hg.infecct.Main;
import com.hg.infecct.R;
import com.hg.infecct.game.Game;
import com.hg.infecct.game.Sound;
import com.hg.infecct.menu.Menu;

/*
 * Menu Viewgroup
 */
public class MyViewgroup extends BaseLayout {
	
	/**
	 * Not a thread. run() works on whichever thread calls it, here the constructor and
	 * dispatchDraw, so its sleep delays that thread.
	 */
	public class MenuIntro
    {

        /**
         * Set true by the constructor and not changed in this class, so run() always does its
         * work.
         */
        private boolean mAlive;
	    private View mParent;
	    /**
	     * Time in milliseconds of the last run() call. It starts at 0, so the first delay comes
	     * out negative and nothing sleeps.
	     */
	    private long mFrameStart;
	    
	    public MenuIntro (View v) {
	    	mParent = v;
	    	mAlive = true;
	        run();
	    }
        /**
         * The animations are posted to the UI thread. animStarted is set only after all eight
         * start, so if any lookup throws it stays false and the next run() tries again.
         */
        public void startLeafAnimations() {
        	try{
	            Main.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							// View installed on screen? (should run on the rootView -> use getRootView())
							View parent = MyViewgroup.this.getRootView();
							
							Animation leafAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.main_menu_right_leaf);
							parent.findViewById(R.id.leafRight).startAnimation(leafAnim);
							leafAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.main_menu_right_leaf_below);
							parent.findViewById(R.id.leafRightBelow).startAnimation(leafAnim);
							leafAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.main_menu_left_leaf_below);
							parent.findViewById(R.id.leafLeftBelow01).startAnimation(leafAnim);
							leafAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.main_menu_left_leaf_below_02);
							parent.findViewById(R.id.leafLeftBelow02).startAnimation(leafAnim);
							leafAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.main_menu_left_leaf_top);
							parent.findViewById(R.id.leafLeft01).startAnimation(leafAnim);
							leafAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.main_menu_left_leaf_top_02);
							parent.findViewById(R.id.leafLeft02).startAnimation(leafAnim);
							leafAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.main_menu_left_leaf_top_03);
							parent.findViewById(R.id.leafLeft03).startAnimation(leafAnim);
							leafAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.main_menu_left_leaf_top_04);
							parent.findViewById(R.id.leafLeft04).startAnimation(leafAnim);
							animStarted = true;
						}catch(Exception e){
    						e.printStackTrace();
						}
					}
				});
	        }catch(Exception e){
	        }
	        
        }
        
        public void run() {
            if (mAlive) {
            	/*
                 * ABOUT IMAGE NOT FOUND / NULL POINTER: 
                 * this method is boggus: it is just some code to open the gate and starts the leaves-anim
                 * when the menu starts. So if you get an exception or other error: it is this code, so just ignore it!
                 */
                 if(!animStarted){
                         // While soundQuestion is false, each call only requests the sound
                         // question dialog. The gate and the leaves wait.
                         if(!soundQuestion){
                                 Main.instance.showDialog(Main.DIALOG_ID_SOUND_QUESTION);
                         }else{
                        	 Main.instance.runOnUiThread(new Runnable() {
								
								public void run() {
									// The icons follow Sound.soundsActive and HG.vibraActive. Null
									// checks let layouts without these buttons pass.
									ImageView imgb = (ImageView)mParent.findViewById(R.id.buttonSound);
									if(imgb != null){
                                        if(!Sound.soundsActive){
                                        	imgb.setImageResource(R.drawable.soundbuttonoff);
                                        }else{
                                        	imgb.setImageResource(R.drawable.soundbuttonon);
                                        }
									}
                                    imgb = (ImageView)mParent.findViewById(R.id.button_vibra);
									if(imgb != null){
                                        if (!HG.vibraActive) {
                                        	imgb.setImageResource(R.drawable.button_vibra_off);
                                        } else {
                                        	imgb.setImageResource(R.drawable.button_vibra_on);
                                        }
									}
								}
							});
                            openGate();
                            startLeafAnimations();
                         }
                 }
                 
                     // Find the milliseconds to wait
                     if (mFrameStart >= 0) {
                         // Delay is 75 - (now - mFrameStart). If the last call was at 1000 and now
                         // is 1030, it sleeps 45 ms. After 80 ms the delay is -5 and it does not
                         // sleep.
                         long delayTime = 75 - System.currentTimeMillis() + mFrameStart;
                         
                         if (delayTime > 0)
                             try {
                                 Thread.sleep(delayTime);
                             } catch (Exception e2) {}
                     }
                     // Stamped after the sleep, so the next delay counts from this moment.
                     mFrameStart = System.currentTimeMillis();
            }
        }
    }
		/**
		 * Static, so each attached menu replaces the intro, and dispatchDraw of any instance runs
		 * the latest one.
		 */
		public static MenuIntro mIntro;
		/**
		 * Static flags, so their values carry over to later MyViewgroup instances.
		 */
		public static boolean animStarted = false;
		public static boolean soundQuestion = false;
		
		public MyViewgroup(Context context) {
			super(context);
		}
		
	
		public MyViewgroup(Context context, AttributeSet attrset) {
			super(context, attrset);
		}
			
		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Both icons start as "on" until MenuIntro applies the real state. buttonSound must
			// exist in the layout; button_vibra may be absent.
			final ImageButton btn = (ImageButton)findViewById(R.id.buttonSound);
            btn.setImageResource(R.drawable.soundbuttonon);

            final ImageButton btn2 = (ImageButton)findViewById(R.id.button_vibra);
            if (btn2 != null)
                btn2.setImageResource(R.drawable.button_vibra_on);
            
			// The constructor calls run() at once, so the first dialog or gate step can happen
			// during attach, before the first draw.
			mIntro = new MenuIntro(this);
		}
		
		@Override
		public void dispatchDraw(Canvas c) {
			try{
				super.dispatchDraw(c);
				Menu.changeRootView();
				// Runs the intro step on every draw. Any exception from it is dropped along with
				// drawing errors.
				mIntro.run();
			}catch(Exception e){
			}
		}

		
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.buttonSound:
				if(Sound.soundsActive){
					// Turning sound off also stops playback, and turning it on starts it. The icon
					// is swapped to match.
					Sound.soundsActive = false;
					Sound.stopSounds();
					((ImageButton)v).setImageResource(R.drawable.soundbuttonoff);
				} else {
					Sound.soundsActive = true;
					Sound.startSounds();
					((ImageButton)v).setImageResource(R.drawable.soundbuttonon);
				}
				break;
			case R.id.button_vibra:
				if (HG.vibraActive) {
					HG.vibraActive = false;
					((ImageButton)v).setImageResource(R.drawable.button_vibra_off);
				} else {
					HG.vibraActive = true;
					((ImageButton)v).setImageResource(R.drawable.button_vibra_on);
				}
				// The vibration setting is saved right after each toggle.
				Main.saveOptions();
				break;
			default:
				// Every other id goes to the shared game menu listener.
				Game.menuClickListener.onClick(v);
			}
		}
	}
