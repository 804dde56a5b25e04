/*
 * Binds to the Play billing service, then answers the activity's billing calls through the bound
 * interface held in mService. startSetup must run first: its connection callback stores mService
 * and reports whether in-app items are supported, and the later calls use that interface.
 * queryInventoryAsync runs the paged getPurchases calls on a worker thread and posts the result to
 * the main thread. launchPurchaseFlow records a request code and a listener, and
 * handleActivityResult consumes them once. Both paths pass each purchase through verifiedPurchase,
 * and dispose unbinds and drops any pending listener.
 */
package com.dorronor.watercolorpencillite.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3) for the activity: setup, the
 * inventory of owned items and the purchase flow. Only purchases whose signature verifies
 * against the app's public key are accepted.
 */
public class IabHelper {
	/**
	 * Response codes as the service returns them. IabResult.isSuccess compares against OK (0), and
	 * this class also produces 1, 3 and 6 itself for local failures.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so the listener call posted from the inventory thread runs on the
	 * main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set when the service connects and cleared on disconnect or dispose. launchPurchaseFlow
	 * reports code 3 while it is null.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The request code and listener of the one purchase flow waiting for its result. A non-null
	 * listener is what marks a flow as pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding and unbinding both go through this application context, so the helper does not
		// keep the context passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When no service answers the bind intent, setup ends at once with code 3 on the caller's
		// thread. mServiceConn then stays null, so dispose has nothing to unbind.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// The service's answer is passed through unchanged, and a RemoteException
					// becomes code 6, so each connection reports exactly one result.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
			}

			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Only the interface is dropped. mServiceConn is kept so that dispose can still
				// unbind.
				mService = null;
			}
		};
		// Returns before the connection exists; the setup result arrives later through
		// onServiceConnected.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Asks the service for the owned items off the main thread, following its continuation
	 * tokens, and reports on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The remote calls block, so they run on a named worker thread rather than on the
		// caller's.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
				} catch (RemoteException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while refreshing inventory.");
				}
				// A final copy of the result for the posted Runnable. The inventory is handed over
				// whether or not the query succeeded.
				final IabResult queryResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(queryResult, inventory);
					}
				});
			}
		}, "IabHelper inventory").start();
	}

	private IabResult queryPurchases(Inventory inventory) throws RemoteException {
		String continueToken = null;
		do {
			// The first page is requested with a null token, and each later page with the token
			// the previous page returned, until a page carries none.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			// A failing page ends the query with that page's code. Purchases from earlier pages
			// remain in the inventory the listener receives.
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory.");
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: signature i belongs to purchase data i.
			for (int i = 0; i < dataList.size(); i++) {
				Purchase purchase = verifiedPurchase(dataList.get(i), signatureList.get(i));
				// A purchase that fails verification is left out, and the query still reports
				// success.
				if (purchase != null) inventory.addPurchase(purchase);
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected."), null);
			return;
		}
		try {
			// extraData is handed to the service as the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Recorded before the purchase screen starts, so that handleActivityResult can match
			// the result that comes back.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// Clearing the listener means a later result with this request code is not handled
			// here, because the failure has already been reported.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start purchase flow: " + e.getMessage()), null);
		}
	}

	/**
	 * Returns false unless a purchase flow waits on requestCode, so that other results with the
	 * same code still reach the activity.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result matches only when its code is equal and a listener waits. Anything else is left
		// to the activity.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any report, so each flow reaches its listener once even if the same
		// result is delivered twice.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as 0 (OK).
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// Example: resultCode RESULT_CANCELED with no RESPONSE_CODE gives response 0, which is
			// reported as 1 (user canceled). A non-zero service code such as 6 is reported as it
			// is.
			if (response == BILLING_RESPONSE_RESULT_OK) response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
			return true;
		}
		// An OK result from the purchase screen is not enough on its own: the purchase is accepted
		// only when its data and signature verify.
		Purchase purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	/**
	 * The purchase made from the data, or null when its signature does not verify (SHA1withRSA
	 * with the X.509 key decoded from the base64 public key) or the data can't be read.
	 */
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		if (purchaseData == null || signature == null) return null;
		try {
			// The public key is decoded again on every call. A malformed key string throws
			// IllegalArgumentException or a GeneralSecurityException, and both are caught below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes());
			// A signature that doesn't match falls through to the warning and null, the same as
			// the exceptions do.
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(purchaseData, signature);
		} catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
			logDebug("Purchase not verified: " + e);
		}
		Log.w("IabHelper", "Purchase signature verification failed.");
		return null;
	}

	/**
	 * Calling it again does nothing more, because mServiceConn is null after the first unbind. A
	 * purchase result that arrives afterwards is not handled.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}
}
