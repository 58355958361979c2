/*
 * Starts Game under Robolectric and checks the state it leaves behind. That covers static fields
 * read by the bridges, system services such as notifications, shortcuts and the clipboard, and the
 * Lua calls recorded in the log. A test uses an ActivityController where it must send more intents
 * after launch; the others use Started.game.
 */
package com.selrevex.dummy;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.core.PluginManager;
import org.cocos2dx.core.functions.ClipboardManagerFunction;
import org.cocos2dx.core.functions.GetAdidFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import util.FirebaseBridge;
import util.LuaJavaBridge;

import static com.selrevex.dummy.Started.idle;
import static com.selrevex.dummy.Started.luaCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Test
    public void startSetsUpTheGame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written before the start, so the stored ORIENTATION_ID of 1 is expected to give a
        // portrait orientation.
        app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit().putInt("ORIENTATION_ID", 1).commit();

        Game game = Started.game();

        assertEquals(game, Cocos2dxActivityWrapper.getContext());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        // mPluginManager and its mPlugins map are private, so they are read by reflection to check
        // the exact plugin names that onSetupPlugins added.
        Field managerField = Cocos2dxActivityWrapper.class.getDeclaredField("mPluginManager");
        managerField.setAccessible(true);
        Field pluginsField = PluginManager.class.getDeclaredField("mPlugins");
        pluginsField.setAccessible(true);
        Map<?, ?> plugins = (Map<?, ?>) pluginsField.get(managerField.get(game));
        assertEquals(new HashSet<>(Arrays.asList("facebook", "IN_APP_BILLING_NEW")), plugins.keySet());
        assertEquals(1, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        // Only the three immersive bits are compared, so other flags on the decor view do not
        // matter.
        int flags = game.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
        // The advertising id arrives on a background thread. waitFor polls until it is no longer
        // empty, and it must then equal what the client library reports.
        Started.waitFor(() -> !GetAdidFunction.getAdvertisingId().isEmpty());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), GetAdidFunction.getAdvertisingId());

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // The first start pinned one shortcut, labelled with the app's name.
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        ShortcutInfo shortcut = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("Dummy", shortcut.getShortLabel().toString());
        // A pinned shortcut that is asked for again after it was disabled throws: a second start asks for none.
        shortcuts.disableShortcuts(Collections.singletonList(shortcut.getId()));
        // Uses the same SharedPreferences as the first start, so SHORTCUT_ADDED is already true
        // here.
        Started.game();
    }

    @Test
    public void viewLinkIsKeptForLua() {
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("selrevexdummy://room/1"))).setup();
        // The launch intent's data is kept for Lua.
        assertEquals("selrevexdummy://room/1", LuaJavaBridge.getSchemeLink());

        // A link in a later intent replaces the earlier one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("selrevexdummy://room/2")));
        assertEquals("selrevexdummy://room/2", LuaJavaBridge.getSchemeLink());

        // An empty URI leaves the stored link unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
        assertEquals("selrevexdummy://room/2", LuaJavaBridge.getSchemeLink());
    }

    @Test
    public void notificationDataReachesLuaAlsoWhenItRegistersLater() {
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class,
                new Intent(Intent.ACTION_MAIN).putExtra("data", "{\"id\":1}")).setup();
        idle(100);
        assertTrue(luaCalls().isEmpty());

        // Registering delivers the kept value to id 7 on the GL thread, hence the idle.
        FirebaseBridge.registerCallback(FirebaseBridge.RECEIVED_MSG_JSON, 7);
        idle(100);
        assertEquals(Collections.singletonList("call 7 {\"id\":1}"), luaCalls());

        controller.newIntent(new Intent().putExtra("data", "{\"id\":2}"));
        // An empty "data" extra is not passed on, so only the second value is added.
        controller.newIntent(new Intent().putExtra("data", ""));
        idle(100);
        assertEquals(Arrays.asList("call 7 {\"id\":1}", "call 7 {\"id\":2}"), luaCalls());
    }

    @Test
    public void resumeStoresTheClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "INVITE-42"));

        // Started.game resumes the activity, and idle runs the work that stores the clipboard
        // text.
        Started.game();
        idle(100);

        assertEquals("INVITE-42", ClipboardManagerFunction.getPasteString());
    }
}
