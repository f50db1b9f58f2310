/*
 * Checks the level data that starting the app loads: exactly 300 levels, each fitting the maximum
 * map size with a par time above 0, and an answer route that starts on the start field. Walking
 * the route, it counts visits per field and checks each step. A step must go to a neighbour or
 * jump between two tunnel fields holding the same value. A tunnel reached on foot must be followed
 * by its partner, and a crossing must be passed straight, the second time in the other direction.
 * The visit counts are then compared with each field's type.
 */
package com.hg.infecct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.infecct.game.GameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

	/**
	 * Every level the splash loads has an answer that starts on the start field, steps to a
	 * neighbour or from a tunnel end straight to its partner, passes every free field once and
	 * every crossing twice, straight across each way, and a par time above 0.
	 */
	@Test
	public void splashLoadsThreeHundredSolvableLevels() {
		Host.start();
		assertEquals(300, GameData.challenge_count);
		for (int level = 0; level < GameData.challenge_count; level++) {
			String at = "level " + (level + 1);
			short[][] map = GameData.map[level];
			short[][] route = GameData.answerMap[level];
			assertTrue(at, map.length <= GameData.MAX_MAP_HEIGHT && map[0].length <= GameData.MAX_MAP_WIDTH);
			assertTrue(at, GameData.challengeHighscore[level] > 0);
			assertEquals(at, GameData.FIELD_TYPE_START, type(map, route[0]));
			// Both grids are indexed [y][x], while route cells hold x at index 0 and y at index 1.
			int[][] visits = new int[map.length][map[0].length];
			boolean[][] across = new boolean[map.length][map[0].length];
			for (int i = 0; i < route.length; i++) {
				short[] cell = route[i];
				int type = type(map, cell);
				assertTrue(at, type != GameData.FIELD_TYPE_BLOCK);
				visits[cell[1]][cell[0]]++;
				if (i == 0)
					continue;
				short[] prev = route[i - 1];
				// A jump matches the whole short, not only its low four type bits, so the two ends
				// must hold the same value and must not be adjacent.
				boolean jump = type == GameData.FIELD_TYPE_TUNNEL && type(map, prev) == GameData.FIELD_TYPE_TUNNEL
						&& map[cell[1]][cell[0]] == map[prev[1]][prev[0]] && !neighbours(prev, cell);
				assertTrue(at + " step " + i, jump || neighbours(prev, cell));
				// A tunnel entered by walking must be left by the jump: the next route cell holds
				// the same tunnel value.
				if (type == GameData.FIELD_TYPE_TUNNEL && !jump)
					assertTrue(at + " tunnel " + i, i + 1 < route.length
							&& map[route[i + 1][1]][route[i + 1][0]] == map[cell[1]][cell[0]]);
				if (type == GameData.FIELD_TYPE_CROSSING) {
					short[] next = route[i + 1];
					// Straight means the next offset equals the previous one; for example prev
					// (2,3) and cell (3,3) require next (4,3).
					assertTrue(at + " crossing " + i, next[0] - cell[0] == cell[0] - prev[0] && next[1] - cell[1] == cell[1] - prev[1]);
					boolean horizontal = prev[1] == cell[1];
					// across remembers the first pass's direction, so a second horizontal pass
					// after a horizontal first one fails.
					assertTrue(at + " crossing twice one way", visits[cell[1]][cell[0]] == 1 || across[cell[1]][cell[0]] != horizontal);
					across[cell[1]][cell[0]] = horizontal;
				}
			}
			for (int y = 0; y < map.length; y++)
				for (int x = 0; x < map[y].length; x++) {
					int type = map[y][x] & 0x0F;
					// Blocks must never be visited, crossings exactly twice, and every other field
					// once, the start included.
					int expected = type == GameData.FIELD_TYPE_BLOCK ? 0 : type == GameData.FIELD_TYPE_CROSSING ? 2 : 1;
					assertEquals(at + " field " + x + "," + y, expected, visits[y][x]);
				}
		}
	}

	private static int type(short[][] map, short[] cell) {
		// The field type sits in the low four bits of the map value.
		return map[cell[1]][cell[0]] & 0x0F;
	}

	private static boolean neighbours(short[] a, short[] b) {
		// Manhattan distance 1 accepts only orthogonal neighbours; a diagonal step gives 2.
		return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) == 1;
	}
}
