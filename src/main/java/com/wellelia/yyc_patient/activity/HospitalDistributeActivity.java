/*
 * Shows a Baidu map with the user's stored position and one marker per clinic returned by the
 * server, and offers driving directions to a chosen clinic. onCreate initializes the SDK, sets up
 * the map at zoom 15 and sends the clinic query with the stored coordinates. The response callback
 * parses the clinics into mHospitalModels and posts a message, and the handler redraws every
 * overlay and opens an info window on the first clinic. mHospitalModel is the shared current
 * clinic: a marker tap replaces it, and the info-window buttons and the navigation methods read it
 * when used. Map lifecycle calls are forwarded to the MapView, and onDestroy nulls mMapView, which
 * the handler checks before drawing.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.model.HospitalModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.weight.myDialog.ChooseMapDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图界面
 */
public class HospitalDistributeActivity extends BaseActivity implements ISimpleDialogCallBack, IRequestRespond {
    /**
     * Used only by bd09_To_Gcj02, where pi / 180.0 turns the scaled coordinate into radians for
     * its sine and cosine correction terms.
     */
    public static double pi = 3.141592653589793;
    /**
     * Package names that isAvilible looks for when navigationNow chooses between the Baidu app,
     * the AMap app and the web page.
     */
    private static String BAIDUMAP = "com.baidu.BaiduMap";
    private static String GAODEMAP = "com.autonavi.minimap";
    /**
     * Message codes the handler switches on. parseData and onFailed send them.
     */
    private final int QUERY_SUCCESS = 1;
    private final int QUERY_FAILED = 0;
    private BaiduMap mBaiduMap;
    private LayoutInflater mLayoutInflater;
    private MapView mMapView = null;
    /**
     * Set by getMyPos from PersonalModel. They stay 0.0 until getMyPos first runs, and the
     * navigation URLs use them as the origin.
     */
    private double mCurrentLatitude;//我的经纬度
    private double mCurrentLongitude;
    private LatLng mHosLatLng;
    private InfoWindow mInfoWindow;//覆盖物
    /**
     * Mirrors the zoom set in initMapView.
     */
    private float fltZoom = 0;//当前页面地图的缩放比例
    /**
     * Starts as an empty model. A successful query replaces it with the first clinic, and a marker
     * tap replaces it with that marker's clinic.
     */
    private HospitalModel mHospitalModel = new HospitalModel();//当前的医院
    /**
     * Cleared and refilled only when a query succeeds, so a failed query keeps the previous list.
     */
    private List<HospitalModel> mHospitalModels = new ArrayList<>();//覆盖物的集合

    /**
     * Created during field initialization on the UI thread, so it is bound to the main looper and
     * runs overlay drawing there, whichever thread the request callback used.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // onDestroy sets mMapView to null, so a message handled after that does not touch the
            // map.
            if (mMapView == null) {
                return;
            }
            switch (msg.what) {
                case QUERY_SUCCESS:
                    addOverlay();
                    break;
                case QUERY_FAILED:
                    toastInfo("抱歉，未能获取到诊所分布");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before setContentView because the layout inflates a MapView,
        // which needs the initialized SDK.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.hospital_distribute);
        setTitleView();
        initLayout();
        initMapView();
        // Runs after initMapView, so mBaiduMap is set by the time a response leads to addOverlay.
        queryHospitalDistribute();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.hospitalMap));
    }

    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
    }

    /**
     * 重新加载
     *
     * @param view
     */
    public void loadingAgain(View view) {
        // Sends the same query again. A success redraws all overlays, and a failure shows the
        // toast again.
        queryHospitalDistribute();
    }

    /**
     * Rebuilds the whole overlay set: it clears the map, re-reads the stored position, draws the
     * user marker, then the clinic markers. With an empty list it stops after the user marker and
     * shows no info window.
     */
    public void addOverlay() {
        // Clearing first keeps repeated queries from stacking duplicate markers. It also removes
        // any open info window.
        mBaiduMap.clear();
        getMyPos();
        addMeOverlay();
        addHosOverLay();
        if (mHospitalModels.isEmpty()) {
            return;
        }
        // The first clinic in server order becomes the selected one.
        mHospitalModel = mHospitalModels.get(0);
        initInfoWindow();
        mBaiduMap.showInfoWindow(mInfoWindow);
        center2Hospital(new LatLng(mHospitalModel.getDbLatitude(), mHospitalModel.getDbLongitude()));
    }

