// Stand-in for the Android-Image-Cropper library's CropImage, made for this app (cn.gartaro.light).
// Written from the app's own calls only; it is not the library's code.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;

/**
 * Picking an image and cropping it with {@link CropImageActivity}.
 *
 * <p>Flow: {@link #startPickImageActivity} returns to the caller with
 * {@link #PICK_IMAGE_CHOOSER_REQUEST_CODE}; {@link #getPickImageResultUri} gives the picked image;
 * {@code activity(uri)...start(activity)} returns with {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE};
 * {@link #getActivityResult} reads the cropped PNG's file Uri from that result.
 */
public final class CropImage {

    /** Request code of the result delivered by {@link #startPickImageActivity}. */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 310;

    /** Request code of the result delivered by {@link ActivityBuilder#start}. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 311;

    /** Intent extra (String, a {@link CropImageView.CropShape} name) read by the crop activity. */
    static final String EXTRA_CROP_SHAPE = "com.theartofdev.edmodo.cropper.CROP_SHAPE";

    /** Result extra (String) set by the crop activity when cropping failed. */
    static final String EXTRA_ERROR = "com.theartofdev.edmodo.cropper.ERROR";

    private CropImage() {
    }

    /** Lets the user choose an image; the result comes back with PICK_IMAGE_CHOOSER_REQUEST_CODE. */
    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /** The Uri of the picked image, or null when the result carries none. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data == null ? null : data.getData();
    }

    /**
     * True when the app cannot read {@code uri} now but could once READ_EXTERNAL_STORAGE is
     * granted: the permission is not held and opening the Uri fails.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null;
        } catch (Exception e) {
            return true;
        }
    }

    /** Starts describing a crop of the image at {@code uri}. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * Reads the crop activity's result intent (the {@code data} of onActivityResult for
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE); null when there is no intent.
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        return new ActivityResult(data.getData(), error == null ? null : new Exception(error));
    }

    /** Options of one crop, then {@link #start(Activity)}. */
    public static final class ActivityBuilder {

        private final Uri mSource;
        private CropImageView.CropShape mCropShape = CropImageView.CropShape.RECTANGLE;

        ActivityBuilder(Uri source) {
            mSource = source;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            mCropShape = cropShape;
            return this;
        }

        /** Opens the crop activity; its result comes back with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.setData(mSource);
            intent.putExtra(EXTRA_CROP_SHAPE, mCropShape.name());
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** Outcome of a crop: the cropped PNG's file Uri, or the error when cropping failed. */
    public static final class ActivityResult {

        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }
    }
}
