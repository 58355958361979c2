/*
 * Fetches the Google Play advertising ID on a background task and caches it in a static field;
 * getAdvertisingId returns an empty string until a fetch succeeds.
 */
package org.cocos2dx.core.functions;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class GetAdidFunction {

    private static final String TAG = GetAdidFunction.class.getSimpleName();

    private static String _advertisingId = "";

    public static void requestAdvertisingId() {
        // The ID lookup must not run on the main thread, so it is queued with a delay argument of
        // 5.
        Cocos2dxActivityUtil.runOnBGThreadDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Cocos2dxActivityWrapper.getContext());
                    GetAdidFunction.setAdvertisingId(adInfo.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5);
    }

    public static void setAdvertisingId(final String advertisingId) {
        Log.d(TAG, ">>>>>> setAdvertisingId" + advertisingId);
        // Null or empty values are ignored, so a blank never replaces an ID already stored.
        if (advertisingId != null && !"".equals(advertisingId)) {
            _advertisingId = advertisingId;
        }
    }


    public static String getAdvertisingId() {
        return _advertisingId;
    }
}
