package com.hg.infecct;

import android.util.Log;
import android.view.View;

import com.admob.android.ads.AdView;

/**
 * Listener that Game.onCommand(14) and Playfield hand to the ad view of the adview screen, shown
 * while the ad countdown runs before a level. The countdown goes on whatever the ad does; when
 * no ad arrives the empty ad box is hidden but keeps its room, so the timer and the buttons stay
 * where the layout puts them.
 */
public class AdListener implements com.admob.android.ads.AdListener {

	public void onFailedToReceiveAd(AdView adView) {
		Log.d("AdListener", "no ad received");
		adView.setVisibility(View.INVISIBLE);
	}
}
