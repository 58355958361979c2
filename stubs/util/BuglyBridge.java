package util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Bugly crash-report service, which is not rebuilt here: it only logs that it was set up.
 */
public class BuglyBridge {

    public static void init(Context context, String appId, String channel) {
        Log.d("BuglyBridge", "init channel " + channel);
    }
}
