/*
 * Holds static build flags and runtime settings for the game, plus two checks: whether the device
 * matches a fixed device prefix and manufacturer, and whether a level id gets an ad.
 */
package com.hg.infecct;

import android.os.Build;

import com.hg.infecct.game.GameData;

public class Config {
	
	public static final boolean	FREE_VERSION			= true;
	
	public final static boolean	VIBRA_SETTING			= Config.FREE_VERSION ? true : true;
	public final static boolean	LANGUAGE_SETTING		= Config.FREE_VERSION ? true : true;
	public final static boolean	ADMOB					= Config.FREE_VERSION ? true : false;
	public final static boolean	FINISH_DIALOG_ON_SPACE	= Config.FREE_VERSION ? false : false;
	
	public static boolean	PSP_VERSION	= false;
	
	public static int admobTime = 15;
	public static float scale = 1f;
	
	public static String buyLinkUrl;
	
	/**
	 * Resets the flag first, so a failed or non-matching check leaves it false; any exception from
	 * reading the Build fields is swallowed.
	 */
	public static void checkIsPSP(){
		PSP_VERSION = false;
		try{
			if (	Build.DEVICE.startsWith("R800")&&
				Build.MANUFACTURER.equals("Sony Ericsson")){
				PSP_VERSION = true;
			}
		} catch(Exception e){}
	}
	
	public static boolean isPSP(){
		return PSP_VERSION;
	}
	
	public static int admobStartLevel;
	public static int admobLevelInterval;
	
	public static boolean isAdmobLevel(int id){
		boolean retStatement = false;
		
		// Candidate levels are admobStartLevel + i*admobLevelInterval below challenge_count, each
		// compared with id+1; e.g. start 3, interval 5, count 20 gives matches for ids 2, 7, 12
		// and 17.
		for (int i = 0; admobStartLevel  + i * admobLevelInterval < 
			GameData.challenge_count ; i++){
			if (admobStartLevel  + i*admobLevelInterval - 1 == id){
				retStatement = true;
				break;
			}
		}
		return retStatement;
	}
	
	public static int showBuyLink;
}
