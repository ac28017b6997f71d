// Stand-in for xUtils 2, which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds the bitmap settings; the app loads its images with Picasso.
 */
public class BitmapUtils {

    private Bitmap.Config defaultBitmapConfig = Bitmap.Config.ARGB_8888;

    public BitmapUtils(Context context) {
    }

    public void configDefaultBitmapConfig(Bitmap.Config config) {
        defaultBitmapConfig = config;
    }
}
