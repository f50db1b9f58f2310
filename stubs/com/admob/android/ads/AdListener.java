// Stand-in for the unavailable AdMob ad SDK (com.admob.android.ads). The listener an AdView
// reports to; the stand-in never receives an ad, so failure is its only call.
package com.admob.android.ads;

public interface AdListener {

	/**
	 * Called on the UI thread when the view got no ad to show.
	 */
	void onFailedToReceiveAd(AdView adView);
}
