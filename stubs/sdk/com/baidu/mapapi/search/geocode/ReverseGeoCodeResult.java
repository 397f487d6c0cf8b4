// Stand-in for the Baidu map SDK's ReverseGeoCodeResult (not served by any registry): the address found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

    private String strAddress;
    private LatLng mLocation;

    ReverseGeoCodeResult(LatLng location, String address) {
        mLocation = location;
        strAddress = address;
        error = ERRORNO.NO_ERROR;
    }

    public String getAddress() {
        return strAddress;
    }

    public LatLng getLocation() {
        return mLocation;
    }
}
