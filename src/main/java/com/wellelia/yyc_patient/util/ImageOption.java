/*
 * Builds image loader options for large local pictures. They are kept in memory only, decoded to
 * the exact target size, and stored in the 16-bit RGB_565 format.
 */
package com.wellelia.yyc_patient.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 引导页等本地大图的显示参数
 */
public class ImageOption {

    public static DisplayImageOptions getDisplayImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }
}
