/*
 * Robolectric tests that call RainbowTreeActivity's game-facing methods and check the replies,
 * which the UnityPlayer stub writes to the log under tag Unity. Before each test, launch binds a
 * PlayStore that lists only gem100 at $0.99, then starts the activity. Purchases are finished by
 * answerScreen, which hands the purchase screen's result back through onActivityResult. sent()
 * reads the log and then clears it, so each assertion sees only the replies made since the
 * previous sent() call.
 */
package com.ZenleLix.RainbowTree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.PlayStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RainbowTreeActivityTest {
	/**
	 * The same Application whose shadow the tests query for bound and unbound service connections,
	 * the package manager and the telephony service.
	 */
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Shared with the activity through the binding; tests flip setPaid on it to change how the
	 * purchase screen answers.
	 */
	private PlayStore store;
	private ActivityController<RainbowTreeActivity> controller;
	private RainbowTreeActivity activity;

	@Before
	public void launch() {
		// Must come before setup, because the activity binds billing while it launches, and the
		// store has to be registered for that intent by then.
		store = RainbowTreeStart.bindStore(Map.of("gem100", "$0.99"));
		controller = Robolectric.buildActivity(RainbowTreeActivity.class).setup();
		activity = controller.get();
		// Runs work that the launch posted to the main thread, so it has finished before a test
		// begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The game's messages since the last call, "NativePlugin." left out.
	private List<String> sent() {
		// Replies posted to the main thread are logged only once the looper runs, so it is drained
		// before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Assumes every Unity-tagged message starts with "NativePlugin."; that prefix, 13
		// characters long, is cut off whatever the message holds.
		List<String> messages = ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg.substring("NativePlugin.".length())).toList();
		// Clearing is what limits the next call to newer messages.
		ShadowLog.clear();
		return messages;
	}

	private void answerScreen() {
		// Takes the last intent-sender request the activity started, so this only makes sense
		// after a StartPurchase that received a buy intent.
		RainbowTreeStart.answerScreen(store, activity, shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void launchBindsBillingAndDestroyUnbindsIt() {
		assertEquals(activity, RainbowTreeActivity.Instance);
		assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
		// Destroying the activity must release its one binding.
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
	}

	@Test
	public void dialogsAnswerEachButtonAndCancel() {
		// Each button answers with its own label and a cancel answers "cancel", in the form
		// tag:answer:label; the tag comes from the last argument.
		activity.AlertDialogYesOrNo("Title", "Sure?", "Yes", "No", "quit");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		activity.AlertDialogYesOrNo("Title", "Sure?", "Yes", "No", "quit");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		activity.AlertDialogYesOrNo("Title", "Sure?", "Yes", "No", "quit");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		activity.AlertDialogOK("Title", "Done", "OK", "info");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		activity.AlertDialogOK("Title", "Done", "OK", "info");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals(List.of("OnCallbackAlertDialog: quit:answer:Yes", "OnCallbackAlertDialog: quit:answer:No",
				"OnCallbackAlertDialog: quit:answer:cancel", "OnCallbackAlertDialog: info:answer:OK",
				"OnCallbackAlertDialog: info:answer:cancel"), sent());
	}

	@Test
	public void installedShareAppsAnswerMatchingTargets() {
		activity.GetInstalledShareApps(new String[] {"kakao", "line"});
		// With no app able to take the share, the reply is the bare prefix with an empty list.
		assertEquals(List.of("OnResponseInstalledShareApps: "), sent());
		ResolveInfo line = new ResolveInfo();
		line.activityInfo = new ActivityInfo();
		line.activityInfo.packageName = "jp.naver.line.android";
		line.activityInfo.name = "ShareActivity";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), line);
		activity.GetInstalledShareApps(new String[] {"kakao", "line"});
		assertEquals(List.of("OnResponseInstalledShareApps: line"), sent());
	}

	@Test
	public void shareImageSendsTheFileToThePackage() throws Exception {
		File shot = new File(activity.getExternalFilesDir(null), "tree.png");
		// A one-byte file; reading 7 back at the end proves that the content URI serves this very
		// file.
		Files.write(shot.toPath(), new byte[] {7});
		activity.ShareImage(shot.getParent(), "tree.png", "com.kakao.talk");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertEquals("com.kakao.talk", intent.getPackage());
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		// assertEquals on the whole flag set means the read grant must be the only flag set.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
		assertEquals(7, application.getContentResolver().openInputStream(uri).read());
	}

	@Test
	public void productPriceAnswersListedSkus() {
		activity.GetProductPrice(new String[] {"gem100", "gem999"});
		// gem999 is not in the store's listing, so the reply holds gem100 alone, in the form
		// sku:PRODUCT_DATA:price.
		assertEquals(List.of("OnResponseProductPrice: gem100:PRODUCT_DATA:$0.99"), sent());
	}

	@Test
	public void purchaseRestoreAndComplete() throws Exception {
		activity.StartPurchase("gem100", "p1");
		// The store is still unpaid, so the screen answers RESULT_CANCELED with code 1; the list
		// checked below shows that this logs nothing.
		answerScreen();
		activity.StartPurchase("gem999", "p1");
		// getBuyIntent answers code 4 for an unlisted SKU, and the activity reports that as a
		// purchase exception.
		assertEquals(List.of("OnPurchaseException: FAILED:getBuyIntent()"), sent());

		store.setPaid(true);
		activity.StartPurchase("gem100", "p1");
		answerScreen();
		// The receipt has the form purchaseJson:RECEIPT_DATA:signature; the split keeps the JSON
		// part.
		String receipt = sent().get(0).substring("OnProcessPurchase: ".length());
		JSONObject purchase = new JSONObject(receipt.split(":RECEIPT_DATA:")[0]);
		assertEquals("gem100", purchase.getString("productId"));
		assertEquals("p1", purchase.getString("developerPayload"));
		// The purchase is still owned, so restoring resends exactly the same receipt.
		activity.RestorePurchase();
		assertEquals(List.of("OnProcessPurchase: " + receipt), sent());

		// The first consume succeeds and logs nothing; the restore that follows finds nothing
		// owned, and the second consume gets code 8 because the token is already gone.
		activity.CompletePurchase(purchase.getString("purchaseToken"));
		activity.RestorePurchase();
		activity.CompletePurchase(purchase.getString("purchaseToken"));
		assertEquals(List.of("OnPurchaseException: FAILED:consumePurchase(8)"), sent());
	}

	@Test
	public void billingCallsWithoutServiceAnswerException() {
		// Simulates losing the billing service; after this, every billing call answers with an
		// exception message.
		shadowOf(application).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		activity.GetProductPrice(new String[] {"gem100"});
		activity.StartPurchase("gem100", "p1");
		activity.RestorePurchase();
		activity.CompletePurchase("token");
		assertEquals(List.of("OnResponseProductPriceException: FAILED:GetSkuDetail.Exception",
				"OnPurchaseException: FAILED:StartPurchase.Exception", "OnPurchaseException: FAILED:RestorePurchase.Exception",
				"OnPurchaseException: FAILED:CompletePurchase.Exception"), sent().stream().map(m -> m.substring(0, m.indexOf('('))).toList());
	}

	@Test
	public void locationInEEAFollowsNetworkCountry() {
		TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		// A network country of "de" counts as inside the EEA and "us" does not, giving true and
		// then false for the same tag.
		shadowOf(telephony).setNetworkCountryIso("de");
		activity.TryGetLocationInEEA("consent");
		shadowOf(telephony).setNetworkCountryIso("us");
		activity.TryGetLocationInEEA("consent");
		assertEquals(List.of("OnResponseLocationInEEA: consent:answer:true", "OnResponseLocationInEEA: consent:answer:false"), sent());
	}
}
