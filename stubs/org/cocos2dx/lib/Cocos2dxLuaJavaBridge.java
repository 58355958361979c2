package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the engine's bridge into Lua. There is no Lua here: each call is logged with its
 * function id and value, so a run shows what Lua would get.
 */
public class Cocos2dxLuaJavaBridge {

    private static final String TAG = "Cocos2dxLuaJavaBridge";

    /**
     * Void here; the engine's native version returns an int from Lua.
     */
    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.d(TAG, "call " + luaFunctionId + " " + value);
    }

    public static void releaseLuaFunction(int luaFunctionId) {
        Log.d(TAG, "release " + luaFunctionId);
    }
}
