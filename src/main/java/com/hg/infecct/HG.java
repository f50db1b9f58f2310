/*
 * Keeps the current game state, which starts at -1, and tells Game about each change.
 */
package com.hg.infecct;

import com.hg.infecct.game.Game;

public class HG extends Thread{
	
	static private int state = -1;
	
	public static void setGameState(int newState){
		final int oldState=state;
		// The state is stored first, so getGameState already returns the new state inside onLeave
		// and onEnter.
		state = newState;
		Game.onLeave(oldState, newState);
		Game.onEnter(newState,oldState);
	} 
	
	public static int getGameState() {
		return state;
	}
	
	public static boolean vibraActive = true;
	
	public static int languageID = -1;
	
}
