/*
 * Keeps one purchase per sku: a second purchase with the same sku replaces the first, and an
 * unknown sku gives null.
 */
package org.cocos2dx.lua.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 已拥有的商品, 按 sku 查找。
 */
public class Inventory {

	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
