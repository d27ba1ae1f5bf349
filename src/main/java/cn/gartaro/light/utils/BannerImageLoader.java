/*
 * Chooses an ImageView setter by the runtime type of each banner path.
 */
package cn.gartaro.light.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

/**
 * Banner images are either drawable ids (Integer) or addresses (String or Uri).
 */
public class BannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        if (path instanceof Integer) {
            imageView.setImageResource((Integer) path);
        } else if (path instanceof Uri) {
            imageView.setImageURI((Uri) path);
        } else if (path != null) {
            // Any other non-null object is parsed from its toString as a URI; a null path leaves
            // the view as it was.
            imageView.setImageURI(Uri.parse(path.toString()));
        }
    }
}
