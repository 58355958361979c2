/*
 * Robolectric tests of the picture and video helpers: saving to the gallery through the
 * MediaStore, sharing an image to a chat app, compressing images and copying videos into the files
 * folder. Each helper reports to Lua under a callback id, and lastLuaValue reads the first value
 * logged for that id. It waits, because some helpers answer from another thread. FullGallery is
 * registered as the MediaStore provider where an insert must fail.
 */
package org.cocos2dx.core.functions;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.selrevex.dummy.Game;
import com.selrevex.dummy.Started;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import util.LuaJavaBridge;

import static com.selrevex.dummy.Started.idle;
import static com.selrevex.dummy.Started.luaCalls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    private Game game;

    /**
     * Started before each test, so the activity exists for the helpers that read it.
     */
    @Before
    public void start() {
        game = Started.game();
    }

    private File png(String name, int side) throws Exception {
        int[] noise = new int[side * side];
        // Seeded with the side length, so the same size always gives the same picture.
        Random random = new Random(side);
        for (int i = 0; i < noise.length; i++) {
            // Full alpha with random colour makes noise that PNG can hardly shrink. That way the
            // 1500-pixel source is large enough for compression to show.
            noise[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(noise, side, side, Bitmap.Config.ARGB_8888);
        File file = new File(game.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private String lastLuaValue(int callbackId) throws Exception {
        // Waits for the first call to that id and returns its value, or null if none comes within
        // the wait.
        Started.waitFor(() -> luaCalls().stream().anyMatch(c -> c.startsWith("call " + callbackId + " ")));
        for (String call : luaCalls()) {
            if (call.startsWith("call " + callbackId + " ")) {
                return call.substring(("call " + callbackId + " ").length());
            }
        }
        return null;
    }

    @Test
    public void savedPicturesGoIntoTheMediaStore() throws Exception {
        // The resolver's shadow records each insert and update, so their values can be read back.
        ShadowContentResolver store = shadowOf(SavePicToGallery.ctx.getContentResolver());

        SavePicToGallery.savePhotoAlbum(png("a.png", 40).getAbsolutePath(), 4);
        idle(10);
        assertEquals("1", lastLuaValue(4));
        // Inserted under RELATIVE_PATH Pictures/dummy, then updated with IS_PENDING 0 so the
        // picture becomes visible.
        assertEquals("Pictures/dummy", store.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(0, (int) store.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));

        // The second saver uses its own album folder.
        SavePicToGallery.savePhotoAlbum111(png("b.png", 40).getAbsolutePath(), 5);
        idle(10);
        assertEquals("1", lastLuaValue(5));
        assertEquals("Pictures/sample_album", store.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        // A missing source reports "0" and inserts nothing, so the insert count stays at two.
        SavePicToGallery.savePhotoAlbum(new File(game.getFilesDir(), "missing.png").getAbsolutePath(), 6);
        idle(10);
        assertEquals("0", lastLuaValue(6));
        assertEquals(2, store.getInsertStatements().size());
    }

    /** A gallery with no room left: every insert fails. */
    public static class FullGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aFailedGalleryInsertBeforeQReportsZero() throws Exception {
        // Forcing SDK_INT to P sends the savers down their pre-Q path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // Replaces the MediaStore authority with FullGallery, so inserts return null.
        Robolectric.setupContentProvider(FullGallery.class, MediaStore.AUTHORITY);
        String picture = png("full.png", 40).getAbsolutePath();

        SavePicToGallery.savePhotoAlbum(picture, 12);
        idle(10);
        assertEquals("0", lastLuaValue(12));

        SavePicToGallery.savePhotoAlbum111(picture, 13);
        idle(10);
        assertEquals("0", lastLuaValue(13));
    }

    @Test
    public void imageIsSharedToLineOnlyWhenLineIsInstalled() throws Exception {
        String picture = png("share.png", 40).getAbsolutePath();
        LuaJavaBridge.shareImageToLine(picture);
        // Nothing is started while the target package is not installed.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Installing a package with that name is enough for the share to go ahead.
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(game.getPackageManager()).installPackage(line);

        LuaJavaBridge.shareImageToLine(picture);

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("line://msg/image/"));
        // Cutting the prefix just before its last slash leaves an absolute path to the stored
        // copy. The copy's 40-pixel width shows it is the same picture.
        File stored = new File(intent.getDataString().substring("line://msg/image".length()));
        assertEquals(40, BitmapFactory.decodeFile(stored.getPath()).getWidth());

        // Once the gallery rejects inserts, no share is started either.
        Robolectric.setupContentProvider(FullGallery.class, MediaStore.AUTHORITY);
        LuaJavaBridge.shareImageToLine(picture);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void imagesAreCompressedIntoTheFilesFolder() throws Exception {
        File source = png("big.png", 1500);

        // Answers on the callback with the compressed file's path, which lastLuaValue waits for.
        SiliCompressUtil.compressImg(source.getAbsolutePath(), 7);
        String compressed = lastLuaValue(7);
        // The result is a new file in the files folder, smaller in bytes and narrower than 1500
        // pixels, and the source remains.
        assertNotEquals(source.getAbsolutePath(), compressed);
        assertEquals(game.getFilesDir(), new File(compressed).getParentFile());
        assertTrue(new File(compressed).length() < source.length());
        assertTrue(BitmapFactory.decodeFile(compressed).getWidth() < 1500);
        assertTrue(source.exists());

        // Same compression, but the source is deleted afterwards.
        SiliCompressUtil.compressImgWithDeleteSource(source.getAbsolutePath(), 8);
        assertTrue(new File(lastLuaValue(8)).exists());
        assertFalse(source.exists());

        File text = new File(game.getFilesDir(), "notes.png");
        Files.write(text.toPath(), "not a picture".getBytes());
        // A file that does not decode as an image comes back unchanged, as its own path.
        SiliCompressUtil.compressImg(text.getAbsolutePath(), 9);
        assertEquals(text.getAbsolutePath(), lastLuaValue(9));
    }

    @Test
    public void videoIsCopiedIntoTheFilesFolder() throws Exception {
        File video = new File(game.getCacheDir(), "clip.mp4");
        // Eight bytes are enough here, since the copy is only compared byte for byte.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});

        // The copy lands in the files folder with the same bytes.
        SiliCompressUtil.compressVideo(video.getAbsolutePath(), 10);
        File copy = new File(lastLuaValue(10));
        assertEquals(game.getFilesDir(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));

        // A missing video is answered with its own path, and no copy is made.
        SiliCompressUtil.compressVideo(new File(game.getCacheDir(), "gone.mp4").getAbsolutePath(), 11);
        assertEquals(new File(game.getCacheDir(), "gone.mp4").getAbsolutePath(), lastLuaValue(11));
    }
}
