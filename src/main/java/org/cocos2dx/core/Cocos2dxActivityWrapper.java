/*
 * Extends the engine's activity. onCreate publishes the instance in a static field that the
 * bridges read, then builds a PluginManager and hands it to the onSetupPlugins hook for subclasses
 * to fill. onResume and onPause forward to Cocos2dxActivityUtil, so queued work runs only while
 * the activity is resumed. addShortcutIfNeeded stands alone and records in SharedPreferences that
 * the shortcut was asked for.
 */
package org.cocos2dx.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity on top of the engine's. It holds the running activity for the bridges, sets up
 * the plugins, and tells Cocos2dxActivityUtil when it resumes and pauses.
 */
public class Cocos2dxActivityWrapper extends Cocos2dxActivity {

    private static final String SHORTCUT_ID = "game";

    /**
     * Set by each onCreate and never cleared, so it holds the activity created last.
     */
    private static Cocos2dxActivityWrapper sContext = null;

    private PluginManager mPluginManager;

    /**
     * Returns null before the first onCreate has run.
     */
    public static Cocos2dxActivityWrapper getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onSetupPlugins, so plugins that call getContext() during setup see this
        // activity.
        sContext = this;
        mPluginManager = new PluginManager();
        onSetupPlugins(mPluginManager);
    }

    protected void onSetupPlugins(PluginManager pluginManager) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Comes after super.onResume, so tasks queued with runOnResumed run only once the engine
        // has resumed.
        Cocos2dxActivityUtil.onResume();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so tasks posted from this point on are queued
        // and not run during the pause.
        Cocos2dxActivityUtil.onPause();
        super.onPause();
    }

    /**
     * Puts a shortcut to this activity on the home screen the first time it is called; the answer is
     * kept, so later starts add none.
     */
    public static void addShortcutIfNeeded(Context context, int labelRes, int iconRes) {
        SharedPreferences sp = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        // The flag sits in the same "SETTING" preferences file that GameTest writes ORIENTATION_ID
        // to. A second start finds it true and asks for no shortcut.
        if (sp.getBoolean("SHORTCUT_ADDED", false)) {
            return;
        }
        // The shortcut relaunches the class of the given context with ACTION_MAIN, so the context
        // passed in decides which activity the shortcut opens.
        Intent launch = new Intent(context, context.getClass()).setAction(Intent.ACTION_MAIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutInfo info = new ShortcutInfo.Builder(context, SHORTCUT_ID)
                    .setShortLabel(context.getString(labelRes))
                    .setIcon(Icon.createWithResource(context, iconRes))
                    .setIntent(launch)
                    .build();
            context.getSystemService(ShortcutManager.class).requestPinShortcut(info, null);
        } else {
            Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(labelRes));
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconRes));
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            context.sendBroadcast(add);
        }
        // Written whether or not the user accepts the pin request or the launcher handles the
        // broadcast, so the request is made at most once. commit writes synchronously before the
        // method returns.
        sp.edit().putBoolean("SHORTCUT_ADDED", true).commit();
    }
}
