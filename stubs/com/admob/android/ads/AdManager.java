// Stand-in for the unavailable AdMob ad SDK (com.admob.android.ads). It is not the SDK and
// talks to no ad service: it only keeps the publisher id the app hands in.
package com.admob.android.ads;

import android.content.Context;

public class AdManager {

	/** The id returned until the app sets its own. */
	private static String publisherId = "standin-publisher-id";

	/**
	 * @return the publisher id last set, or the stand-in's default
	 */
	public static String getPublisherId(Context context) {
		return publisherId;
	}

	public static void setPublisherId(String id) {
		publisherId = id;
	}
}
