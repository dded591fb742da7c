// Stand-in for the Play Store's billing service: Google Play can't be had here. It answers unpaid:
// billing is supported, nothing is owned, every buy is canceled and every consume is refused.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class PlayBillingService extends IInAppBillingService.Stub {

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		for (String list : new String[] { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" }) {
			owned.putStringArrayList(list, new ArrayList<String>());
		}
		return owned;
	}

	// USER_CANCELED, with no buy intent
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle buy = new Bundle();
		// Always answers 1 with no BUY_INTENT, unlike Google Play, which returns a buy intent for
		// a purchasable sku.
		buy.putInt("RESPONSE_CODE", 1);
		return buy;
	}

	// ITEM_NOT_OWNED
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}
}
