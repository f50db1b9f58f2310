/*
 * Thin wrappers over Android services reached through Main.instance: vibrate only when
 * HG.vibraActive is set, cancel any vibration unconditionally, and open a URL by starting an
 * ACTION_VIEW intent.
 */
package com.hg.infecct.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import com.hg.infecct.HG;
import com.hg.infecct.Main;

public final class Device
{
	
	public static final void vibrate( int millis ) {
		if (HG.vibraActive) {
			Vibrator v = (Vibrator) Main.instance.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(millis);
		}
	}
	
	public static final void stopVibra() {
		Vibrator v = (Vibrator) Main.instance.getSystemService(Context.VIBRATOR_SERVICE);
		v.cancel();
	}

    public static void doPlatformRequest( String url ) {
        Uri uri = Uri.parse( url );
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        Main.instance.startActivity(it);
    }	
}
