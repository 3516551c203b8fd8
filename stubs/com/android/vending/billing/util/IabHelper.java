/*
 * Stand-in for Google Play in-app billing, which is a billing service and is not rebuilt here.
 * It answers unpaid: nothing is owned until a purchase screen's result is delivered to
 * handleActivityResult. What is owned is kept for the process, as the store keeps it across screens.
 * Setup, inventory and consume answer later on the main thread, as the service's answers do.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is ignored, so purchases are never checked against their signature, unlike the
	 * library, which verifies each one with this key.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * Always reports success here, unlike the library, which binds to the billing service and
	 * reports a failure when the service is not available.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * Fixed at true in this stub; the library asks the billing service whether subscriptions are
	 * supported.
	 */
	public boolean subscriptionsSupported() {
		return true;
	}

	/**
	 * Only drops the purchase listener here; the library also unbinds from the billing service.
	 */
	public void dispose() {
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		// The store's purchase screen: nothing here answers it.
		Intent intent = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("sku", sku).putExtra("type", itemType).putExtra("developerPayload", extraData);
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK || purchaseData == null || dataSignature == null) {
			int response = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED
					: IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
			mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
			sOwned.put(purchase.getSku(), purchase);
			mPurchaseListener.onIabPurchaseFinished(
					new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			mPurchaseListener.onIabPurchaseFinished(
					new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
						new Inventory(new LinkedHashMap<String, Purchase>(sOwned)));
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sOwned.remove(purchase.getSku()) != null) {
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
				} else {
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
							"Item not owned: " + purchase.getSku()));
				}
			}
		});
	}
}
