/*
 * Holds Lua function ids by key and, for each key, at most one value waiting for a function to
 * register. callRegisteredCallback either posts the value to the GL thread for the registered id
 * or keeps it. registerCallback stores the new id, releases the id it replaces and delivers any
 * waiting value. GameTest uses this path for notification data that arrives before Lua registers.
 */
package util;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Lua registers a function under a key; Java calls it with a value on the GL thread. A registered
 * function stays until Lua registers another under the same key.
 */
public class FirebaseBridge {

    public static final String RECEIVED_MSG_JSON = "RECEIVED_MSG_JSON";

    /**
     * The Lua function id registered under each key.
     */
    private static final Map<String, Integer> _callbacks = new HashMap<String, Integer>();

    /**
     * At most one waiting value per key; a newer kept value replaces the older one.
     */
    private static final Map<String, String> _keptValues = new HashMap<String, String>();

    /**
     * Called from Lua. A value kept for the key while nothing was registered is handed on now.
     */
    public static void registerCallback(String key, int callbackId) {
        Integer old = _callbacks.put(key, callbackId);
        // The comparison unboxes the Integer, so registering the same id again keeps it. A
        // different id frees the old Lua function, which is never called again.
        if (old != null && old != callbackId) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(old);
        }
        String kept = _keptValues.remove(key);
        if (kept != null) {
            // A function is registered by now, so the keep flag is never consulted here.
            callRegisteredCallback(key, false, kept);
        }
    }

    /**
     * With no function under the key, the value is kept for the next one to register when keep is
     * true, and dropped otherwise.
     */
    public static void callRegisteredCallback(String key, boolean keep, final String value) {
        final Integer callbackId = _callbacks.get(key);
        if (callbackId == null) {
            if (keep) {
                _keptValues.put(key, value);
            }
            return;
        }
        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, value);
            }
        });
    }
}
