/*
 * Gets one position fix and stores its latitude and longitude in PersonalModel before notifying
 * the listener. start prefers a cached fix from GPS, then network, and otherwise asks the first
 * enabled of those providers for one update. Every result is posted to the main-thread handler, so
 * the listener always runs asynchronously on the main thread. destroyLocation cancels both a
 * pending update and a not-yet-run post. isLocating is true from start until a result is
 * delivered, no provider is found, permission is refused or the lookup is destroyed.
 */
package com.wellelia.yyc_patient.util;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.wellelia.yyc_patient.api.ILocation;
import com.wellelia.yyc_patient.model.PersonalModel;

/**
 * 定位：从LocationManager取得经纬度，存入PersonalModel，再回调监听者。
 * 构造时不使用context（在Activity的成员初始化时创建），回调总是post到主线程，不会在start()中直接回调。
 */
public class Location {
    /**
     * Only stored here; the system service is fetched later in start, once the context is ready.
     */
    private Context mContext;
    private LocationManager mLocationManager;
    private ILocation mListener;
    private boolean isLocating = false;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            // Removing itself on the first fix makes the update request one-shot.
            mLocationManager.removeUpdates(this);
            postLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public Location(Context context) {
        mContext = context;
    }

    public void setOnLocationListener(ILocation listener) {
        mListener = listener;
    }

    public boolean isLocating() {
        return isLocating;
    }

    /**
     * 开始定位：先用GPS/网络的最近位置，没有时请求一次位置更新
     */
    public void start() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        isLocating = true;
        try {
            android.location.Location lastLocation = null;
            String strProvider = null;
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            // Checks GPS before network, so when both are enabled GPS supplies the provider to
            // request.
            for (String provider : providers) {
                if (mLocationManager.isProviderEnabled(provider)) {
                    if (strProvider == null) {
                        strProvider = provider;
                    }
                    if (lastLocation == null) {
                        // Takes the first enabled provider that has a cached fix: with GPS empty
                        // and network holding one, the network fix is used.
                        lastLocation = mLocationManager.getLastKnownLocation(provider);
                    }
                }
            }
            if (lastLocation != null) {
                postLocation(lastLocation);
            } else if (strProvider != null) {
                // Zero minimum time and distance ask for the next fix as soon as one is available,
                // delivered on the main looper.
                mLocationManager.requestLocationUpdates(strProvider, 0, 0, mLocationListener, Looper.getMainLooper());
            } else {
                // 没有可用的定位方式
                isLocating = false;
            }
        } catch (SecurityException e) {
            // 没有定位权限
            e.printStackTrace();
            isLocating = false;
        }
    }

    /**
     * Posting even when called on the main thread makes delivery asynchronous, so start has
     * returned before the listener runs.
     */
    private void postLocation(final android.location.Location location) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                isLocating = false;
                PersonalModel.getInstance().setDblLatitude(location.getLatitude());
                PersonalModel.getInstance().setDblLongitude(location.getLongitude());
                if (mListener != null) {
                    mListener.onLocated(location.getLatitude(), location.getLongitude());
                }
            }
        });
    }

    /**
     * 停止定位，释放资源
     */
    public void destroyLocation() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        // Removes every pending post, so a fix delivered just before destruction never reaches the
        // listener.
        mHandler.removeCallbacksAndMessages(null);
        isLocating = false;
    }
}
