/*
 * Keeps the live activity in the static instance so that Lua's static entry points can reach it.
 * onCreate must run first, because pay and saveNotiData dereference instance and its google
 * object. sendPayFailed reports whatever OrderNo holds at that moment, and pay sets OrderNo before
 * each purchase starts.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 游戏的主 Activity. Lua 调用它的静态方法, 它通过引擎的桥调用 Lua 全局函数。
 */
public class AppActivity extends Activity {

	static AppActivity instance;
	Google google;
	// 当前支付的订单号
	public String OrderNo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		google = new Google(this);
	}

	public void print(String msg) {
		Log.i("wc", msg);
	}

	public void show(final String msg) {
		// Posted because a toast must be shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(AppActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Lua: 发起 Google 支付
	 */
	public static void pay(final String orderNo, final String goodCode) {
		instance.OrderNo = orderNo;
		instance.runOnUiThread(new Runnable() {
			public void run() {
				instance.google.pay(orderNo, goodCode);
			}
		});
	}

	/**
	 * Lua: 保存通知的设置 (NotificationService 的 key)
	 */
	public static void saveNotiData(String key, String value) {
		// commit writes before returning, into the preferences file NotificationService reads, so
		// its next check sees the value.
		instance.getSharedPreferences(NotificationService.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public void sendPayFailed() {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("sendPayFailed", OrderNo);
	}

	// 订单号和购买 JSON 以 "|" 分开
	public void checkOrderByGoogleResult(String orderNo, String json) {
		// For example, order ORD3 and purchase JSON {...} reach Lua as the single string
		// ORD3|{...}.
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("checkOrderByGoogleResult", orderNo + "|" + json);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that IabHelper does not claim get the default handling.
		if (!google.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
