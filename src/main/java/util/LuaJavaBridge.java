/*
 * Static entry points that Lua script calls through the Cocos2d-x bridge to reach Android
 * features: app metadata, screen orientation, an overlay web view, SIM counting, sharing to LINE
 * or the system chooser, and audio recording. Static fields hold shared state: the last requested
 * orientation, one reusable GameWebView with its layout params, and one pending Lua callback
 * handle for orientation changes. Web view and recorder work is posted to the UI thread after a 50
 * ms delay. The orientation callback runs on the GL thread once the activity is resumed. A
 * callback registered through setOrientationCallback fires on the next setOrientation or
 * callOrientationCallback, and is then released.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import audioRecord.RecordManagerBridge;

import com.selrevex.dummy.Game;
import com.selrevex.dummy.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.core.functions.GetChannelIdFunction;
import org.cocos2dx.core.functions.SavePicToGallery;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class LuaJavaBridge {

    private static final String TAG = "LuaJavaBridge";

    public static String getChannelId() {
        return GetChannelIdFunction.apply();
    }

    public static String getFBappid() {
        Context context = Cocos2dxActivityWrapper.getContext();
        return context.getString(R.string.facebook_app_id);
    }

    public static String getSchemeLink() {
        return Game.getSchemeLink();
    }

    public static String getAppName() {
        Context context = Cocos2dxActivityWrapper.getContext();
        return context.getString(R.string.app_name);
    }

    /**
     * Last ActivityInfo orientation constant requested through setOriginOrientation or
     * setOrientationSensorSwitch; both methods overwrite it before applying it.
     */
    private static int screenOrientation;

    public static void setOriginOrientation() {
        SharedPreferences sp = Cocos2dxActivityWrapper.getContext().getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        // A missing key falls back to sensor landscape. The value goes straight to
        // setRequestedOrientation, so it is an ActivityInfo orientation constant.
        screenOrientation = sp.getInt("ORIENTATION_ID", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Cocos2dxActivityWrapper.getContext().setRequestedOrientation(screenOrientation);
    }

    /**
     * True gives sensor landscape, so the screen follows the device between both landscape
     * directions; false locks plain landscape. The choice is applied at once and saved under the
     * key that setOriginOrientation reads, so a later call restores it. commit writes
     * synchronously and its result is ignored.
     */
    public static void setOrientationSensorSwitch(boolean b_status) {
        if (b_status)
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        else
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        Cocos2dxActivityWrapper.getContext().setRequestedOrientation(screenOrientation);

        SharedPreferences sp = Cocos2dxActivityWrapper.getContext().getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ORIENTATION_ID", screenOrientation);
        editor.commit();
    }

    /**
     * One web view shared by all calls; it is created on the first openWebview and added to the
     * content view only that once.
     */
    private static GameWebView m_webLayout;
    private static FrameLayout.LayoutParams m_layoutParams;

    public static void openWebview(final String gotoUrl, final String tip, final int screenWidth, final int screenHeight, final int isShowBg, final int isShowClose, final int callbackId) {

        Log.d(TAG, "openWebview() "+ "Game");

        // View changes must happen on the UI thread, so the work is posted there with a 50 ms
        // delay; the arguments are final so the Runnable can capture them.
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {

                // After the first call the same params object is mutated rather than replaced, and
                // that object is the one handed to addContentView when the view was created.
                if (m_layoutParams == null) {
                    m_layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
                } else {
                    m_layoutParams.width = screenWidth;
                    m_layoutParams.height = screenHeight;
                }

                if (m_webLayout == null) {

                    m_webLayout = new GameWebView(Cocos2dxActivityWrapper.getContext());
                    m_webLayout.bringToFront();
                    Cocos2dxActivityWrapper.getContext().addContentView(m_webLayout, m_layoutParams);
                }

                m_webLayout.openWebview(gotoUrl, tip, screenWidth, screenHeight, isShowBg, isShowClose, callbackId);
            }
        }, 50);

    }

    /**
     * Returns true when the back press was consumed. Web history navigation is tried first, then
     * closing an open web view. False means nothing was open, so the caller can handle back
     * itself.
     */
    public static boolean doBackWebView() {

        if (m_webLayout != null) {
            if (m_webLayout.makeGoBack()) {
                return true;
            }

            if (m_webLayout.isWebViewExist()) {
                removeAllWebView();
                return true;
            }
        }

        return false;
    }

    public static void removeAllWebView() {

        if (m_webLayout != null) {

            m_webLayout.removeAllWebView();

        }

    }

    public static void clearWebViewCache() {

        GameWebView.clearWebViewCache(Cocos2dxActivityWrapper.getContext());
    }

	/**
	 * Starts at 1, which is returned below API 23 or without READ_PHONE_STATE. Otherwise the
	 * active subscription count is returned, and it can be 0 with no SIM. For example, a dual-slot
	 * phone with one card logs slot count 2 and returns 1.
	 */
	public static int getSimCount() {
		int sim_count = 1;
		Context context = Cocos2dxActivityWrapper.getContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// The slot count is only logged and never returned.
			int slot_count = tm.getPhoneCount();
			Log.d(TAG, ">>>>>>>>>>>>>>>> slot count " + slot_count);

			// without the phone state permission the count falls back to 1
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				sim_count = SubscriptionManager.from(context).getActiveSubscriptionInfoCount();
				Log.d(TAG, ">>>>>>>>>>>>>>>> active count " + sim_count);
			}
		}
		return sim_count;
	}

	public static void shareTextToLine(String message) {

		try {
			// Encoded so the whole message fits in the URI path. URLEncoder turns spaces into '+',
			// which a path does not decode, so they become %20.
			message = URLEncoder.encode(message, "UTF-8").replace("+", "%20");
			Uri uri = Uri.parse("line://msg/text/" + message);
			Cocos2dxActivityWrapper.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets the user pick any app that accepts plain text; the chooser title is a fixed string.
	 */
	public static void shareTextToSystem(String message) {

		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			Cocos2dxActivityWrapper.getContext().startActivity(Intent.createChooser(shareIntent, "hello"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns quietly if LINE is not installed. A missing or unreadable file leaves image null, so
	 * nothing is shared.
	 */
	public static void shareImageToLine (String imagePath) throws IOException {
		if (!checkApkInstall("jp.naver.line.android")){
			return;
		}

		Cocos2dxActivity cocos2dxActivity = Cocos2dxActivityWrapper.getContext();

		Bitmap image = null;
		try {
			BufferedInputStream imageStream = new BufferedInputStream(new FileInputStream(imagePath));
			image = BitmapFactory.decodeStream(imageStream);
			imageStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(image != null){

			// Copies the bitmap into MediaStore so a file path can be resolved and passed to the
			// scheme. A failed insert gives null, and nothing is shared.
			String uriStr = MediaStore.Images.Media.insertImage(cocos2dxActivity.getContentResolver(), image, null, null);
			if (uriStr == null) {
				return;
			}
			Uri imageUri = Uri.parse(uriStr);
			String filePath = SavePicToGallery.getRealPathFromURI(imageUri);
			String schemeStr = "line://msg/image" + filePath;

			Log.e(TAG, "scheme  = " + schemeStr);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeStr));
			cocos2dxActivity.startActivity(intent);
		}
	}

	/**
	 * Returns false for null or when the lookup throws, as with NameNotFoundException for an
	 * unknown package. GET_UNINSTALLED_PACKAGES also matches packages that were removed but kept
	 * their data.
	 */
	public static boolean checkApkInstall(String packageName){
		boolean bRet = false;

		Context context = Cocos2dxActivityWrapper.getContext();
        if (packageName == null) {
            return bRet;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			bRet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

		return bRet;
	}

    /**
     * The recorder calls are posted to the UI thread with the same 50 ms delay as the web view
     * calls, and params is passed through unchanged.
     */
    public static void startRecorder(final HashMap params) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
				RecordManagerBridge.startRecorder(params);
            }
        }, 50);
    }

	public static void stopRecorder() {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
			    RecordManagerBridge.stopRecorder();
            }
        }, 50);
	}

    public static void cancelRecorder() {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                RecordManagerBridge.cancel();
            }
        }, 50);
    }

    /**
     * Lua-side orientation codes: 2 is landscape and 1 is portrait. AppOrientation stays -1 until
     * setOrientation receives one of them.
     */
    private static final int SCREEN_LANDSCAPE = 2;
    private static final int SCREEN_PORTRAIT  = 1;
    private static int AppOrientation = -1;

    private static void setOrientation (int orientation) {
        Log.d(TAG, ">>>>>>>>>>>>>>>> setOrientation " + orientation);

        // Any other value leaves the requested orientation and AppOrientation unchanged, but the
        // callback below still fires.
        if (orientation == SCREEN_LANDSCAPE) {
            Cocos2dxActivityWrapper.getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            AppOrientation = SCREEN_LANDSCAPE;
        } else if (orientation == SCREEN_PORTRAIT) {
            Cocos2dxActivityWrapper.getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AppOrientation = SCREEN_PORTRAIT;
        }

        callOrientationCallback();
    }

    public static int getOrientation() {
        Log.d(TAG, ">>>>>>>>>>>>>>>> getOrientation " + AppOrientation);
        return AppOrientation;
    }

    /**
     * Handle of a Lua function registered by setOrientationCallback; -1 means none is registered.
     */
    private static int _orientationCallback = -1;

    /**
     * Does nothing when there is no activity. Otherwise it waits until the activity is resumed,
     * then hops to the GL thread where Lua runs. It calls the function with an empty string,
     * releases the handle and resets it to -1, so each registration fires once.
     */
    public static void callOrientationCallback () {
        if (Cocos2dxActivityWrapper.getContext() != null) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "callOrientationCallback " + _orientationCallback);

                            if (_orientationCallback == -1) {
                                return;
                            }

                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_orientationCallback, "");
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(_orientationCallback);

                            _orientationCallback = -1;
                        }
                    });
                }
            });
        }
    }

    /**
     * A handle already held is released before it is replaced, so the Lua reference is freed.
     * Passing -1 clears the registration.
     */
    public static void setOrientationCallback (int callbackId) {
        Log.d(TAG, "setOrientationCallback " + callbackId);

        if (_orientationCallback != -1) {
            Log.d(TAG, "release lua function " + _orientationCallback);

            Cocos2dxLuaJavaBridge.releaseLuaFunction(_orientationCallback);
            _orientationCallback = -1;
        }

        _orientationCallback = callbackId;
    }
}
