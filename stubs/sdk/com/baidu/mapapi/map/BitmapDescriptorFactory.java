// Stand-in for the Baidu map SDK's BitmapDescriptorFactory (not served by any registry): wraps a bitmap for a marker.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
