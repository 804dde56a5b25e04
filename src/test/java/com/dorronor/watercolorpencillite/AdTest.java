/*
 * Starts the activity and checks two things: the banner found beside the GL view, and the
 * interstitial, whose display the activity reports in the Ads log.
 */
package com.dorronor.watercolorpencillite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The banner and the interstitial, against the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
	/**
	 * Returns the first AdView among the GL view's siblings, or null when the layout holds none.
	 */
	private static View banner(WaterColorPencilLite activity) {
		ViewGroup layout = (ViewGroup) Phone.glView(activity).getParent();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof AdView) return layout.getChildAt(i);
		}
		return null;
	}

	@Test
	public void bannerIsAddedHiddenOnlyWhileUnpaidAndShowsOnRequest() {
		// Without billing the activity goes by the stored wcp1 value, and YES leaves the banner
		// out.
		Phone.play(null);
		try {
			PropertyUtil.getInstance().setProperty("wcp1", "YES");
			assertNull(banner(Phone.startPlayed().get()));
		} finally {
			// PropertyUtil is one shared instance, so the flag is put back for the later start and
			// for other tests.
			PropertyUtil.getInstance().setProperty("wcp1", "NO");
		}

		WaterColorPencilLite activity = Phone.start().get();
		View banner = banner(activity);
		assertEquals(View.GONE, banner.getVisibility());
		activity.showAdView();
		// Showing and hiding post to the main looper, so the looper is idled before each check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		activity.hideAdView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void interstitialIsShownWhenItArrives() {
		WaterColorPencilLite activity = Phone.start().get();
		activity.showInterstitialAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(item -> item.msg.equals("interstitial shown")));
	}
}
