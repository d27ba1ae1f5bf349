// Stand-in for the Android-Image-Cropper library's crop activity, made for this app (cn.gartaro.light).
// Written from the app's own calls only; it is not the library's code.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image given as the intent's data Uri to its centred square (for
 * {@link CropImageView.CropShape#OVAL}, pixels outside the inscribed oval become transparent),
 * writes it as a PNG in the cache dir and finishes with RESULT_OK and the file's Uri as data.
 * On failure it finishes with {@link #RESULT_ERROR} and an error message. No user interaction.
 */
public class CropImageActivity extends Activity {

    /** Larger pictures are decoded subsampled so that neither side exceeds this. */
    private static final int MAX_DECODE_SIDE = 2048;

    /** The result code the app reads as a failed crop. */
    static final int RESULT_ERROR = 204;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(root);

        final Uri source = getIntent().getData();
        final CropImageView.CropShape shape = readShape(getIntent());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri result = Uri.fromFile(crop(source, shape));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishWith(RESULT_OK, result, null);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishWith(RESULT_ERROR, null, String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }, "crop-image").start();
    }

    private static CropImageView.CropShape readShape(Intent intent) {
        String name = intent.getStringExtra(CropImage.EXTRA_CROP_SHAPE);
        if (name != null) {
            for (CropImageView.CropShape s : CropImageView.CropShape.values()) {
                if (s.name().equals(name)) {
                    return s;
                }
            }
        }
        return CropImageView.CropShape.RECTANGLE;
    }

    private void finishWith(int resultCode, Uri uri, String error) {
        Intent data = new Intent();
        // Addressed to this app so the file Uri is not treated as leaving the package.
        data.setPackage(getPackageName());
        data.setData(uri);
        if (error != null) {
            data.putExtra(CropImage.EXTRA_ERROR, error);
        }
        setResult(resultCode, data);
        finish();
    }

    private File crop(Uri source, CropImageView.CropShape shape) throws IOException {
        if (source == null) {
            throw new IOException("no image Uri given");
        }
        Bitmap picture = decode(source);
        int w = picture.getWidth();
        int h = picture.getHeight();
        int side = Math.min(w, h);
        int left = (w - side) / 2;
        int top = (h - side) / 2;

        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        if (shape == CropImageView.CropShape.OVAL) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawOval(0f, 0f, side, side, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(picture, -left, -top, paint);
        } else {
            canvas.drawBitmap(picture, -left, -top, null);
        }
        picture.recycle();

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
        try (OutputStream os = new FileOutputStream(file)) {
            if (!out.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("could not write " + file);
            }
        } finally {
            out.recycle();
        }
        return file;
    }

    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a decodable image: " + source);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > MAX_DECODE_SIDE) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = open(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bitmap == null) {
            throw new IOException("could not decode " + source);
        }
        return bitmap;
    }

    private InputStream open(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("could not open " + source);
        }
        return in;
    }
}
