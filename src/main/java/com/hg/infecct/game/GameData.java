/*
 * Keeps the static state of a grid route puzzle and the code that loads, plays, saves and draws
 * it. loadChallengeFile parses the raw challenge resource into map cells, answerMap solution
 * routes and challengeHighscore, and each level's eight boxed statistic values sit in
 * mapStatistic. initGameChallenge and initGameStartData set up the level named by curChallenge,
 * load the profile's records and choose curRouteMap. toMoveOn and setNextTunnel extend curRouteMap
 * as the selector moves, until checkLevelOver finds it equal to curAnswerMap. Statistics and
 * routes go to Util record stores through storeSaveGame and loadSaveGame, and the rest draws
 * previews, end-screen stones and undo effects.
 */
package com.hg.infecct.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.hg.infecct.Main;
import com.hg.infecct.R;
import com.hg.infecct.conf.Config;
import com.hg.infecct.util.Device;
import com.hg.infecct.util.Gfx;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GameData {

    /**
     * Cell codes keep the field type in the low nibble (mask 0x0F) and a rank variant or tunnel
     * pair id in the next nibble (mask 0x0F0), built as (rank << 4) | type. The *_COUNT values are
     * the rank bounds handed to initFieldType and initEmptyFields.
     */
    public static final int
            FIELD_TYPE_UNKNOW = 0,
            FIELD_TYPE_BLOCK = 1,
            FIELD_TYPE_EMPTY = 2,
            FIELD_TYPE_CROSSING = 3,
            FIELD_TYPE_START = 4,
            FIELD_TYPE_TUNNEL = 5,
            STONE_TUNEL_FIELD_TYPE_0 = 0,
            STONE_TUNEL_FIELD_TYPE_1 = 1,
            STONE_BLOCK_FIELD_TYPE_COUNT = 2,
            RANK_FIELD_TYPE_LINE_N_S_COUNT = 2,
            RANK_FIELD_TYPE_LINE_E_W_COUNT = 2,
            STONE_EMPTY_FIELD_TYPE_COUNT = 5,
            STONE_CROSSING_FIELD_TYPE_COUNT = 0,
            STONE_START_FIELD_TYPE_COUNT = 0,
            STONE_TUNEL_FIELD_TYPE_COUNT = 2,
            STONE_SELECT_FIELD_TYPE_COUNT = 0,
            STONE_END_COUNT = 3;
    /**
     * Route direction bits live in column ROUTE_FIELD_PATH of route and answer rows. They start at
     * 256, above the low bits that toMoveOn uses for a straight piece's random variant. A row's
     * value is the OR of the sides the route enters and leaves by, e.g. NORTH | EAST = 768.
     */
    public static final int /*Field Pathes*/
            FIELD_PATH_EMPTY = 0,
            FIELD_PATH_NORTH = 256,
            FIELD_PATH_SOUTH = 1024,
            FIELD_PATH_WEST = 2048,
            FIELD_PATH_EAST = 512,
            FIELD_PATH_NORTH_EAST = FIELD_PATH_NORTH | FIELD_PATH_EAST,
            FIELD_PATH_SOUTH_EAST = FIELD_PATH_SOUTH | FIELD_PATH_EAST,
            FIELD_PATH_NORTH_WEST = FIELD_PATH_NORTH | FIELD_PATH_WEST,
            FIELD_PATH_SOUTH_WEST = FIELD_PATH_SOUTH | FIELD_PATH_WEST,
            FIELD_PATH_NORTH_SOUTH = FIELD_PATH_NORTH | FIELD_PATH_SOUTH,
            FIELD_PATH_EAST_WEST = FIELD_PATH_EAST | FIELD_PATH_WEST,
            FIELD_PATH_CROSSING = FIELD_PATH_EAST | FIELD_PATH_WEST | FIELD_PATH_NORTH | FIELD_PATH_SOUTH;
    /**
     * POS_X, POS_Y, COUNTER and UNDO, together with SCORE, TIME, SOLVED and UNLOCKED below, are
     * indices 0 to 7 into each level's statistic Vector, in the order initChallengeStatistic adds
     * them and saveChallengeStatistic writes them.
     */
    public static final int /*Indices into the level statistic*/
        POS_X = 4,
        POS_Y = 5;
    public static final short
        COUNTER = 6,
        UNDO = 7;
    /**
     * SCORE, TIME, SOLVED and UNLOCKED are statistic indices, while NONE shares the value 0 and
     * serves as the not-solved value that isLevelAlreadySolved compares against.
     */
    public static final int /*Game Status*/
            NONE = 0,
            TIME = 1,
            SCORE = 0,
            SOLVED = 2,
            UNLOCKED = 3;
    /**
     * SELECTOR_X, SELECTOR_Y and ROUTE_FIELD_PATH are the column indices of a route or answer row
     * laid out as [x, y, path bits].
     */
    public static final int /*Selection status*/
            SELECTOR_X = 0,
            SELECTOR_Y = 1,
            CUR_SELECTOR_ID = 0,
            ROUTE_FIELD_PATH = 2;
    /**
     * DIRECTION_FORWARDS and DIRECTION_BACKWARTS are the direction arguments that updateTunnel,
     * setNextTunnel and toMoveOn test. LEVEL_SCORE is both a level's starting score and the full
     * time bonus.
     */
    public static final int /*Selected direction*/
            DIRECTION_FORWARDS = 0,
            DIRECTION_BACKWARTS = 1,
            DIRECTION_UNKNOW = 0,
            DIRECTION_N = 1,
            DIRECTION_S = 2,
            DIRECTION_W = 3,
            DIRECTION_E = 4,
            LEVEL_SCORE = 500;
    /**
     * MAX_MAP_HEIGHT sets the vertical band a preview is centred in, which is MAX_MAP_HEIGHT + 1
     * stones high.
     */
    public static short MAX_MAP_WIDTH = 8,
            MAX_MAP_HEIGHT = 6,
            PREVIEW_SPACE_X = 10,
            UNLOCKED_LEVELS = 8;
    /**
     * OK is the value a SOLVED or UNLOCKED byte holds when set; MAX_SCORE is the starting score of
     * the last level only.
     */
    public static final int
            OK = 1,
            DRAW_ROUTE_DELAY = 10,
            MAX_SCORE = 500,
            UNDO_DOWN = 10;
    /**
     * Preview overlay icons filled by loadCustomBitmaps: index 0 for a level never timed, 1 for
     * one with saved time, 2 for a locked level.
     */
    public static Bitmap[] icons = new Bitmap[3];
    /**
     * challenge_count sizes every per-level array at class initialisation, so changing it later
     * does not resize mapStatistic, map, answerMap or challengeHighscore.
     */
    public static int
            challenge_count = 300,
            PREVIEW_MAX_MAPS = 8;
    /**
     * One Vector per level holding the eight boxed statistic values. The casts in the getters need
     * exactly the Integer, Long, Byte, Byte and four Short types that initChallengeStatistic and
     * loadChallengeStatistic store.
     */
    public static Vector mapStatistic[] = new Vector[challenge_count];
    public static Vector levelStatistic = null;
    /**
     * Computed once from the initial values: (300 - 1) / 8 = 37 and (300 - 1) % 8 = 3.
     * getSwitchMapEnd and loadSaveRoute compare a page number against the first and use the second
     * for the last page.
     */
    public static int
            CHALLENGE_FULL_MAPS_NUMBER = ((challenge_count - 1) / PREVIEW_MAX_MAPS),
            CHALLENGE_NUMBER_REST = ((challenge_count - 1) % PREVIEW_MAX_MAPS);
    /**
     * Selector position in map cells; toMoveOn and setNextTunnel copy it into route rows.
     */
    public static short
            selectorX = 0,
            selectorY = 0;
    /**
     * Pixel size of a game stone and the playfield origin. mapWidth and mapHeight are in cells and
     * bound isSelectorOnMap, and curChallenge indexes every per-level array.
     */
    public static int
            stoneWidthScaled = 0,
            stoneHeightScaled = 0,
            stoneWidth = 0,
            stoneHeight = 0,
            curMapStartX = 0,
            curMapStartY = 0,
            mapWidth = 0,
            mapHeight = 0,
            curChallenge = 0;
    /**
     * map and answerMap are indexed by level, RouteMap by slot within the current page of eight.
     * curAnswerMap and, when a level is resumed, curRouteMap alias these arrays, so writes through
     * them change the stored data.
     */
    public static short map[][][] = new short[challenge_count][][],
            answerMap[][][] = new short[challenge_count][][],
            curMap[][] = null,
            curAnswerMap[][] = null,
            RouteMap[][][] = new short[PREVIEW_MAX_MAPS][][],
            curRouteMap[][] = null;
    /**
     * Active undo flash animations, advanced and pruned by updateUndoFx each time drawUndoFx draws
     * them.
     */
    public static Vector<GameAnimation> undoFX = new Vector();
    public static short[] challengeHighscore = new short[challenge_count];
    public static short[][] stone_frame_table = {
        {0},
        {5, 16},
        {0, 1, 2, 3, 4, 18},
        {19},
        {17},
        {20, 21}
    };
    /**
     * Index of the selector's current row in curRouteMap. Row 0 is the route start, so 0 means no
     * step has been taken.
     */
    public static short selectorMoveCounter = 0;
    public static int
        previewStoneWidth = 0,
        previewStoneHeight = 0,
        selectedPreviewMapNumber = 0;
    /**
     * Preview frame per field type (index = cell & 0x0F), used only once a level is solved; e.g. a
     * tunnel cell (type 5) shows frame 2.
     */
    public static short[] previewStoneFrameTable = {0, 1, 0, 3, 4, 2};
    /**
     * previewStartLevel is set to the page index curChallenge / 8 and written first by saveRoute.
     * savedPreviewStartLevel is the page value last saved or loaded.
     */
    public static int
        previewStartLevel = 0,
        savedPreviewStartLevel = 0;
    public static String previewNoScore = "----";
    /**
     * selectorFrameCounter counts down to 0 and is then reloaded by updateSelectorFrames.
     * selectorMaxLoopCounter multiplies the selector image's frame count to give the cycle length.
     */
    public static int selectorFrameCounter = 0,
            selectorMaxLoopCounter = 2;
    /**
     * decorRouteData rows are [pixel x, pixel y, image id, frame]. initDecorLevelEndMap builds
     * them and drawDecorLevelEndScreen advances them in place.
     */
    public static short[][] decorRouteData = null;
    public static int decorStepCounter = 0,
            decorStepdelay = 3;
    /**
     * Once undoFlag is set, the next tunnel jump that adds a route row decrements undoStepCounter
     * and clears the flag, and toMoveOn vibrates the device while it is set.
     */
    public static int
            curScore = 0,
            undoStepCounter = 0;
    public static boolean
            undoFlag = false;
    /**
     * The single int stored by saveSaveHighscore and read back by loadSaveHighscore.
     */
    public static int save_highscore = 0;
    public static Bitmap bgCache = null;

    /*
     * get's the bonus time for the level as integer
     */

    public static int getTimeBonus(int time) {
        // The bonus falls linearly from LEVEL_SCORE towards 0 as time, divided by 1000 with
        // integer division, approaches the level's challengeHighscore. E.g. time 30000 and
        // highscore 60 give 500 - 30 * 500 / 60 = 250. The stored highscore must be nonzero or the
        // division throws ArithmeticException.
        int temp = LEVEL_SCORE - ((time / 1000) * LEVEL_SCORE) / challengeHighscore[curChallenge];
        // Times past the highscore make the value negative, so it is clamped to 0.
        temp = (temp < 0) ? 0 : temp;
        return temp;
    }

    /**
     * Scans curMap for the tunnel cell whose pair id (bits 0x0F0) equals that of the cell at
     * (cur_x, cur_y) and moves the selector onto it. loadChallengeFile gives each pair id to two
     * cells of a level, so the scan meets one partner. curMap must hold the active level's cells
     * before this runs.
     */
    public static void setNextTunnel(short cur_x, short cur_y, int direction) {
        int x, y;
        for (y = 0; y < curMap.length; y++) {
            for (x = 0; x < curMap[y].length; x++) {
                if ((curMap[y][x] & 0x0F) == FIELD_TYPE_TUNNEL) {
                    if ((curMap[cur_y][cur_x] & 0x0F0) == (curMap[y][x] & 0x0F0)) {
                        // The current cell matches its own pair id and is skipped.
                        if (x == cur_x && y == cur_y) {
                        } else {
                            selectorX = (short) x;
                            selectorY = (short) y;
                            if (selectorMoveCounter > 0) {
                                // Stepping backwards when the row after the current one is also a
                                // tunnel cell undoes the jump. It clears both rows' paths, drops
                                // back one row and lets toMoveOn rebuild the path of the row now
                                // current. Reading row selectorMoveCounter + 1 needs curRouteMap
                                // to extend past the current row.
                                if ((curMap[curRouteMap[selectorMoveCounter + 1][SELECTOR_Y]][curRouteMap[selectorMoveCounter + 1][SELECTOR_X]] & 0x0F) == FIELD_TYPE_TUNNEL && direction == DIRECTION_BACKWARTS) {
                                    curRouteMap[selectorMoveCounter][ROUTE_FIELD_PATH] = FIELD_PATH_EMPTY;
                                    selectorMoveCounter--;
                                    selectorX = curRouteMap[selectorMoveCounter][SELECTOR_X];
                                    selectorY = curRouteMap[selectorMoveCounter][SELECTOR_Y];
                                    curRouteMap[selectorMoveCounter][ROUTE_FIELD_PATH] = FIELD_PATH_EMPTY;
                                    toMoveOn(direction);
                                } else {
                                    // Otherwise the jump is recorded as a new route row with no
                                    // path bits, and a pending undoFlag is consumed.
                                    selectorMoveCounter++;
                                    if (undoFlag == true) {
                                        undoStepCounter--;
                                        undoFlag = false;
                                    }
                                    curRouteMap[selectorMoveCounter][SELECTOR_X] = selectorX;
                                    curRouteMap[selectorMoveCounter][SELECTOR_Y] = selectorY;
                                    curRouteMap[selectorMoveCounter][ROUTE_FIELD_PATH] = FIELD_PATH_EMPTY;
                                }
                            } else {
                                // Same recording as above when the route still stands at its start
                                // row.
                                selectorMoveCounter++;
                                if (undoFlag == true) {
                                    undoStepCounter--;
                                    undoFlag = false;
                                }
                                curRouteMap[selectorMoveCounter][SELECTOR_X] = selectorX;
                                curRouteMap[selectorMoveCounter][SELECTOR_Y] = selectorY;
                                curRouteMap[selectorMoveCounter][ROUTE_FIELD_PATH] = FIELD_PATH_EMPTY;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Acts only when the selector stands on a tunnel cell and the caller's flag is true; otherwise
     * the selector stays where it is.
     */
    public static void updateTunnel(short cur_x, short cur_y, int direction, boolean flag) {
        if ((curMap[cur_y][cur_x] & 0x0F) == FIELD_TYPE_TUNNEL && flag == true) {
            setNextTunnel(cur_x, cur_y, direction);
        }
    }

    /**
     * Writes the selector's position into the current route row and derives the path bits that
     * join it to the previous row. Returns false when there is no previous row, or when stepping
     * backwards onto a tunnel whose next row is not a tunnel; otherwise it returns true.
     */
    public static boolean toMoveOn(int direction) {
        boolean move_on = true;
        // add the current position 
        if (selectorMoveCounter == 0) {
            move_on = false;
        } else {
            short
                    cur_x = selectorX,
                    cur_y = selectorY,
                    last_x = curRouteMap[selectorMoveCounter - 1][SELECTOR_X],
                    last_y = curRouteMap[selectorMoveCounter - 1][SELECTOR_Y],
                    last_type,
                    temp_type = 0x00;
            
            curRouteMap[selectorMoveCounter][SELECTOR_X] = cur_x;
            curRouteMap[selectorMoveCounter][SELECTOR_Y] = cur_y;
            // Backwards onto a tunnel entry whose next row is not a tunnel: path bits are left
            // untouched and false is returned.
            if (direction == DIRECTION_BACKWARTS && ((curMap[curRouteMap[selectorMoveCounter][SELECTOR_Y]][curRouteMap[selectorMoveCounter][SELECTOR_X]] & 0x0F) == FIELD_TYPE_TUNNEL) && ((curMap[curRouteMap[selectorMoveCounter + 1][SELECTOR_Y]][curRouteMap[selectorMoveCounter + 1][SELECTOR_X]] & 0x0F) != FIELD_TYPE_TUNNEL)) {
                move_on = false;
            } else if (direction == DIRECTION_BACKWARTS && ((curMap[curRouteMap[selectorMoveCounter + 1][SELECTOR_Y]][curRouteMap[selectorMoveCounter + 1][SELECTOR_X]] & 0x0F) == FIELD_TYPE_TUNNEL) && ((curMap[curRouteMap[selectorMoveCounter - 1][SELECTOR_Y]][curRouteMap[selectorMoveCounter - 1][SELECTOR_X]] & 0x0F) == FIELD_TYPE_TUNNEL) && ((curMap[curRouteMap[selectorMoveCounter][SELECTOR_Y]][curRouteMap[selectorMoveCounter][SELECTOR_X]] & 0x0F) == FIELD_TYPE_TUNNEL)) {
                // Backwards between tunnel rows, with the previous, current and next rows all on
                // tunnels: nothing is recomputed.
                move_on = true;
            } else {
                // The current row gets the side facing the previous cell, and the previous row
                // keeps its bits plus the side facing the current one. With last (2,3) and current
                // (2,2) the current row gets SOUTH (1024) and the previous gains NORTH (256).
                last_type = curRouteMap[selectorMoveCounter - 1][ROUTE_FIELD_PATH];

                // When last and current share neither column nor row, as across a tunnel jump,
                // neither branch runs. temp_type then stays 0, and the final else writes
                // FIELD_PATH_EMPTY into the previous row.
                if (last_x == cur_x) {
                    if (last_y > cur_y) {
                        curRouteMap[selectorMoveCounter][ROUTE_FIELD_PATH] = FIELD_PATH_SOUTH;
                        temp_type = (short) (last_type | FIELD_PATH_NORTH);
                    } else {
                        curRouteMap[selectorMoveCounter][ROUTE_FIELD_PATH] = FIELD_PATH_NORTH;
                        temp_type = (short) (last_type | FIELD_PATH_SOUTH);
                    }
                } else if (last_y == cur_y) {
                    if (last_x > cur_x) {
                        curRouteMap[selectorMoveCounter][ROUTE_FIELD_PATH] = FIELD_PATH_EAST;
                        temp_type = (short) (last_type | FIELD_PATH_WEST);
                    } else {
                        curRouteMap[selectorMoveCounter][ROUTE_FIELD_PATH] = FIELD_PATH_WEST;
                        temp_type = (short) (last_type | FIELD_PATH_EAST);
                    }
                }
                // straight pieces get a random variant in their lowest bit
                if (temp_type == FIELD_PATH_EAST_WEST) {
                    // last_type equals EAST_WEST only when its random variant was 0, and then the
                    // row is left as is. A previous row with a nonzero variant makes temp_type
                    // differ from EAST_WEST, so the last else writes it back unchanged.
                    if (last_type != FIELD_PATH_EAST_WEST) {
                        curRouteMap[selectorMoveCounter - 1][ROUTE_FIELD_PATH] = (short) (temp_type | Util.random(RANK_FIELD_TYPE_LINE_E_W_COUNT));
                    }
                } else if (temp_type == FIELD_PATH_NORTH_SOUTH) {
                    if (last_type != FIELD_PATH_NORTH_SOUTH) {
                        curRouteMap[selectorMoveCounter - 1][ROUTE_FIELD_PATH] = (short) (temp_type | Util.random(RANK_FIELD_TYPE_LINE_N_S_COUNT));
                    }
                } else {
                    curRouteMap[selectorMoveCounter - 1][ROUTE_FIELD_PATH] = temp_type;
                }
                // Vibration marks a move made while undoFlag is set.
                if (undoFlag == true) {
                    Device.vibrate(Config.DEVICE_VIBRA_DURATION);
                }
            }
        }
        return move_on;
    }

    public static boolean checkLevelTime() {
        // A level counts as started when its stored time is above 0; initGameStartData uses this
        // to decide whether to resume a saved route.
        return (((Long) mapStatistic[curChallenge].elementAt(TIME)) > 0 ? true : false);
    }

//check for each selector movement if the the level is solved:
    public static boolean checkLevelOver() {
        boolean greenflash = false;

        // The route can only be complete when the selector stands on the last row of curRouteMap;
        // e.g. with 5 rows the check runs at counter 4. Every row's x and y must then equal the
        // answer's, and the first mismatch returns false; path bits are not compared.
        if (selectorMoveCounter >= curRouteMap.length - 1) {
            if (selectorMoveCounter == curRouteMap.length - 1) {
                for (int i = 0; i < curRouteMap.length; i++) {
                    if (curRouteMap[i][0] == curAnswerMap[i][0] && curRouteMap[i][1] == curAnswerMap[i][1]) {
                        greenflash = true;
                    } else {
                        return false;
                    }
                }
            }
        }

        return greenflash;
    }

    public static boolean updateSolvedLevels(int start_pos) {
        boolean allSolved = true;
        int
                x, solved, end;

        // end is the number of levels on start_pos's page (8, or CHALLENGE_NUMBER_REST on the last
        // page). Levels 0 through start_pos + end - 1 are all checked, e.g. levels 0 to 23 for
        // start_pos 16. The first unsolved one returns false, and true is returned if the loop
        // does not run.
        end = getSwitchMapEnd(start_pos);
        for (x = 0; x < start_pos + end; x++) {
//          aktuelle Karte für LevelStatistik herausziehen    

            solved = ((Byte) mapStatistic[x].elementAt(SOLVED)).byteValue();
//          abchecken ob die Karte noch nicht gelöst wurde    
            if (solved == 0) {
                allSolved = false;
                break;
            } else {
                allSolved = true;
            }
        }

        return allSolved;
    }

    public static boolean checkSolvedLevel(int id) {
        // A level is solved only when its SOLVED byte equals OK (1).
        return (((Byte) (mapStatistic[id].elementAt(SOLVED))).byteValue() == OK);
    }

    public static boolean isLevelLocked(int level) {
        // Any UNLOCKED value other than OK counts as locked.
        return (((Byte) mapStatistic[level].elementAt(UNLOCKED)).byteValue() != OK);
    }

    public static boolean isLevelAlreadySolved(int level) {
        // Unlike checkSolvedLevel, any nonzero SOLVED value counts as solved here.
        return (((Byte) mapStatistic[level].elementAt(SOLVED)).byteValue() != NONE);
    }

    /**
     * All writes go to curChallenge, and solved marks the level solved only when it equals OK.
     */
    public static void setOneLevelStatisticData(int score, long time, int solved, short pos_x, short pos_y, short counter, short undo_count) {

        // Score and time overwrite the stored values unconditionally, even when they are worse
        // than before.
        setNewScore(score);
        setNewTime(time);
        setSolvedElement(solved);
        setSelectorPosX(pos_x);
        setSelectorPosY(pos_y);
        setSelectorMoveCounter(counter);
        setUndoCount(undo_count);
    }

    public static int getSolvedLevel() {
        // Reads curChallenge's SOLVED byte, which this class only ever writes as 0 or OK.
        return ((Byte) mapStatistic[curChallenge].elementAt(SOLVED)).byteValue();
    }

    public static short getSelectorPosX(int level) {
        // The getters cast to Short, so POS_X, POS_Y and COUNTER entries must be stored as Short,
        // as every setter here does.
        return ((Short) mapStatistic[level].elementAt(POS_X)).shortValue();
    }

    public static short getSelectorPosY(int level) {
        return ((Short) mapStatistic[level].elementAt(POS_Y)).shortValue();
    }

    public static short getMoveCounter(int level) {
        return ((Short) mapStatistic[level].elementAt(COUNTER)).shortValue();
    }

    /**
     * This only sets the flag, so a solved level is never cleared here.
     */
    public static void setSolvedElement(int flag) {
        if (flag == OK) {
            mapStatistic[curChallenge].setElementAt(new Byte((byte) OK), SOLVED);
        }
    }

    /**
     * Each setter writes into curChallenge's statistic vector, so curChallenge must name the level
     * being recorded before any of them is called.
     */
    public static void setNewScore(int score) {
        mapStatistic[curChallenge].setElementAt(new Integer(score), SCORE);
    }

    public static void setNewTime(long time) {
        mapStatistic[curChallenge].setElementAt(new Long(time), TIME);
    }

    public static void setSelectorPosX(short pos) {
        mapStatistic[curChallenge].setElementAt(new Short(pos), POS_X);
    }

    public static void setSelectorPosY(short pos) {
        mapStatistic[curChallenge].setElementAt(new Short(pos), POS_Y);
    }

    public static void setSelectorMoveCounter(short counter) {
        mapStatistic[curChallenge].setElementAt(new Short(counter), COUNTER);
    }

    public static void setUndoCount(short count) {
        mapStatistic[curChallenge].setElementAt(new Short(count), UNDO);
    }

    /**
     * Renders a level thumbnail into bmp. Stones of image 5 are centred horizontally in the bitmap
     * and vertically in a band MAX_MAP_HEIGHT + 1 stones high, then an overlay chosen by the
     * level's statistic is drawn. initPreviewBaseMapData and loadCustomBitmaps must run first.
     */
    public static void drawPreviewMapLL(Bitmap bmp, int level) {
        Canvas can = new Canvas(bmp);

        Paint p = new Paint();
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(20f);
        p.setColor(Main.instance.getResources().getColor(R.color.COLOR_DIALOG_TEXT));
        p.setAntiAlias(true);
        short tempArray[][] = GameData.map[level];

        short frame = 0;
        int solvedState = ((Byte) mapStatistic[level].elementAt(SOLVED)).byteValue();
        int bgWidth = bmp.getWidth();
        int levelWidth = previewStoneWidth * map[level][0].length;
        int levelHeight = previewStoneHeight * map[level].length;

        // E.g. with 10-pixel stones and a 4-row map, verticalOffset = (10 * 7 - 40) / 2 = 15.
        int horizontalOffset = (bgWidth - levelWidth) / 2;
        int verticalOffset = (previewStoneHeight * (MAX_MAP_HEIGHT + 1) - levelHeight) / 2;

        //Baue die Karte auf:    
        for (int map_y = 0; map_y < tempArray.length; map_y++) {
            for (int map_x = 0; map_x < tempArray[map_y].length; map_x++) {
                // Unsolved levels draw every cell with frame 0, hiding the layout; solved levels
                // map each cell's type through previewStoneFrameTable.
                if (solvedState == 1) {
                    frame = previewStoneFrameTable[tempArray[map_y][map_x] & 0x0F];
                }
                Gfx.drawImage(can, previewStoneWidth * map_x + horizontalOffset, previewStoneHeight * map_y + verticalOffset, 5, frame, null);
            }
        }

        // A lock icon is drawn when UNLOCKED is 0. Otherwise solved levels show their score,
        // never-timed ones "----" with icon 0, and started but unsolved ones their saved time with
        // icon 1. SOLVED values other than 0 and 1 get no overlay.
        if (((Byte) mapStatistic[level].elementAt(UNLOCKED)).byteValue() == 0) {
            drawPreviewMapIcon(can, bmp, p, icons[2]);
        } else {
            int solved = ((Byte) mapStatistic[level].elementAt(SOLVED)).byteValue();
            long cur_time = ((Long) mapStatistic[level].elementAt(TIME)).longValue();
            int score = ((Integer) mapStatistic[level].elementAt(SCORE)).intValue();
            if (solved == 1) {
                drawPreviewMapLabel(can, bmp, p, Integer.toString(score));
            } else if (solved == 0 && cur_time == 0) {
                drawPreviewMapLabel(can, bmp, p, previewNoScore);
                drawPreviewMapIcon(can, bmp, p, GameData.icons[0]);
            } else if (solved == 0 && cur_time > 0) {
                // The first two values of Time.getTotalTimeData are zero-padded to two digits and
                // joined by a colon, e.g. 3 and 7 give "03:07".
                byte time[] = Time.getTotalTimeData(cur_time);
                String timeStr = "";

                if (time[0] < 10) {
                    timeStr = timeStr.concat("0");
                }
                timeStr = timeStr.concat(String.valueOf(time[0]) + ":");
                if (time[1] < 10) {
                    timeStr = timeStr.concat("0");
                }
                timeStr = timeStr.concat(String.valueOf(time[1]));
                drawPreviewMapLabel(can, bmp, p, timeStr);
                drawPreviewMapIcon(can, bmp, p, GameData.icons[1]);
            }
        }

    }

    private static void drawPreviewMapIcon(Canvas canvas, Bitmap bmp, Paint paint, Bitmap icon) {
        // Centres the icon horizontally in bmp and vertically in the same MAX_MAP_HEIGHT + 1 stone
        // band the map is centred in.
        canvas.drawBitmap(icon, (bmp.getWidth() - icon.getWidth()) / 2, ((MAX_MAP_HEIGHT + 1) * previewStoneHeight - icon.getHeight()) / 2, null);
    }

    private static void drawPreviewMapLabel(Canvas canvas, Bitmap bmp, Paint paint, String label) {
        // The label sits in the strip between 6.5 stone heights and 8 pixels above the bitmap's
        // bottom. It is vertically centred when the text size fits, and otherwise placed on the
        // strip's bottom edge. E.g. height 200 and stones 20 give a strip of 192 - 130 = 62, and
        // with size 20 a baseline of 31 + 130 + 10 = 171.
        int totalHeight = bmp.getHeight() - 8;
        int maxMapHeight = MAX_MAP_HEIGHT * previewStoneHeight + previewStoneHeight / 2;
        int fontAreaHeight = totalHeight - maxMapHeight;
        int y;
        float fontH = paint.getTextSize();
        if (fontAreaHeight < fontH) {
            y = totalHeight;
        } else {
            y = (int) (fontAreaHeight / 2 + maxMapHeight + fontH / 2.f);
        }
        canvas.drawText(label, bmp.getWidth() / 2, y, paint);
    }

    public static void loadCustomBitmaps() {
        // Only null slots are decoded, so repeated calls reuse bitmaps already loaded. The resId
        // order must match the icon indices drawPreviewMapLL uses.
        int[] resId = new int[icons.length];
        resId[0] = R.drawable.icon_unknown;
        resId[1] = R.drawable.icon_paused;
        resId[2] = R.drawable.icon_locked;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] == null) {
                icons[i] = BitmapFactory.decodeResource(Main.instance.getResources(), resId[i]);
            }
        }
    }
// Level Endscreen Symbols     

    /*
     @map-prepare the end-stones array's for easy animation in the end level of the game 
     */
    public static void initDecorLevelEndMap(short[][] map, int start_x, int start_y) {
        // Each answer row yields two candidate stones, and each is kept only when a random draw is
        // below 7; the last row forces the draw to 1, so both its stones are kept. A kept row is
        // [x, y, image id 0 to 2, frame 0], with x and y inside the row's stone cell shifted by
        // start_x and start_y. A null map leaves decorRouteData unchanged.
        if (map != null) {
            decorStepCounter = 0;
            decorStepdelay = 0;
            Vector<short[]> decorData = new Vector<short[]>();
            // All offsets derive from stoneWidth, the vertical range included. E.g. stoneWidth 40
            // gives left 10, middle 20, right 30 and vertical 40, so x offsets are drawn between
            // 10 and 20 or between 20 and 30.
            int  shiftEndStonePosY = stoneWidth,
                    shiftEndStonePosLeft = stoneWidth / 2 / 2,
                    shiftEndStonePos = stoneWidth / 2,
                    shiftEndStonePosRight = shiftEndStonePos + shiftEndStonePosLeft;

            for (int i = 0; i < map.length; i++) {
                for (int l = 0; l < 2; l++) {
                    short temp_data[] = new short[4];

                    int r1, r2, r3, r4;
                    r4 = Util.random(10);
                    if (i == map.length - 1) {
                        r4 = 1;
                    }
                    if (r4 < 7) {
                        r1 = Util.random(2);
                        if (r1 == 0) {
                            r2 = Util.random(shiftEndStonePosLeft, shiftEndStonePos);
                            temp_data[0] = (short) (map[i][0] * stoneWidth + start_x + r2);
                        } else {
                            r2 = Util.random(shiftEndStonePos, shiftEndStonePosRight);
                            temp_data[0] = (short) (map[i][0] * stoneWidth + start_x + r2);
                        }
                        r3 = Util.random(2);
                        if (r3 == 0) {
                            r2 = Util.random(shiftEndStonePosY / 2, shiftEndStonePosY);
                            temp_data[1] = (short) (map[i][1] * stoneHeight + start_y + r2);
                        } else {
                            r2 = Util.random(shiftEndStonePosY / 2);
                            temp_data[1] = (short) (map[i][1] * stoneHeight + start_y + r2);
                        }
                        r4 = Util.random(3);
                        if (r4 == 0) {
                            temp_data[2] = 0;
                        } else if (r4 == 1) {
                            temp_data[2] = 1;
                        } else {
                            temp_data[2] = 2;
                        }

                        temp_data[3] = 0;
                        decorData.addElement(temp_data);
                    }
                }
            }
            decorRouteData = writeVectorArrayToArray(decorData);
        }
    }

    public static short[][] writeVectorArrayToArray(Vector<short[]> vect) {
        // The rows preallocated with 4 shorts are replaced by the vector's own arrays, so the
        // result shares them with the vector; an empty vector yields a zero-length array.
        short tempArray[][] = new short[vect.size()][4];

        for (int i = 0; i < tempArray.length; i++) {
            tempArray[i] = vect.elementAt(i);
        }
        return tempArray;
    }

    public static void drawDecorLevelEndScreen(Canvas g, short[][] map, float start_x, float start_y, int counter, Paint paint) {
        // Draws only the last counter rows, walking from the end back, so a growing counter
        // reveals stones from the route's end backwards; e.g. 10 rows and counter 3 draw rows 9, 8
        // and 7. Each drawn row's frame advances by one per call and holds at 5, changing map in
        // place. A counter of 0 or less draws nothing.
        int condition = Math.max(0, map.length - counter);
        for (int i = map.length - 1; i >= condition; i--) {
            if (map[i][3] < 5) {
                map[i][3]++;
            }
            Gfx.drawImage(g, (int) (map[i][0] + start_x), (int) (map[i][1] + start_y), map[i][2], map[i][3], paint);
        }
    }

    public static boolean isSelectorOnMap() {
        // Bounds are in cells, against the mapWidth and mapHeight that initGameChallenge sets from
        // the level's array.
        if (selectorX < 0) {
            return false;
        } else if (selectorY < 0) {
            return false;
        } else if (selectorX > mapWidth - 1) {
            return false;
        } else if (selectorY > mapHeight - 1) {
            return false;
        } else {
            return true;
        }
    }

    public static void updateSelectorFrames() {
        if (selectorFrameCounter > 0) {
            selectorFrameCounter--;
        } else {
            // Counts down and wraps to selectorMaxLoopCounter times the selector image's frame
            // count, minus 1. If that property is 4, the cycle is 8 calls.
            selectorFrameCounter = selectorMaxLoopCounter * Gfx.getImageProperty(4, Gfx.IMAGE_PROPERTY_FRAMES_X) - 1;
        }
    }

    /*
     @draw-routes: are calculated by the current route status and (x,y) crossings 
     */
    public static void initAnswerMap() {
        // Fills column ROUTE_FIELD_PATH of curAnswerMap with the same side bits toMoveOn builds,
        // but without straight-piece variants. Pairs where both cells are tunnels are skipped, so
        // a tunnel jump gets no joining side. Row 0 starts at 0 and only gains the side towards
        // row 1. Cell types come from map[curChallenge], so it and curAnswerMap must refer to the
        // same level.
        for (int i = 1; i < curAnswerMap.length; i++) {
            short cur_x = curAnswerMap[i][0],
                    cur_y = curAnswerMap[i][1],
                    last_x = curAnswerMap[i - 1][0],
                    last_y = curAnswerMap[i - 1][1],
                    last_type = curAnswerMap[i - 1][2];
            if ((map[curChallenge][last_y][last_x] & 0x0F) == FIELD_TYPE_TUNNEL && (map[curChallenge][cur_y][cur_x] & 0x0F) == FIELD_TYPE_TUNNEL) {
            } else {
                if (last_x == cur_x) {
                    if (last_y > cur_y) {
                        curAnswerMap[i][ROUTE_FIELD_PATH] = FIELD_PATH_SOUTH;
                        curAnswerMap[i - 1][ROUTE_FIELD_PATH] = (short) (last_type | FIELD_PATH_NORTH);
                    } else {
                        curAnswerMap[i][ROUTE_FIELD_PATH] = FIELD_PATH_NORTH;
                        curAnswerMap[i - 1][ROUTE_FIELD_PATH] = (short) (last_type | FIELD_PATH_SOUTH);
                    }
                } else if (last_y == cur_y) {
                    if (last_x > cur_x) {
                        curAnswerMap[i][ROUTE_FIELD_PATH] = FIELD_PATH_EAST;
                        curAnswerMap[i - 1][ROUTE_FIELD_PATH] = (short) (last_type | FIELD_PATH_WEST);
                    } else {
                        curAnswerMap[i][ROUTE_FIELD_PATH] = FIELD_PATH_WEST;
                        curAnswerMap[i - 1][ROUTE_FIELD_PATH] = (short) (last_type | FIELD_PATH_EAST);
                    }
                }
            }
        }
    }

    /*
     sets up the current challenge for play
     */
    public static void initGameStartData(Playfield p) {
        //  Abchceken ob noch aktuelle Page = letzte gespeicherte Page, wenn nicht neu speichern:
        try {

            // Loads the active profile's statistics and curChallenge's route record. The profile
            // record, an int page followed by the name bytes, is rewritten with the name unchanged
            // only when its page differs from curChallenge / 8. Any failure is logged, and setup
            // continues with whatever was loaded.
            int activeProfile = Main.getActiveProfile();
            int arrRS[] = getRSArrayFromProfileId(activeProfile);
            loadSaveGame(arrRS[1]); // load statistics
            loadSaveGame(Main.getRouteRSId(activeProfile, curChallenge)); // load route
            DataInputStream dis = Util.readRecordStore(arrRS[0]);
            int previousPage = dis.readInt();
            byte[] profNameB = new byte[dis.available()];
            dis.read(profNameB);
            dis.close();
            if (previousPage != curChallenge / 8) {
                DataOutputStream dos = Util.writeRecordStore(arrRS[0]);
                dos.writeInt(curChallenge / 8);
                dos.write(profNameB);
                Util.flushRecordStore();
                dos.close();
            }
        } catch (Exception ex) {
            Logger.getLogger(Game.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The page index divides by 8, the same value as PREVIEW_MAX_MAPS.
        previewStartLevel = curChallenge / 8;

        curMapStartX = Game.getHorizontalGameScreenOffset(p.offsetX);
        curMapStartY = Game.getVerticalGameScreenOffset(p.offsetY);

        // The undo count is restored from the statistic whether the level is resumed or started
        // afresh.
        undoStepCounter = ((Short) mapStatistic[curChallenge].get(UNDO)).shortValue();
        undoFlag = false;

        //Activate Answer Map
        curAnswerMap = answerMap[curChallenge];

        // End-screen stones are laid out from the answer path with a zero origin;
        // drawDecorLevelEndScreen adds the screen position when drawing.
        initDecorLevelEndMap(curAnswerMap, 0, 0);
        curRouteMap = null;
        // Resume case, with saved time on an unsolved level: RouteMap[curChallenge % 8] becomes
        // curRouteMap by reference, so later moves change the data saveRoute writes. Selector
        // position and move count come from the statistic, and the timer continues from the saved
        // time.
        if ((checkLevelTime() && !checkSolvedLevel(curChallenge))) {
            selectedPreviewMapNumber = (curChallenge % PREVIEW_MAX_MAPS);
            curRouteMap = RouteMap[selectedPreviewMapNumber];
            selectorX = getSelectorPosX(curChallenge);
            selectorY = getSelectorPosY(curChallenge);
            selectorMoveCounter = getMoveCounter(curChallenge);
            //Init Levelzeit:         
            Time.initGameTime(((Long) mapStatistic[curChallenge].elementAt(TIME)).longValue(), true);
        } else { //------------------------- if level is played new or if path of level was already finished

            // Fresh case: a new route array as large as the answer, started at the answer's first
            // cell. It is not placed into RouteMap here.
            curRouteMap = new short[curAnswerMap.length][curAnswerMap[0].length];

            selectorX = curAnswerMap[0][0];
            selectorY = curAnswerMap[0][1];
            curRouteMap[0][0] = curAnswerMap[0][0];
            curRouteMap[0][1] = curAnswerMap[0][1];
            // The last level starts with MAX_SCORE and the others with LEVEL_SCORE; both are 500.
            if (curChallenge != challenge_count - 1)
            {
                curScore = LEVEL_SCORE;
            } else {
                curScore = MAX_SCORE;
            }
            selectorMoveCounter = 0;
            if (!checkSolvedLevel(curChallenge)) {
                long temp = ((Long) mapStatistic[curChallenge].elementAt(TIME)).longValue();
                // an unsolved level always starts with a running timer
                if (temp == 0) {
                    temp = 1;
                }
                Time.initGameTime(temp, true);
            } else {
                Time.initGameTime(0, false);
            }
        }
        // Answer path bits are computed once curAnswerMap is set, and the selector animation
        // restarts at the top of its cycle.
        initAnswerMap();
        selectorFrameCounter = selectorMaxLoopCounter * Gfx.getImageProperty(4, Gfx.IMAGE_PROPERTY_FRAMES_X) - 1;
    }

    /**
     * Builds a grid of field_height rows by field_width columns of empty cells, each with a random
     * rank in bits 4 and up; e.g. rank 3 gives (3 << 4) | 2 = 50.
     */
    public static short[][] initEmptyFields(int field_width, int field_height) {
        short
                x,
                y,
                r,
                type;
        short[][] tempArray;

        tempArray = new short[field_height][field_width];

        for (y = 0; y < field_height; y++) {
            for (x = 0; x < field_width; x++) {
                r = (short) Util.random(STONE_EMPTY_FIELD_TYPE_COUNT);
                type = (short) ((r << 4) | FIELD_TYPE_EMPTY);
                tempArray[y][x] = type;
            }
        }
        return tempArray;
    }

// Field of the given type with a random rank below type_count   
    public static short initFieldType(int type, int type_count) {
        short
                r;

        r = (short) Util.random(type_count);
        return (short) ((r << 4) | type);
    }

    public static short[][] initGameChallenge(Playfield p, int index) {
        // Returns the stored level array itself, not a copy, after taking mapWidth and mapHeight
        // from it. initGameStartData works on curChallenge rather than index, so both must name
        // the same level for the sizes and route to agree.
        short[][] tempArray = map[index];

        mapWidth = tempArray[0].length;
        mapHeight = tempArray.length;
        initGameStartData(p);

        return tempArray;
    }

    public static void initPreviewBaseMapData() {
        // The preview stone size is taken from image 5, the image drawPreviewMapLL draws cells
        // with, and must be set before any preview is drawn.
        previewStoneWidth = Gfx.getImageWidth(5);
        previewStoneHeight = Gfx.getImageHeight(5);
    }

    /**
     * The record layout is the page, then the slot within the page, then every row of each of the
     * eight RouteMap slots as three shorts (x, y, path bits). loadSaveRoute reads this layout with
     * slots sized by initRouteMapSet, so both must agree on row counts.
     */
    public static void saveRoute(DataOutputStream out) throws Exception {
        out.writeShort(previewStartLevel);              //map_save0
        out.writeShort((curChallenge % PREVIEW_MAX_MAPS));      //map_save1

        savedPreviewStartLevel = previewStartLevel;

        int
                i = 0,
                j,
                k = 0;

        // Placeholder slots past the last level are written too, one row each, which keeps the
        // layout at eight slots.
        for (i = 0; i < PREVIEW_MAX_MAPS; i++) {
            for (j = 0; j < RouteMap[i].length; j++) {
                out.writeShort(RouteMap[i][j][0]);  //map_save0
                ++k;
                out.writeShort(RouteMap[i][j][1]);  //map_save1
                ++k;
                out.writeShort(RouteMap[i][j][2]);  //map_save2
                ++k;
            }
        }
    }

    public static int getSwitchMapEnd(int start_level) {
        int
                counter;

        counter = start_level / PREVIEW_MAX_MAPS;

        if (counter < CHALLENGE_FULL_MAPS_NUMBER) {
            counter = PREVIEW_MAX_MAPS;
        } else {
            counter = CHALLENGE_NUMBER_REST;
        }

        return counter;
    }

    /**
     * Reads the layout saveRoute writes. Slot sizes come from initRouteMapSet for curChallenge's
     * page rather than the stored page, so the record reads correctly only when its routes were
     * saved for that same page. A missing record leaves RouteMap unchanged and resets the saved
     * page and slot to 0.
     */
    public static void loadSaveRoute(int rn) throws Exception {
        int
                i = 0,
                j,
                counter;
        if (Util.doesRecordStoreExist(rn)) {
            DataInputStream in = Util.readRecordStore(rn);
            RouteMap = new short[PREVIEW_MAX_MAPS][][];
            savedPreviewStartLevel = in.readShort();              //map_save0
            selectedPreviewMapNumber = in.readShort();            //map_save1;

            counter = savedPreviewStartLevel / PREVIEW_MAX_MAPS;
            if (counter < CHALLENGE_FULL_MAPS_NUMBER) {
                i = PREVIEW_MAX_MAPS;
            } else {
                i = CHALLENGE_NUMBER_REST;
            }

            initRouteMapSet(curChallenge / 8, challenge_count);

            for (i = 0; i < PREVIEW_MAX_MAPS; i++) {
                for (j = 0; j < RouteMap[i].length; j++) {
                    RouteMap[i][j][0] = in.readShort();
                    RouteMap[i][j][1] = in.readShort();
                    RouteMap[i][j][2] = in.readShort();
                }
            }
        } else {
            savedPreviewStartLevel = 0;
            selectedPreviewMapNumber = 0;
        }
    }

    /**
     * Allocates one zeroed route array per slot of page start_page, each sized like the answer of
     * level start_page * 8 + i, and discards the previous RouteMap. Slots at or past counter
     * levels get a single placeholder row. E.g. page 37 with 300 levels gives real slots 0 to 3
     * (levels 296 to 299) and placeholders 4 to 7.
     */
    public static void initRouteMapSet(int start_page, int counter) {
        int i;
        short temp_map[][];

        RouteMap = new short[PREVIEW_MAX_MAPS][][];
        for (i = 0; i < GameData.PREVIEW_MAX_MAPS; i++) {
            if (start_page * 8 + i < counter) {
                temp_map = GameData.answerMap[start_page * 8 + i];
                RouteMap[i] = new short[temp_map.length][temp_map[0].length];
            } else {
                RouteMap[i] = new short[1][answerMap[0][0].length];
            }
        }
    }

    // speicher Levelinformationen
    public static void saveChallengeStatistic(DataOutputStream out) throws Exception {
        // Each level takes 22 bytes: int score, long time, the SOLVED and UNLOCKED bytes, then
        // four shorts in statistic index order; 300 levels make 6600 bytes. loadChallengeStatistic
        // reads the same order.
        for (int i = 0; i < challenge_count; i++) {
            out.writeInt(((Integer) mapStatistic[i].elementAt(SCORE)).intValue());
            out.writeLong(((Long) mapStatistic[i].elementAt(TIME)).longValue());
            out.writeByte(((Byte) mapStatistic[i].elementAt(SOLVED)).intValue());
            out.writeByte(((Byte) mapStatistic[i].elementAt(UNLOCKED)).intValue());
            out.writeShort(((Short) mapStatistic[i].elementAt(POS_X)).shortValue());
            out.writeShort(((Short) mapStatistic[i].elementAt(POS_Y)).shortValue());
            out.writeShort(((Short) mapStatistic[i].elementAt(COUNTER)).shortValue());
            out.writeShort(((Short) mapStatistic[i].elementAt(UNDO)).shortValue());
        }
    }

    // clears the stored progress (position, moves, undo, time) of the given levels
    public static void initForCheatStatistic(int start, int end) {
        // end is a count, so levels start to start + end - 1 are cleared; SCORE, SOLVED and
        // UNLOCKED keep their values.
        for (int i = start; i < (start + end); i++) {
            mapStatistic[i].setElementAt(new Short((short) 0), POS_X);
            mapStatistic[i].setElementAt(new Short((short) 0), POS_Y);
            mapStatistic[i].setElementAt(new Short((short) 0), COUNTER);
            mapStatistic[i].setElementAt(new Short((short) 0), UNDO);
            mapStatistic[i].setElementAt(new Long(0), TIME);
        }
    }

    public static void initChallengeStatistic() {
        // Each level gets its own Vector of eight zeros in index order, with the boxed types the
        // getters cast to; levelStatistic is left pointing at the last level's vector.
        for (int i = 0; i < challenge_count; i++) {
            levelStatistic = new Vector();
            levelStatistic.addElement(new Integer(0));
            levelStatistic.addElement(new Long(0));
            levelStatistic.addElement(new Byte((byte) 0));
            levelStatistic.addElement(new Byte((byte) 0));
            levelStatistic.addElement(new Short((short) 0));
            levelStatistic.addElement(new Short((short) 0));
            levelStatistic.addElement(new Short((short) 0));
            levelStatistic.addElement(new Short((short) 0));
            mapStatistic[i] = levelStatistic;
        }
    }

    // load the statistic of all levels from the record store
    public static void loadChallengeStatistic(int rn) throws Exception {
        // A missing record falls back to all-zero statistics. Any error, such as a record shorter
        // than 22 bytes per level, is logged and swallowed. The levels read so far are then
        // replaced, and the rest keep their previous vectors.
        try {
            if (Util.doesRecordStoreExist(rn)) {
                DataInputStream in = Util.readRecordStore(rn);
                for (int i = 0; i < challenge_count; i++) {
                    levelStatistic = new Vector();
                    levelStatistic.addElement(new Integer(in.readInt()));
                    levelStatistic.addElement(new Long(in.readLong()));
                    levelStatistic.addElement(new Byte(in.readByte()));
                    levelStatistic.addElement(new Byte(in.readByte()));
                    levelStatistic.addElement(new Short(in.readShort()));
                    levelStatistic.addElement(new Short(in.readShort()));
                    levelStatistic.addElement(new Short(in.readShort()));
                    levelStatistic.addElement(new Short(in.readShort()));
                    mapStatistic[i] = levelStatistic;
                }
            } else {
                initChallengeStatistic();
            }
        } catch (Throwable e) {
            Log.e("GameData", "GameData.loadChallengeStatistic  ", e);
        }
    }

    // load from challenge file
    public static short[][][] loadChallengeFile(String filename) {
        // Parses the raw challenges resource byte by byte into map, answerMap and
        // challengeHighscore, one level per line. The returned array has challenge_count null
        // slots and receives no level data. mode holds the last command character (0 at line
        // start, 'W', 'B', 'T', 'C' or space), and digit characters are read under it as
        // single-digit values.
        short challengeArray[][][] = null;
        short tempArray[][] = null;
        int map_Width,
                map_Height,
                temp_map_height,
                temp_map_width = 0,
                tunel_counter = 0,
                cur_x = 0,
                cur_y = 0,
                tunelX = 0,
                tunelY = 0,
                dummy,
                i = 0,
                mode = 0,
                b;
        boolean rotated = false;
        Vector<Integer> answerVector = new Vector();
        StringBuffer score = new StringBuffer();
        try (final InputStream inStr = Main.instance.getResources().openRawResource(R.raw.challenges)) {
            DataInputStream in = new DataInputStream(inStr);

            challengeArray = new short[challenge_count][][];
            mode = 0;
            i = 0;
            while ((b = in.read()) != -1) {
                //Kartentypen
                switch (b) {
                    case '\n': {
                        // A newline commits the level only after some command has been seen. The
                        // grid goes to map[i], the score digits become challengeHighscore[i], and
                        // the tunnel id restarts at 0. Missing or unparsable score digits make
                        // parseInt throw, which ends the whole load with the error logged.
                        if (mode != 0) {
                            mode = 0;
                            map[i] = tempArray;
                            tempArray = null;
                            answerVector = null;
                            challengeHighscore[i] = (short) Integer.parseInt(score.toString());
                            tunel_counter = 0;
                            i++;
                        }
                        continue;
                    }
                    case '\r':
                        continue;
                    case ' ': //Spielstandpunkte am Level, danach folgt die Lösung
                    {
                        // A space ends the solution: answerVector becomes answerMap[i] and score
                        // collection starts. answerVector is null after each committed level, so a
                        // W must come before the space in every level after the first. With no
                        // break, control falls into the W case, and mode becomes the space.
                        score = new StringBuffer();
                        answerMap[i] = writeVectorToArray(answerVector);
                    }
                    case 'W': { //Wegposition in der Lösung
                        answerVector = new Vector();
                        break;
                    }
                    case ';':
                        //Kommentarzeile
                    {
                        // Comment lines are skipped through their newline. That newline is
                        // consumed here and so never ends a level, and mode is left unchanged.
                        do {
                            b = in.read();
                        } while (b != '\n' && b != -1);
                        continue;
                    }
                    // Command letters only switch mode; their coordinates follow as digit
                    // characters.
                    case 'C': //C = Kreuzung
                    case 'B': //B = Block
                    case 'T': //T = Tunnel
                        break;
                    default:
                        switch (mode) {
                            case 0: {
                                // zuerst Karte erstellen
                                map_Width = b - 48;
                                map_Height = in.read() - 48;
                                temp_map_width = map_Width + 1;
                                temp_map_height = map_Height + 1;
                                if (temp_map_width < temp_map_height) {
                                    dummy = temp_map_width;
                                    temp_map_width = temp_map_height;
                                    temp_map_height = dummy;
                                    rotated = true;
                                } else {
                                    rotated = false;
                                }
                                tempArray = new short[temp_map_height][temp_map_width];
                                tempArray = initEmptyFields(temp_map_width, temp_map_height);
                                // Start-Stein        
                                if (!rotated) {
                                    cur_x = in.read() - 48;
                                    cur_y = in.read() - 48;
                                } else {
                                    cur_y = in.read() - 48;
                                    cur_x = in.read() - 48;
                                }
                                tempArray[cur_y][cur_x] = initFieldType(FIELD_TYPE_START, STONE_START_FIELD_TYPE_COUNT);
                                break;
                            }
                            case 32: {
                                // Each digit after the space is appended to the score text.
                                score = score.append((char) b);
                                break;
                            }
                            case 87: {
                                // Solution positions are 1-based, unlike the 0-based start, block,
                                // tunnel and crossing coordinates, hence the extra minus 1; e.g.
                                // '1','1' is cell (0, 0).
                                cur_x = b - 48 - 1;
                                cur_y = in.read() - 48 - 1;
                                if (!rotated) {
                                    answerVector.addElement(new Integer(cur_x));
                                    answerVector.addElement(new Integer(cur_y));
                                } else {
                                    answerVector.addElement(new Integer(cur_y));
                                    answerVector.addElement(new Integer(cur_x));
                                }
                                break;
                            }
                            case 66: {
                                if (!rotated) {
                                    cur_x = b - 48;
                                    cur_y = in.read() - 48;
                                } else {
                                    cur_y = b - 48;
                                    cur_x = in.read() - 48;
                                }
                                tempArray[cur_y][cur_x] = initFieldType(FIELD_TYPE_BLOCK, STONE_BLOCK_FIELD_TYPE_COUNT);
                                break;
                            }
                            case 84: {
                                if (!rotated) {
                                    cur_x = b - 48;
                                    cur_y = in.read() - 48;
                                } else {
                                    cur_y = b - 48;
                                    cur_x = in.read() - 48;
                                }
                                // Each T entry is four digits naming both ends of one tunnel. Both
                                // cells get the same pair id tunel_counter in bits 4 and up, which
                                // setNextTunnel matches on, e.g. the second pair gives (1 << 4) |
                                // 5 = 21.
                                tempArray[cur_y][cur_x] = (short) ((tunel_counter << 4) | FIELD_TYPE_TUNNEL);
                                if (!rotated) {
                                    tunelX = in.read() - 48;
                                    tunelY = in.read() - 48;
                                } else {
                                    tunelY = in.read() - 48;
                                    tunelX = in.read() - 48;
                                }
                                tempArray[tunelY][tunelX] = (short) ((tunel_counter << 4) | FIELD_TYPE_TUNNEL);
                                tunel_counter++;
                                break;
                            }
                            case 67: {
                                if (!rotated) {
                                    cur_x = b - 48;
                                    cur_y = in.read() - 48;
                                } else {
                                    cur_y = b - 48;
                                    cur_x = in.read() - 48;
                                }
                                tempArray[cur_y][cur_x] = initFieldType(FIELD_TYPE_CROSSING, STONE_CROSSING_FIELD_TYPE_COUNT);
                                break;
                            }
                        }
                        // Digits never change mode, so several coordinate groups can follow one
                        // command letter.
                        continue;
                }

                // Command characters that broke out of the switch become the new mode.
                mode = b;
            }


        } catch (Throwable e) {
            Log.e("GameData", "GameData.loadChallengeFile ", e);
        }
        return challengeArray;
    }

    /**
     * Turns a flat x, y, x, y list into rows [x, y, 0] with a cleared path column. vect must hold
     * an even count, since with an odd count the loop reads past the last row and element.
     */
    public static short[][] writeVectorToArray(Vector<Integer> vect) {
        short
                tempArray[][];

        int
                size = vect.size();

        tempArray = new short[size / 2][3];

        for (int i = 0, k = 0; k < size; i++, k += 2) {
            tempArray[i][0] = (short) vect.elementAt(k).intValue();
            tempArray[i][1] = (short) vect.elementAt(k + 1).intValue();
            tempArray[i][2] = 0;
        }

        return tempArray;
    }

    // load highscore from recordstore
    public static void loadSaveHighscore(int rn) throws Exception {
        // A missing record resets save_highscore to 0; the record is the single int
        // saveSaveHighscore writes.
        if (Util.doesRecordStoreExist(rn)) {
            DataInputStream in = Util.readRecordStore(rn);
            save_highscore = in.readInt();
        } else {
            save_highscore = 0;
        }
    }

    // speicher highscore
    public static void saveSaveHighscore(DataOutputStream out) throws Exception {
        out.writeInt(save_highscore);
    }

    /**
     * Maps a profile button id to its record ids: [0] profile page and name, [1] statistics, [2]
     * highscore. An unknown id leaves all three at 0.
     */
    public static int[] getRSArrayFromProfileId(int profileId) {
        int[] ret = new int[3];
        switch (profileId) {
            case R.id.buttonprofile1:
                ret[0] = Config.RS_PROFILE_NAME_01;
                ret[1] = Config.RS_SAVEGAME_01;
                ret[2] = Config.RS_SAVE_HIGHSCORE_01;
                break;
            case R.id.buttonprofile2:
                ret[0] = Config.RS_PROFILE_NAME_02;
                ret[1] = Config.RS_SAVEGAME_02;
                ret[2] = Config.RS_SAVE_HIGHSCORE_02;
                break;
            case R.id.buttonprofile3:
                ret[0] = Config.RS_PROFILE_NAME_03;
                ret[1] = Config.RS_SAVEGAME_03;
                ret[2] = Config.RS_SAVE_HIGHSCORE_03;
                break;
            case R.id.buttonprofile4:
                ret[0] = Config.RS_PROFILE_NAME_04;
                ret[1] = Config.RS_SAVEGAME_04;
                ret[2] = Config.RS_SAVE_HIGHSCORE_04;
                break;
        }
        return ret;
    }

    /**
     * The four savegame ids delete and rewrite the full statistic record, and any other id is
     * treated as a route record written in saveRoute's layout. Either way the stream is flushed
     * and then closed, and any failure is only logged.
     */
    public static void storeSaveGame(int rn) {
        try {
            DataOutputStream out;
            switch (rn) {
                case Config.RS_SAVEGAME_01: {
                    Util.deleteRecordStore(Config.RS_SAVEGAME_01);
                    out = Util.writeRecordStore(rn);
                    saveChallengeStatistic(out);
                    break;
                }
                case Config.RS_SAVEGAME_02: {
                    Util.deleteRecordStore(Config.RS_SAVEGAME_02);
                    out = Util.writeRecordStore(rn);
                    saveChallengeStatistic(out);
                    break;
                }
                case Config.RS_SAVEGAME_03: {
                    Util.deleteRecordStore(Config.RS_SAVEGAME_03);
                    out = Util.writeRecordStore(rn);
                    saveChallengeStatistic(out);
                    break;
                }
                case Config.RS_SAVEGAME_04: {
                    Util.deleteRecordStore(Config.RS_SAVEGAME_04);
                    out = Util.writeRecordStore(rn);
                    saveChallengeStatistic(out);
                    break;
                }
                default: {
                    Util.deleteRecordStore(rn);
                    out = Util.writeRecordStore(rn);
                    saveRoute(out);
                }
            }
            Util.flushRecordStore();
            out.close();
        } catch (Throwable e) {
            Log.e("GameData", "GameData.storeSaveGame()", e);
        }
    }

    /**
     * Mirrors storeSaveGame: the four savegame ids load statistics and any other id loads a route
     * record, with errors logged and swallowed.
     */
    public static void loadSaveGame(int rn) {
        try {
            switch (rn) {
                case Config.RS_SAVEGAME_01: {
                    loadChallengeStatistic(rn);
                    break;
                }
                case Config.RS_SAVEGAME_02: {
                    loadChallengeStatistic(rn);
                    break;
                }
                case Config.RS_SAVEGAME_03: {
                    loadChallengeStatistic(rn);
                    break;
                }
                case Config.RS_SAVEGAME_04: {
                    loadChallengeStatistic(rn);
                    break;
                }
                default: {
                    loadSaveRoute(rn);
                }
            }
        } catch (Throwable e) {
            Log.e("GameData", "GameData.loadSaveGame()", e);
        }
    }

    public static void addUndoFx(int x, int y) {
        // Effects are positioned in cells, and drawUndoFx converts them to pixels.
        undoFX.addElement(new GameAnimation(x, y, 6, 0));
    }

    public static void updateUndoFx() {
        int
                i = undoFX.size();
        GameAnimation
                fx;

        // Walks from the end, so removing an element does not shift the ones still to visit. Each
        // effect advances one frame per call and is dropped once its frame reaches the length of
        // Playfield.mUndoFrames.
        while (--i >= 0) {
            fx = undoFX.elementAt(i);
            fx.frameId++;

            if (fx.frameId >= Playfield.mUndoFrames.length) {
                // remove effect
                undoFX.removeElementAt(i);
            } else {
                // set effect back
                undoFX.setElementAt(fx, i);
            }
        }
    }

    public static void drawUndoFx(Canvas g, int x, int y) {
        if (undoFX.size() > 0) {
            // Frames are centred on the stone cell using the first frame's size. Because >> binds
            // looser than -, the shift is (frameWidth - stoneWidth) / 2, e.g. 60 and 40 put the
            // frame 10 pixels left of the cell.
            int
                    offsetX = x - (Playfield.mUndoFrames[0].getWidth() - stoneWidth >> 1),
                    offsetY = y - (Playfield.mUndoFrames[0].getHeight() - stoneHeight >> 1),
                    fxIndex = undoFX.size();
            GameAnimation
                    fx;

            while (--fxIndex >= 0) {
                fx = undoFX.elementAt(fxIndex);

                g.drawBitmap(Playfield.mUndoFrames[fx.frameId], fx.x * stoneWidth + offsetX, fx.y * stoneHeight + offsetY, null);
            }
            // Frames advance only when drawn, so an effect lasts as many draw calls as there are
            // undo frames.
            updateUndoFx();
        }
    }
}
