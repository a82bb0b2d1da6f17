// Stand-in written here for com.theartofdev.edmodo:android-image-cropper, which no registry
// serves; it holds only what this app calls. There is no crop UI: onCreate crops the largest
// centred region with the asked aspect ratio, scales it, saves a PNG and finishes at once.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent out = new Intent();
        try {
            String source = in.getStringExtra(CropImage.EXTRA_SOURCE);
            if (source == null) {
                throw new IllegalArgumentException("No image Uri given to crop");
            }
            File file = crop(Uri.parse(source), in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0),
                    in.getIntExtra(CropImage.EXTRA_WIDTH, 0), in.getIntExtra(CropImage.EXTRA_HEIGHT, 0));
            out.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file).toString());
            setResult(RESULT_OK, out);
        } catch (Exception | OutOfMemoryError e) {
            out.putExtra(CropImage.EXTRA_RESULT_ERROR,
                    e instanceof Exception ? (Exception) e : new RuntimeException(e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, out);
        }
        finish();
    }

    private File crop(Uri source, int aspectX, int aspectY, int reqW, int reqH) throws IOException {
        // Read the size first, so a large image is decoded subsampled while still >= the asked size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        int[] c = cropSize(options.outWidth, options.outHeight, aspectX, aspectY);
        options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (reqW > 0 && reqH > 0 && c[0] / (options.inSampleSize * 2) >= reqW
                && c[1] / (options.inSampleSize * 2) >= reqH) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) {
            throw new IOException("Could not decode image " + source);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        c = cropSize(w, h, aspectX, aspectY);
        Bitmap result = Bitmap.createBitmap(bitmap, (w - c[0]) / 2, (h - c[1]) / 2, c[0], c[1]);
        if (reqW > 0 && reqH > 0) {
            result = Bitmap.createScaledBitmap(result, reqW, reqH, true);
        }
        File file = File.createTempFile("cropped", ".png", getCacheDir());
        try (OutputStream os = new FileOutputStream(file)) {
            if (!result.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("Could not write " + file);
            }
        }
        return file;
    }

    /** Size of the largest region of a w x h image with aspect ratio ax:ay (whole image if none). */
    private static int[] cropSize(int w, int h, int ax, int ay) {
        if (ax <= 0 || ay <= 0) {
            return new int[] {w, h};
        }
        return (long) w * ay > (long) h * ax ? new int[] {(int) Math.max(1, (long) h * ax / ay), h}
                : new int[] {w, (int) Math.max(1, (long) w * ay / ax)};
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        try (InputStream is = getContentResolver().openInputStream(source)) {
            if (is == null) {
                throw new IOException("Could not open " + source);
            }
            return BitmapFactory.decodeStream(is, null, options);
        }
    }
}
