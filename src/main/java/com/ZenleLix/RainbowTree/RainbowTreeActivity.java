/*
 * Bridges a Unity game to Android. onCreate binds to the Play Store in-app billing service, and
 * public methods that the Unity side calls buy, restore, consume and price products, show dialogs,
 * check the network country and share images. Results go back through UnityPlayer.UnitySendMessage
 * to the "NativePlugin" object, with values joined by marker strings such as ":RECEIPT_DATA:". The
 * billing binder mService is filled in asynchronously after binding, so billing calls depend on
 * that connection. A purchase runs from StartPurchase, which launches the buy screen with request
 * code 1001, to onActivityResult, which forwards the receipt, to CompletePurchase, which consumes
 * it.
 */
package com.ZenleLix.RainbowTree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class RainbowTreeActivity extends UnityPlayerActivity {
	/**
	 * Billing proxy that every billing method calls through; set in onServiceConnected and nulled
	 * in onServiceDisconnected.
	 */
	private IInAppBillingService mService;
	
	/**
	 * Assigned in onCreate, so it refers to the most recently created instance.
	 */
	public static RainbowTreeActivity Instance;

	/**
	 * These callbacks arrive some time after bindService returns, so mService stays null until
	 * onServiceConnected runs.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("ZenleLix", "onServiceDisconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			Log.d("ZenleLix", "onServiceConnected");
			// asInterface wraps the raw binder in the typed billing interface.
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
    protected void onCreate (Bundle savedInstanceState)
    {
		Log.d("ZenleLix", "onCreate");
		super.onCreate (savedInstanceState);
		
		Instance = this;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the implicit bind intent resolve only to the Play Store's
		// billing service.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onDestroy () {
        Log.d("ZenleLix", "onDestroy");
        super.onDestroy();
        if (mServiceConn != null) {
            // Pairs with the bindService call in onCreate to release the billing connection.
            unbindService(mServiceConn);
        }
    }

    public void StartPurchase(String productId, String developerPayload)
    {
        Log.d("ZenleLix", "StartPurchase");
        try
        {
        	// Uses billing API version 3 and item type "inapp"; developerPayload is handed to the
        	// service with the purchase request.
        	Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), productId, "inapp", developerPayload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            
			if (pendingIntent == null) {
				UnityPlayer.UnitySendMessage("NativePlugin", "OnPurchaseException", "FAILED:getBuyIntent()");
				return;
			}
			
			// Request code 1001 is the value onActivityResult matches to pick up this purchase's
			// result; the trailing zeros are the fill-in intent flag mask, flag values and extra
			// flags.
			startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	UnityPlayer.UnitySendMessage("NativePlugin", "OnPurchaseException", "FAILED:StartPurchase.Exception(" + e.getMessage() + ")");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase request from StartPurchase is handled here.
        if (requestCode == 1001) {
        	try {
	        	Log.d("ZenleLix", "onActivityResult. 1001");
	
	        	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        	String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	
	            // A receipt goes to Unity only on RESULT_OK with both extras present, so a
	            // cancelled purchase sends nothing. The message is the purchase JSON, then
	            // ":RECEIPT_DATA:", then the signature.
	            if (resultCode == Activity.RESULT_OK && purchaseData != null && dataSignature != null) {
	            	UnityPlayer.UnitySendMessage("NativePlugin", "OnProcessPurchase", purchaseData + ":RECEIPT_DATA:" + dataSignature);
	            }
        	}
        	catch(Exception e)
        	{
        		UnityPlayer.UnitySendMessage("NativePlugin", "OnPurchaseException", "FAILED:onActivityResult.Exception(" + e.getMessage() + ")");
        	}
        }
    }

	public void RestorePurchase() {
 		Log.d("ZenleLix", "RestorePurchase.");
 		try {
	        // A null continuation token reads only the first page of owned items.
	        Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			
			int response = ownedItems.getInt("RESPONSE_CODE");
			
			// 0 is the billing OK response code
			if (response == 0) {
			    // The two lists are parallel: index i in each describes the same purchase. Each
			    // pair is sent in the same format as a new purchase, so Unity handles restored
			    // items the same way.
			    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			
			    if (purchaseDataList.size() > 0) {
			    	for (int i = 0; i < purchaseDataList.size(); ++i) {
				    	UnityPlayer.UnitySendMessage("NativePlugin", "OnProcessPurchase", purchaseDataList.get(i) + ":RECEIPT_DATA:" + signatureList.get(i));
			    	}
			    }
			}
 		}
 		catch(Exception e) {
 			UnityPlayer.UnitySendMessage("NativePlugin", "OnPurchaseException", "FAILED:RestorePurchase.Exception(" + e.getMessage() + ")");
 		}
	}

	public void CompletePurchase(String receiptData) {
		Log.d("ZenleLix", "CompletePurchase");
		try
		{
			// receiptData is passed as the purchase token to consume. A nonzero result is reported
			// with its code embedded, e.g. a response of 8 yields "FAILED:consumePurchase(8)".
			int response = mService.consumePurchase(3, getPackageName(), receiptData);

			if (response != 0) {
				UnityPlayer.UnitySendMessage("NativePlugin", "OnPurchaseException", "FAILED:consumePurchase(" + response + ")");
			}
		}
		catch(Exception e) {
 			UnityPlayer.UnitySendMessage("NativePlugin", "OnPurchaseException", "FAILED:CompletePurchase.Exception(" + e.getMessage() + ")");
		}
	}

	public void GetProductPrice(String[] list)
	{
		Log.d("ZenleLix", "GetProductPrice");
		
		try
		{
			// The array is copied into an ArrayList because Bundle.putStringArrayList takes that
			// type.
			ArrayList<String> skuList = new ArrayList<String> (Arrays.asList(list));
		
			Bundle querySkus = new Bundle();
			
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
			
			int response = skuDetails.getInt("RESPONSE_CODE");
			
			if (response == 0)
			{
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			
				for (String thisResponse : responseList)
				{
					// Each detail entry is a JSON string. Its productId and price are sent as
					// "sku:PRODUCT_DATA:price", one message per product.
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String price = object.getString("price");
					
					UnityPlayer.UnitySendMessage("NativePlugin", "OnResponseProductPrice", sku + ":PRODUCT_DATA:" + price);
				}
			}
			else
			{
				// A non-OK response is only logged, and Unity receives no message for it.
				Log.d("ZenleLix", "getSkuDetails ResponseCode : " + response);
			}
		}
		catch (Exception e)
		{
			UnityPlayer.UnitySendMessage("NativePlugin", "OnResponseProductPriceException", "FAILED:GetSkuDetail.Exception(" + e.getMessage() + ")");
		}
	}

	/**
	 * Every answer is reported as callbackTag + ":answer:" + the button label, so Unity tells the
	 * buttons apart by their labels. For example, tag "quit" with yes "Yes" sends
	 * "quit:answer:Yes". Dismissing the dialog with back or an outside tap sends
	 * "quit:answer:cancel".
	 */
	public void AlertDialogYesOrNo(String title, String message, final String yes, final String no, final String callbackTag)
	{
		Log.d("ZenleLix", "AlertDialogYesOrNo.");
		try
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(title);
			alert.setMessage(message);

			alert.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.d("ZenleLix", "AlertDialogYesOrNo. Positive"); 
					
					UnityPlayer.UnitySendMessage("NativePlugin", "OnCallbackAlertDialog", callbackTag + ":answer:" + yes);
				}
			});
			
			alert.setNegativeButton(no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.d("ZenleLix", "AlertDialogYesOrNo. Negative"); 
					
					UnityPlayer.UnitySendMessage("NativePlugin", "OnCallbackAlertDialog", callbackTag + ":answer:" + no);
				}
			});

			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.d("ZenleLix", "AlertDialogYesOrNo. Cancel"); 
					
					UnityPlayer.UnitySendMessage("NativePlugin", "OnCallbackAlertDialog", callbackTag + ":answer:cancel");
				}
			});
			
			AlertDialog dialog = alert.create();
			dialog.show();
			
			Log.d("ZenleLix", "AlertDialogYesOrNo. End");
		}
		catch(Exception e)
		{
			// A failure is only logged, so Unity gets no callback in this case.
			Log.d("ZenleLix", "AlertDialogYesOrNo. Exception : " + e.getMessage()); 
		}
	}
	
	/**
	 * Single-button variant that uses the same reply format as AlertDialogYesOrNo.
	 */
	public void AlertDialogOK(String title, String message, final String OK, final String callbackTag)
	{
		Log.d("ZenleLix", "AlertDialogOK.");
		try
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(title);
			alert.setMessage(message);

			alert.setPositiveButton(OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.d("ZenleLix", "AlertDialogOK. OK"); 
					
					UnityPlayer.UnitySendMessage("NativePlugin", "OnCallbackAlertDialog", callbackTag + ":answer:" + OK);
				}
			});

			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.d("ZenleLix", "AlertDialogYesOrNo. Cancel"); 
					
					UnityPlayer.UnitySendMessage("NativePlugin", "OnCallbackAlertDialog", callbackTag + ":answer:cancel");
				}
			});
			
			AlertDialog dialog = alert.create();
			dialog.show();
			
			Log.d("ZenleLix", "AlertDialogOK. End");
		}
		catch(Exception e)
		{
			Log.d("ZenleLix", "AlertDialogOK. Exception : " + e.getMessage()); 
		}
	}
	
	public void TryGetLocationInEEA(String callbackTag)
	{
		Log.d("ZenleLix", "TryGetLocationInEEA.");
		// The country comes from the current mobile network's ISO code, not from the device locale
		// or GPS.
		String country = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
		// Exact match against the EU member codes plus Iceland, Liechtenstein and Norway. For
		// example, "de" with tag "gdpr" sends "gdpr:answer:true", while an empty or unlisted code
		// sends false.
		boolean inEEA = Arrays.asList("at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it",
			"lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no").contains(country);
		UnityPlayer.UnitySendMessage("NativePlugin", "OnResponseLocationInEEA", callbackTag + ":answer:" + inEEA);
	}

	public void GetInstalledShareApps(String[] targetApps)
	{
		Log.d("ZenleLix", "GetInstalledShareApps");
		
		try
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");

			PackageManager packageManager = this.getPackageManager();
			// Lists every installed activity that accepts an image ACTION_SEND.
			List<ResolveInfo> shareApps = packageManager.queryIntentActivities(intent, 0);

			if (shareApps == null || shareApps.size() == 0)
			{
				// An empty payload tells Unity that no share targets were found; the loop below
				// then matches nothing.
				UnityPlayer.UnitySendMessage("NativePlugin", "OnResponseInstalledShareApps", "");
			}

			// Each target is tested as a substring of the lowercased package and activity names.
			// The target itself is not lowercased, so only lowercase targets can match.
			for (String target : targetApps)
			{
				for (ResolveInfo app : shareApps)
				{
					if (app.activityInfo.packageName.toLowerCase().contains(target) ||
						app.activityInfo.name.toLowerCase().contains(target))
					{
						UnityPlayer.UnitySendMessage("NativePlugin", "OnResponseInstalledShareApps", target);
						// The break sends at most one message per target, even when several
						// activities of one app match.
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			UnityPlayer.UnitySendMessage("NativePlugin", "OnResponseInstalledShareAppsException", "FAILED:Exception(" + e.getMessage() + ")");
		}
	}

	public void ShareImage(String directory, String fileName, String package_name)
	{
		Log.d("ZenleLix", "ShareImage");

		try
		{
			Log.d("ShareImage", directory + "/" + fileName);
			// The authority is the package name plus ".fileprovider". getUriForFile throws if no
			// provider with that authority covers the file, and the catch below reports that
			// failure.
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(directory, fileName));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			// Restricting the intent to one package skips the chooser. If that app cannot handle
			// it, startActivity throws ActivityNotFoundException, which is reported below.
			intent.setPackage(package_name);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// Gives the receiving app temporary read access to the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(intent);
		}
		catch (Exception e)
		{
			UnityPlayer.UnitySendMessage("NativePlugin", "OnResponseShareImageException", "FAILED:Exception(" + e.getMessage() + ")");
		}
	}
}
