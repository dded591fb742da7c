/*
 * Parses the purchase JSON once at construction and keeps the raw JSON and signature beside the
 * productId, purchaseToken and developerPayload read from it. IabHelper reads mToken directly when
 * consuming.
 */
package org.cocos2dx.lua.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次购买: Google Play 的购买 JSON 和它的签名。
 */
public class Purchase {

	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Input that is not JSON throws JSONException to the caller; missing fields do not.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String toString() {
		return "Purchase(sku:" + mSku + ", payload:" + mDeveloperPayload + ")";
	}
}
