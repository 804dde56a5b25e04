/*
 * Drives the activity's in-app calls and counts the engine callbacks they lead to. Without
 * billing, the wcp1 flag follows the stored setting. With billing, the queried inventory decides
 * it, purchases that don't complete or don't verify are reported to the engine, and restore
 * queries again.
 */
package com.dorronor.watercolorpencillite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/** In-app items, against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Counts how often the engine got exactly this call, read from the logged engine calls.
	 */
	private static int count(String engineCall) {
		return Collections.frequency(Phone.engineCalls(), engineCall);
	}

	@Test
	public void withoutPlayBillingIsOffAndItemFlagsComeFromStoredSettings() {
		// No billing service resolves, so isIAPEnabled is false. Requesting or restoring then
		// leads to no engine callback, even once the surface exists.
		Phone.play(null);
		WaterColorPencilLite activity = Phone.startPlayed().get();
		assertFalse(WaterColorPencilLite.isIAPEnabled());
		Phone.surfaceCreated(activity);
		activity.requestIAPData();
		activity.restoreIAPItems();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count("onCallbackIAPRequest()") + count("onCallbackIAPItemPurchased()"));

		try {
			PropertyUtil.getInstance().setProperty("wcp1", "YES");
			// YES gives flag 1 and nothing to buy; NO gives flag 0 and a buyable item.
			assertEquals(1, activity.getIAPItemFlag("wcp1"));
			assertEquals(0, activity.canPurchaseIAPItem("wcp1"));
			PropertyUtil.getInstance().setProperty("wcp1", "NO");
			assertEquals(0, activity.getIAPItemFlag("wcp1"));
			assertEquals(1, activity.canPurchaseIAPItem("wcp1"));
		} finally {
			PropertyUtil.getInstance().setProperty("wcp1", "NO");
		}
		// The price string is expected even without billing.
		assertEquals("1.00 USD", activity.getIAPItemPrice("wcp1"));
	}

	@Test
	public void theInventoryDecidesOnceThereIsOne() {
		WaterColorPencilLite activity = Phone.start().get();
		// Starting with billing queries the inventory once, and that query tells the engine of one
		// state change.
		assertEquals(1, count("onCallbackIAPItemStateChange()"));
		try {
			PropertyUtil.getInstance().setProperty("wcp1", "YES");
			// The queried inventory wins over the stored YES: flag 0, and the item is buyable.
			assertEquals(0, activity.getIAPItemFlag("wcp1"));
			assertEquals(1, activity.canPurchaseIAPItem("wcp1"));
		} finally {
			PropertyUtil.getInstance().setProperty("wcp1", "NO");
		}
	}

	@Test
	public void purchaseIsRefusedAndTheEngineIsTold() {
		WaterColorPencilLite activity = Phone.start().get();
		activity.purchaseIAPItem("wcp1");
		// The purchase does not complete. The engine hears about it once, and the flag stays at 0.
		Phone.waitFor(() -> count("onCallbackIAPItemPurchased()") == 1);
		assertEquals(0, activity.getIAPItemFlag("wcp1"));
	}

	@Test
	public void restoreQueriesAgainAndTellsTheEngine() {
		WaterColorPencilLite activity = Phone.start().get();
		activity.restoreIAPItems();
		// Restore runs a second inventory query, so the state-change count goes from 1 to 2, and
		// there is one purchase callback.
		Phone.waitFor(() -> count("onCallbackIAPItemStateChange()") == 2 && count("onCallbackIAPItemPurchased()") == 1);
	}

	@Test
	public void iapDataIsRequestedOnlyOnceTheEngineIsReady() {
		WaterColorPencilLite activity = Phone.start().get();
		activity.requestIAPData();
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing reaches the engine while its surface has not been created; after surfaceCreated
		// a request does.
		assertEquals(0, count("onCallbackIAPRequest()"));
		Phone.surfaceCreated(activity);
		activity.requestIAPData();
		Phone.waitFor(() -> count("onCallbackIAPRequest()") == 1);
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyFails() throws IOException {
		Phone.play(new BillingServiceStandIn() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle buy = new Bundle();
				buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				return buy;
			}
		});
		WaterColorPencilLite activity = Phone.startPlayed().get();
		activity.purchaseIAPItem("wcp1");
		File image = new File(activity.getCacheDir(), "share.png");
		assertTrue(image.createNewFile());
		// A share result with its own request code arrives while the purchase is pending. The
		// helper leaves it alone, and the shared file is deleted.
		activity.shareImageFile(image.getPath());
		activity.onActivityResult(WaterColorPencilLite.REQ_CODE_SHARE_IMAGE, Activity.RESULT_OK, null);
		assertFalse(image.exists());
		// Well-formed purchase data whose signature can't verify against the app key, so the
		// purchase is reported as null.
		activity.onActivityResult(WaterColorPencilLite.RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"wcp1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		Phone.waitFor(() -> count("onCallbackIAPItemPurchased()") == 1);
		assertTrue(ShadowLog.getLogsForTag("GM").stream().anyMatch(item -> item.msg.equals("Purchase is finished with null")));
		// A failed purchase does not query the inventory again, so the count stays at the one from
		// startup.
		assertEquals(1, count("onCallbackIAPItemStateChange()"));
	}
}
