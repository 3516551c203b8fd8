/*
 * Stand-in for Google Play in-app billing's inventory (see IabHelper): what is owned, by SKU.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap;

	/**
	 * The caller's map is used as given; the library builds its own map through addPurchase.
	 */
	Inventory(Map<String, Purchase> purchaseMap) {
		mPurchaseMap = purchaseMap;
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/** Index i of this list is index i of getAllPurchases(). */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
