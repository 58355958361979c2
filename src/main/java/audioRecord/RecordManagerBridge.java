/*
 * Records microphone audio to a path supplied from Lua and reports back through three stored Lua
 * callback handles. startRecorder checks the audio permission, tears down any earlier recorder,
 * swaps in the new callback ids, then configures, prepares and starts a MediaRecorder and arms a
 * FileObserver on the output file. The start callback hears succ or failed. The complete callback
 * hears failed, overTime or overSize from the recorder listeners. The writing callback hears succ
 * when the file is closed after writing. All state is static, so only one recording exists at a
 * time, and stopRecorder and cancel tear it down.
 */
package audioRecord;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import util.PermissionsActivity;
import util.PermissionsChecker;

public class RecordManagerBridge {


    private static final String TAG = "AudioManager";

    /**
     * The live recorder, or null when none is set up; stopRecorder and cancel both check for null
     * before touching it.
     */
    private static MediaRecorder mMediaRecorder;

    /**
     * Watches the output file for its close-after-write event; it is replaced on each
     * setFileWritingWatcher call and cleared once it fires or on cancel.
     */
    private static FileObserver fileObserver;

    /**
     * Output path of the latest recording, kept so cancel can delete the file; cancel sets it to
     * null.
     */
    private static String mCurrentFilePath;

    /**
     * Set only after start returns and cleared by stopRecorder; while it is true, startRecorder
     * returns without doing anything.
     */
    private static boolean isRecording = false;


