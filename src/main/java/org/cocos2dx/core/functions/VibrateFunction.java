/*
 * Vibrates the device once for timeLen milliseconds using the system Vibrator service. It logs an
 * error when the service is missing and does nothing when there is no current context.
 */
package org.cocos2dx.core.functions;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class VibrateFunction {
    //bind vibrate action
    public static void apply(int timeLen) {
        Context context = Cocos2dxActivityWrapper.getContext();

        if (context != null) {
            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // The int duration widens to the long milliseconds argument of this single-shot
                // vibrate call.
                v.vibrate(timeLen);
            } else {
                Log.e("VibrateFunction", Context.VIBRATOR_SERVICE + " not availiable");
            }

        }

    }
}
