// Stand-in for the Play Store's billing service: sells the products of its listing and answers
// unpaid, as for a user who has bought nothing. Whoever plays Android's part hands it to bindService.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves getSkuDetails and getBuyIntent from the productId-keyed listing that the constructor
 * fills; unlike the Play Store, getPurchases always reports no owned items, and consumePurchase
 * always answers code 8, whatever the token.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> listing = new LinkedHashMap<String, String>();

	/** @param details each product's details JSON, as getSkuDetails gives it */
	public PlayStoreBillingService(Context context, String... details) throws JSONException {
		this.context = context;
		for (String json : details) {
			listing.put(new JSONObject(json).getString("productId"), json);
		}
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> found = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (listing.containsKey(sku)) found.add(listing.get(sku));
		}
		Bundle result = response(0);
		result.putStringArrayList("DETAILS_LIST", found);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!listing.containsKey(sku)) return response(4); // ITEM_UNAVAILABLE
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
				.setPackage("com.android.vending").putExtra("productId", sku);
		Bundle result = response(0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = response(0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8; // ITEM_NOT_OWNED
	}

	private static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}
}
