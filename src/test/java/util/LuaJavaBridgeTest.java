/*
 * Robolectric tests for LuaJavaBridge's static calls and the org.cocos2dx.core.functions wrappers,
 * each run against a Game from Started.game(). Robolectric shadows fake the device state:
 * subscriptions, permissions, installed packages and the vibrator. The same shadows read back the
 * intents the bridge starts. The tests cover values read from resources and the manifest,
 * orientation and its Lua callback, SIM counting, sharing, package lookup, vibration and the SMS
 * composer. Lua callbacks show up as "call"/"release" strings in Started.luaCalls().
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Vibrator;
import android.telephony.SubscriptionManager;

import com.selrevex.dummy.Game;
import com.selrevex.dummy.Started;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.cocos2dx.core.functions.CheckPackageExist;
import org.cocos2dx.core.functions.GetChannelIdFunction;
import org.cocos2dx.core.functions.ShowSMSViewFunction;
import org.cocos2dx.core.functions.VibrateFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import static com.selrevex.dummy.Started.idle;
import static com.selrevex.dummy.Started.luaCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuaJavaBridgeTest {

    @Test
    public void appFactsComeFromResourcesAndManifest() {
        // The Game is started before any bridge read; its result is not needed here.
        Started.game();

        assertEquals("Dummy", LuaJavaBridge.getAppName());
        assertEquals("000000000000000", LuaJavaBridge.getFBappid());
        assertEquals("102", LuaJavaBridge.getChannelId());
        // The wrapper must agree with the bridge, both giving "102".
        assertEquals("102", GetChannelIdFunction.apply());
    }

    @Test
    public void sensorSwitchIsAppliedAndKeptAcrossStarts() {
        Game game = Started.game();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

        // Turning the sensor off changes the running Game at once. A newly started Game also comes
        // up fixed landscape, so the switch outlives one start.
        LuaJavaBridge.setOrientationSensorSwitch(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Started.game().getRequestedOrientation());

        LuaJavaBridge.setOrientationSensorSwitch(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Started.game().getRequestedOrientation());
    }

    @Test
    public void luaOrientationIsAppliedAndCallsBackOnce() throws Exception {
        Game game = Started.game();
        // setOrientation is private, so it is reached by reflection and invoked with a null
        // receiver because it is static.
        Method setOrientation = LuaJavaBridge.class.getDeclaredMethod("setOrientation", int.class);
        setOrientation.setAccessible(true);

        // Callback id 5 is registered before the change so the change can report to it.
        LuaJavaBridge.setOrientationCallback(5);
        // Value 1 yields portrait; getOrientation then reports 1, and Lua function 5 is called
        // once and released.
        setOrientation.invoke(null, 1);
        idle(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        assertEquals(1, LuaJavaBridge.getOrientation());
        assertEquals(Arrays.asList("call 5 ", "release 5"), luaCalls());

        // Invoking 2 and then 3 leaves landscape with getOrientation reporting 2. The call list
        // stays at 2 entries, so the released callback is not called again.
        setOrientation.invoke(null, 2);
        setOrientation.invoke(null, 3);
        idle(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(2, LuaJavaBridge.getOrientation());
        assertEquals(2, luaCalls().size());
    }

    @Test
    public void simCountNeedsPhoneStatePermission() {
        Game game = Started.game();
        // Two active subscriptions are set up. Without READ_PHONE_STATE the bridge reports 1, and
        // it reports 2 only after the permission is granted.
        shadowOf(game.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
        assertEquals(1, LuaJavaBridge.getSimCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(2, LuaJavaBridge.getSimCount());
    }

    @Test
    public void textIsSharedToLineAndTheSystem() {
        Game game = Started.game();

        LuaJavaBridge.shareTextToLine("see you at 8");
        Intent line = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line://msg/text/see%20you%20at%208", line.getDataString());

        LuaJavaBridge.shareTextToSystem("see you");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The system share is an ACTION_SEND text/plain intent wrapped in a chooser, read back
        // from the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("see you", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void installedPackagesAreFound() {
        Game game = Started.game();
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(game.getPackageManager()).installPackage(line);

        assertTrue(LuaJavaBridge.checkApkInstall("jp.naver.line.android"));
        assertTrue(CheckPackageExist.apply("jp.naver.line.android"));
        assertFalse(LuaJavaBridge.checkApkInstall("com.example.absent"));
        assertFalse(CheckPackageExist.apply("com.example.absent"));
        // A null or empty package name gives false rather than throwing, both through the bridge
        // and through the CheckPackageExist wrapper.
        assertFalse(LuaJavaBridge.checkApkInstall(null));
        assertFalse(CheckPackageExist.apply(""));
    }

    @Test
    public void vibratorRunsForTheTimeGiven() {
        Game game = Started.game();

        VibrateFunction.apply(300);

        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The millisecond argument reaches the vibrator unchanged: 300 in, 300 out.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void smsComposerOpensWithTheBody() {
        Game game = Started.game();

        ShowSMSViewFunction.apply("5550100", "join my table");
        idle(50);

        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number becomes an smsto: URI, and the body travels in the "sms_body" extra of an
        // ACTION_SENDTO intent.
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("join my table", sms.getStringExtra("sms_body"));
    }
}
