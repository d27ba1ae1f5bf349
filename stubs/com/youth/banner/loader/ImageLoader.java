// Stand-in for the youth Banner library's loader.ImageLoader, made for this app (cn.gartaro.light).
// Written from the app's own calls only; it is not the library's code.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/** Loads one banner item ({@code path}, as given to Banner.setImages) into an ImageView. */
public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);

    /** Creates the ImageView that one banner item is shown in. */
    public ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }
}
