package com.hg.infecct.game;

import com.hg.infecct.HG;
import com.hg.infecct.conf.Config;
import com.hg.infecct.util.Device;

public class GamePointer {

	public static short selectorX = 0;
	public static short selectorY = 0;

	/**
	 * Steps back along the route when the selector has left the route's current field: that field
	 * loses its rank and the counter drops by one. At the start of the route, or when still on the
	 * current field, state 0 is set instead.
	 */
	public static void resetCurrentRoute() {

		if (GameData.isSelectorOnMap()) {
			if ((GameData.selectorMoveCounter > 0)
					&& ((GameData.curRouteMap[GameData.selectorMoveCounter][0] != selectorX) || (GameData.curRouteMap[GameData.selectorMoveCounter][1] != selectorY))) {
				// Must run before the rank below is cleared, because it reads that rank.
				updateFieldRank();
				GameData.curRouteMap[GameData.selectorMoveCounter][2] = 0; // clear rank for the selectorMoveCounter
																			// field
				GameData.selectorMoveCounter--;

				// The first step back only arms undoFlag. Later ones are counted, shown as an fx,
				// and vibrate when using the keypad.
				if (GameData.undoFlag == false) {
					GameData.undoFlag = true;
				} else {
					// count undo step
					GameData.undoStepCounter++;

					// add undo step as point fx to array
					GameData.addUndoFx(GameData.selectorX, GameData.selectorY);
					if ( !Playfield.getInstance().isInTouchMode() )
					    Device.vibrate(Config.DEVICE_VIBRA_DURATION);
				}

				GameData.selectorX = GameData.curRouteMap[GameData.selectorMoveCounter][0];
				GameData.selectorY = GameData.curRouteMap[GameData.selectorMoveCounter][1];

			} else {
				HG.setGameState(0);
			}
		}
	}

	/**
	 * The high byte holds one direction bit; north pairs with south and east with west. The
	 * opposite bit is toggled on the previous field. A value with several bits set matches no
	 * case.
	 */
	private static void updateFieldRank() {
		int rank = GameData.curRouteMap[GameData.selectorMoveCounter][2] & 0xff00;

		if ((GameData.selectorMoveCounter - 1) >= 0) {
			// toggle the matching rank of the previous field
			if (rank == GameData.FIELD_PATH_NORTH) {
				GameData.curRouteMap[GameData.selectorMoveCounter - 1][2] ^= GameData.FIELD_PATH_SOUTH;
			}

			if (rank == GameData.FIELD_PATH_SOUTH) {
				GameData.curRouteMap[GameData.selectorMoveCounter - 1][2] ^= GameData.FIELD_PATH_NORTH;
			}

			if (rank == GameData.FIELD_PATH_EAST) {
				GameData.curRouteMap[GameData.selectorMoveCounter - 1][2] ^= GameData.FIELD_PATH_WEST;
			}

			if (rank == GameData.FIELD_PATH_WEST) {
				GameData.curRouteMap[GameData.selectorMoveCounter - 1][2] ^= GameData.FIELD_PATH_EAST;
			}
		}
	}
}
