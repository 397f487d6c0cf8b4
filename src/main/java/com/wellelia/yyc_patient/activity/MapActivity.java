/*
 * Shows a clinic on an embedded Baidu map and hands route guidance off to an outside map app or a
 * web page. onCreate reads the clinic's name, address and coordinates from the launching Intent,
 * tidies the address text, loads the user's stored position, builds the map and adds the user's
 * marker. A delayed Handler message then adds the clinic marker and centres the map on it. The
 * navigation button checks which map apps are installed and either lets the user pick one through
 * ChooseMapDialog, whose callbacks return here, or opens the single installed app or the web page.
 * For the app named by GAODEMAP the clinic position first goes through bd09_To_Gcj02, while the
 * Baidu routes use it as given.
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
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.weight.myDialog.ChooseMapDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度地图activity
 */

public class MapActivity extends BaseActivity implements ISimpleDialogCallBack {
    /**
     * Message codes for the handler: SUCCESS adds the clinic marker and centres on it, FAILED
     * shows a toast.
     */
    public static final int SUCCESS = 1;
    public static final int FAILED = 0;
    private MapView mMapView = null;
    private double dblLatitude = 0.0;
    private double dbLongitude = 0.0;
    private String strHospitalName = "";
    private TextView tvAddress;
    private String strAddress = "";
    private String strCity = "";
    private TextView tvHospitalName;
    private LinearLayout llNavigation;
    /**
     * Package names that isAvilible looks for to tell which map apps are installed.
     */
    private static String BAIDUMAP = "com.baidu.BaiduMap";
    private static String GAODEMAP = "com.autonavi.minimap";
    private double mCurrentLatitude;
    private double mCurrentLongitude;
    /**
     * Created on the main thread, so its messages are handled on the main looper only after
     * onCreate has returned and mBaiduMap exists.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FAILED:
                    toastInfo("抱歉，未能获取到诊所位置");
                    break;
                case SUCCESS:
                    addHosOverLay(mHosLatLng);
                    center2Hospital(mHosLatLng);
                    break;
            }
        }
    };
    /**
     * Clinic position built in getHosPos from the Intent extras.
     */
    private LatLng mHosLatLng;
    private BaiduMap mBaiduMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK has to be initialised before setContentView inflates the MapView in the
        // layout.
        SDKInitializer.initialize(getApplicationContext());
        // requestWindowFeature has to come before setContentView, so the title bar is removed
        // first.
        setScreenNoTitle();
        setContentView(R.layout.baidumap);
        getHosPos();
        // Must follow getHosPos, which fills the strings it edits.
        replaceKeyWorlds();
        getMyPos();
        initMapView();
        // Needs mBaiduMap from initMapView and the position from getMyPos, hence it runs last.
        addMeOverlay();
    }

    @Override
    void setTitleView() {
    }

    private void initMapView() {
        mMapView = (MapView) findViewById(R.id.mmv_map);
        mMapView.showZoomControls(false);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvHospitalName = (TextView) findViewById(R.id.tv_hospital_name);
        tvHospitalName.setText(strHospitalName);
        tvAddress.setText(strCity + strAddress);
        llNavigation = (LinearLayout) findViewById(R.id.ll_navigation);
        llNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both apps installed opens the chooser, one app opens that app directly, and
                // neither falls back to the web page.
                if (isAvilible(BAIDUMAP) && isAvilible(GAODEMAP)) { // 同时安装高德及百度地图
                    ChooseMapDialog dlgChoosePhoto = new ChooseMapDialog(MapActivity.this, MapActivity.this);
                    dlgChoosePhoto.show();
                } else if (isAvilible(BAIDUMAP)) {
                    openBaiduMap();
                } else if (isAvilible(GAODEMAP)) {
                    openGaoDeMap();
                } else {
                    openBaiduWebMap();
                }
            }
        });
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        // Zoom 15 is set before any centring; the later move to the clinic changes only the
        // centre, so this zoom stays.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15.0f);
        mBaiduMap.setMapStatus(msu);

        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Any tap on the map closes an open info window.
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
        // 地图状态改变监听
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                // Any camera movement also closes the info window.
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
            }
        });

    }

    @Override
    protected void onStop() {
        // Switches off the my-location layer turned on in initMapView while the screen is hidden.
        mBaiduMap.setMyLocationEnabled(false);
        super.onStop();
    }

    /**
     * 屏幕无标题
     */
    private void setScreenNoTitle() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * 获得诊所地址
     */
    private void getHosPos() {
        Intent intent = this.getIntent();
        if (intent != null) {
            // Extra keys read: "address", "city", "strHospitalName", "dblLatitude" and
            // "dblLongitude"; missing coordinates default to 0.
            strAddress = intent.getStringExtra("address");
            strCity = intent.getStringExtra("city");
            strHospitalName = intent.getStringExtra("strHospitalName");
            dblLatitude = intent.getDoubleExtra("dblLatitude", 0);
            dbLongitude = intent.getDoubleExtra("dblLongitude", 0);
            mHosLatLng = new LatLng(dblLatitude, dbLongitude);
            // SUCCESS is queued here, before initMapView runs; the 500 ms delay and the
            // main-looper handler mean it is handled after the map has been set up.
            handler.sendEmptyMessageDelayed(SUCCESS, 500);
        }
    }

    /**
     * 将详细地址中的关键词去除
     */
    private void replaceKeyWorlds() {
        // Example: "A商圈#5号其他" becomes "A5号".
        strAddress = strAddress.replace("商圈", "");
        strAddress = strAddress.replace("#", "");
        strAddress = strAddress.replace("其他", "");
        // Spaces are dropped from the city, so "A 市" becomes "A市" before it is joined with the
        // address in initMapView.
        strCity = strCity.replace(" ", "");


    }

    /**
     * 获得自己的地址
     */
    private void getMyPos() {
        mCurrentLatitude = PersonalModel.getInstance().getDblLatitude();
        mCurrentLongitude = PersonalModel.getInstance().getDblLongitude();
    }

    /**
     * 使地图的中心点移动到诊所的位置上
     *
     * @param latLng
     */
    private void center2Hospital(LatLng latLng) {
        // Animates only the centre to the given point; the zoom stays as set in initMapView.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 将中心点移动到我的位置上
     */
    private void center2Me() {
        // Uses the coordinates that getMyPos loaded.
        LatLng ll = new LatLng(mCurrentLatitude, mCurrentLongitude);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 添加自己的标志图标在地图上
     */
    private void addMeOverlay() {
        Drawable drawable = getResources().getDrawable(R.drawable.blue_icon);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The user's icon is scaled to 0.225 on both axes, so a 200 by 200px image becomes 45 by
        // 45px.
        Bitmap cmp_bitmap = reSize(bitmap, 0.225f);
        OverlayOptions overlayOptions = new MarkerOptions()
                .position(new LatLng(mCurrentLatitude, mCurrentLongitude))
                .icon(BitmapDescriptorFactory.fromBitmap(cmp_bitmap))
                .zIndex(5);
        mBaiduMap.addOverlay(overlayOptions);
    }

    /**
     * 添加诊所的标志图标在地图上
     *
     * @param latLng
     */
    private void addHosOverLay(LatLng latLng) {
        Drawable drawable = getResources().getDrawable(R.drawable.hospital_overlay_icon);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The clinic icon is scaled to 0.35, so a 200 by 200px image becomes 70 by 70px; both
        // markers share z-index 5.
        Bitmap cmp_bitmap = reSize(bitmap, 0.35f);
        OverlayOptions overlayOptions = new MarkerOptions()
                .position(new LatLng(latLng.latitude, latLng.longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(cmp_bitmap))
                .zIndex(5);
        mBaiduMap.addOverlay(overlayOptions);
    }

    /**
     * 对图片进行缩放
     *
     * @param bitmap
     * @param rate
     * @return
     */
    private static Bitmap reSize(Bitmap bitmap, float rate) {
        Bitmap resizeBmp = null;
        Matrix matrix = new Matrix();
        matrix.postScale(rate, rate); //长和宽放大缩小的比例
        // Copies the whole source bitmap through the scale matrix with filtering on, which smooths
        // edges when shrinking.
        resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MapView gets the activity's destroy, resume and pause calls so the map's own
        // resources follow the screen lifecycle.
        mMapView.onDestroy();
        mMapView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /*
  * 检测软件是否安装
  */
    private boolean isAvilible(String packageName) {
        //获取packagemanager
        final PackageManager packageManager = getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        // Collects every installed package name, then checks membership; a null package list
        // yields false.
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
        // The dialog's positive choice opens the app named by GAODEMAP, its negative choice the
        // Baidu Map app.
        openGaoDeMap();
    }

    @Override
    public void onNegativeCallBack() {
        openBaiduMap();
    }

    private void openGaoDeMap() {
        // Only the clinic point is converted; the start point uses the stored user coordinates as
        // they are.
        Gps gaodeGps = bd09_To_Gcj02(dblLatitude, dbLongitude);
        // Route request carrying the start point, the converted destination and the URL-encoded
        // clinic name; setPackage restricts it to that one app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://route?" + "sourceApplication=优益齿&" + "slat=" + mCurrentLatitude + "&slon=" + mCurrentLongitude + "&sname=我的位置&" + "dlat=" + gaodeGps.getWgLat() + "&dlon=" + gaodeGps.getWgLon() + "&dname=" + Uri.encode(strHospitalName) + "&dev=0&m=0&t=2"));
        intent.setPackage("com.autonavi.minimap");
        startActivity(intent);

    }

    private void openBaiduMap() {
        try {
            // Intent.getIntent parses an intent: URI with scheme bdapp aimed at the Baidu Map
            // package; a parse failure or a missing handler ends in the catch below.
            Intent intent = Intent.getIntent("intent://map/direction?origin=latlng:" + mCurrentLatitude + "," + mCurrentLongitude + "|name:我的位置" + "&destination=latlng:" + dblLatitude + "," + dbLongitude + "|name:" + Uri.encode(strHospitalName) + "&mode=driving&region=北京&src=优益齿#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            startActivity(intent);
        } catch (Exception e) {
            toastInfo("抱歉，未能打开百度地图导航");
        }
    }

    private void openBaiduWebMap() {
        // Same start and destination as openBaiduMap, but sent to the web direction service with
        // output=html and opened by whatever app handles an http ACTION_VIEW.
        String uristr = "http://api.map.baidu.com/direction?" + "origin=latlng:" + mCurrentLatitude + "," + mCurrentLongitude + "|name:我的位置" + "&destination=latlng:" + dblLatitude + "," + dbLongitude + "|name:" + Uri.encode(strHospitalName) + "&mode=driving&region=北京&output=html&src=优益齿";
        Uri uri = Uri.parse(uristr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


    /**
     * Latitude and longitude pair; in this activity it carries the GCJ-02 result of bd09_To_Gcj02.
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


    public static double pi = 3.14159265358979324;

    /**
     * 百度坐标系 (BD-09) 转 火星坐标系 (GCJ-02)
     */

    public static Gps bd09_To_Gcj02(double bd_lat, double bd_lon) {

        // Angular factor used inside the small sine and cosine corrections below.
        double pai = 3000.0 * pi / 180.0;
        // Shifts the input first; for example bd_lon 116.4065 and bd_lat 39.9060 give x 116.4 and
        // y 39.9.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.0060;
        // Converts to polar form: z is the distance from the origin less a tiny y-based
        // correction, and theta is the angle less a tiny x-based correction.
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * pai);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * pai);
        // Back to Cartesian form: the corrected radius and angle give the output longitude and
        // latitude, returned latitude first.
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new Gps(gg_lat, gg_lon);
    }
}
