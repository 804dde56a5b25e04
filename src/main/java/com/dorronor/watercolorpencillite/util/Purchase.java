package com.dorronor.watercolorpencillite.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Play reports it: its JSON data, the signature of that data, and the
 * sku ("productId") read from it.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson + " signature:" + mSignature;
	}
}
