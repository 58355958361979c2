/*
 * Robolectric tests that drive audio recording through LuaJavaBridge and RecordManagerBridge. They
 * then read the private static fields mMediaRecorder and fileObserver by reflection, and the Lua
 * calls from the log. Every test starts the game and builds the argument map with start; where
 * recording should begin, it also grants RECORD_AUDIO through granted. Work sent through
 * LuaJavaBridge is checked only after idle, while RecordManagerBridge.startRecorder is checked at
 * once.
 */
package audioRecord;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.FileObserver;

import com.selrevex.dummy.Game;
import com.selrevex.dummy.Started;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import util.LuaJavaBridge;
import util.PermissionsActivity;

import static com.selrevex.dummy.Started.idle;
import static com.selrevex.dummy.Started.luaCalls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerBridgeTest {

    private Game game;

    private File file;

    /**
     * The recorder lives in static fields, so each test cancels it. A recording left open would
     * otherwise turn the next test's start into a no-op.
     */
    @After
    public void endRecording() {
        RecordManagerBridge.cancel();
    }

    private HashMap<String, Object> start(String name) throws Exception {
        game = Started.game();
        file = new File(game.getFilesDir(), name);
        HashMap<String, Object> map = new HashMap<>();
        map.put("path", file.getAbsolutePath());
        // Distinct callback ids let each Lua call show its purpose: 1 for start, 2 for completion,
        // 3 for the written file.
        map.put("startCallback", 1);
        map.put("completeCallback", 2);
        map.put("writingCallback", 3);
        // Given in seconds: the recorder is expected to receive 60000 ms as its max duration.
        // maxSize passes through unchanged as the max file size in bytes.
        map.put("maxTime", 60);
        map.put("maxSize", 200000);
        return map;
    }

    private static Object field(String name) throws Exception {
        Field field = RecordManagerBridge.class.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the fields are static.
        return field.get(null);
    }

    private static MediaRecorder recorder() throws Exception {
        return (MediaRecorder) field("mMediaRecorder");
    }

    private HashMap<String, Object> granted(String name) throws Exception {
        HashMap<String, Object> map = start(name);
        // Granted on the application, so the permission holds for the game activity too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return map;
    }

    @Test
    public void withoutPermissionThePermissionScreenIsShown() throws Exception {
        HashMap<String, Object> map = start("voice.amr");

        LuaJavaBridge.startRecorder(map);
        idle(50);

        // The permission screen is asked for instead of recording, so there is no recorder and no
        // Lua call yet.
        Intent asked = shadowOf(game).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), asked.getComponent().getClassName());
        assertNull(recorder());
        assertTrue(luaCalls().isEmpty());

        // Built with the very intent the game sent, so the permissions it requests come from that
        // intent's extra.
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Request code 0 matches the screen's own. A denial finishes the screen with
        // RESULT_CANCELED.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // A fresh screen is built, since the first one has finished.
        screen = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void amrRecordingStartsStopsAndReportsTheWrittenFile() throws Exception {
        LuaJavaBridge.startRecorder(granted("voice.amr"));
        idle(50);

        MediaRecorder recorder = recorder();
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(file.getAbsolutePath(), shadow.getOutputPath());
        // An .amr path selects THREE_GPP with AMR_NB.
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
        // maxTime 60 from start() arrives here as 60000 ms.
        assertEquals(60000, shadow.getMaxDuration());
        assertEquals(200000, shadow.getMaxFileSize());
        assertEquals("call 1 succ", luaCalls().get(0));

        // A second start while recording is ignored: the same recorder stays and other.amr is not
        // used.
        LuaJavaBridge.startRecorder(granted("other.amr"));
        idle(50);
        assertSame(recorder, recorder());

        LuaJavaBridge.stopRecorder();
        idle(50);
        // Stopping clears the recorder field but leaves the file watcher in place to report the
        // finished file.
        assertNull(recorder());
        // The recorder closes the file on stop; the system tells the watcher.
        ((FileObserver) field("fileObserver")).onEvent(FileObserver.CLOSE_WRITE, file.getName());
        idle(10);
        // Callback 3 hears "succ" once the written file is reported.
        assertEquals("call 3 succ", luaCalls().get(luaCalls().size() - 1));
    }

    @Test
    public void limitsAndErrorsReachTheCompleteCallback() throws Exception {
        // Called directly, so the recorder exists without any idle.
        RecordManagerBridge.startRecorder(granted("voice.aac"));
        ShadowMediaRecorder shadow = shadowOf(recorder());
        // An .aac path selects MPEG_4 with AAC.
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
        // Each limit or error ends the recording, so the next start in this test begins a new one.
        // Reaching the max duration reports "overTime" to callback 2.
        shadow.getInfoListener().onInfo(recorder(), MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle(10);
        assertNull(recorder());
        assertTrue(luaCalls().contains("call 2 overTime"));

        RecordManagerBridge.startRecorder(granted("voice.aac"));
        shadowOf(recorder()).getInfoListener().onInfo(recorder(), MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        idle(10);
        assertTrue(luaCalls().contains("call 2 overSize"));

        RecordManagerBridge.startRecorder(granted("voice.aac"));
        // A file is placed at the path so the test can see the error handler delete it.
        assertTrue(file.createNewFile());
        shadowOf(recorder()).getErrorListener().onError(recorder(), MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        idle(10);
        assertFalse(file.exists());
        assertTrue(luaCalls().contains("call 2 failed"));
    }

    @Test
    public void cancelDeletesTheRecording() throws Exception {
        LuaJavaBridge.startRecorder(granted("voice.amr"));
        idle(50);
        // Created so that its deletion by cancel can be seen.
        assertTrue(file.createNewFile());

        LuaJavaBridge.cancelRecorder();
        idle(50);

        assertNull(recorder());
        assertFalse(file.exists());
        // No watcher is left to report the deleted recording as written.
        assertNull(field("fileObserver"));
    }
}
