/*
 * Static helpers that send a Runnable to the main thread's looper, to one shared background
 * thread, to the engine's GL thread through the running activity, or into a queue held until the
 * activity is resumed. Cocos2dxActivityWrapper calls onResume and onPause, which flip sResumed and
 * drain the queue. runOnResumed and those two share the list and the flag under the list's lock.
 */
package org.cocos2dx.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on the UI thread, on one background thread, on the engine's GL thread, or once the
 * activity is resumed.
 */
public class Cocos2dxActivityUtil {

    /**
     * There is one thread, so background tasks run one at a time. A delayed task that falls due
     * while another is running waits for it to finish.
     */
    private static final ScheduledExecutorService sBGExecutor = Executors.newSingleThreadScheduledExecutor();

    private static final List<Runnable> sOnResumed = new ArrayList<Runnable>();

    private static boolean sResumed = false;

    public static void runOnUiThreadDelay(Runnable runnable, int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    public static void runOnBGThread(Runnable runnable) {
        sBGExecutor.execute(runnable);
    }

    public static void runOnBGThreadDelay(Runnable runnable, int delayMs) {
        sBGExecutor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    public static void runOnGLThread(Runnable runnable) {
        // Needs Cocos2dxActivityWrapper.getContext() to be non-null, that is, an activity must
        // already have been created.
        Cocos2dxActivityWrapper.getContext().runOnGLThread(runnable);
    }

    /**
     * Runs now when the activity is resumed, else when it next resumes, in the order given.
     */
    public static void runOnResumed(Runnable runnable) {
        synchronized (sOnResumed) {
            if (!sResumed) {
                sOnResumed.add(runnable);
                return;
            }
        }
        // Runs outside the lock and on the caller's thread, so a long task does not block onResume
        // or onPause.
        runnable.run();
    }

    static void onResume() {
        List<Runnable> waiting;
        synchronized (sOnResumed) {
            sResumed = true;
            // The list is copied and cleared under the lock, then run outside it. A queued task
            // that itself calls runOnResumed runs at once, since sResumed is already true, and
            // does not change the list being iterated.
            waiting = new ArrayList<Runnable>(sOnResumed);
            sOnResumed.clear();
        }
        for (Runnable runnable : waiting) {
            runnable.run();
        }
    }

    static void onPause() {
        synchronized (sOnResumed) {
            sResumed = false;
        }
    }
}
