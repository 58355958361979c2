/*
 * Runs SiliCompressor video and image compression on a background thread and passes the resulting
 * file path to a Lua callback. Output goes into the app's internal files directory. When a caught
 * exception occurs, the callback receives the original input path instead, so Lua gets a path
 * string in either case. The Lua function is invoked directly from that background thread and is
 * not released afterwards.
 */
package org.cocos2dx.core.functions;

import android.content.Context;

import com.iceteck.silicompressorr.SiliCompressor;

import java.net.URISyntaxException;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SiliCompressUtil {

    /**
     * Only URISyntaxException is caught here, whereas the two image methods catch any Exception.
     */
    public static void compressVideo(String videoPath, int callback){
        Context context = Cocos2dxActivityWrapper.getContext();
        Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                // getFilesDir is the app's private internal directory and serves as the output
                // destination.
                String filePath = context.getFilesDir().getAbsolutePath();
                try {
                    String path = SiliCompressor.with(context).compressVideo(videoPath, filePath);
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, path);

                } catch (URISyntaxException e) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, videoPath);
                }
            }
        });
    }

    public static void compressImg(String imgPath, int callback){
        Context context = Cocos2dxActivityWrapper.getContext();
        Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The compressed image is written into the same internal files directory. The
                    // returned path is passed to Lua, or imgPath is passed when compression
                    // throws.
                    String path = SiliCompressor.with(context).compress(imgPath, context.getFilesDir());
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, path);

                } catch (Exception e) {
                    e.printStackTrace();
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, imgPath);
                }
            }
        });
    }

    /**
     * The third argument, true, asks SiliCompressor to delete the source image after compressing.
     * On failure the original path is still what Lua receives.
     */
    public static void compressImgWithDeleteSource(String imgPath, int callback){
        Context context = Cocos2dxActivityWrapper.getContext();
        Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = SiliCompressor.with(context).compress(imgPath, context.getFilesDir(), true);
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, path);

                } catch (Exception e) {
                    e.printStackTrace();
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, imgPath);
                }
            }
        });
    }
}
