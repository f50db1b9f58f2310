// Stand-in for the unavailable AdMob ad SDK (com.admob.android.ads). An empty view that fetches
// and shows no ad: each listener set on it is told, on the UI thread, that no ad was received.
package com.admob.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private volatile AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the listener and reports to it once that no ad was received. May be called from any
	 * thread; the report is posted to the UI thread, and dropped if another listener was set
	 * meanwhile.
	 */
	public void setAdListener(final AdListener listener) {
		adListener = listener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener == listener) {
					listener.onFailedToReceiveAd(AdView.this);
				}
			}
		});
	}
}
