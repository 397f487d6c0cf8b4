// Stand-in for the Baidu map SDK's BaiduMap (not served by any registry): keeps markers, map status and the info window in memory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing: a status change takes effect at once and calls the start, change and finish
 * listeners before returning, whereas the SDK reports them as the rendered map moves.
 */
public class BaiduMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus mapStatus);

        void onMapStatusChange(MapStatus mapStatus);

        void onMapStatusChangeFinish(MapStatus mapStatus);
    }

    private boolean booMyLocationEnabled = false;
    private MapStatus mMapStatus = new MapStatus(null, 12f);
    private List<Overlay> listOverlays = new ArrayList<>();
    private InfoWindow mInfoWindow;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapStatusChangeListener mOnMapStatusChangeListener;

    public void setMyLocationEnabled(boolean enabled) {
        booMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return booMyLocationEnabled;
    }

    public void setMapStatus(MapStatusUpdate update) {
        changeStatus(update);
    }

    /**
     * Applies the change at once, exactly as setMapStatus does, with no animation over time as in
     * the SDK.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        changeStatus(update);
    }

    private void changeStatus(MapStatusUpdate update) {
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChangeStart(mMapStatus);
        }
        mMapStatus = update.apply(mMapStatus);
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChange(mMapStatus);
            mOnMapStatusChangeListener.onMapStatusChangeFinish(mMapStatus);
        }
    }

    public MapStatus getMapStatus() {
        return mMapStatus;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.getOverlay();
        listOverlays.add(overlay);
        return overlay;
    }

    /**
     * 地图上的全部覆盖物, 按添加的顺序
     */
    public List<Overlay> getOverlays() {
        return listOverlays;
    }

    public void clear() {
        listOverlays.clear();
        mInfoWindow = null;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    public void hideInfoWindow() {
        mInfoWindow = null;
    }

    /**
     * 当前显示的弹出窗口, 没有时为null
     */
    public InfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mOnMapStatusChangeListener = listener;
    }

    /**
     * 点击地图上的一点 (代替触摸)
     */
    public void clickMap(LatLng latLng) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(latLng);
        }
    }

    /**
     * 点击一个覆盖物 (代替触摸), 返回监听器是否处理了点击
     */
    public boolean clickMarker(Marker marker) {
        return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
    }
}
