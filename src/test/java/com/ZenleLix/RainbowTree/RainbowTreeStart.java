package com.ZenleLix.RainbowTree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the hosts' part around RainbowTreeActivity. Android launches it with the Play Store stand-in
 * bound for billing (listing from -Dproducts=sku=price,...), then the game's calls in -Dcalls=Method,word,...;...
 * are made on RainbowTreeActivity.Instance as Unity's AndroidJavaObject.Call makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class RainbowTreeStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        Map<String, String> prices = new LinkedHashMap<>();
        for (String product : System.getProperty("products", "").split(",")) {
            String[] pair = product.split("=", 2);
            if (pair.length == 2) {
                prices.put(pair[0], pair[1]);
            }
        }
        PlayStore store = new PlayStore(application, prices);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayStore.class.getName()), store);

        ActivityController<RainbowTreeActivity> controller = Robolectric.buildActivity(RainbowTreeActivity.class)
                .create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentSenderRequest answered = null;
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isEmpty()) {
                continue;
            }
            invoke(RainbowTreeActivity.Instance, call.split(","));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
            if (request != null && request != answered) {
                answered = request;
                Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
                Instrumentation.ActivityResult result = store.answer(screen);
                RainbowTreeActivity.Instance.onActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
            }
        }
        controller.pause().stop().destroy();
    }

    private static void invoke(Object target, String[] words) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(words[0])) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = types.length == 1 && types[0] == String[].class
                        ? new Object[] {Arrays.copyOfRange(words, 1, words.length)}
                        : Arrays.copyOfRange(words, 1, 1 + types.length, Object[].class);
                method.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(words[0]);
    }
}
