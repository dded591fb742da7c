/*
 * Carries one billing outcome to IabHelper's listeners; isFailure is exactly the negation of
 * isSuccess.
 */
package org.cocos2dx.lua.util;

/**
 * 内购操作的结果: 0 是成功, 其他是 Google Play 或 IabHelper 的错误码。
 */
public class IabResult {

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * Tests match this exact text in the log, e.g. "IabResult: Purchase canceled. (response:
	 * -1005)".
	 */
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
