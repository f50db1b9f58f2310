/*
 * Assigns a fixed integer id to each persistent record store the game uses, plus the vibration
 * lengths it requests, as constants shared by every class that references them. The ids run
 * without gaps from 0 to 165: one options record, four profile-name records, an active-profile
 * record, four savegames, four blocks of 38 route records, then four highscore records. Code such
 * as Game.onLoad picks a savegame id by profile and checks that the store exists before reading
 * it. Changing or reordering a value therefore moves where existing data is looked up.
 */
package com.hg.infecct.conf;

public interface Config {

	/**
	 * First id of the gapless range; each later constant is its position in the list, so inserting
	 * a store anywhere shifts every following id.
	 */
	public static final int RS_OPTIONS = 0;
	/**
	 * Profile-name ids 1 to 4 line up with the savegame ids 6 to 9, so profile n has name record n
	 * and savegame record n + 5.
	 */
	public static final int RS_PROFILE_NAME_01 = 1;
	public static final int RS_PROFILE_NAME_02 = 2;
	public static final int RS_PROFILE_NAME_03 = 3;
	public static final int RS_PROFILE_NAME_04 = 4;
	/**
	 * Game.onLoad reads a savegame at startup only when this store exists.
	 */
	public static final int RS_ACTIVE_PROFILE = 5;
	/**
	 * Game.onLoad maps the four profile buttons, in order, to these four savegame ids; a profile
	 * id that matches no button leaves its savegame id at 0.
	 */
	public static final int RS_SAVEGAME_01 = 6;
	public static final int RS_SAVEGAME_02 = 7;
	public static final int RS_SAVEGAME_03 = 8;
	public static final int RS_SAVEGAME_04 = 9;
	/**
	 * Route records come in four blocks of 38 consecutive ids, one block per route number; route r
	 * part p has id 10 + (r - 1) * 38 + (p - 1), e.g. route 3 part 5 gives 10 + 76 + 4 = 90.
	 */
	public static final int RS_SAVE_ROUTE_01_P1 = 10;
	public static final int RS_SAVE_ROUTE_01_P2 = 11;
	public static final int RS_SAVE_ROUTE_01_P3 = 12;
	public static final int RS_SAVE_ROUTE_01_P4 = 13;
	public static final int RS_SAVE_ROUTE_01_P5 = 14;
	public static final int RS_SAVE_ROUTE_01_P6 = 15;
	public static final int RS_SAVE_ROUTE_01_P7 = 16;
	public static final int RS_SAVE_ROUTE_01_P8 = 17;
	public static final int RS_SAVE_ROUTE_01_P9 = 18;
	public static final int RS_SAVE_ROUTE_01_P10 = 19;
	public static final int RS_SAVE_ROUTE_01_P11 = 20;
	public static final int RS_SAVE_ROUTE_01_P12 = 21;
	public static final int RS_SAVE_ROUTE_01_P13 = 22;
	public static final int RS_SAVE_ROUTE_01_P14 = 23;
	public static final int RS_SAVE_ROUTE_01_P15 = 24;
	public static final int RS_SAVE_ROUTE_01_P16 = 25;
	public static final int RS_SAVE_ROUTE_01_P17 = 26;
	public static final int RS_SAVE_ROUTE_01_P18 = 27;
	public static final int RS_SAVE_ROUTE_01_P19 = 28;
	public static final int RS_SAVE_ROUTE_01_P20 = 29;
	public static final int RS_SAVE_ROUTE_01_P21 = 30;
	public static final int RS_SAVE_ROUTE_01_P22 = 31;
	public static final int RS_SAVE_ROUTE_01_P23 = 32;
	public static final int RS_SAVE_ROUTE_01_P24 = 33;
	public static final int RS_SAVE_ROUTE_01_P25 = 34;
	public static final int RS_SAVE_ROUTE_01_P26 = 35;
	public static final int RS_SAVE_ROUTE_01_P27 = 36;
	public static final int RS_SAVE_ROUTE_01_P28 = 37;
	public static final int RS_SAVE_ROUTE_01_P29 = 38;
	public static final int RS_SAVE_ROUTE_01_P30 = 39;
	public static final int RS_SAVE_ROUTE_01_P31 = 40;
	public static final int RS_SAVE_ROUTE_01_P32 = 41;
	public static final int RS_SAVE_ROUTE_01_P33 = 42;
	public static final int RS_SAVE_ROUTE_01_P34 = 43;
	public static final int RS_SAVE_ROUTE_01_P35 = 44;
	public static final int RS_SAVE_ROUTE_01_P36 = 45;
	public static final int RS_SAVE_ROUTE_01_P37 = 46;
	public static final int RS_SAVE_ROUTE_01_P38 = 47;
	/**
	 * The route 02 block starts right after RS_SAVE_ROUTE_01_P38 = 47, so its first id is 48 = 10
	 * + 38.
	 */
	public static final int RS_SAVE_ROUTE_02_P1 = 48;
	public static final int RS_SAVE_ROUTE_02_P2 = 49;
	public static final int RS_SAVE_ROUTE_02_P3 = 50;
	public static final int RS_SAVE_ROUTE_02_P4 = 51;
	public static final int RS_SAVE_ROUTE_02_P5 = 52;
	public static final int RS_SAVE_ROUTE_02_P6 = 53;
	public static final int RS_SAVE_ROUTE_02_P7 = 54;
	public static final int RS_SAVE_ROUTE_02_P8 = 55;
	public static final int RS_SAVE_ROUTE_02_P9 = 56;
	public static final int RS_SAVE_ROUTE_02_P10 = 57;
	public static final int RS_SAVE_ROUTE_02_P11 = 58;
	public static final int RS_SAVE_ROUTE_02_P12 = 59;
	public static final int RS_SAVE_ROUTE_02_P13 = 60;
	public static final int RS_SAVE_ROUTE_02_P14 = 61;
	public static final int RS_SAVE_ROUTE_02_P15 = 62;
	public static final int RS_SAVE_ROUTE_02_P16 = 63;
	public static final int RS_SAVE_ROUTE_02_P17 = 64;
	public static final int RS_SAVE_ROUTE_02_P18 = 65;
	public static final int RS_SAVE_ROUTE_02_P19 = 66;
	public static final int RS_SAVE_ROUTE_02_P20 = 67;
	public static final int RS_SAVE_ROUTE_02_P21 = 68;
	public static final int RS_SAVE_ROUTE_02_P22 = 69;
	public static final int RS_SAVE_ROUTE_02_P23 = 70;
	public static final int RS_SAVE_ROUTE_02_P24 = 71;
	public static final int RS_SAVE_ROUTE_02_P25 = 72;
	public static final int RS_SAVE_ROUTE_02_P26 = 73;
	public static final int RS_SAVE_ROUTE_02_P27 = 74;
	public static final int RS_SAVE_ROUTE_02_P28 = 75;
	public static final int RS_SAVE_ROUTE_02_P29 = 76;
	public static final int RS_SAVE_ROUTE_02_P30 = 77;
	public static final int RS_SAVE_ROUTE_02_P31 = 78;
	public static final int RS_SAVE_ROUTE_02_P32 = 79;
	public static final int RS_SAVE_ROUTE_02_P33 = 80;
	public static final int RS_SAVE_ROUTE_02_P34 = 81;
	public static final int RS_SAVE_ROUTE_02_P35 = 82;
	public static final int RS_SAVE_ROUTE_02_P36 = 83;
	public static final int RS_SAVE_ROUTE_02_P37 = 84;
	public static final int RS_SAVE_ROUTE_02_P38 = 85;
	/**
	 * The route 03 block runs from 86 = 10 + 2 * 38 through 123.
	 */
	public static final int RS_SAVE_ROUTE_03_P1 = 86;
	public static final int RS_SAVE_ROUTE_03_P2 = 87;
	public static final int RS_SAVE_ROUTE_03_P3 = 88;
	public static final int RS_SAVE_ROUTE_03_P4 = 89;
	public static final int RS_SAVE_ROUTE_03_P5 = 90;
	public static final int RS_SAVE_ROUTE_03_P6 = 91;
	public static final int RS_SAVE_ROUTE_03_P7 = 92;
	public static final int RS_SAVE_ROUTE_03_P8 = 93;
	public static final int RS_SAVE_ROUTE_03_P9 = 94;
	public static final int RS_SAVE_ROUTE_03_P10 = 95;
	public static final int RS_SAVE_ROUTE_03_P11 = 96;
	public static final int RS_SAVE_ROUTE_03_P12 = 97;
	public static final int RS_SAVE_ROUTE_03_P13 = 98;
	public static final int RS_SAVE_ROUTE_03_P14 = 99;
	public static final int RS_SAVE_ROUTE_03_P15 = 100;
	public static final int RS_SAVE_ROUTE_03_P16 = 101;
	public static final int RS_SAVE_ROUTE_03_P17 = 102;
	public static final int RS_SAVE_ROUTE_03_P18 = 103;
	public static final int RS_SAVE_ROUTE_03_P19 = 104;
	public static final int RS_SAVE_ROUTE_03_P20 = 105;
	public static final int RS_SAVE_ROUTE_03_P21 = 106;
	public static final int RS_SAVE_ROUTE_03_P22 = 107;
	public static final int RS_SAVE_ROUTE_03_P23 = 108;
	public static final int RS_SAVE_ROUTE_03_P24 = 109;
	public static final int RS_SAVE_ROUTE_03_P25 = 110;
	public static final int RS_SAVE_ROUTE_03_P26 = 111;
	public static final int RS_SAVE_ROUTE_03_P27 = 112;
	public static final int RS_SAVE_ROUTE_03_P28 = 113;
	public static final int RS_SAVE_ROUTE_03_P29 = 114;
	public static final int RS_SAVE_ROUTE_03_P30 = 115;
	public static final int RS_SAVE_ROUTE_03_P31 = 116;
	public static final int RS_SAVE_ROUTE_03_P32 = 117;
	public static final int RS_SAVE_ROUTE_03_P33 = 118;
	public static final int RS_SAVE_ROUTE_03_P34 = 119;
	public static final int RS_SAVE_ROUTE_03_P35 = 120;
	public static final int RS_SAVE_ROUTE_03_P36 = 121;
	public static final int RS_SAVE_ROUTE_03_P37 = 122;
	public static final int RS_SAVE_ROUTE_03_P38 = 123;
	/**
	 * The route 04 block starts at 124 = 10 + 3 * 38; its last part, 161, is the highest route id.
	 */
	public static final int RS_SAVE_ROUTE_04_P1 = 124;
	public static final int RS_SAVE_ROUTE_04_P2 = 125;
	public static final int RS_SAVE_ROUTE_04_P3 = 126;
	public static final int RS_SAVE_ROUTE_04_P4 = 127;
	public static final int RS_SAVE_ROUTE_04_P5 = 128;
	public static final int RS_SAVE_ROUTE_04_P6 = 129;
	public static final int RS_SAVE_ROUTE_04_P7 = 130;
	public static final int RS_SAVE_ROUTE_04_P8 = 131;
	public static final int RS_SAVE_ROUTE_04_P9 = 132;
	public static final int RS_SAVE_ROUTE_04_P10 = 133;
	public static final int RS_SAVE_ROUTE_04_P11 = 134;
	public static final int RS_SAVE_ROUTE_04_P12 = 135;
	public static final int RS_SAVE_ROUTE_04_P13 = 136;
	public static final int RS_SAVE_ROUTE_04_P14 = 137;
	public static final int RS_SAVE_ROUTE_04_P15 = 138;
	public static final int RS_SAVE_ROUTE_04_P16 = 139;
	public static final int RS_SAVE_ROUTE_04_P17 = 140;
	public static final int RS_SAVE_ROUTE_04_P18 = 141;
	public static final int RS_SAVE_ROUTE_04_P19 = 142;
	public static final int RS_SAVE_ROUTE_04_P20 = 143;
	public static final int RS_SAVE_ROUTE_04_P21 = 144;
	public static final int RS_SAVE_ROUTE_04_P22 = 145;
	public static final int RS_SAVE_ROUTE_04_P23 = 146;
	public static final int RS_SAVE_ROUTE_04_P24 = 147;
	public static final int RS_SAVE_ROUTE_04_P25 = 148;
	public static final int RS_SAVE_ROUTE_04_P26 = 149;
	public static final int RS_SAVE_ROUTE_04_P27 = 150;
	public static final int RS_SAVE_ROUTE_04_P28 = 151;
	public static final int RS_SAVE_ROUTE_04_P29 = 152;
	public static final int RS_SAVE_ROUTE_04_P30 = 153;
	public static final int RS_SAVE_ROUTE_04_P31 = 154;
	public static final int RS_SAVE_ROUTE_04_P32 = 155;
	public static final int RS_SAVE_ROUTE_04_P33 = 156;
	public static final int RS_SAVE_ROUTE_04_P34 = 157;
	public static final int RS_SAVE_ROUTE_04_P35 = 158;
	public static final int RS_SAVE_ROUTE_04_P36 = 159;
	public static final int RS_SAVE_ROUTE_04_P37 = 160;
	public static final int RS_SAVE_ROUTE_04_P38 = 161;
	/**
	 * The four highscore records follow the last route id 161 directly, giving 162 to 165, the top
	 * of the range.
	 */
	public static final int RS_SAVE_HIGHSCORE_01 = 162;
	public static final int RS_SAVE_HIGHSCORE_02 = 163;
	public static final int RS_SAVE_HIGHSCORE_03 = 164;
	public static final int RS_SAVE_HIGHSCORE_04 = 165;
	/**
	 * Length passed to Device.vibrate when an undo step is counted outside touch mode; the unit is
	 * whatever Device.vibrate takes.
	 */
	public static final int DEVICE_VIBRA_DURATION = 80;
	/**
	 * Length passed to Device.vibrate by Game.onEnter when state 8 is entered in touch mode; it
	 * equals DEVICE_VIBRA_DURATION, so both inputs vibrate for the same time.
	 */
	public static final int DEVICE_VIBRA_DURATION_POINTER = 80;
}
