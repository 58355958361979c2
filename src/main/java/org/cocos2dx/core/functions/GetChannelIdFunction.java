package org.cocos2dx.core.functions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class GetChannelIdFunction {

    /**
     * Get the channel id from the BM_CHANNEL_ID meta-data of the application
     * <p>
     * if there is no channel id found, null will be returned
     *
     * @return channel id string
     */
    public static String apply() {
        Context context = Cocos2dxActivityWrapper.getContext();
        if (context != null) {
            String channelId = null;
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Missing meta-data throws here and is caught below, so null is returned. toString
                // also turns numeric meta-data values into a string.
                channelId = ai.metaData.get("BM_CHANNEL_ID").toString();
                Log.d("GetChannelIdFunction", ">>>>>>>>>>>>>>> GetChannelIdFunction "+channelId);
                if (channelId != null) {
                    channelId = channelId.trim();
                }
            } catch (Exception e) {
                Log.e("GetChannelIdFunction", e.getMessage(), e);
            }
            // Null when the key is missing or the lookup fails, otherwise the trimmed value.
            return channelId;

        } else {
            return null;
        }
    }
}
