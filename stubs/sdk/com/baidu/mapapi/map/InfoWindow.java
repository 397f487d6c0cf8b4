// Stand-in for the Baidu map SDK's InfoWindow (not served by any registry): a view shown at a point of the map, kept in memory.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    private View mView;
    private LatLng mPosition;
    private int intYOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        mView = view;
        mPosition = position;
        intYOffset = yOffset;
    }

    public View getView() {
        return mView;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public int getYOffset() {
        return intYOffset;
    }
}
