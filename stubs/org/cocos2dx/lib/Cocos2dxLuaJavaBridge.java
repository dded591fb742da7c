// Stand-in for the cocos2d-x engine's Java-to-Lua bridge: the engine and its Lua runtime are a host
// that can't be had here, so a call only goes to the log.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	public static int callLuaGlobalFunctionWithString(String name, String value) {
		Log.i("wc", "lua " + name + "(" + value + ")");
		return 0;
	}
}
