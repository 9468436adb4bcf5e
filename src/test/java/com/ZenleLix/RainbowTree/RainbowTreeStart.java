/*
 * Also supplies the two helpers that RainbowTreeActivityTest shares, bindStore and answerScreen.
 * start runs in this order: it reads the system properties, binds the store, launches the
 * activity, invokes each call by reflection while answering any new purchase screen, and finally
 * tears the activity down.
 */
package com.ZenleLix.RainbowTree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.PlayStore;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

// The start, in Android's and Unity's place: binds PlayStore (-Dproducts=sku=price,...), launches RainbowTreeActivity
// and makes each call of -Dcalls=Method,word,...;... on its Instance.
@RunWith(RobolectricTestRunner.class)
public class RainbowTreeStart {
	static PlayStore bindStore(Map<String, String> prices) {
		PlayStore store = new PlayStore(RuntimeEnvironment.getApplication(), prices);
		// Makes Robolectric hand this store to any bindService call that uses the billing BIND
		// intent for com.android.vending.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), store);
		return store;
	}

	static void answerScreen(PlayStore store, RainbowTreeActivity activity, IntentSenderRequest request) {
		// Unwraps the intent that the store saved inside its PendingIntent; this works only
		// because Robolectric's sender is a RoboIntentSender.
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		Instrumentation.ActivityResult result = store.answer(screen);
		// Passes the result on with the request's own code, so the activity can match it to the
		// purchase it started.
		activity.onActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Map<String, String> prices = new LinkedHashMap<>();
		// "a=1,b" yields a→"1" and b→""; the limit of 2 keeps any '=' inside a price, and an empty
		// property yields a single "" entry.
		for (String product : System.getProperty("products", "").split(",")) {
			String[] pair = product.split("=", 2);
			prices.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		PlayStore store = bindStore(prices);
		ActivityController<RainbowTreeActivity> controller = Robolectric.buildActivity(RainbowTreeActivity.class).setup();
		IntentSenderRequest answered = null;
		for (String call : System.getProperty("calls", "").split(";")) {
			// Runs before every call, skipped ones included, so work posted by the previous call
			// has finished first.
			shadowOf(Looper.getMainLooper()).idle();
			if (call.isEmpty()) {
				continue;
			}
			String[] words = call.split(",");
			Method method = Arrays.stream(RainbowTreeActivity.class.getMethods())
					.filter(m -> m.getName().equals(words[0])).findFirst().orElseThrow();
			Class<?>[] types = method.getParameterTypes();
			// A single String[] parameter receives all the remaining words; otherwise the words
			// fill the parameters in order, extra words are dropped and missing ones become null.
			// So "StartPurchase,gem100,p1" calls StartPurchase("gem100", "p1").
			method.invoke(RainbowTreeActivity.Instance, types.length == 1 && types[0] == String[].class
					? new Object[] {Arrays.copyOfRange(words, 1, words.length)}
					: Arrays.copyOfRange(words, 1, 1 + types.length, Object[].class));
			IntentSenderRequest request = shadowOf(RainbowTreeActivity.Instance).getLastIntentSenderRequest();
			// Comparing with the last answered request stops a request from being answered twice
			// when a later call starts no new screen.
			if (request != null && request != answered) {
				answerScreen(store, RainbowTreeActivity.Instance, answered = request);
			}
		}
		controller.pause().stop().destroy();
	}
}
