/*
 * Opens the device's messaging app with a recipient and prefilled text by posting an ACTION_SENDTO
 * intent for an smsto: URI to the UI thread after a 50 ms delay. Nothing happens when there is no
 * current activity context.
 */
package org.cocos2dx.core.functions;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class ShowSMSViewFunction {
    //send message
    public static void apply(final String smsTarget, final String smsBody) {
        final Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (ctx != null) {
            Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    Uri smsToUri = Uri.parse("smsto:" + smsTarget);

                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    // "sms_body" is the extra that messaging apps read for the draft text.
                    intent.putExtra("sms_body", smsBody);
                    // startActivity throws when no app handles the intent. That is logged here
                    // rather than propagated to the caller.
                    try {
                        ctx.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("ShowSMSViewFunction", e.getMessage(), e);
                    }
                }
            }, 50);
        }
    }
}
