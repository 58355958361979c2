/*
 * Helpers shared by the Robolectric tests. They start Game through its full create, start and
 * resume cycle, advance the main looper's clock, read the Lua calls logged under the bridge's tag,
 * and poll for work done off the main thread.
 */
package com.selrevex.dummy;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Game as Android does, runs what is due, and reads what the Lua stand-in was told.
 */
public final class Started {

    public static Game game() {
        // setup() runs create, start, postCreate, resume and visible, so work queued with
        // runOnResumed is released.
        return Robolectric.buildActivity(Game.class).setup().get();
    }

    /** Runs the main (and so the GL) thread's work that is due within ms. */
    public static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due by then,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Each call the Lua stand-in got: "call ID VALUE" or "release ID". */
    public static List<String> luaCalls() {
        // A new list on each call, built from every message logged under the tag so far.
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits up to five seconds for work on the background thread. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Makes 500 tries 10 ms apart. If done never turns true it just returns, so the caller's
        // next assertion is what fails.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
        }
    }
}
