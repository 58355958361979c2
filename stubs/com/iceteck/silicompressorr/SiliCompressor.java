package com.iceteck.silicompressorr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;

/**
 * Stand-in for the SiliCompressor library, which no registry here serves. Images are really scaled
 * down and re-encoded as JPEG into the folder given. A video needs a transcoder that can't run
 * here, so compressVideo copies the video into the folder.
 */
public class SiliCompressor {

    private static final int MAX_SIDE = 1280;

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        // The context is ignored and each call builds a new instance, whereas the SiliCompressor
        // library's with keeps one shared instance built from the context it is first given.
        return new SiliCompressor();
    }

    public String compress(String imagePath, File destination) throws IOException {
        return compress(imagePath, destination, false);
    }

    public String compress(String imagePath, File destination, boolean deleteSourceImage) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + imagePath);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            throw new IOException("not an image: " + imagePath);
        }

        File output = new File(destination, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        if (deleteSourceImage) {
            new File(imagePath).delete();
        }
        return output.getAbsolutePath();
    }

    public String compressVideo(String videoFilePath, String destinationDir) throws URISyntaxException {
        File source = new File(videoFilePath);
        File output = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + "_" + source.getName());
        try {
            Files.copy(source.toPath(), output.toPath());
        } catch (IOException e) {
            throw new URISyntaxException(videoFilePath, e.toString());
        }
        return output.getAbsolutePath();
    }
}
