/*
 * Binds the billing service and wraps its version-3 calls for this package and the inapp type.
 * startSetup must finish first, because every other call dereferences mService, which stays null
 * until onServiceConnected. launchPurchaseFlow records mRequestCode and mPurchaseListener, and
 * handleActivityResult, fed from the activity's onActivityResult, uses and clears them once.
 * Purchases built by queryPurchases and handleActivityResult have all passed verify against the
 * constructor's public key.
 */
package org.cocos2dx.lua.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play 内购服务 (API 3) 的客户端。查询和消耗在后台线程进行, 回调在主线程。
 */
public class IabHelper {

	/**
	 * Service response codes. IabResult treats only 0 as success, and 3 is also reported locally
	 * when no service can be bound.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// IabHelper 自己的错误码
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;

	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	Handler mHandler = new Handler(Looper.getMainLooper());

	// 购买流程等待的 requestCode 和回调
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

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

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("wc", "IabHelper: " + msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// The listener hears of a successful bind only here: isBillingSupported's answer,
				// or -1001 if the call throws, becomes the setup result.
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 setup"));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// 没装 Google Play 时没有服务响应这个 intent
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			// The query runs first, so bindService is skipped when nothing resolves. Either way
			// the listener gets code 3 at once, and no connection callback follows.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				final IabResult result = queryPurchases(inv);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	// 签名验证不通过的购买不放进 inv
	IabResult queryPurchases(Inventory inv) {
		Bundle owned;
		try {
			// Called once with a null continuation token, so only the purchases in this single
			// reply are listed.
			owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory.");
		}
		// Bundle.getInt gives 0 for a missing key, so a reply without RESPONSE_CODE counts as OK.
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory.");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		boolean verificationFailed = false;
		// The lists are matched by index and each entry is verified on its own. With two entries
		// where only the first signature fits, inv gets the first purchase and the result is
		// -1003.
		for (int i = 0; i < data.size(); i++) {
			Purchase p = verify(data.get(i), signatures.get(i));
			if (p != null) {
				inv.addPurchase(p);
			} else {
				verificationFailed = true;
			}
		}
		// inv can therefore hold verified purchases even when the result is a failure.
		return verificationFailed
				? new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.")
				: new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				// Listener and code are stored just before the buy screen is launched. On every
				// other path the listener is called at once with a null purchase.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			// An answer of 1, for example, is passed on as "Unable to buy item" with response 1.
			result = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			// Any exception in the try, such as one from a null mService, is reported as -1004.
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * 处理购买流程的结果; 不是购买流程的 requestCode 时返回 false。
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the pending purchase request matches. The listener is cleared before it is called,
		// so a repeated result returns false, and the listener may start a new purchase.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		// A non-OK activity result or missing data counts as a user cancel (-1005), whatever the
		// service sent.
		if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
		} else {
			int response = data.getIntExtra("RESPONSE_CODE", 0);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else {
				// A missing data or signature extra makes verify throw internally and return null,
				// which gives -1003.
				purchase = verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		logDebug("Consuming sku: " + purchase.getSku());
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// The raw service code becomes the result, so only 0 counts as consumed; 8,
					// for example, is a failure.
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Consume of sku " + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * 用构造时给的公钥 (base64 X.509 RSA) 验证购买 JSON 的签名; 失败时返回 null。
	 */
	Purchase verify(String data, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded on every call. If it cannot be parsed, the exception is caught
			// and every purchase fails verification.
			sig.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers the exact UTF-8 bytes of the JSON, so the string must reach
			// here unchanged.
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				// A JSONException from Purchase is also caught below, so unparsable data yields
				// null as well.
				return new Purchase(data, signature);
			}
		} catch (Exception e) {
			logDebug("Purchase verification failed: " + e);
		}
		return null;
	}
}
