/*
 * Keeps the game clock in a static field and splits a millisecond duration into minute and second
 * bytes.
 */
package com.hg.infecct.game;

public class Time {
    public static long   cur_game_time;
    public static boolean     is_check_time           = true;
    public static int timeFieldOffsetY = 0;
	public static int  timeOffsetY = 0;

    public Time() {}

    public static long getGameTime()
	{
		return cur_game_time;
	}

	public static void initGameTime(long game_time, boolean check_time)
	{
		cur_game_time = game_time;
		is_check_time = check_time;
	}

	public static byte[] getTotalTimeData(long cur_time)
    {
		// Hours are dropped: 3,725,000 ms leaves 125,000 after % 3,600,000, which gives {2, 5}.
		return new byte[] {(byte) (((cur_time % (3600000))/ (60000))), (byte) (((cur_time % (3600 * 1000)) % (60 * 1000)) / 1000)};
    }
}
