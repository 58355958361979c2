package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's activity, which is not here: an Activity with no GL view.
 * Its GL thread is the main thread.
 */
public class Cocos2dxActivity extends Activity {

    /**
     * Runs at once on the main thread; the engine queues onto its GL thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