    private void initMapView() {
        mMapView = (MapView) findViewById(R.id.mmv_map);
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // Changing this zoom without updating fltZoom would leave the two out of step.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15.0f);
        fltZoom = 15;
        mBaiduMap.setMapStatus(msu);
        //设置点击地图覆盖物隐藏
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map closes the info window. Marker taps go to the marker listener
                // instead.
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
    }


    /**
     * 获取我的定位坐标
     */
    private void getMyPos() {
        // Read again on every redraw and on center2Me, so a position updated in PersonalModel is
        // picked up.
        mCurrentLatitude = PersonalModel.getInstance().getDblLatitude();
        mCurrentLongitude = PersonalModel.getInstance().getDblLongitude();
    }

    /**
     * 居中医院位置
     *
     * @param latLng
     */
    private void center2Hospital(LatLng latLng) {
        // newLatLng moves only the center and keeps the current zoom.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 按钮返回到我的定位
     */
    public void center2Me(View view) {
        // The stored position is read first, so the button works before any query succeeds.
        getMyPos();
        LatLng ll = new LatLng(mCurrentLatitude, mCurrentLongitude);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 跳转到地图
     */
    private void navigationNow() {
        // Each isAvilible call scans the full installed-package list, so this branch may scan it
        // up to four times.
        if (isAvilible(BAIDUMAP) && isAvilible(GAODEMAP)) {
            // The dialog receives this activity as its callback. The user's choice comes back
            // through onPositiveCallBack (AMap) or onNegativeCallBack (Baidu).
            ChooseMapDialog dlgChoosePhoto = new ChooseMapDialog(HospitalDistributeActivity.this, HospitalDistributeActivity.this);
            dlgChoosePhoto.show();
        } else {
            if (isAvilible(BAIDUMAP)) {
                openBaiduMap();
            } else if (isAvilible(GAODEMAP)) {
                openGaoDeMap();
            } else {
                // With neither app installed, the directions open as a web page through
                // ACTION_VIEW.
                openBaiduWebMap();
            }
        }
    }

    /**
     * 添加自己覆盖物
     */
    private void addMeOverlay() {
        Drawable drawable = getResources().getDrawable(R.drawable.blue_icon);
        // The cast requires blue_icon to be a bitmap drawable. At rate 0.225 a 200x200 bitmap
        // becomes 45x45.
        Bitmap MeOverlaybmp = reSize(((BitmapDrawable) drawable).getBitmap(), 0.225f);
        OverlayOptions MeOverlayopn = new MarkerOptions()
                .position(new LatLng(mCurrentLatitude, mCurrentLongitude))
                .icon(BitmapDescriptorFactory.fromBitmap(MeOverlaybmp))
                .zIndex(5);
        mBaiduMap.addOverlay(MeOverlayopn);
    }

    /**
     * 添加医院点覆盖物
     */
    private void addHosOverLay() {
        Drawable drawable = getResources().getDrawable(R.drawable.hospital_overlay_icon);
        // One scaled bitmap (for example 100 px wide becomes 35 px) is shared by every clinic
        // marker.
        Bitmap hosOverlaybmp = reSize(((BitmapDrawable) drawable).getBitmap(), 0.35f);
        for (HospitalModel hospitalModel : mHospitalModels) {
            OverlayOptions hosOverlayopn = new MarkerOptions()
                    .position(new LatLng(hospitalModel.getDbLatitude(), hospitalModel.getDbLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(hosOverlaybmp))
                    .zIndex(10);
            Marker marker = (Marker) mBaiduMap.addOverlay(hosOverlayopn);
            Bundle bundle = new Bundle();
            // The clinic is stored in the marker's Bundle so that the click listener can recover
            // it. This requires HospitalModel to be Serializable.
            bundle.putSerializable("hospital", hospitalModel);
            marker.setExtraInfo(bundle);
        }
        // 覆盖物点击事件监听器
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // The user marker carries no extra info, so tapping it does nothing.
                if (marker.getExtraInfo() != null) {
                    mHospitalModel = (HospitalModel) (marker.getExtraInfo().getSerializable("hospital"));
                    initInfoWindow();
                    mBaiduMap.showInfoWindow(mInfoWindow);
                    center2Hospital(marker.getPosition());
                }
                // Returning true marks the tap as handled for every marker, including the user
                // marker.
                return true;
            }
        });
    }

