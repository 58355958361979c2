package util;

import android.util.Log;

/**
 * Stand-in for the AppsFlyer attribution service, which is not rebuilt here: it only logs that it was set up.
 */
public class AppsFlyerBridge {

    public static void init(String devKey) {
        Log.d("AppsFlyerBridge", "init");
    }
}
