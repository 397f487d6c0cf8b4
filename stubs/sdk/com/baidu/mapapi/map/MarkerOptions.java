// Stand-in for the Baidu map SDK's MarkerOptions (not served by any registry): position, icon and z-index of a marker to add.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private int intZIndex;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        intZIndex = zIndex;
        return this;
    }

    @Override
    Overlay getOverlay() {
        return new Marker(mPosition, mIcon, intZIndex);
    }
}