    /**
     * 初始化弹出窗口
     */
    private void initInfoWindow() {
        // A new view is inflated for each window, anchored at the current clinic with a y offset
        // of -20.
        LinearLayout infoLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.self_info_window, null);
        mInfoWindow = new InfoWindow(infoLayout, new LatLng(mHospitalModel.getDbLatitude(), mHospitalModel.getDbLongitude()), -20);
        Button btnHospitalName = (Button) infoLayout.findViewById(R.id.btn_hospital_name);
        Button btnNavigation = (Button) infoLayout.findViewById(R.id.btn_navigation);
        btnHospitalName.setText(mHospitalModel.getStrHospitalName());
        btnHospitalName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Both listeners read mHospitalModel when clicked, not when the window was built.
                intent.putExtra("intHid", mHospitalModel.getIntHospitalId());
                PageJumpingManager.jumpAnyWay(HospitalDistributeActivity.this, HospitalDetailActivity.class, intent);
            }
        });
        btnNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The first three characters of the address are sent as the city and the rest as
                // the address. A shorter or missing address is sent as the city alone.
                String strAddress = mHospitalModel.getStrAddress() == null ? "" : mHospitalModel.getStrAddress();
                int intCityEnd = Math.min(3, strAddress.length());
                // subSequence gives CharSequence extras, so the receiver must read city and
                // address as CharSequence, not String.
                intent.putExtra("city", strAddress.subSequence(0, intCityEnd));
                intent.putExtra("address", strAddress.subSequence(intCityEnd, strAddress.length()));
                intent.putExtra("strHospitalName", mHospitalModel.getStrHospitalName());
                intent.putExtra("dblLongitude", mHospitalModel.getDbLongitude());
                intent.putExtra("dblLatitude", mHospitalModel.getDbLatitude());
                PageJumpingManager.jumpAnyWay(HospitalDistributeActivity.this, MapActivity.class, intent);
            }
        });
    }

    /**
     * drawable 缩放后转bitmap
     *
     * @param bitmap
     * @param rate
     * @return
     */
    private static Bitmap reSize(Bitmap bitmap, float rate) {
        // Both axes are scaled by rate. The filter flag set to true smooths the scaled pixels.
        Matrix matrix = new Matrix();
        matrix.postScale(rate, rate);
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }


    /**
     * 请求诊所分布
     */
    private void queryHospitalDistribute() {
        HashMap<String, String> map = new HashMap<>();
        // The coordinates are sent as decimal strings built by concatenation, for example 39.9
        // becomes "39.9".
        map.put("lat", "" + PersonalModel.getInstance().getDblLatitude());
        map.put("lng", "" + PersonalModel.getInstance().getDblLongitude());
        // The reply arrives later through onSuccess or onFailed, tagged with this same path.
        RequestService.getInstance().request(map, "/user/showClinicAdressList", this);
    }

    /**
     * 解析数据
     *
     * @param response
     * @param requestUrl
     */
    private void parseData(JSONObject response, String requestUrl) {
        // Only the clinic-list path is parsed. A success for any other path is reported as a
        // failed query.
        if (requestUrl.equals("/user/showClinicAdressList")) {
            try {
                switch (Integer.parseInt(response.getString("status"))) {
                    // Status "1" means success. Any other integer status shows the failure toast.
                    case 1:
                        JSONArray jsonArray = response.optJSONArray("data");
                        mHospitalModels.clear();
                        for (int i = 0, length = jsonArray.length(); i < length; i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            HospitalModel hospitalModel = new HospitalModel();
                            // Missing fields become NaN for optDouble, 0 for optInt and "" for
                            // optString instead of throwing.
                            hospitalModel.setDbLatitude(jsonObject.optDouble("latitude"));
                            hospitalModel.setDbLongitude(jsonObject.optDouble("longitude"));
                            hospitalModel.setStrHospitalName(jsonObject.optString("name"));
                            hospitalModel.setIntHospitalId(jsonObject.optInt("hid"));
                            hospitalModel.setStrAddress(jsonObject.optString("address"));
                            mHospitalModels.add(hospitalModel);
                        }
                        // The redraw is posted to the handler rather than called here, so it runs
                        // on the main looper.
                        handler.sendEmptyMessage(QUERY_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_FAILED);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_FAILED);
            }
        } else {
            handler.sendEmptyMessage(QUERY_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Failures for any other path are ignored.
        if (requestUrl.equals("/user/showClinicAdressList")) {
            handler.sendEmptyMessage(QUERY_FAILED);
        }
    }

    @Override
    protected void onStop() {
        // The location layer is off while the screen is stopped and is turned back on in onStart.
        // onStart runs after onCreate, so mBaiduMap is already set.
        mBaiduMap.setMyLocationEnabled(false);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBaiduMap.setMyLocationEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are removed before the map is destroyed. The null set below covers any
        // message still being handled.
        handler.removeCallbacksAndMessages(null);
        mMapView.onDestroy();
        mMapView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards against onDestroy having nulled the view.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * 判断地图是否安装
     *
     * @param packageName
     * @return
     */
    private boolean isAvilible(String packageName) {
        final PackageManager packageManager = getPackageManager();
        // Flags 0 fetch only basic package info, which is enough to compare names.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        return packageNames.contains(packageName);
    }

    @Override
    public void onPositiveCallBack() {
        // The dialog's positive choice opens AMap, and its negative choice opens Baidu.
        openGaoDeMap();
    }

    @Override
    public void onNegativeCallBack() {
        openBaiduMap();
    }

    private void openGaoDeMap() {
        // Only the clinic's coordinates are converted from BD-09 to GCJ-02. The origin uses the
        // stored position as it is.
        Gps gaodeGps = bd09_To_Gcj02(mHospitalModel.getDbLatitude(), mHospitalModel.getDbLongitude());
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("androidamap://route?sourceApplication=" + "优益齿" + "&slat=" + mCurrentLatitude +
                        "&slon=" + mCurrentLongitude + "&sname=" + "我的位置" + "&dlat=" + gaodeGps.getWgLat() + "&dlon=" + gaodeGps.getWgLon() +
                        "&dname=" + mHospitalModel.getStrHospitalName() + "&dev=" + 0 + "&m=" + 0 + "&t=" + 2));
        // Limits the VIEW intent to the AMap package so that no other app handles the route URI.
        intent.setPackage("com.autonavi.minimap");
        startActivity(intent);
    }

    private void openBaiduMap() {
        try {
            // Intent.getIntent parses the intent: URI into an intent for the Baidu app with the
            // bdapp scheme. Any parse or start exception is swallowed, so a failure leaves the
            // screen unchanged.
            Intent intent = Intent.getIntent("intent://map/direction?" +
                    "origin=latlng:" + mCurrentLatitude + "," + mCurrentLongitude + "|name:" + "我的位置" +
                    "&destination=latlng:" + mHospitalModel.getDbLatitude() + "," + mHospitalModel.getDbLongitude() + "|name:" + mHospitalModel.getStrHospitalName() +
                    "&mode=driving&" +
                    "region=" + "北京" +
                    "&src=" + "优益齿" + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void openBaiduWebMap() {
        // Uses the same origin, destination and fixed region as openBaiduMap, with output=html,
        // and is opened by whatever app handles the http URL.
        String uristr = "http://api.map.baidu.com/direction?" +
                "origin=latlng:" + mCurrentLatitude + "," + mCurrentLongitude + "|name:" + "我的位置" +
                "&destination=latlng:" + mHospitalModel.getDbLatitude() + "," + mHospitalModel.getDbLongitude() + "|name:" + mHospitalModel.getStrHospitalName() +
                "&mode=driving&" +
                "region=" + "北京" +
                "&output=html&" +
                "src=" + "优益齿";
        Uri uri = Uri.parse(uristr);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        startActivity(intent);
    }

    /**
     * 百度坐标系 (BD-09) 与 火星坐标系 (GCJ-02)的转换
     * 即 百度 转 谷歌、高德
     *
     * @param bd_lat
     * @param bd_lon
     * @return
     */
    public static Gps bd09_To_Gcj02(double bd_lat, double bd_lon) {
        // Removes the fixed BD-09 offsets, then adjusts the polar radius and angle by small sine
        // and cosine terms before turning them back into a coordinate. For example, input (0.006,
        // 0.0065) gives x = y = 0, so z = 0 and the result is (0, 0).
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * pi * 3000.0 / 180.0);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * pi * 3000.0 / 180.0);
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new Gps(gg_lat, gg_lon);
    }

    /**
     * Holds the latitude/longitude pair that bd09_To_Gcj02 returns, in (lat, lon) constructor
     * order.
     */
    static class Gps {
        private double wgLat;
        private double wgLon;

        public Gps(double wgLat, double wgLon) {
            setWgLat(wgLat);
            setWgLon(wgLon);
        }

        public double getWgLat() {
            return wgLat;
        }

        public void setWgLat(double wgLat) {
            this.wgLat = wgLat;
        }

        public double getWgLon() {
            return wgLon;
        }

        public void setWgLon(double wgLon) {
            this.wgLon = wgLon;
        }
    }


}
