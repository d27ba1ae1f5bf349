// Stand-in for the Android-Image-Cropper library's CropImageView, made for this app (cn.gartaro.light).
// Written from the app's own calls only; it is not the library's code.
// The app only uses the nested CropShape enum, so this holds nothing else (no cropping view).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** Shape of the crop made by {@link CropImageActivity}. */
    public enum CropShape {
        /** The centred square of the picture. */
        RECTANGLE,
        /** The centred square with everything outside its inscribed oval made transparent. */
        OVAL
    }
}
