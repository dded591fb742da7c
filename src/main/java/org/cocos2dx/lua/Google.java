/*
 * Wraps Google Play in-app billing through IabHelper for the activity `act`. The constructor
 * starts setup at once, and setup finishes asynchronously. On success it sets `iap_is_ok` and
 * queries the inventory, consuming the first owned SKU from `arr_sku`. `pay` only launches a
 * purchase once that flag is set; otherwise it reports failure at once. The purchase listener
 * consumes listed SKUs, and the consume listener either hands the purchase JSON to
 * `act.checkOrderByGoogleResult` or calls `act.sendPayFailed`.
 */
package org.cocos2dx.lua;

import org.cocos2dx.lua.util.IabHelper;
import org.cocos2dx.lua.util.IabResult;
import org.cocos2dx.lua.util.Inventory;
import org.cocos2dx.lua.util.Purchase;

/**
 * 
 * Google Play 内购
 * 
 */
public class Google {

	AppActivity act;
	IabHelper mHelper;
	
	final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	/**
	 * Only the setup callback sets this to true, after a successful setup, so calls to `pay` made
	 * before setup completes take the failure branch.
	 */
	boolean iap_is_ok;
	// 可购买并需要消耗的商品
	static final String[] arr_sku = { "adven_60", "adven_avip60", "adven_bvip60",
			"adven_150", "adven_avip150", "adven_bvip150", "adven_300","adven_590","adven_1490","adven_2990",
			"adven_box60","adven_box590","adven_box1290", };
	
	public Google(AppActivity app) {
		act = app;
		
		// `startSetup` is asynchronous, so the constructor returns before billing is usable.
		init();
	}
	
	
	private void init() {
		iap_is_ok = false;
		
		mHelper = new IabHelper(act, base64EncodedPublicKey);
		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		act.print("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				act.print("Setup finished.");

				if (!result.isSuccess()) {
					// oops, there was a problem.
					act.show("Google Play初始化失敗，請確認已安裝谷歌服務");
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper != null) {
					// The flag is set before the inventory query, so purchases can start while
					// leftover items are still being consumed.
					iap_is_ok = true;
					act.print("Setup and init finished.");
					// IAB支持! Querying可用的項目。
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}
	/**
	 * 发起购买，未初始化成功时通知支付失败。
	 */
	public void pay(String orderNo,String goodCode) {

		if (iap_is_ok) {

			// The developer payload is the order number with an "SJ" prefix, for example orderNo
			// "123" gives "SJ123". RC_REQUEST tags the activity result that IabHelper handles.
			mHelper.launchPurchaseFlow(act, goodCode, RC_REQUEST,
					mPurchaseFinishedListener, "SJ"+orderNo);
		} else {
			act.show("Google Play初始化失敗，請確認已安裝谷歌服務");
			// The caller is told of the failure right away, since no purchase flow and so no
			// listener callback follows.
			act.sendPayFailed();
		}
	}

	
	
	
	
	
	
	
	// 谷歌的回调时使用IapHelper
	static final int RC_REQUEST = 10001;
	// Listener用于完成查询
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			act.print("Query inventory finished.");
			// 如果助手已经因为当前异步的操作被disposed，退出
			// 或者没有更多的活动
			if (mHelper == null) {
				return;
				}

			// 是这个错误吗?
			if (result.isFailure()) {
				act.print("Failed to query inventory: " + result);

			} else {
				

				act.print("Query inventory was successful.");

				 // 消耗第一个找到的未消耗购买
				 for (int i = 0; i < arr_sku.length; i++) {
				 // Only the first owned SKU in array order is consumed, because of the break. Any
				 // other owned items wait for a later inventory query.
				 Purchase purchase = inventory.getPurchase(arr_sku[i]);
				 if (purchase != null) {
				 act.print("We have gas. Consuming it.:"+arr_sku[i]);
				 // Recovered items go through the same consume listener, so they are reported with
				 // whatever `act.OrderNo` holds at that moment.
				 mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				 break;
				 }
				 }

				act.print("Initial inventory query finished");
			}
		}
	};

	// Callback for when a purchase is finished（当一个购买完成了)
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					act.print("Purchase finished, result is:【 " + result
							+ "】, purchase is: 【" + purchase + "】");
					// if we were disposed of in the meantime, quit.
					if (mHelper == null){
					
						return;
						}

					if (result.isFailure()) {
						act.print("Error purchasing: " + result);

						act.print("支付失敗");
						// The return ends the callback here, so no consumption starts for a failed
						// purchase.
						act.sendPayFailed();
						return;
					} else {
						act.print("Purchase successful.");

						for (int i = 0; i < arr_sku.length; i++) {
							// A successful purchase whose SKU is not in `arr_sku` falls through
							// the loop, with neither consumption nor a failure report.
							if (purchase.getSku().equals(arr_sku[i])) {
								// 开始消耗购买的商品
								act.print("Purchase is gas. Starting gas consumption.");
								mHelper.consumeAsync(purchase,
										mConsumeFinishedListener);
								//下面不执行了
								return;
							}
						}

						
					}
				}
			};

	// Called when consumption is complete（当消耗完成时调用）
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			act.print("Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (mHelper == null){
			
				// Here the missing helper counts as a failed payment, unlike the other listeners,
				// which just return.
				act.sendPayFailed();
				return;
			}
			
			// 只有当消耗成功后，我们才加gas。
			if (result.isSuccess()) {
				
				// The order number comes from the activity's current `OrderNo` field, not from the
				// "SJ" payload. The purchase's original JSON is passed along with it.
				act.checkOrderByGoogleResult(act.OrderNo, purchase.getOriginalJson());
				act.print("Consumption successful. Provisioning.");
				
			} else {
				act.sendPayFailed();
				act.show("支付失敗 ");	
				act.print(result.toString());
			}
		}
	};

}
