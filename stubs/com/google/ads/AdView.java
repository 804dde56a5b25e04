// Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that is not rebuilt here.
// The banner is a plain placeholder: one solid box of the ad's size with the word "Ad" on it.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setWidth((int) (adSize.widthDp * density));
		setHeight((int) (adSize.heightDp * density));
		setBackgroundColor(Color.rgb(0x1a, 0x5f, 0xb4));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
