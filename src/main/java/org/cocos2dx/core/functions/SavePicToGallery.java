/*
 * Decodes an image file into a Bitmap, stores it in the device's shared picture collection, and
 * then reports "1" or "0" to a Lua function whose id the caller passed in. On Android Q and later,
 * both public entry points insert a pending MediaStore row, stream PNG bytes into it and then
 * clear the pending flag. On older releases they go through MediaStore.Images.Media.insertImage
 * and then broadcast a media-scan request for the path that the new row resolves to. The Lua
 * function id lives in one static field shared by every call, so each new request releases any
 * callback still held by an earlier one. Results reach Lua on the GL thread once the activity is
 * resumed.
 */
package org.cocos2dx.core.functions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SavePicToGallery {

    public static String TAG = "SavePicToGallery";
    /**
     * Id of the Lua function awaiting a result, or -1 when none is held. Each save call sets it,
     * and callSavePhotoAlbumCallback clears it after invoking and releasing the function.
     */
    private static int _savePhotoAlbumCallback = -1;
    /**
     * Captured once, when the class is initialised. Every method here uses it for the content
     * resolver and for broadcasts, and the result callback does nothing while it is null.
     */
    public static Context ctx = Cocos2dxActivityWrapper.getContext();



    /**
     * This variant re-encodes the decoded bitmap into a new PNG under the app's external Pictures
     * directory before registering it on pre-Q devices. From Q on, it matches savePhotoAlbum
     * except for the album folder name.
     */
    public static void savePhotoAlbum111(String picPath, int callback) throws IOException, URISyntaxException {

        // The previous request's Lua function is released before the new id is stored, so no
        // reference is kept once the field is overwritten.
        if (_savePhotoAlbumCallback != -1) {
            Log.d(TAG, "release lua function " + _savePhotoAlbumCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_savePhotoAlbumCallback);
            _savePhotoAlbumCallback = -1;
        }
        _savePhotoAlbumCallback = callback;


        Log.e(TAG, "picPath " + picPath);

        Bitmap bmp = null;
        // A missing or unreadable file reports "0" and leaves bmp null, so the null check below
        // skips all saving. decodeStream also returns null for data it can't decode.
        try {
            InputStream inputStream = new BufferedInputStream(new FileInputStream(picPath));

            bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callSavePhotoAlbumCallback("0");
        } catch (IOException e) {
            e.printStackTrace();
            callSavePhotoAlbumCallback("0");
        }

        if (bmp != null) {
            long timeMillis = System.currentTimeMillis();
            // The timestamp becomes the name. The pattern uses hh, a 12-hour hour field.
            // DISPLAY_NAME gets the bare string, while the pre-Q file name adds ".png".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
            String displayName = simpleDateFormat.format(new Date(timeMillis));
            String fileName = displayName + ".png";

            // Scoped-storage path: the row is created pending so that other apps don't see a
            // half-written image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ContentValues contentValues = new ContentValues();
                String mediaFolder = "sample_album";
                // RELATIVE_PATH places the image under Pictures/sample_album in shared storage.
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + mediaFolder);
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // MediaStore date columns are in seconds, so milliseconds are divided by 1000 with
                // truncation, for example 1,999 ms becomes 1 s.
                long timestamp = timeMillis / 1000;
                contentValues.put(MediaStore.Images.Media.DATE_ADDED, timestamp);
                contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, timestamp);
                // If the row is never finalised, the pending entry expires a day after insertion.
                long expiresTimestamp = (timeMillis + DateUtils.DAY_IN_MILLIS) / 1000;
                contentValues.put(MediaStore.Images.Media.DATE_EXPIRES, expiresTimestamp);
                // IS_PENDING=1 keeps the row hidden until the update below sets it to 0.
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

                ContentResolver resolver = ctx.getContentResolver();

                // insert returns null when the provider refuses the row, which is reported as "0".
                Uri fileUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                if (fileUri == null) {
                    callSavePhotoAlbumCallback("0");
                    return;
                }

                try {
                    // try-with-resources closes the stream before the row is finalised. A false
                    // return from compress is turned into an IOException, so it takes the same
                    // delete-and-fail path as a write error.
                    try (OutputStream out = resolver.openOutputStream(fileUri)) {
                        if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            throw new IOException("Failed to compress");
                        }
                    }
                    // Reusing the ContentValues after clear() sends only the two changed columns:
                    // the pending flag is dropped and the expiry removed, so the row stays
                    // permanently.
                    contentValues.clear();
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                    contentValues.putNull(MediaStore.Images.Media.DATE_EXPIRES);
                    resolver.update(fileUri, contentValues, null, null);

                } catch (IOException e) {
                    // On a write failure the pending row is deleted, so no empty entry remains in
                    // the collection.
                    resolver.delete(fileUri, null, null);
                    callSavePhotoAlbumCallback("0");
                }
                callSavePhotoAlbumCallback("1");
            }else {
                // Pre-Q path: a PNG copy is written into the app-specific external Pictures
                // directory, named from the timestamp.
                File picFile = null;
                try {
                    File externalStorageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    picFile = new File(externalStorageDir, fileName);
                } catch (Exception e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                    picFile = null;
                }

                if (picFile == null) {
                    callSavePhotoAlbumCallback("0");
                    return;
                }

                try {
                    // Each stream exception reports "0" and returns before the gallery insert is
                    // attempted.
                    FileOutputStream fos = new FileOutputStream(picFile);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                    return;
                }

                try {
                    // insertImage returns a content URI string, or null when the insert fails. It
                    // is resolved to a file path so the media scanner can be told about the file.
                    String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(),picFile.getAbsolutePath(), fileName, null);
                    if (url == null) {
                        callSavePhotoAlbumCallback("0");
                        return;
                    }
                    // getRealPathFromURI turns the returned content URI into its DATA column path,
                    // and the scan broadcast is sent for that file.
                    updatePhotoMedia(new File(getRealPathFromURI(Uri.parse(url))));
                    callSavePhotoAlbumCallback("1");
                } catch (FileNotFoundException e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                    return;
                }

            }

        }
    }

    /**
     * From Q on, the decoded bitmap is written into Pictures/dummy through a pending MediaStore
     * row. On older devices the original file at picPath is handed straight to insertImage, and no
     * copy is written.
     */
    public static void savePhotoAlbum(String picPath, int callback) throws IOException, URISyntaxException {

        if (_savePhotoAlbumCallback != -1) {
            Log.d(TAG, "release lua function " + _savePhotoAlbumCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_savePhotoAlbumCallback);
            _savePhotoAlbumCallback = -1;
        }
        _savePhotoAlbumCallback = callback;


        Log.e(TAG, "picPath " + picPath);

        // Decoding works as in savePhotoAlbum111. The pre-Q branch reads picPath directly, yet it
        // still runs only after a successful decode.
        Bitmap bmp = null;
        try {
            InputStream inputStream = new BufferedInputStream(new FileInputStream(picPath));

            bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callSavePhotoAlbumCallback("0");
        } catch (IOException e) {
            e.printStackTrace();
            callSavePhotoAlbumCallback("0");
        }

        if (bmp != null) {
            long timeMillis = System.currentTimeMillis();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
            String displayName = simpleDateFormat.format(new Date(timeMillis));
            String fileName = displayName + ".png";

            // Same pending-row sequence as in savePhotoAlbum111: insert pending, write the PNG,
            // clear the pending flag and expiry, or delete the row on failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ContentValues contentValues = new ContentValues();
                String mediaFolder = "dummy";
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + mediaFolder);
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                long timestamp = timeMillis / 1000;
                contentValues.put(MediaStore.Images.Media.DATE_ADDED, timestamp);
                contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, timestamp);
                long expiresTimestamp = (timeMillis + DateUtils.DAY_IN_MILLIS) / 1000;
                contentValues.put(MediaStore.Images.Media.DATE_EXPIRES, expiresTimestamp);
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

                ContentResolver resolver = ctx.getContentResolver();

                Uri fileUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                if (fileUri == null) {
                    callSavePhotoAlbumCallback("0");
                    return;
                }

                try {
                    try (OutputStream out = resolver.openOutputStream(fileUri)) {
                        if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            throw new IOException("Failed to compress");
                        }
                    }
                    contentValues.clear();
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                    contentValues.putNull(MediaStore.Images.Media.DATE_EXPIRES);
                    resolver.update(fileUri, contentValues, null, null);

                } catch (IOException e) {
                    resolver.delete(fileUri, null, null);
                    callSavePhotoAlbumCallback("0");
                }
                callSavePhotoAlbumCallback("1");
            }else {
                // This insertImage overload takes a file path and throws FileNotFoundException if
                // the file can't be opened. The decoded bmp is not used on this branch.
                File picFile = new File(picPath);

                try {
                    String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(),picFile.getAbsolutePath(), fileName, null);
                    if (url == null) {
                        callSavePhotoAlbumCallback("0");
                        return;
                    }
                    updatePhotoMedia(new File(getRealPathFromURI(Uri.parse(url))));
                    callSavePhotoAlbumCallback("1");
                } catch (FileNotFoundException e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                    return;
                }

            }

        }
    }

    private static void updatePhotoMedia(File file) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        ctx.sendBroadcast(intent);
    }


    /**
     * Queries only the DATA column for one content URI and returns the path found in the first
     * row. Callers must pass a URI that resolves to a row, because the cursor is read without null
     * or empty checks.
     */
    public static String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String abs = cursor.getString(column_index);
        cursor.close();
        return abs;
    }

    /**
     * Delivers result ("1" for success, "0" for failure) to the stored Lua function. It waits
     * until the activity is resumed, then runs the call on the GL thread.
     */
    public static void callSavePhotoAlbumCallback(final String result) {

        if (ctx == null) {
            return;
        }

        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "_savePhotoAlbumCallback " + _savePhotoAlbumCallback);
                        // The id is read when the task runs, not when it was queued. If it is
                        // already -1, the result is dropped. After the call the function is
                        // released and the id reset, so a registered callback fires at most once.
                        if (_savePhotoAlbumCallback == -1) {
                            return;
                        }
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_savePhotoAlbumCallback, result);
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(_savePhotoAlbumCallback);
                        _savePhotoAlbumCallback = -1;
                    }
                });
            }
        });

    }

}
