/*
 * Loops background music. prepareSounds must run first to store the context and the Random. While
 * soundsActive is set, startSounds plays a random track whose completion listener calls
 * startSounds again, so tracks chain one after another. stopSounds halts the current player, and
 * errors in either method are swallowed.
 */
package com.hg.infecct.game;

import android.content.Context;
import android.media.MediaPlayer;

import com.hg.infecct.R;

import java.util.Random;

public class Sound {
    public static Context mContext  = null;
    public static MediaPlayer mp = null;
    public static Random random = null;
    public static boolean soundsActive = false;
    public static boolean soundsPaused = false;

    public static Sound instance = null;

    public static void prepareSounds(Context context) {
    	mContext = context;
    	random = new Random();
    }

    public static void startSounds() {
    	if (soundsActive) {
			try{
				// the player of the clip before is released first
				if (mp != null) mp.release();
				// picks one of three consecutive sound resources
				mp = MediaPlayer.create(mContext, R.raw.music_01 + random.nextInt(3));
				// Runs when a track ends and checks soundsActive again, so clearing that flag ends
				// the chain after the current track.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						startSounds();
					}
				});
				mp.start();
			}
			catch(Exception e) {}
    	}
    }

    public static void stopSounds() {
    	try {
    		mp.stop();
    	}
    	catch (Exception e) {}
    }
}
