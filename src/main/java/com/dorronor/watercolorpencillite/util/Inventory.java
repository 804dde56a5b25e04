/*
 * Keeps verified purchases by sku as IabHelper adds them while querying; a purchase whose sku is
 * already present replaces the earlier one.
 */
package com.dorronor.watercolorpencillite.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned when the inventory was queried, by sku.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public List<String> getAllOwnedSkus() {
		// A copy of the keys, in no set order.
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
