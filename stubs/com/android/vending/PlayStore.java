// Stand-in for the Play Store's billing service: a product listing and the purchase data owned. Its purchase
// screen answers unpaid unless a test's own call to setPaid(true) says otherwise.
package com.android.vending;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> prices;
	private final Map<String, String> owned = new LinkedHashMap<>();
	private boolean paid;

	public PlayStore(Context context, Map<String, String> prices) {
		this.context = context;
		this.prices = prices;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", prices.get(sku))).toString());
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!prices.containsKey(sku)) {
			return response(4);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku)
				.putExtra("developerPayload", developerPayload);
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** What the purchase screen started from a BUY_INTENT gives back to the activity. */
	public Instrumentation.ActivityResult answer(Intent screen) {
		if (!paid) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		}
		String token = UUID.randomUUID().toString();
		Map<String, String> purchase = Map.of("productId", screen.getStringExtra("sku"),
				"developerPayload", String.valueOf(screen.getStringExtra("developerPayload")), "purchaseToken", token);
		String data = new JSONObject(purchase).toString();
		owned.put(token, data);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data)));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>(owned.values());
		ArrayList<String> signatures = new ArrayList<>();
		for (String json : data) {
			signatures.add(sign(json));
		}
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	/**
	 * A hex hash of the JSON, not an RSA signature made with the app's key as Google Play gives.
	 */
	private static String sign(String data) {
		return Integer.toHexString(data.hashCode());
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
