/*
 * Runs as the game's main activity on top of the Cocos2d-x wrapper. onCreate sets up the web view
 * before super.onCreate, then publishes the instance statically and starts the advertising id,
 * notification channel, attribution, crash reporting and ad setup. The launch intent and later
 * intents are both scanned for a VIEW deep link, kept in schemeLink for Lua to read, and for a
 * data extra forwarded to FirebaseBridge. Immersive full-screen mode is reapplied on resume, on
 * regaining focus and after volume keys, and back presses go first to LuaJavaBridge.doBackWebView.
 */
package com.selrevex.dummy;

import ad.FbAdPlugin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import facebook.FacebookPlugin;

import firebase.messaging.MyFirebaseMessagingService;

import iab.BillingManager;

import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.core.PluginManager;
import org.cocos2dx.core.functions.ClipboardManagerFunction;
import org.cocos2dx.core.functions.GetAdidFunction;

import util.AppsFlyerBridge;
import util.BuglyBridge;
import util.FirebaseBridge;
import util.GameWebView;
import util.LuaJavaBridge;

public class Game extends Cocos2dxActivityWrapper {

    private static final String TAG = "Game";

    /**
     * Set in onCreate; getContext casts it to the wrapper type and returns null before then.
     */
    public static Context STATIC_REF;

    /**
     * Same object as STATIC_REF, typed as Game; null before onCreate.
     */
    private static Game _instance = null;


    static public Cocos2dxActivityWrapper getContext() {
        return (Cocos2dxActivityWrapper)STATIC_REF;
    }


    public static Game getInstance() {
        return _instance;
    }

    /**
     * When the activity is reused, a tapped notification or deep link arrives here rather than in
     * onCreate, so both checks run again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, ">>>>>>>>>>>>>>>> onNewIntent" );
        handleIntent(this, intent);
        checkNotificationClick(intent);
    }

    /**
     * Starts empty and keeps the last non-empty VIEW data string; a VIEW intent without data
     * leaves the previous link in place.
     */
    private static String schemeLink = "";
    public static String getSchemeLink(){
        return schemeLink;
    }
    /**
     * Only ACTION_VIEW intents set the link; it is called for the launch intent in onCreate and
     * for later ones in onNewIntent.
     */
    public static void handleIntent(Context context, Intent intent) {
        String appLinkAction = intent.getAction();
        String appLinkData = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(appLinkAction)) {
            if (appLinkData != null && !appLinkData.isEmpty()){
                schemeLink = appLinkData;
            }
            Log.e("--------scheme launch", String.valueOf(appLinkData));
        }
    }

    /**
     * A non-empty data extra is passed on as a received message JSON; null and empty strings are
     * skipped by TextUtils.isEmpty.
     */
    private void checkNotificationClick(Intent intent){
        //app data when click notification
        String customContent = intent.getStringExtra("data");
        Log.d(TAG, ">>>>>>>>>>>>>>> customContent " + customContent);
        if(!TextUtils.isEmpty(customContent)){
            FirebaseBridge.callRegisteredCallback(FirebaseBridge.RECEIVED_MSG_JSON, true, customContent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //load webview
        GameWebView.initPieWebView(this);

        // The web view setup above runs before super.onCreate, so it comes before anything the
        // wrapper creates there.
        super.onCreate(savedInstanceState);

        //hide navigation bar
        hideSystemUI();

        //init
        STATIC_REF = this;
        _instance = this;

        addShortcutIfNeeded(this, R.string.app_name, R.drawable.icon);

        GetAdidFunction.requestAdvertisingId();

        LuaJavaBridge.setOriginOrientation();


        //fcm
        MyFirebaseMessagingService.createNotificationChannel(this);

        //appsflyers
        AppsFlyerBridge.init(getString(R.string.appsflyer_id));

        //get notification info
        Intent intent = getIntent();
        checkNotificationClick(intent);

        // record Scheme Uri
        handleIntent(this, intent);

        //bugly
        BuglyBridge.init(this, getString(R.string.bugly_appid), LuaJavaBridge.getChannelId());

        //ads
        FbAdPlugin.init(this);

    }

    /**
     * Registers plugins under string keys; the billing plugin gets the public key from resources.
     */
    @Override
    protected void onSetupPlugins(PluginManager pluginManager){
        pluginManager.addPlugin("facebook",new FacebookPlugin());
        pluginManager.addPlugin("IN_APP_BILLING_NEW", new BillingManager(this, getString(R.string.google_public_key)));
    }


    @Override
    protected void onResume() {
        Log.v(TAG, ">>>>>>>>>>>>>>>>>>>> onResume");
        super.onResume();
        hideSystemUI();
        storeClipboardData();
    }

    @Override
    public void onPause(){
        Log.v(TAG, ">>>>>>>>>>>>>>>>>>>> onPause");
        super.onPause();
    }

    /**
     * Posting to the decor view runs the clipboard read from the view's message queue after
     * onResume returns, rather than inside it.
     */
    private void storeClipboardData() {
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, ">>>>>>>>>>>> storeClipboardData" );
                ClipboardManagerFunction.storePasteString();
            }
        });
    }

    private void hideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        // Hide the nav bar and status bar
        int decorViewSettings;
        // KITKAT and later get sticky immersive mode, which hides both bars until a swipe and
        // hides them again afterwards; older versions can only hide the navigation bar, which
        // comes back on the next touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorViewSettings = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            Log.v(TAG, "mSystemUiVisibility = nimeinimei");
        } else {
            decorViewSettings = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        Log.v(TAG, "mSystemUiVisibility = ddddddddd");
        getWindow().getDecorView().setSystemUiVisibility(decorViewSettings);
    }

    /**
     * Volume keys can bring the system bars back, so immersive mode is reapplied; returning false
     * leaves the event unconsumed whatever super returned.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            hideSystemUI();
        }


        return false;
    }


    /**
     * Back first goes to LuaJavaBridge.doBackWebView; a true result consumes the key, otherwise
     * the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //back
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (LuaJavaBridge.doBackWebView()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged() hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, as after a dialog or on returning from another app, can leave the bars
        // visible, so they are hidden again.
        if (hasFocus) {
            hideSystemUI();
        }
    }


}
