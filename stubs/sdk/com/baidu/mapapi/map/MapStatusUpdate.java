// Stand-in for the Baidu map SDK's MapStatusUpdate (not served by any registry): a change of center or zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

    private LatLng mTarget;
    private Float fltZoom;

    MapStatusUpdate(LatLng target, Float zoom) {
        mTarget = target;
        fltZoom = zoom;
    }

    MapStatus apply(MapStatus status) {
        return new MapStatus(mTarget != null ? mTarget : status.target,
                fltZoom != null ? fltZoom : status.zoom);
    }
}
