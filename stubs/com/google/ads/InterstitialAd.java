// Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that is not rebuilt here.
// loadAd delivers onReceiveAd on the main thread, later, as a real load arrives; show() only logs.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
	private AdListener mListener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) mListener.onReceiveAd(InterstitialAd.this);
			}
		});
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void show() {
		Log.i("Ads", "interstitial shown");
	}
}
