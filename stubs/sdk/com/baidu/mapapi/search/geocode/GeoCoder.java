// Stand-in for the Baidu map SDK's GeoCoder (not served by any registry): no real geocoding; answers a point with an address made of its coordinates, later on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

public class GeoCoder {

    private OnGetGeoCoderResultListener mListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.mLocation,
                "北纬" + option.mLocation.latitude + " 东经" + option.mLocation.longitude);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // destroy() 之后不再回调
                if (mListener != null) {
                    mListener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        mListener = null;
    }
}
