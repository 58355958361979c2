package ad;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad service's plugin, which is not rebuilt here: it only logs that it was set up.
 */
public class FbAdPlugin {

    public static void init(Activity activity) {
        Log.d("FbAdPlugin", "init");
    }
}