    /**
     * Lua function handle for the start callback, or -1 when none is held; startRecorder releases
     * the previous handle before storing a new one.
     */
    private static int setupStartCallbackMethodId = -1;
    /**
     * Does nothing without a stored handle; otherwise the call passes through runOnResumed and
     * then runOnGLThread, so Lua is invoked on the GL thread rather than on the caller's thread.
     */
    public static void callLuaStartCallbackMethod(final String result) {
        Log.d(TAG, "setupStartCallbackMethodId " + result);
        if (setupStartCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupStartCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Handle for the complete callback, which receives failed, overTime or overSize; it follows
     * the same -1 convention as the start handle.
     */
    private static int setupCompleteCallbackMethodId = -1;
    public static void callLuaCompleteCallbackMethod(final String result) {
        Log.d(TAG, "setupCompleteCallbackMethodId " + result);
        if (setupCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupCompleteCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Handle for the writing callback, which the file observer fires with succ from its own
     * background thread, hence the same GL-thread hop.
     */
    private static int setupWritingCallbackMethodId = -1;
    public static void callLuaWritingCallbackMethod(final String result) {
        Log.d(TAG, "setupWritingCallbackMethodId " + result);
        if (setupWritingCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupWritingCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }


    private static final int REQUEST_CODE = 0;

    /**
     * The single permission checked before any recording starts.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Created on the first startRecorder call from the activity context and reused afterwards.
     */
    private static PermissionsChecker mPermissionsChecker;


    /**
     * Expects the keys path, startCallback, completeCallback, writingCallback, maxTime and
     * maxSize, with the numeric ones as values whose toString parses as an int. A missing key or
     * non-numeric value throws before any recorder or callback state changes, and a null map
     * returns silently.
     */
    public static void startRecorder(HashMap map){

        if(map == null){
            return;
        }

        if (mPermissionsChecker == null) {
            mPermissionsChecker = new PermissionsChecker(Cocos2dxActivityWrapper.getContext());
        }
        // When permission is missing it only launches the request and returns; no callback fires,
        // so Lua has to call again after the user answers.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            PermissionsActivity.startActivityForResult(Cocos2dxActivityWrapper.getContext(), REQUEST_CODE, PERMISSIONS);
            return;
        }

        // A recording already in progress makes this call a no-op, again without any callback.
        if(isRecording){
            return;
        }


        final String path = map.get("path").toString();
        final int startCallbackId = Integer.parseInt(map.get("startCallback").toString());
        final int finishCallbackId = Integer.parseInt(map.get("completeCallback").toString());
        final int writingCallbackId = Integer.parseInt(map.get("writingCallback").toString());
        final int maxTime = Integer.parseInt(map.get("maxTime").toString());
        final int maxSize = Integer.parseInt(map.get("maxSize").toString());

        Log.d(TAG, ">>>>>>>>>>>>>>> path " + path);
        Log.d(TAG, ">>>>>>>>>>>>>>> startCallbackId " + startCallbackId);
        Log.d(TAG, ">>>>>>>>>>>>>>> finishCallbackId " + finishCallbackId);
        Log.d(TAG, ">>>>>>>>>>>>>>> maxTime " + maxTime);
        Log.d(TAG, ">>>>>>>>>>>>>>> maxSize " + maxSize);

        // Releases a recorder object left over while isRecording is false, as after a failed
        // prepare or start.
        stopRecorder();


        // Deletes any old file at the path so the new recording and the CLOSE_WRITE watch begin
        // with a fresh file.
        if(path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }

        // Each Lua handle is released before it is overwritten, so replacing callbacks does not
        // keep old Lua functions referenced.
        if(setupStartCallbackMethodId != -1){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(setupStartCallbackMethodId);
            setupStartCallbackMethodId = -1;
        }

        setupStartCallbackMethodId = startCallbackId;



        if(setupCompleteCallbackMethodId != -1){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(setupCompleteCallbackMethodId);
            setupCompleteCallbackMethodId = -1;
        }

        setupCompleteCallbackMethodId = finishCallbackId;

        if(setupWritingCallbackMethodId != -1){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(setupWritingCallbackMethodId);
            setupWritingCallbackMethodId = -1;
        }

        setupWritingCallbackMethodId = writingCallbackId;




        mCurrentFilePath = path;

        try {

            mMediaRecorder = new MediaRecorder();
            // 设置输出文件
            mMediaRecorder.setOutputFile(mCurrentFilePath);
            // 设置音频源为麦克风
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            //get suffix and set codec
            String suffix = mCurrentFilePath.substring(mCurrentFilePath.lastIndexOf(".") + 1);
            Log.d(TAG, ">>>>>>>>>>>>>>> suffix " + suffix);
            // The text after the last dot picks the codec: /x/a.amr gives amr, which selects 8000
            // Hz, 12200 bps AMR-NB in 3GPP; aac selects 44100 Hz, 96000 bps AAC in MPEG-4. The
            // match is case-sensitive, so .AMR matches neither branch, and a path with no dot
            // yields the whole path as the suffix.
            if(suffix.equals("amr")){
                // 设置音频格式
                mMediaRecorder.setAudioSamplingRate(8000);
                mMediaRecorder.setAudioEncodingBitRate(12200);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                // 设置音频编码方式
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }else if(suffix.equals("aac")){
                // 设置音频格式
                mMediaRecorder.setAudioSamplingRate(44100);
                mMediaRecorder.setAudioEncodingBitRate(96000);
                // 设置输出文件格式为 MPEG-4
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                // 设置音频编码方式
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }





            // maxTime arrives in seconds and is turned into milliseconds, e.g. 60 gives 60000;
            // maxSize is passed straight through as a byte count.
            mMediaRecorder.setMaxDuration(maxTime * 1000);
            mMediaRecorder.setMaxFileSize(maxSize);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // Set only after start returns, so a throw in prepare or start leaves it false.
            isRecording = true;

            // On a recorder error the file is discarded through cancel before Lua hears failed.
            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    RecordManagerBridge.cancel();
                    RecordManagerBridge.callLuaCompleteCallbackMethod("failed");
                }
            });

            // Either limit stops the recording but keeps the file, unlike the error path, then
            // tells Lua which limit was hit.
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Log.d(TAG, "Maximum Duration Reached");
                        RecordManagerBridge.stopRecorder();
                        RecordManagerBridge.callLuaCompleteCallbackMethod("overTime"); // maxtime
                    }
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        Log.d(TAG, "Maximum Filesize Reached");
                        RecordManagerBridge.stopRecorder();
                        RecordManagerBridge.callLuaCompleteCallbackMethod("overSize"); // maxsize
                    }
                }
            });

            // succ goes to Lua only after start has returned and both listeners are attached.
            RecordManagerBridge.callLuaStartCallbackMethod("succ");

            setFileWritingWatcher(mCurrentFilePath);
        } catch (IOException | RuntimeException e) {
            // Also a recorder left without a format by an unknown suffix, or a busy microphone.
            e.printStackTrace();
            RecordManagerBridge.callLuaStartCallbackMethod("failed");
        }

    }

    /**
     * Replaces any earlier observer, then watches filePath for CLOSE_WRITE only; the observer
     * stops itself on its first event, so one watch reports at most once.
     */
    public static void setFileWritingWatcher(String filePath){

        if(RecordManagerBridge.fileObserver != null){
            RecordManagerBridge.fileObserver.stopWatching();
            RecordManagerBridge.fileObserver = null;
        }

        Log.d(TAG, ">>>>>>>>>>>>>>>  file watch " + filePath);

        RecordManagerBridge.fileObserver = new FileObserver(filePath, FileObserver.CLOSE_WRITE) { // this 就是fileObserver
            @Override
            public void onEvent(int event, String path) {
                Log.d(TAG, ">>>>>>>>>>>>>>>  write closed " + event);
                if(RecordManagerBridge.fileObserver != null){
                    RecordManagerBridge.fileObserver.stopWatching();
                    RecordManagerBridge.fileObserver = null;
                }
                // Keeps any event value other than CLOSE_WRITE from reporting success.
                if(event == FileObserver.CLOSE_WRITE){
                    RecordManagerBridge.callLuaWritingCallbackMethod("succ");
                }
            }
        };
        RecordManagerBridge.fileObserver.startWatching(); //开始监听
    }


    /**
     * Clears isRecording even when no recorder exists. Exceptions from stop, such as a stop before
     * any data was captured, are logged and swallowed so release still runs and the field is
     * nulled.
     */
    public static void stopRecorder(){

        if(mMediaRecorder != null){
            try {
                // Listeners are detached first so stopping cannot re-enter this class through
                // onError or onInfo.
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setOnInfoListener(null);
                mMediaRecorder.setPreviewDisplay(null);
                mMediaRecorder.stop();
            } catch(IllegalStateException e){
                Log.i("Exception", Log.getStackTraceString(e));

            } catch(RuntimeException e){
                Log.i("Exception", Log.getStackTraceString(e));
            } catch(Exception e){
                Log.i("Exception", Log.getStackTraceString(e));
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        isRecording = false;

    }


    /**
     * Stops watching, then stops and deletes the current file, so Lua hears of no write. It then
     * forgets its path, so a second call deletes nothing.
     */
    public static void cancel() {
        if(RecordManagerBridge.fileObserver != null){
            RecordManagerBridge.fileObserver.stopWatching();
            RecordManagerBridge.fileObserver = null;
        }
        // stopRecorder also clears isRecording, so startRecorder can run again after a cancel.
        RecordManagerBridge.stopRecorder();

        if (mCurrentFilePath != null) {
            File file = new File(mCurrentFilePath);
            if (file.exists()) {
                file.delete();
            }
            mCurrentFilePath = null;
        }

    }
}
