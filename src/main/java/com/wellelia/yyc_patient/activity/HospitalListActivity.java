/*
 * Shows a paged list of hospitals fetched from "/user/showClinicList", filtered by area and
 * street, sort order and insurance, which the user picks from three popup lists. onCreate fills
 * the popup data, including areas and streets read from area.json and street.json, then builds the
 * views and sends the first request. sendInfoToServer stores the request kind in intRequestFlag.
 * parseData puts the parsed page into listHosInfosTemp and posts that kind to the handler. The
 * handler merges the page into listHosInfos and swaps flContentLayout between the loading, list,
 * failed and no-data views. The filter fields and intPage are shared state: every popup choice
 * changes them and then sends a CHOOSE request.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IPullRefresh;
import com.wellelia.yyc_patient.api.IRefreshListViewItemClick;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.HospitalModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.JsonFileReader;
import com.wellelia.yyc_patient.util.Location;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myPopWindow.DoubleListPopWindow;
import com.wellelia.yyc_patient.weight.myPopWindow.SingleListPopWindow;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalListActivity extends BaseActivity implements IPullRefresh, IRefreshListViewItemClick, IRequestRespond {

    // 全局常量
    private final int FIRST_REQUEST = 0;
    private final int REFRESH = 1;
    private final int LOAD_MORE = 2;
    private final int CHOOSE = 3;
    private final int QUERY_NULL = 4;

    // 常用变量
    private int intPicSide = 0;

    // 常用class
    private LayoutInflater mLayoutInflater;

    // 网络通信部分
    private RequestService mRequestService = RequestService.getInstance();//请求服务
    /**
     * This holds the kind of the most recent request. parseData reads it to choose which handler
     * message to post.
     */
    private int intRequestFlag = 0;//标志位
    /**
     * intPage starts at 0, and every filter change resets it to 0. onLoadingMore adds one, and the
     * value is sent as the "page" parameter.
     */
    private int intPage = 0;//当前是第几页
    private int intLimit = 10;//一页显示的数量
    /**
     * A value of 0 means no area filter, and sendInfoToServer then leaves "areaId" out of the
     * request. The same holds for intStreetId.
     */
    private int intAreaId = 0;// 区ID
    private int intStreetId = 0;// 街ID
    /**
     * The starting value 0 is the same value that row 0 of the sort list sends.
     */
    private int intOrderBy = 0;// 查询排序方式
    /**
     * This is the clicked row index of listMedical. Row 0 gives 0, which is left out of the
     * request; row 1 gives 1, which is sent as "insurance=1".
     */
    private int intInsurance = 0;// 是否有医保 0表示全部 1表示有

    /**
     * The adapter holds this same list object, so merging into it and calling notifyDataSetChanged
     * updates the rows on screen.
     */
    private ArrayList<HospitalModel> listHosInfos = new ArrayList<>();//用于保存列表的数据
    /**
     * parseData appends each parsed page here. The handler copies it into listHosInfos and then
     * clears it, so it is empty between responses.
     */
    private ArrayList<HospitalModel> listHosInfosTemp = new ArrayList<>();//用于临时保存新加载下来的数据

    // 弹出框口部分
    final ArrayList<String> listSmart = new ArrayList<>();
    final ArrayList<String> listMedical = new ArrayList<>();
    final ArrayList<String> listTitleCategory = new ArrayList<>();
    /**
     * listAreaName[i] and listAreaId[i] describe the same area record from area.json, in file
     * order.
     */
    private ArrayList<String> listAreaName = new ArrayList<>();
    /**
     * mpwArea receives this list object, so the popup's listeners clear and refill it in place
     * instead of replacing it.
     */
    private ArrayList<String> listStreetName = new ArrayList<>();
    /**
     * chooseArea refills this alongside the street names it returns, so listStreetID[i] is the id
     * of street name i.
     */
    private ArrayList<String> listStreetID = new ArrayList<>();
    private ArrayList<String> listAreaId = new ArrayList<>();
    /**
     * This holds every street record from street.json. chooseArea filters it by the "areaname"
     * field.
     */
    private JSONArray jayStreet;

    public static final String AREA_FILENAME = "area.json";
    public static final String STREET_FILENAME = "street.json";
    private String strAreaString = "";
    private String strStreetString = "";
    /**
     * This keeps the name of the last applied street, which the area popup's dismiss listener
     * shows when intStreetId is non-zero.
     */
    private String strStreetNameText = "";

    private Location mLocation = new Location(this);

    // 操作显示布局部分
    private SingleListPopWindow mpwSmart;
    private DoubleListPopWindow mpwArea;
    private SingleListPopWindow mpwChoose;

    private FrameLayout flContentLayout;// 内容显示
    private FrameLayout flSpinnerLayout;// 弹出框显示

    // 加载对象
    private LinearLayout llContentLayout;
    private LinearLayout llFailedLayout;
    private TextView tvNoDataLayout;// 加载没有数据提示层
    private RefreshListView rlvListView;
    private HospitalListAdapter mHospitalListAdapter;

    // 操作显示
    private LinearLayout llSpinnerLayout;// 顶部下拉栏
    private TextView tvArea;
    private ImageView ivArea;
    private TextView tvSmart;
    private ImageView ivSmart;
    private TextView tvChooses;
    private ImageView ivMedical;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hospital_list);

        /*以下函数的顺序不可以改变*/
        setTitleView();
        mLocation.start();
        this.initSmartSpinnerData();
        this.initTitleSpinnerData();
        this.initChooseSpinnerData();

        this.getAreaInfo();// 弹出框需要区域数据，须在init之前
        this.init();
        this.firstRequestData();
        this.startLoading();

    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("医院列表");

        //右侧导航图标
        findViewById(R.id.titleRightImageMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJumpingManager.jumpAnyWay(HospitalListActivity.this, HospitalDistributeActivity.class);
            }
        });
        //右侧搜索图标
        findViewById(R.id.titleRightImageSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJumpingManager.jumpAnyWay(HospitalListActivity.this, SearchActivity.class);
            }
        });
    }

    private void init() {// 所有的初始化放在这个函数

        this.initLayout();
        this.initPopWindow();
        this.initSpArea();

    }

    //初始化智能排序数据
    private void initSmartSpinnerData() {
        listSmart.add("智能排序");
        listSmart.add("距离由近到远");
        listSmart.add("评价由高到低");
    }

    //初始化标签筛选数据
    private void initTitleSpinnerData() {  //暂时无需用到
        listTitleCategory.add("洗牙");
        listTitleCategory.add("种植");
        listTitleCategory.add("正畸");
        listTitleCategory.add("牙周病");
        listTitleCategory.add("拔智齿");
        listTitleCategory.add("修复");
    }

    private void initChooseSpinnerData() {
        listMedical.add("全部");
        listMedical.add("有医保");
    }

    /**
     * Both files hold an object with a "RECORDS" array. Area names and ids are appended in
     * parallel, and the first area's streets become the initial right-hand list. On a
     * JSONException the stack trace is printed and the remaining steps are skipped.
     */
    private void getAreaInfo() {
        this.strAreaString = JsonFileReader.getJson(getApplicationContext(), AREA_FILENAME);
        this.strStreetString = JsonFileReader.getJson(getApplicationContext(), STREET_FILENAME);
        try {
            //apartment string 2 jsonarray
            JSONArray areaArray = new JSONObject(this.strAreaString).getJSONArray("RECORDS");
            for (int i = 0; i < areaArray.length(); i++) {
                this.listAreaName.add(areaArray.getJSONObject(i).getString("name"));
                this.listAreaId.add(areaArray.getJSONObject(i).getString("id"));
            }
            //street string 2 jsonarray
            this.jayStreet = new JSONObject(this.strStreetString).getJSONArray("RECORDS");
            //init list.
            this.listStreetName = this.chooseArea(this.listAreaName.get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every street record and keeps those whose "areaname" equals area. As a side effect it
     * rebuilds listStreetID in the same order, so an area with two matching streets yields two
     * names and listStreetID of size 2.
     */
    private ArrayList<String> chooseArea(String area) {
        ArrayList<String> streetArray = new ArrayList<>();
        this.listStreetID.clear();
        try {
            for (int i = 0; i < this.jayStreet.length(); i++) {
                if (this.jayStreet.getJSONObject(i).getString("areaname").equals(area)) {
                    streetArray.add(this.jayStreet.getJSONObject(i).getString("streetname"));
                    this.listStreetID.add(this.jayStreet.getJSONObject(i).getString("streetId"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return streetArray;
    }

    /**
     * 初始化布局
     */
    public void initLayout() {

        // The content, failed and no-data views are inflated once without a parent. startLoading,
        // showList, loadFailed and noData then swap them in and out of flContentLayout.
        mLayoutInflater = LayoutInflater.from(this);
        flContentLayout = (FrameLayout) findViewById(R.id.fl_content_layout);
        llSpinnerLayout = (LinearLayout) findViewById(R.id.ll_spinner_layout);

        llContentLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.hospital_list_content, null);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);

        flSpinnerLayout = (FrameLayout) findViewById(R.id.sp_choices);
        tvNoDataLayout = (TextView) mLayoutInflater.inflate(R.layout.loading_null, null);

        this.intPicSide = ScreenManager.dp2Px(80);
    }

    /**
     * Sets the starting labels of the three filter bars and keeps their arrow icons, which the
     * popups flip between up and down.
     */
    public void initSpArea() {
        this.tvArea = (TextView) findViewById(R.id.tv_area);
        this.tvArea.setText("全城市");

        this.tvSmart = (TextView) findViewById(R.id.tv_smart);
        this.tvSmart.setText("智能排序");

        this.tvChooses = (TextView) findViewById(R.id.tv_medical);
        this.tvChooses.setText("筛选");

        this.ivArea = (ImageView) findViewById(R.id.iv_area);
        this.ivSmart = (ImageView) findViewById(R.id.iv_smart);
        this.ivMedical = (ImageView) findViewById(R.id.iv_medical);
    }

    //初始化各种栏各种条目
    public void initPopWindow() {

        // Sort popup; a row click applies the new order and reloads from page 0.
        this.mpwSmart = new SingleListPopWindow(getApplicationContext(), this.listSmart);
        // 添加选项1卡片监听事件
        mpwSmart.setOnItemClickListener1(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view, int i, long l) {
                // The old page and order are saved so they can be put back if distance ordering is
                // refused below.
                int oldPage = intPage;
                int oldOrderBy = intOrderBy;
                setIntPage(0);
                // Row 2 sends orderBy 4, not 2. For example, choosing "评价由高到低" puts "orderBy=4"
                // into the request map. Any other row index leaves intOrderBy unchanged.
                switch (i) {
                    case 0:
                        setIntOrderBy(0);
                        break;
                    case 1:
                        setIntOrderBy(1);
                        break;
                    case 2:
                        setIntOrderBy(4);
                        break;
                }
                // Distance ordering needs a location, and a longitude of exactly 0 is taken as no
                // fix; the request and label change are then skipped, and intOrderBy and the page
                // are put back to their earlier values.
                if (intOrderBy == 1 && PersonalModel.getInstance().getDblLongitude() == 0) {
                    setIntOrderBy(oldOrderBy);
                    setIntPage(oldPage);
                    toastInfo("定位错误，请开启GPS重新定位");
                } else {
                    sendInfoToServer(CHOOSE);
                    startLoading();
                    tvSmart.setText(listSmart.get(i));
                }
                mpwSmart.dismiss();
            }
        });

        // Closing the popup, whether by a choice or by tapping outside, restores the arrow and
        // text colour. Passing null with true clears the dimming from both layouts.
        mpwSmart.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivSmart.setImageResource(R.drawable.wash_arrow_down);
                tvSmart.setTextColor(getResources().getColor(R.color.black_level2));
                changeAlpha(null, true);
            }
        });

        // Area popup: the left list holds the areas and the right list holds the streets of the
        // highlighted area.
        this.mpwArea = new DoubleListPopWindow(getApplicationContext(), listAreaName, listStreetName);
        //点击第一个ListView事件
        this.mpwArea.setOnItemClickListener1(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view, int i, long l) {
                //展示右侧的table 分成两个function，一个是设置，一个是返回数组
                listStreetName.clear();
                listStreetName.addAll(chooseArea(listAreaName.get(i)));
                mpwArea.getAdapter1().setSelectedPosition(i);
                mpwArea.getAdapter1().notifyDataSetChanged();

                // The ids are compared as strings through listAreaId.indexOf. If the highlighted
                // area is the one already applied, the applied street stays highlighted.
                // Otherwise, including when intAreaId 0 has no entry and indexOf gives -1, no
                // street is highlighted.
                if (mpwArea.getAdapter1().getSelectedPosition() == listAreaId.indexOf("" + intAreaId))//行政区id
                    mpwArea.getAdapter2().setSelectedPosition(listStreetID.indexOf("" + intStreetId));//把选择街道设置在当前ID
                else
                    mpwArea.getAdapter2().setSelectedPosition(-1);

                mpwArea.getAdapter2().notifyDataSetChanged();
            }
        });

        //点击第2个ListView事件
        this.mpwArea.setOnItemClickListener2(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a street applies both its id and the id of the area now highlighted on
                // the left, then reloads from page 0 with a CHOOSE request.
                strStreetNameText = listStreetName.get(i);
                mpwArea.getAdapter2().setSelectedPosition(i);
                setIntStreetId(Integer.parseInt(listStreetID.get(i)));
                setIntAreaId(Integer.parseInt(listAreaId.get(mpwArea.getAdapter1().getSelectedPosition())));
                setIntPage(0);
                sendInfoToServer(CHOOSE);
                startLoading();
                mpwArea.dismiss();
            }
        });

        // If the user browsed to another area without picking a street, the left highlight and the
        // street list are reset to the applied area and street. This keeps the popup matching the
        // active filter the next time it opens.
        mpwArea.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mpwArea.getAdapter1().getSelectedPosition() != listAreaId.indexOf("" + intAreaId)) {
                    mpwArea.getAdapter1().setSelectedPosition(listAreaId.indexOf("" + intAreaId));
                    listStreetName.clear();
                    listStreetName.addAll(chooseArea(listAreaName.get(mpwArea.getAdapter1().getSelectedPosition())));
                    mpwArea.getAdapter2().setSelectedPosition(listStreetID.indexOf("" + intStreetId));
                }

                ivArea.setImageResource(R.drawable.wash_arrow_down);

                // With no street applied the label shows the applied area's name; otherwise it
                // shows the stored street name.
                if (intStreetId == 0) {
                    tvArea.setText(listAreaName.get(listAreaId.indexOf("" + intAreaId)));
                } else {
                    tvArea.setText(strStreetNameText);
                }
                tvArea.setTextColor(getResources().getColor(R.color.black_level2));
                changeAlpha(null, true);
            }
        });

        // Insurance popup; the clicked row index is stored directly as intInsurance.
        this.mpwChoose = new SingleListPopWindow(getApplicationContext(), listMedical);
        mpwChoose.setOnItemClickListener1(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view, int i, long l) {
                setIntInsurance(i);
                setIntPage(0);
                sendInfoToServer(CHOOSE);
                startLoading();
                tvChooses.setText(listMedical.get(i));
                mpwChoose.dismiss();
            }
        });

        mpwChoose.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivMedical.setImageResource(R.drawable.wash_arrow_down);
                tvChooses.setTextColor(getResources().getColor(R.color.black_level2));
                changeAlpha(null, true);
            }
        });


    }

    /**
     * 加载读取中
     */
    private void startLoading() {
        // The two -1 arguments are ViewGroup.LayoutParams.MATCH_PARENT for width and height.
        // Removing all views first keeps only one state view shown at a time.
        flContentLayout.removeAllViews();
        flContentLayout.addView(ViewLoader.getLoadingView(this), -1, -1);
    }

    /**
     * 显示列表
     */
    public void showList() {
        // Each call looks up the list view again and creates a new adapter over the same
        // listHosInfos. After a filter change the list therefore starts at the top with the merged
        // data.
        flContentLayout.removeAllViews();
        flContentLayout.addView(llContentLayout, -1, -1);
        this.rlvListView = (RefreshListView) llContentLayout.findViewById(R.id.rlv_list_view);

        this.rlvListView.setOnRefreshListener(this);// 下拉刷新和加载更多
        this.rlvListView.setCallback(this);
        this.mHospitalListAdapter = new HospitalListAdapter(this.listHosInfos);// adapter
        rlvListView.setAdapter(mHospitalListAdapter);// 加载适配器
    }

    // 加载失败
    private void loadFailed() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llFailedLayout, -1, -1);
    }

    /**
     * 无数据页面
     */
    private void noData() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(tvNoDataLayout, -1, -1);
    }

    // 再次加载
    public void loadingAgain(View v) {
        // The loading view replaces the failed view while the request runs.
        startLoading();
        // A retry reuses the current filters and starts again from the first page.
        setIntPage(0);
        sendInfoToServer(FIRST_REQUEST);
    }

    /**
     * 刷新列表
     */
    private void updateList() {
        // Used for REFRESH and LOAD_MORE, which keep the existing list view and adapter. The
        // header and footer shown during a pull are hidden once the data is in.
        this.mHospitalListAdapter.notifyDataSetChanged();
        this.rlvListView.hideFooterView();
        this.rlvListView.hideHeaderView();
    }

    /**
     * A page shorter than intLimit (10) is taken as the last one. For example, 7 new items call
     * noMoreData, while exactly 10 keep loading more enabled. The handler calls this before
     * clearing listHosInfosTemp, because the check reads that list's size.
     */
    private void judgeHasMoreData() {
        if (this.listHosInfosTemp.size() < this.intLimit) {
            this.rlvListView.noMoreData();
            this.rlvListView.setHasMoreData(false);
        } else this.rlvListView.setHasMoreData(true);// 设置有数据
    }

    /**
     * 点击
     */
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ll_area_choose:

                mpwArea.showAsDropDown(llSpinnerLayout);
                ivArea.setImageResource(R.drawable.wash_arrow_up);
                tvArea.setTextColor(getResources().getColor(R.color.green));
                this.changeAlpha(getResources().getDrawable(R.drawable.foreground_dark), false);
                break;
            case R.id.ll_smart_choose:

                mpwSmart.showAsDropDown(llSpinnerLayout);
                ivSmart.setImageResource(R.drawable.wash_arrow_up);
                tvSmart.setTextColor(getResources().getColor(R.color.green));
                this.changeAlpha(getResources().getDrawable(R.drawable.foreground_dark), false);
                break;
            case R.id.ll_medical_choose:

                mpwChoose.showAsDropDown(llSpinnerLayout);
                tvChooses.setTextColor(getResources().getColor(R.color.green));
                ivMedical.setImageResource(R.drawable.wash_arrow_up);
                this.changeAlpha(getResources().getDrawable(R.drawable.foreground_dark), false);
                break;

        }
    }

    /**
     * The content area always gets the drawable. flSpinnerLayout gets it only when the flag is
     * true, which the dismiss listeners use with null to clear both.
     */
    public void changeAlpha(Drawable drawable, boolean ifTitleBeCovered) {

        this.flContentLayout.setForeground(drawable);
        if (ifTitleBeCovered)
            this.flSpinnerLayout.setForeground(drawable);
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onDownPullRefresh() {
        // The page reset and request run in an AsyncTask's background thread, and onPostExecute
        // does nothing. Results arrive through onSuccess and reach the UI through the handler.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setIntPage(0);
                sendInfoToServer(REFRESH);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadingMore() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Moves to the next page. The LOAD_MORE response is then appended rather than
                // replacing the list.
                setIntPage(intPage + 1);
                sendInfoToServer(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * 第一次请求
     */
    private void firstRequestData() {
        sendInfoToServer(FIRST_REQUEST);
    }

    @Override
    public void onRefreshListItemClick(int pos) {
        Intent intent = new Intent();
        int hid = this.listHosInfos.get(pos - 1).getIntHospitalId();
        intent.putExtra("intHid", hid);// 传递消息
        PageJumpingManager.jumpAnyWay(this, HospitalDetailActivity.class, intent);
    }

    /**
     * 按当前筛选条件请求医院列表，request用于区分请求类型
     */
    private void sendInfoToServer(int request) {
        // A filter value of 0 is left out, while page, limit, lat and lng are always sent. For
        // example, area 3, street 0, order 4 and insurance 0 on page 0 send page=0, limit=10,
        // areaId=3, orderBy=4, lat and lng.
        this.intRequestFlag = request;
        HashMap<String, String> map = new HashMap<>();
        map.put("page", "" + intPage);
        map.put("limit", "" + intLimit);

        if (intAreaId != 0) {
            map.put("areaId", "" + intAreaId);
        }

        if (intStreetId != 0) {
            map.put("streetId", "" + intStreetId);
        }

        if (intOrderBy != 0) {
            map.put("orderBy", "" + intOrderBy);
        }

        if (intInsurance != 0) {
            map.put("insurance", "" + intInsurance);
        }

        map.put("lat",""+PersonalModel.getInstance().getDblLatitude());
        map.put("lng", "" + PersonalModel.getInstance().getDblLongitude());
        this.mRequestService.request(map, "/user/showClinicList", this);
    }

    /**
     * Only the clinic-list URL is handled. On status 1, each array item becomes a HospitalModel
     * using JSONObject opt defaults, so a missing field gives "", 0, or NaN for "juli". The page
     * is then posted under the stored request kind.
     */
    private void parseData(JSONObject response, String requestUrl) {

        if (requestUrl.equals("/user/showClinicList")) {
            try {

                int iStatus = Integer.parseInt(response.getString("status"));
                switch (iStatus) {
                    case 1:
                        JSONObject jsonObject1;
                        JSONArray dataArray = response.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            jsonObject1 = dataArray.getJSONObject(i);
                            HospitalModel hospital = new HospitalModel();
                            hospital.setStrHospitalName(jsonObject1.optString("name"));
                            hospital.setIntHospitalId(jsonObject1.optInt("hid"));
                            hospital.setStrImageUrl(jsonObject1.optString("filename"));
                            hospital.setStrServiceName("");
                            hospital.setStrAddress(jsonObject1.optString("address"));
                            hospital.setStrGoodAt(jsonObject1.optString("goodAt"));
                            hospital.setDblDistance(jsonObject1.optDouble("juli"));
                            hospital.setIntHospitalScore(jsonObject1.optInt("star"));
                            this.listHosInfosTemp.add(hospital);// 添加这个医院对象进去
                        }
                        this.handler.sendEmptyMessage(this.intRequestFlag);
                        break;
                    // For LOAD_MORE, the empty page is still posted. judgeHasMoreData then sees 0
                    // < 10 and stops further loading, and the rows already shown are kept. Any
                    // other request kind switches to the no-data view.
                    case 1004:
                        if (this.intRequestFlag == LOAD_MORE) {
                            this.handler.sendEmptyMessage(this.intRequestFlag);
                        } else this.handler.sendEmptyMessage(this.QUERY_NULL);
                        break;
                    // Any other status posts no message, so whatever view was showing stays in
                    // place.
                    default:
                        break;
                }

            } catch (JSONException e) {
                // TODO 数据异常：加报错提示
                e.printStackTrace();
                // A malformed response replaces the content with the failed view.
                loadFailed();
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestCode) {
        this.parseData(response, requestCode);
    }

    @Override
    public void onFailed(String request) {
        //TODO 服务器异常：要给提示
        loadFailed();
    }

    public void setIntPage(int intPage) {
        this.intPage = intPage;
    }

    public void setIntInsurance(int intInsurance) {
        this.intInsurance = intInsurance;
    }

    public void setIntAreaId(int intAreaId) {
        this.intAreaId = intAreaId;
    }

    public void setIntStreetId(int intStreetId) {
        this.intStreetId = intStreetId;
    }

    public void setIntOrderBy(int intOrderBy) {
        this.intOrderBy = intOrderBy;
    }

    /* 用于刷新数据的handler */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FIRST_REQUEST://初始化
                    listHosInfos.clear();
                    listHosInfos.addAll(listHosInfosTemp);
                    showList();
                    judgeHasMoreData();
                    listHosInfosTemp.clear();
                    break;
                case REFRESH://下拉刷新
                    listHosInfos.clear();
                    listHosInfos.addAll(listHosInfosTemp);
                    updateList();
                    judgeHasMoreData();
                    listHosInfosTemp.clear();
                    break;
                case LOAD_MORE://加载更多
                    for (int i = 0; i < listHosInfosTemp.size(); i++) {
                        listHosInfos.add(listHosInfosTemp.get(i));
                    }
                    updateList();
                    judgeHasMoreData();
                    listHosInfosTemp.clear();
                    break;
                case CHOOSE://选择完成
                    listHosInfos.clear();
                    listHosInfos.addAll(listHosInfosTemp);
                    showList();
                    judgeHasMoreData();
                    listHosInfosTemp.clear();
                    break;
                case QUERY_NULL:
                    noData();
                    break;
            }
        }
    };

    /**
     * 截取地址
     */
    private String getShortAddress(String address) {
        // Only the text before "#" is used (all of it when there is no "#"), with the city prefix
        // removed. A value that ends in 区 or 县 is returned whole; otherwise the text between the
        // first 区 or 县 and 商圈 (or the end) is returned, so "X区Y商圈#..." gives "Y".
        int end = address.indexOf("#");
        // Only the first 区 is looked at, and 县 only when there is no 区. For example, "A区B区" does
        // not end at its first 区, so the text after it, "B区", is returned.
        String temp = (end == -1 ? address : address.substring(0, end)).replace("北京市", "");
        if (temp.indexOf("区") == temp.length() - 1 || temp.indexOf("县") == temp.length() - 1)
            return temp;
        else if (temp.indexOf("区") != -1) {
            int from = temp.indexOf("区") + 1;
            int to = temp.indexOf("商圈", from);
            return temp.substring(from, to == -1 ? temp.length() : to);
        } else if (temp.indexOf("县") != -1) {
            int from = temp.indexOf("县") + 1;
            int to = temp.indexOf("商圈", from);
            return temp.substring(from, to == -1 ? temp.length() : to);
        } else
            return "";
    }

    /**
     * 查看ViewHolder，以方便查看每个控件有什么
     */
    private final class ViewHolder {
        ImageView ivHosImage;
        TextView tvHosName;
        TextView tvDistance;
        ImageView[] listStars = new ImageView[5];
        TextView tvGoodAt;
        TextView tvAddress;
        TextView tvDistanceUnit;

    }

    /**
     * adapter的构造函数，注意要第一个先录入包含所有的数据，以后更新只要更新这个基本list就OK了
     */
    class HospitalListAdapter extends BaseAdapter {
        private ArrayList<HospitalModel> listHosInfos;

        public HospitalListAdapter(ArrayList<HospitalModel> listHosInfos) {
            this.listHosInfos = listHosInfos;
        }

        @Override
        public int getCount() {
            return this.listHosInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //获取该ViewHolder对象，以方便读取里面的控件
            ViewHolder holder = null;

            //实例化布局，并读取前面定义好的控件和数据
            if (convertView == null) {
                holder = new ViewHolder();

                //用LayoutInflater的方式把布局读取过来
                convertView = mLayoutInflater.inflate(R.layout.hospital_list_layout, null);

                holder.ivHosImage = (ImageView) convertView.findViewById(R.id.iv_hos_image);
                holder.listStars[0] = (ImageView) convertView.findViewById(R.id.iv_star1);
                holder.listStars[1] = (ImageView) convertView.findViewById(R.id.iv_star2);
                holder.listStars[2] = (ImageView) convertView.findViewById(R.id.iv_star3);
                holder.listStars[3] = (ImageView) convertView.findViewById(R.id.iv_star4);
                holder.listStars[4] = (ImageView) convertView.findViewById(R.id.iv_star5);

                holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
                holder.tvGoodAt = (TextView) convertView.findViewById(R.id.tv_goodat);
                holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
                holder.tvHosName = (TextView) convertView.findViewById(R.id.tv_hos_name);
                holder.tvDistanceUnit = (TextView) convertView.findViewById(R.id.tv_distance_unit);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //之后读取数据加载进去
            ImageLoader.getInstance().displayImage
                    (
                            ImageOperator.getRectCropImageUrl(this.listHosInfos.get(position).getStrImageUrl(), ScreenManager.dp2Px(80)),
                            holder.ivHosImage,
                            ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect)
                    );

            // Star i is red when i < score. A score of 3 gives three red and two gray stars;
            // scores of 5 or more give five red stars, and 0 or less give none.
            int scores = this.listHosInfos.get(position).getIntHospitalScore();
            for (int i = 0; i < 5; i++) {
                if (i < scores)
                    holder.listStars[i].setImageResource(R.drawable.redstart);
                else
                    holder.listStars[i].setImageResource(R.drawable.graystar);
            }

            holder.tvHosName.setText(this.listHosInfos.get(position).getStrHospitalName());

            // The comma-separated specialities are shown separated by spaces, with a trailing
            // space, so "a,b" becomes "a b ".
            String goodat = this.listHosInfos.get(position).getStrGoodAt();
            if (goodat.equals(""))
                holder.tvGoodAt.setText("");
            else {
                String[] array = goodat.split(",");
                StringBuilder stringBuilder = new StringBuilder();
                for (String item : array)
                    stringBuilder.append(item + " ");
                holder.tvGoodAt.setText(stringBuilder.toString());
            }

            holder.tvAddress.setText(getShortAddress(this.listHosInfos.get(position).getStrAddress()));
            // Distances above 100 leave both distance fields blank. A NaN distance from a missing
            // "juli" fails the comparison and goes to the formatted branch.
            if (listHosInfos.get(position).getDblDistance() > 100) {
                holder.tvDistance.setText("");
                holder.tvDistanceUnit.setText("");
            } else {
                holder.tvDistance.setText(DateHandler.remain2digit(this.listHosInfos.get(position).getDblDistance()));
                holder.tvDistanceUnit.setText("Km");
            }

            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The TaskManager flag is set to true in onStart and cleared only here, so it stays true
        // while the activity is stopped.
        TaskManager.getInstance().setHospitalListActivityRunning(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setHospitalListActivityRunning(true);
    }
}
