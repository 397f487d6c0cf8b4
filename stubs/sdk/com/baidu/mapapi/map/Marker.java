// Stand-in for the Baidu map SDK's Marker (not served by any registry): a marker kept in memory with its extra info.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private int intZIndex;
    private Bundle mExtraInfo;

    Marker(LatLng position, BitmapDescriptor icon, int zIndex) {
        mPosition = position;
        mIcon = icon;
        intZIndex = zIndex;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public int getZIndex() {
        return intZIndex;
    }

    public void setExtraInfo(Bundle extraInfo) {
        mExtraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return mExtraInfo;
    }
}
