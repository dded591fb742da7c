/*
 * Exercises AppActivity's payment path under Robolectric, with PlayBillingService installed or
 * absent. Results are checked through toasts and through the wc log, where Cocos2dxLuaJavaBridge
 * writes each Lua call as lua name(value). Tests start through AppStart.launch, then call pay or
 * the google object's listeners directly. One test builds its own key pair and IabHelper so that
 * signature verification runs on a correctly signed purchase.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.AppStart.idle;
import static org.cocos2dx.lua.AppStart.installPlay;
import static org.cocos2dx.lua.AppStart.launch;
import static org.cocos2dx.lua.AppStart.logged;
import static org.cocos2dx.lua.AppStart.loopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.util.IabHelper;
import org.cocos2dx.lua.util.IabResult;
import org.cocos2dx.lua.util.Inventory;
import org.cocos2dx.lua.util.Purchase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	/**
	 * Sku adven_60 with token t. replace("60", "150") turns it into an adven_150 purchase, since
	 * only the sku contains 60.
	 */
	static final String JSON = "{\"productId\":\"adven_60\",\"purchaseToken\":\"t\"}";
	static final String NO_PLAY = "Google Play初始化失敗，請確認已安裝谷歌服務";

	@Test
	public void withoutPlaySetupFailsAndPayFails() throws Exception {
		// No service resolves, so setup fails with code 3 straight away.
		launch();
		assertEquals(NO_PLAY, ShadowToast.getTextOfLatestToast());
		// Cleared so that the next check sees the toast from pay, not the one from launch.
		ShadowToast.reset();
		AppActivity.pay("ORD1", "adven_60");
		idle();
		assertEquals(NO_PLAY, ShadowToast.getTextOfLatestToast());
		assertTrue(logged("lua sendPayFailed(ORD1)"));
	}

	@Test
	public void standInAnswersUnpaid() throws Exception {
		installPlay(new PlayBillingService());
		launch();
		AppActivity.pay("ORD2", "adven_60");
		idle();
		// The installed service refuses every buy with 1, which launchPurchaseFlow reports at
		// once.
		assertTrue(logged("Error purchasing: IabResult: Unable to buy item (response: 1)"));
		assertTrue(logged("lua sendPayFailed(ORD2)"));
	}

	@Test
	public void consumeOutcomeReachesGame() throws Exception {
		AppActivity act = launch();
		AppActivity.pay("ORD3", "adven_60");
		idle();
		Purchase p = new Purchase(JSON, "sig");
		// Calling the consume listener directly with code 0 sends ORD3|JSON to
		// checkOrderByGoogleResult.
		act.google.mConsumeFinishedListener.onConsumeFinished(p, new IabResult(0, "ok"));
		assertTrue(logged("lua checkOrderByGoogleResult(ORD3|" + JSON + ")"));
		// pay already logged sendPayFailed(ORD3), because no billing service was installed, so the
		// log is cleared before the failing consume is checked.
		ShadowLog.clear();
		act.google.mConsumeFinishedListener.onConsumeFinished(p, new IabResult(8, "not owned"));
		idle();
		assertEquals("支付失敗", ShadowToast.getTextOfLatestToast().trim());
		assertTrue(logged("lua sendPayFailed(ORD3)"));
	}

	@Test
	public void paidResultIsRefusedUnderPlaceholderKey() throws Exception {
		// Test code alone answers this buy as paid.
		installPlay(new PlayBillingService() {
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				Bundle buy = new Bundle();
				// A buy intent and no RESPONSE_CODE, which IabHelper reads as 0, so the purchase
				// flow launches and waits for onActivityResult.
				buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				return buy;
			}
		});
		AppActivity act = launch();
		AppActivity.pay("ORD5", "adven_60");
		idle();
		assertFalse(logged("lua sendPayFailed(ORD5)"));
		act.onActivityResult(Google.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", JSON).putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
		// The signature does not verify under the key the app's IabHelper holds, so a reported OK
		// still ends as -1003 and a failed order.
		assertTrue(logged("Error purchasing: IabResult: Signature verification failed. (response: -1003)"));
		assertTrue(logged("lua sendPayFailed(ORD5)"));
	}

	@Test
	public void signedPurchaseIsKeptAndTamperedOneRefused() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keys.getPrivate());
		// Signs the exact UTF-8 bytes of JSON, as verify checks them.
		sig.update(JSON.getBytes("UTF-8"));
		String good = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
		installPlay(new PlayBillingService() {
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				Bundle owned = new Bundle();
				owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("adven_60", "adven_150")));
				// The second entry's data is changed but keeps the first signature, so it must
				// fail verification.
				owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(JSON, JSON.replace("60", "150"))));
				owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of(good, good)));
				return owned;
			}
		});
		IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), Base64.encodeToString(keys.getPublic().getEncoded(), 0));
		Object[] out = new Object[2];
		// The query runs inside the setup listener because mService exists only after the
		// connection.
		helper.startSetup(r -> helper.queryInventoryAsync((result, inv) -> {
			out[0] = result;
			out[1] = inv;
		}));
		// The query runs on its own thread and posts back, so the main looper is spun until the
		// listener has run.
		loopUntil(() -> out[1] != null);
		assertTrue(out[0].toString().endsWith("(response: -1003)"));
		assertEquals("adven_60", ((Inventory) out[1]).getPurchase("adven_60").getSku());
		assertNull(((Inventory) out[1]).getPurchase("adven_150"));
	}

	@Test
	public void inventoryListenerConsumesFirstOwnedSkuOnly() throws Exception {
		installPlay(new PlayBillingService());
		AppActivity act = launch();
		Inventory inv = new Inventory();
		inv.addPurchase(new Purchase(JSON.replace("60", "300"), "s"));
		inv.addPurchase(new Purchase(JSON.replace("60", "150"), "s"));
		act.google.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inv);
		// The installed service refuses the consume with 8. No pay ran, so OrderNo still holds its
		// initial value in the logged call.
		loopUntil(() -> logged("lua sendPayFailed()"));
		assertTrue(logged("We have gas. Consuming it.:adven_150"));
		assertFalse(logged("We have gas. Consuming it.:adven_300"));
	}
}
