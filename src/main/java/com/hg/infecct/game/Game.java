/*
 * Drives the game's life cycle and menu commands through static methods called with state and
 * command numbers. Startup creates the menu listener, loading reads bitmaps, the challenge file
 * and the active profile's savegame, and onLoadingFinished then sets the tile size. onCommand
 * turns command ids into state changes through HG.setGameState, reading and rewriting the
 * profile's record stores through Util on the way. For ad levels it starts a background thread
 * that counts down the ad time, excluding time spent paused, and then enters play state 0. That
 * thread shares the volatile flags and the pause timestamp with other code.
 */
package com.hg.infecct.game;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.hg.infecct.AdListener;
import com.hg.infecct.Config;
import com.hg.infecct.Customer;
import com.hg.infecct.HG;
import com.hg.infecct.Main;
import com.hg.infecct.R;
import com.hg.infecct.canvas.MyViewgroup;
import com.hg.infecct.menu.Menu;
import com.hg.infecct.menu.item.LevelGallery;
import com.hg.infecct.util.Device;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Game {

	public static int verticalGameScreenOffset = 0;
	public static Menu menuClickListener;
	public static int horizontalGameScreenOffset = 0;
	/**
	 * Cleared by onCommand before the countdown thread starts and read by that thread on each loop
	 * pass; once set, it ends the countdown early and stops the switch to the game screen.
	 */
	public static volatile boolean mAdThreadStopped;
	/**
	 * Cleared when an ad countdown starts and set once its loop ends, whether the time ran out or
	 * mAdThreadStopped was set.
	 */
	public static volatile boolean mAdTimerOver;
	/**
	 * Read by the countdown thread as the System.currentTimeMillis moment the activity paused, so
	 * that it can measure how long the pause has lasted.
	 */
	public static long mPauseTime;
	/**
	 * Holds the profile id stored by command 12.
	 */
	private static int mActiveProfile;

	public static void onStartApplication() {
		// Builds the shared menu listener before Customer startup runs.
		menuClickListener = new Menu();
		Customer.onStartApplication();

		Thread.yield();
	}

	/**
	 * Returns -1 on every path; any load failure is only logged.
	 */
	public static int onLoad() {

		GameData.loadCustomBitmaps();
		GameData.loadChallengeFile("challenges_01");

		// read out active profile savegame
		if (Util.doesRecordStoreExist(com.hg.infecct.conf.Config.RS_ACTIVE_PROFILE)) {
			try {
				int profileID = Main.getActiveProfile();
				int currSaveGameRS = 0;
				int maxChallengesRS = 0;
				// Maps the active profile's button id to its savegame store; with no matching
				// button the id stays 0.
				switch (profileID) {
				case R.id.buttonprofile1:
					currSaveGameRS = com.hg.infecct.conf.Config.RS_SAVEGAME_01;
					break;
				case R.id.buttonprofile2:
					currSaveGameRS = com.hg.infecct.conf.Config.RS_SAVEGAME_02;
					break;
				case R.id.buttonprofile3:
					currSaveGameRS = com.hg.infecct.conf.Config.RS_SAVEGAME_03;
					break;
				case R.id.buttonprofile4:
					currSaveGameRS = com.hg.infecct.conf.Config.RS_SAVEGAME_04;
					break;
				}
				// The load is skipped when the store is absent; any exception skips the remaining
				// steps and is logged.
				if (Util.doesRecordStoreExist(currSaveGameRS)) {
					// read out active profile savegame
					GameData.loadSaveGame(currSaveGameRS);
				}
				if (Util.doesRecordStoreExist(maxChallengesRS)) {
					GameData.loadSaveGame(maxChallengesRS);
				}
			} catch (Exception e) {
				Log.e("Game", "onLoad()", e);
			}
		}

		return -1;
	}

	public static void onLoadingFinished() {
		// calc tile width
		GameData.stoneWidth = Main.instance.getResources().getDimensionPixelSize(
				R.dimen.STONE_TILES_WIDTH);
		GameData.stoneHeight = Main.instance.getResources().getDimensionPixelSize(
				R.dimen.STONE_TILES_HEIGHT);
		// The scaled sizes start out equal to the resource sizes.
		GameData.stoneWidthScaled = GameData.stoneWidth;
		GameData.stoneHeightScaled = GameData.stoneHeight;
		GameData.initPreviewBaseMapData();
	}

	public static void onEnter(int state, int prevState) {
		switch (state) {
		case 8:
			// Entering state 8 vibrates the device only in touch mode.
			if (Playfield.getInstance().isInTouchMode())
				Device.vibrate(com.hg.infecct.conf.Config.DEVICE_VIBRA_DURATION_POINTER);
			break;
		case 9:
			Menu.setMenuState(R.layout.menu_levelselect);
			break;
		}
	}

	public static void onLeave(int state, int nextState) {
	}

	public static void onCommand(int cmdID, int parameter) {
		switch (cmdID) {
		case 12: // switch level

			try {
				// Records the active profile and reloads its savegame, arrRS[1]; even if that
				// throws, the game still goes to state 9 below.
				int profile = Main.getActiveProfile();
				setActiveProfile(profile);
				int[] arrRS = GameData.getRSArrayFromProfileId(profile);
				// read savegame data for active profile
				GameData.loadSaveGame(arrRS[1]);
			} catch (Exception ex) {
				Log.e("Game", "Command: GOTO_SWITCH_LEVEL", ex);
			}

			HG.setGameState(9);
			break;

		case 7:
			// Nothing happens on the last challenge. Otherwise the route is kept in preview slot
			// curChallenge % PREVIEW_MAX_MAPS, e.g. challenge 7 with PREVIEW_MAX_MAPS 4 uses slot
			// 3.
			if (GameData.curChallenge < (GameData.challenge_count - 1)) { // if game is not finished

				// The array itself is stored, not a copy, so later changes to curRouteMap's
				// contents show in this slot.
				GameData.RouteMap[GameData.curChallenge % GameData.PREVIEW_MAX_MAPS] = GameData.curRouteMap; // store current level

				Menu.setMenuState(R.layout.menu_levelselect);

				// back to the level selection
				HG.setGameState(9);
			}
			break;
		case 11:
			// Resets the route position before entering state 5.
			GameData.selectorMoveCounter = 0;
			HG.setGameState(5);
			break;
		case 26: // show main menu
			try {
				// The profile record holds a 4-byte gallery page int followed by the rest of the
				// profile data, and only the int is replaced; e.g. stored page 2 with name bytes N
				// and current page 5 becomes 5 followed by N.
				int profile = Main.getActiveProfile();

				int[] arrRS = GameData.getRSArrayFromProfileId(profile);

				// read the profile record
				DataInputStream dis = Util.readRecordStore(arrRS[0]);
				dis.skip(4); // skip the stored gallery page

				// The rest of the record is taken as the byte count available() reports and is
				// written back unchanged after the new page.
				byte[] profNameB = new byte[dis.available()];
				dis.read(profNameB);
				dis.close();

				// write gallery page and the remaining profile data back
				DataOutputStream dos = Util.writeRecordStore(arrRS[0]);
				dos.writeInt(LevelGallery.currPage);
				dos.write(profNameB);
				Util.flushRecordStore();
				dos.close();

				MyViewgroup.animStarted = false;
				Main.checkLocale();
				Main.instance.setContentView(R.layout.menu_main);

			} catch (Exception ex) {
				Logger.getLogger(Game.class.getName()).log(Level.SEVERE, null, ex);
			}
			break;
		case 27:
			try {
				// Writes only the page int, without the profile bytes that case 26 carries over,
				// then returns to level select.
				int profile = Main.getActiveProfile();

				int[] arrRS = GameData.getRSArrayFromProfileId(profile);

				// write current gallery page
				DataOutputStream dos = Util.writeRecordStore(arrRS[0]);
				dos.writeInt(LevelGallery.currPage);
				Util.flushRecordStore();
				dos.close();

				HG.setGameState(9);
			} catch (Exception ex) {
				Logger.getLogger(Game.class.getName()).log(Level.SEVERE, null, ex);
			}
			break;
		case 24: // quit game
			// Ends the whole process at once; nothing is saved here.
			android.os.Process.killProcess(android.os.Process.myPid());
			break;

		case 14:
			// On ad levels the ad layout is shown and the countdown thread makes the switch to
			// state 0; other levels switch there at once.
			if (Config.isAdmobLevel(parameter)) {
				mAdTimerOver = false;
				Main.instance.setContentView(R.layout.adview);
				mAdThreadStopped = false;
				Main.instance.mPaused = false;
				// The purchase button is hidden when showBuyLink is 0.
				if (Config.showBuyLink == 0) {
					ImageButton buy = (ImageButton) Main.instance.findViewById(R.id.purchase_game);
					buy.setVisibility(View.GONE);
				}
				Thread AdThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							AdView adview = (AdView) Main.instance.findViewById(R.id.ad);
							adview.setVisibility(View.VISIBLE);
							adview.setAdListener(new AdListener());
						} catch (Exception ex) {
							Log.e("Exception", ex.toString());
						}
						long start = System.currentTimeMillis();
						long pauseTm = 0;
						long diff = 0;
						// lastSec starts at the full ad time, so the first timer update appears
						// once a whole second has passed.
						int lastSec = Config.admobTime;
						try {
							Log.d("run", mAdThreadStopped + " " + Main.instance.mPaused);
							// count down the ad time, not counting paused time
							while ((System.currentTimeMillis() - start - diff) < Config.admobTime * 1000
									&& !mAdThreadStopped) {
								// Spins while the activity is paused. pauseTm becomes the earlier
								// pause total plus the current pause length, and diff takes it
								// once the pause ends, so paused time is not counted; e.g. one
								// 3000 ms pause sets diff to 3000, and a 10 s ad then ends 13 s
								// after start.
								while (Main.instance.mPaused) {
									pauseTm = System.currentTimeMillis() - mPauseTime + diff;
								}
								diff = pauseTm;
								long curTime = System.currentTimeMillis() - diff;
								// An update is posted only when the whole seconds left drop below
								// the last one shown; e.g. admobTime 15 and 1200 ms of active time
								// give 15 - 1 = 14, shown as 00:14.
								if ((Config.admobTime - ((curTime - start) / 1000)) < lastSec) {
									final int sec = (int) (Config.admobTime - ((curTime - start) / 1000));
									// Android views may only be changed on the UI thread, so the
									// timer text is set through runOnUiThread.
									Main.instance.runOnUiThread(new Runnable() {
										@Override
										public void run() {

											TextView TimerText = (TextView) Main.instance.findViewById(R.id.adtimer);
											if (TimerText != null) {
												// Values below 10 get a leading zero, e.g. 7 is
												// shown as 00:07.
												TimerText.setText("00:" + (sec >= 10 ? sec : "0" + sec));
											}
										}
									});
									lastSec = sec;
								}
							}
							mAdTimerOver = true;
							// A stopped countdown leaves the game state and layout unchanged.
							if (!mAdThreadStopped) {
								HG.setGameState(0);
								GameData.bgCache = null;
								Menu.setMenuState(R.layout.gamescreen);
							}

						} catch (Exception ex) {
							Log.e("Exception", ex.toString());
						}

					}
				});

				AdThread.start();
				System.gc();
			} else {
				HG.setGameState(0);
				GameData.bgCache = null;
				Menu.setMenuState(R.layout.gamescreen);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Centres a map narrower than 8 columns by half the missing width: 6 columns of 40 px give x +
	 * (2 * 40) / 2 = x + 40; wider maps give a negative shift.
	 */
	public static int getHorizontalGameScreenOffset(int x) {
		int mapSizeX = GameData.map[GameData.curChallenge][0].length;
		return x + ((8 - mapSizeX) * GameData.stoneWidth / 2);
	}

	/**
	 * The same against 6 rows: 4 rows of 40 px give y + (2 * 40) / 2 = y + 40.
	 */
	public static int getVerticalGameScreenOffset(int y) {
		int mapSizeY = GameData.map[GameData.curChallenge].length;
		return y + ((6 - mapSizeY) * GameData.stoneHeight / 2);
	}

	public static void setActiveProfile(int profile) {
		mActiveProfile = profile;
	}

	public static int getActiveProfile() {
		return mActiveProfile;
	}
}
