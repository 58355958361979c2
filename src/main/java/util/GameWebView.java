/*
 * Builds, inside one FrameLayout, a vertical column holding an optional tip line and a WebView,
 * plus an optional close button in the top-right corner. openWebview always clears the previous
 * page first. removeAllWebView is the single exit: it removes the views, destroys the WebView and,
 * if a Lua callback is set, calls it with "" on the GL thread and then releases it. A null
 * mWebView means no page is open, which is what makeGoBack and isWebViewExist read.
 */
package util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * A web page over the game, with an optional tip line, dimmed background and close button. The
 * Lua callback given with the page hears "" once, when the page is closed, and is then released.
 */
public class GameWebView extends FrameLayout {

    private WebView mWebView;

    /**
     * -1 means no Lua callback is pending. It is reset before the call is posted, so a second
     * removal calls nothing.
     */
    private int mCallbackId = -1;

    /**
     * From API 28 a WebView data directory may serve one process only, so a process other than the
     * main one gets its own.
     */
    public static void initPieWebView(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (!activity.getPackageName().equals(processName)) {
                // Has to run before the first WebView is created in the process; the platform
                // throws otherwise.
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    public GameWebView(Context context) {
        super(context);
    }

    /**
     * Replaces any page already open. The view's own size comes from its layout params.
     */
    public void openWebview(String url, String tip, int width, int height, int isShowBg, int isShowClose, int callbackId) {
        // Closes any open page first, which calls that page's callback with "" and releases it
        // before the new id is stored.
        removeAllWebView();
        mCallbackId = callbackId;

        // Any value other than 1 leaves the background as removeAllWebView reset it, which is
        // none.
        if (isShowBg == 1) {
            setBackgroundColor(0xCC000000);
        }

        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(tip)) {
            TextView tipView = new TextView(getContext());
            tipView.setText(tip);
            tipView.setTextColor(Color.WHITE);
            tipView.setBackgroundColor(Color.DKGRAY);
            tipView.setPadding(16, 8, 16, 8);
            page.addView(tipView);
        }
        mWebView = new WebView(getContext());
        // Links open in this view, so back can step through them.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A height of 0 with weight 1 lets the WebView take all the height left below the tip
        // line.
        page.addView(mWebView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (isShowClose == 1) {
            Button close = new Button(getContext());
            close.setText("Close");
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAllWebView();
                }
            });
            // Added after the page, so it is drawn above the WebView.
            addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        // Loaded last, once the whole view tree is built.
        mWebView.loadUrl(url);
    }

    /**
     * Steps back in the page's history; false when there is none.
     */
    public boolean makeGoBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public boolean isWebViewExist() {
        return mWebView != null;
    }

    public void removeAllWebView() {
        if (mWebView == null) {
            return;
        }
        removeAllViews();
        // Clears the dim background, so a next page opened without one is not shaded.
        setBackground(null);
        mWebView.destroy();
        mWebView = null;

        if (mCallbackId != -1) {
            final int callbackId = mCallbackId;
            mCallbackId = -1;
            // Posted to the GL thread like every Lua call in these bridges. The release runs after
            // the call, inside the same task.
            Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, "");
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                }
            });
        }
    }

    public static void clearWebViewCache(Context context) {
        // clearCache(true) also deletes the disk cache that every WebView in the app shares, so a
        // throwaway view is enough. It is destroyed at once.
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.destroy();
    }
}
