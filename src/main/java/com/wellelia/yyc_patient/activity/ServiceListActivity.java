/*
 * Shows a paged, filterable list of services, with three pop-up windows that set the category, the
 * sort order and the area/street. Each choice resets the page to 0 and requests
 * "/user/showServiceList" again through RequestService. sendInfoToServer records the kind of
 * request in intRequestFlag, and the IRequestRespond callbacks parse the reply into
 * listServiceTemp. parseData then posts intRequestFlag, QUERY_NULL or LOAD_FAILED to the handler,
 * which moves the items into listService, swaps the view shown in flContentLayout and empties the
 * temp list. Pull-to-refresh and load-more arrive from RefreshListView through IPullRefresh, and
 * area and street names and ids come from area.json and street.json as parallel lists.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.graphics.Paint;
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
import com.wellelia.yyc_patient.api.IViewPagerClickListener;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.model.ServiceModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.GetTrafficStats;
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

/**
 * 服务列表
 */
public class ServiceListActivity extends BaseActivity implements IPullRefresh, IViewPagerClickListener, IRefreshListViewItemClick, IRequestRespond {

    /**
     * These codes serve as both request kinds and handler message codes. sendInfoToServer stores
     * one of the first four in intRequestFlag, and parseData sends it back as msg.what so the
     * handler knows whether to replace or append. QUERY_NULL and LOAD_FAILED are only ever sent as
     * messages.
     */
    private final int FIRST_REQUEST = 0;
    private final int REFRESH = 1;
    private final int LOAD_MORE = 2;
    private final int UPDATE_LIST = 3;
    private final int QUERY_NULL = 4;
    private final int LOAD_FAILED = 5;
    /**
     * getAreaInfo passes these names to JsonFileReader.getJson. Each file's JSON must be an object
     * holding a "RECORDS" array.
     */
    public static final String AREA_FILENAME = "area.json";
    public static final String STREET_FILENAME = "street.json";

    /**
     * Set once the ad banner has been attached as the list header, so repeated showList calls
     * (first load and every filter change) do not attach it again.
     */
    private boolean booIsHeaderMore = false;// 列表是否已添加HeaderView
    private RequestService mRequestService = RequestService.getInstance();
    /**
     * Overwritten by every sendInfoToServer call and read back in parseData and in the LOAD_FAILED
     * branch, so it always names the most recently sent request.
     */
    private int intRequestFlag = FIRST_REQUEST;
    /**
     * Zero-based page sent to the server. Every refresh or filter change resets it to 0; load-more
     * raises it by one and lowers it again if that load fails.
     */
    private int intPage = 0;// 当前页
    /**
     * Sent as "limit". judgeHasMoreData compares each reply's size against it: 7 items with a
     * limit of 10 means the last page was reached.
     */
    private int intLimit = 10;// 每页最大条数，默认为10
    /**
     * Holds the clicked position in the category pop-up. It also picks the banner image in
     * initSenseBanner and the caption restored on dismiss.
     */
    private int intCategory = 0;// 服务类型id,默认为0，表示所有类型
    /**
     * 0 leaves areaId out of the request. Otherwise it holds one of listAreaId's values, because
     * the area pop-up finds its position with listAreaId.indexOf.
     */
    private int intAreaId = 0;// 地区ID
    private int intStreetId = 0;// 街道ID
    /**
     * Position in listSmart. It is sent as "orderBy" only when non-zero, so position 0 sends no
     * orderBy parameter.
     */
    private int intOrderBy = 0;// 服务排列方式
    /**
     * listService backs the adapter and holds the rows on screen. listServiceTemp only collects
     * the items of one reply until the handler moves them across and clears it.
     */
    private ArrayList<ServiceModel> listService = new ArrayList<>();
    private ArrayList<ServiceModel> listServiceTemp = new ArrayList<>();
    /**
     * Captions of the sort and category pop-ups. The clicked position becomes intOrderBy or
     * intCategory directly, so the order of entries here fixes the codes that are sent.
     */
    final ArrayList<String> listSmart = new ArrayList<>();
    final ArrayList<String> listChoice = new ArrayList<>();
    /**
     * These are parallel lists. listAreaName[i] and listAreaId[i] describe the same area, and
     * listStreetName[i] and listStreetID[i] the same street of the area listed in the pop-up. Ids
     * stay strings, so lookups compare against ""+intAreaId and ""+intStreetId.
     */
    private ArrayList<String> listAreaName = new ArrayList<>();
    /**
     * Replaced only in getAreaInfo, before initPopWindow hands it to the area pop-up. Later
     * changes use clear and addAll on this same object.
     */
    private ArrayList<String> listStreetName = new ArrayList<>();
    private ArrayList<String> listStreetID = new ArrayList<>();
    private ArrayList<String> listAreaId = new ArrayList<>();
    /**
     * All street records from street.json. chooseArea filters them by area name each time an area
     * is picked.
     */
    private JSONArray jayStreet;
    private TextView spArea;
    private TextView spSmart;
    private TextView spChoice;
    private LinearLayout llSpinnerLayout;
    private SingleListPopWindow mpwSmart, mpwChoose;
    private DoubleListPopWindow mpwArea;
    private LayoutInflater mLayoutInflater;
    private FrameLayout flContentLayout;
    private ImageView ivBanner;
    private ImageView ivAreaArrow, ivSmartArrow, ivChoiceArrow;

    private RefreshListView rlvService;
    private ServiceListAdapter mServiceListAdapter;
    private LinearLayout llFailedLayout;
    private TextView tvNoDataLayout;

    /**
     * strArea and strStreet hold the raw JSON text of the two files. strStreetNameText is the last
     * street picked; it becomes the area caption whenever intStreetId is non-zero.
     */
    private String strArea = "", strStreet = "", strStreetNameText = "";

    private Location mLocation = new Location(this);

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_list);

        setTitleView();
        mLocation.start();

        // Order matters here. The caption lists and area lists must be filled before initPopWindow
        // builds the pop-ups from them, and initInflater must run before initLayout inflates the
        // list, failure and empty views.
        initSmartSpinnerData();
        initChooseSpinnerData();
        getAreaInfo();

        initInflater();
        initPopWindow();
        initSpArea();

        initLayout();// 初始化页面
        // firstRequestData puts the loading view into flContentLayout, so it must come after
        // initLayout.
        firstRequestData();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("服务列表");

        // Both title buttons only open another screen. They change neither the filters nor the
        // list.
        findViewById(R.id.titleRightImageMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJumpingManager.jumpAnyWay(ServiceListActivity.this, HospitalDistributeActivity.class);
            }
        });

        findViewById(R.id.titleRightImageSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJumpingManager.jumpAnyWay(ServiceListActivity.this, SearchActivity.class);
            }
        });
    }

    /**
     * Positions 0–4. The clicked position becomes intOrderBy, so 价格由高到低 is sent as orderBy=2 and
     * 智能排序 sends no orderBy.
     */
    private void initSmartSpinnerData() {
        listSmart.add("智能排序");
        listSmart.add("距离由近到远");
        listSmart.add("价格由高到低");
        listSmart.add("价格由低到高");
        listSmart.add("评价由高到低");
    }

    /**
     * Positions 0–8 are the category codes sent as "category", and they match the cases in
     * initSenseBanner. 所有 is 0.
     */
    private void initChooseSpinnerData() {
        listChoice.add("所有");
        listChoice.add("洗牙");
        listChoice.add("种植");
        listChoice.add("正畸");
        listChoice.add("牙周病");
        listChoice.add("拔智齿");
        listChoice.add("修复");
        listChoice.add("牙齿美白");
        listChoice.add("其他");
    }


    //加载json文件
    private void getAreaInfo() {
        // Each area record needs "name" and "id"; each street record needs "areaname",
        // "streetname" and "streetId". A JSONException is only logged, and any entries added
        // before it stay in the lists. The street list starts with the streets of the area at
        // index 0.
        strArea = JsonFileReader.getJson(getApplicationContext(), AREA_FILENAME);
        strStreet = JsonFileReader.getJson(getApplicationContext(), STREET_FILENAME);
        try {
            JSONObject jsonAll = new JSONObject(strArea);
            JSONArray jayArea = jsonAll.getJSONArray("RECORDS");
            for (int i = 0; i < jayArea.length(); i++) {
                listAreaName.add(jayArea.getJSONObject(i).getString("name"));
                listAreaId.add(jayArea.getJSONObject(i).getString("id"));
            }
            jsonAll = new JSONObject(strStreet);
            jayStreet = jsonAll.getJSONArray("RECORDS");
            listStreetName = chooseArea(listAreaName.get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches streets by area name, not by id. As a side effect it refills listStreetID so that
     * list stays aligned with the returned names, which is why callers must put the result into
     * listStreetName. An area with no streets gives two empty lists.
     */
    private ArrayList<String> chooseArea(String areaName) {
        ArrayList<String> newStreetArray = new ArrayList<>();
        listStreetID.clear();
        try {
            for (int i = 0; i < jayStreet.length(); i++) {
                if (jayStreet.getJSONObject(i).getString("areaname").equals(areaName)) {
                    newStreetArray.add(jayStreet.getJSONObject(i).getString("streetname"));
                    listStreetID.add(jayStreet.getJSONObject(i).getString("streetId"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newStreetArray;
    }

    /**
     * The failure, empty and list views are inflated once with no parent and kept. The state
     * methods swap these same objects in and out of flContentLayout, so one RefreshListView and
     * its header survive every reload.
     */
    public void initLayout() {
        flContentLayout = (FrameLayout) findViewById(R.id.fl_content_layout);
        llSpinnerLayout = (LinearLayout) findViewById(R.id.spinner_layout);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
        tvNoDataLayout = (TextView) mLayoutInflater.inflate(R.layout.loading_null, null);
        rlvService = (RefreshListView) mLayoutInflater.inflate(R.layout.service_list_content, null);
    }

    /**
     * 初始化页面布局加载
     */
    private void initInflater() {
        mLayoutInflater = LayoutInflater.from(this);
    }

    /**
     * Sets the starting captions. The dismiss listeners later replace them with the chosen
     * entries.
     */
    public void initSpArea() {
        spArea = (TextView) findViewById(R.id.tv_area);
        spArea.setText("全城市");

        spSmart = (TextView) findViewById(R.id.tv_smart);
        spSmart.setText("智能排序");

        spChoice = (TextView) findViewById(R.id.tv_choice);
        spChoice.setText("服务类型");

        ivAreaArrow = (ImageView) findViewById(R.id.iv_area_arrow);
        ivSmartArrow = (ImageView) findViewById(R.id.iv_smart_arrow);
        ivChoiceArrow = (ImageView) findViewById(R.id.iv_choice_arrow);
    }

    /**
     * Each pop-up follows the same pattern. The item listener applies the choice, resets the page
     * and sends a new request. The dismiss listener restores the arrow and caption and clears the
     * dark foreground that onClick set when the pop-up opened.
     */
    public void initPopWindow() {
        // 项目标语,选择洗牙、种植……
        mpwChoose = new SingleListPopWindow(getApplicationContext(), listChoice);

        // 选择服务类型后重新请求数据
        mpwChoose.setOnItemClickListener1(new AdapterView.OnItemClickListener() {

            /**
             * Callback method to be invoked when an item in this AdapterView has been clicked.
             * <p/>
             * Implementers can call getItemAtPosition(position) if they need to access the data
             * associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this will be a view provided by the
             *                 adapter)
             * @param position The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position itself is stored as the category code, and the adapter
                // highlight moves to it.
                setIntCategory(position);
                mpwChoose.getmAdapter1().setSelectedPosition(position);
                mpwChoose.getmAdapter1().notifyDataSetChanged();

                // Filter changes restart at page 0 and use UPDATE_LIST, whose handler branch
                // rebuilds the list through showList. startLoading shows the loading view until
                // the reply arrives.
                setIntPage(0);
                sendInfoToServer(UPDATE_LIST);
                startLoading();

                mpwChoose.dismiss();
            }
        });

        // 选择灰色蒙版恢复
        mpwChoose.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs on every close, with or without a pick, so the caption is always rebuilt
                // from intCategory. A close without a pick shows the previous choice again.
                ivChoiceArrow.setImageResource(R.drawable.wash_arrow_down);
                spChoice.setTextColor(getResources().getColor(R.color.black_level2));
                spChoice.setText(listChoice.get(intCategory));

                // null with true clears the foreground of both the content frame and the spinner
                // frame.
                changeAlpha(null, true);
            }
        });

        // 排序方式
        mpwSmart = new SingleListPopWindow(getApplicationContext(), listSmart);
        mpwSmart.setOnItemClickListener1(new AdapterView.OnItemClickListener() {

            /**
             * Callback method to be invoked when an item in this AdapterView has been clicked.
             * <p/>
             * Implementers can call getItemAtPosition(position) if they need to access the data
             * associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this will be a view provided by the
             *                 adapter)
             * @param position The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same flow as the category pick, except the position is stored as intOrderBy.
                setIntPage(0);
                mpwSmart.getmAdapter1().setSelectedPosition(position);
                mpwSmart.getmAdapter1().notifyDataSetChanged();
                setIntOrderBy(position);
                sendInfoToServer(UPDATE_LIST);
                startLoading();
                mpwSmart.dismiss();
            }
        });

        mpwSmart.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                ivSmartArrow.setImageResource(R.drawable.wash_arrow_down);
                spSmart.setText(listSmart.get(intOrderBy));
                spSmart.setTextColor(getResources().getColor(R.color.black_level2));
                changeAlpha(null, true);
            }
        });

        // 选择地区和街道
        mpwArea = new DoubleListPopWindow(getApplicationContext(), listAreaName, listStreetName);

        // 地区
        mpwArea.setOnItemClickListener1(new AdapterView.OnItemClickListener() {

            /**
             * Callback method to be invoked when an item in this AdapterView has been clicked.
             * <p/>
             * Implementers can call getItemAtPosition(position) if they need to access the data
             * associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this will be a view provided by the
             *                 adapter)
             * @param position The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an area only refills the street column. No request is sent, and
                // intAreaId stays unchanged until a street is chosen.
                listStreetName.clear();
                listStreetName.addAll(chooseArea(listAreaName.get(position)));
                mpwArea.getAdapter1().setSelectedPosition(position);
                mpwArea.getAdapter1().notifyDataSetChanged();

                // A street is highlighted only when this area is the one currently filtering, so
                // returning to the active area marks the active street again. Any other area gets
                // -1, meaning no highlight.
                if (mpwArea.getAdapter1().getSelectedPosition() == listAreaId.indexOf("" + intAreaId)){
                    mpwArea.getAdapter2().setSelectedPosition(listStreetID.indexOf("" + intStreetId));
                }else {
                    mpwArea.getAdapter2().setSelectedPosition(-1);
                }
                mpwArea.getAdapter2().notifyDataSetChanged();
            }
        });

        // 街道
        mpwArea.setOnItemClickListener2(new AdapterView.OnItemClickListener() {

            /**
             * Callback method to be invoked when an item in this AdapterView has been clicked.
             * <p>
             * Implementers can call getItemAtPosition(position) if they need to access the data
             * associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this will be a view provided by the
             *                 adapter)
             * @param position The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The caption text is saved here because the dismiss listener shows it whenever
                // intStreetId is non-zero.
                strStreetNameText = listStreetName.get(position);

                mpwArea.getAdapter2().setSelectedPosition(position);

                // Both ids are parsed from their string form. The area id is read through the area
                // column's highlighted position, which is the area whose streets are listed.
                setIntStreetId(Integer.parseInt(listStreetID.get(position)));
                setIntAreaId(Integer.parseInt(listAreaId.get(mpwArea.getAdapter1().getSelectedPosition())));

                setIntPage(0);
                sendInfoToServer(UPDATE_LIST);
                startLoading();

                mpwArea.dismiss();
            }
        });

        // 地区灰色蒙版恢复
        mpwArea.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                // If the user browsed to another area without choosing a street, the area column
                // is put back on the active area and its streets are reloaded, so the next opening
                // shows the current filter.
                if (mpwArea.getAdapter1().getSelectedPosition() != listAreaId.indexOf("" + intAreaId)) {
                    mpwArea.getAdapter1().setSelectedPosition(listAreaId.indexOf("" + intAreaId));
                    listStreetName.clear();
                    listStreetName.addAll(chooseArea(listAreaName.get(mpwArea.getAdapter1().getSelectedPosition())));

                    mpwArea.getAdapter2().setSelectedPosition(listStreetID.indexOf("" + intStreetId));
                }
                ivAreaArrow.setImageResource(R.drawable.wash_arrow_down);

                // With no street chosen the caption is the active area's name; otherwise it is the
                // stored street name.
                if (intStreetId == 0){
                    spArea.setText(listAreaName.get(listAreaId.indexOf("" + intAreaId)));
                }else {
                    spArea.setText(strStreetNameText);
                }

                spArea.setTextColor(getResources().getColor(R.color.black_level2));

                changeAlpha(null, true);
            }
        });
    }

    /**
     * Replaces whatever flContentLayout holds with a new loading view. The sizes -1, -1 are
     * MATCH_PARENT for width and height.
     */
    private void startLoading() {
        // 启动动画刷新
        flContentLayout.removeAllViews();
        flContentLayout.addView(ViewLoader.getLoadingView(this), -1, -1);
    }

    /**
     * 显示列表
     */
    public void showList() {
        // Called for FIRST_REQUEST and UPDATE_LIST replies. It puts the kept RefreshListView back,
        // attaches the banner header only on the first call, binds the banner again because its
        // image depends on intCategory, and creates a new adapter over listService each time.
        flContentLayout.removeAllViews();
        flContentLayout.addView(rlvService, -1, -1);

        LinearLayout llAdBanner = (LinearLayout) mLayoutInflater.inflate(R.layout.service_list_head_ad, null);
        if (!booIsHeaderMore) {
            rlvService.setView(llAdBanner);
            rlvService.initHeaderView();
            booIsHeaderMore = true;
        }

        ivBanner = (ImageView) findViewById(R.id.sense_banner);
        ivBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jump2Sense();
            }
        });
        initSenseBanner();

        // The activity receives refresh and load-more through onDownPullRefresh and onLoadingMore,
        // and row clicks through onRefreshListItemClick.
        rlvService.setOnRefreshListener(this);// 添加监听器，用于执行下拉刷新和加载刷新
        rlvService.setCallback(this);// 添加监听器，用于响应列表的点击事件
        mServiceListAdapter = new ServiceListAdapter(listService);
        rlvService.setAdapter(mServiceListAdapter);
    }

    /**
     * Picks a banner file name from intCategory, whose cases 0–8 follow listChoice; any other
     * value leaves the name empty. ImageOperator builds the URL for the full screen width and a
     * height of 100dp.
     */
    private void initSenseBanner() {
        String imageUrl = "";

        switch (intCategory) {
            case 0 :
                imageUrl = "quanbu_banner.jpg";
                break;
            case 1 :
                imageUrl = "wash_banner.jpg";
                break;
            case 2 :
                imageUrl = "plant_banner.jpg";
                break;
            case 3 :
                imageUrl = "correct_banner.jpg";
                break;
            case 4 :
                imageUrl = "yazhou_banner.jpg";
                break;
            case 5 :
                imageUrl = "zhichi_banner.jpg";
                break;
            case 6 :
                imageUrl = "xiufu_banner.jpg";
                break;
            case 7 :
                imageUrl = "meibai_banner.jpg";
                break;
            case 8 :
                imageUrl = "qita_banner.jpg";
                break;
            default:
                break;
        }

        ImageLoader.getInstance().displayImage(ImageOperator.getRectZoomImageUrl(imageUrl, ScreenManager.getScreenWidth(), ScreenManager.dp2Px(100)), ivBanner, ImageOperator.getDisplayImageOptions(R.drawable.loading_banner_service_list));
    }

    /**
     * 加载失败
     */
    private void loadFailed() {
        // Shown after a failed first request, filter change or refresh. A failed load-more keeps
        // the list and only shows a toast.
        flContentLayout.removeAllViews();
        flContentLayout.addView(llFailedLayout, -1, -1);
    }

    /**
     * 重新加载
     */
    public void loadingAgain(View view) {
        // Has the View parameter of a click handler. The retry keeps the current filters, because
        // firstRequestData resets only the page.
        firstRequestData();
    }

    /**
     * 更新list列表ui，当用户加载更多数据时、刷新后
     */
    private void updateList() {
        // Used after refresh and load-more, when the list view and adapter already exist. It only
        // notifies the adapter and hides both the pull header and the load footer.
        mServiceListAdapter.notifyDataSetChanged();
        rlvService.hideFooterView();
        rlvService.hideHeaderView();
    }

    private void noData() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(tvNoDataLayout, -1, -1);
    }

    /**
     * 判断是否还有更多数据在服务器
     */
    private void judgeHasMoreData() {
        // Must run before listServiceTemp is cleared, because it measures the last reply. A full
        // page (10 of 10) allows another load-more; a short one, say 4, ends paging.
        if (listServiceTemp.size() < intLimit) {
            rlvService.noMoreData();
            rlvService.setHasMoreData(false);
        } else {
            rlvService.setHasMoreData(true);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, which is the
     * thread constructing the activity, so the branches below touch views there. Each list-filling
     * branch moves listServiceTemp into listService and then clears it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // FIRST_REQUEST and UPDATE_LIST replace the list and rebuild the view with
                // showList. REFRESH replaces the list but only updates the existing view.
                case FIRST_REQUEST:
                    // 第一次进入页面产生的请求
                    listService.clear();
                    listService.addAll(listServiceTemp);
                    showList();
                    judgeHasMoreData();
                    listServiceTemp.clear();
                    break;
                case REFRESH:
                    //刷新请求
                    listService.clear();
                    listService.addAll(listServiceTemp);
                    updateList();
                    judgeHasMoreData();
                    listServiceTemp.clear();
                    break;
                case LOAD_MORE:
                    //加载更多请求
                    for (int i = 0; i < listServiceTemp.size(); i++) {
                        listService.add(listServiceTemp.get(i));
                    }
                    updateList();
                    judgeHasMoreData();
                    listServiceTemp.clear();
                    break;
                case UPDATE_LIST:
                    listService.clear();
                    listService.addAll(listServiceTemp);
                    showList();
                    judgeHasMoreData();
                    listServiceTemp.clear();
                    break;
                // A 1004 reply adds nothing to listServiceTemp, so there is nothing to clear.
                case QUERY_NULL:
                    noData();
                    break;
                case LOAD_FAILED:
                    // Undoes the page increase from onLoadingMore, so the next load-more asks for
                    // the same page again. For example, a failed page 3 leaves intPage at 2.
                    if (intRequestFlag == LOAD_MORE) {
                        setIntPage(intPage - 1);
                        rlvService.hideFooterView();
                        toastInfo("加载失败，请检查您的网络是否通畅");
                    } else {
                        loadFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 广告栏和筛选栏的点击事件
     */
    public void onClick(View v) {
        // Each spinner case opens its pop-up below llSpinnerLayout and darkens only the content
        // frame; false keeps the spinner bar uncovered. The ad_viewpager case passes the category
        // caption as "name", whereas jump2Sense passes intCategory.
        switch (v.getId()) {
            case R.id.ad_viewpager:
                Intent intent = new Intent();
                intent.putExtra("name", spChoice.getText().toString().trim());
                PageJumpingManager.jumpAnyWay(ServiceListActivity.this, SenseListActivity.class, intent);
                break;

            case R.id.ll_area_spinner_layout:
                // 显示地区选择弹窗
                mpwArea.showAsDropDown(llSpinnerLayout);

                ivAreaArrow.setImageResource(R.drawable.wash_arrow_up);
                spArea.setTextColor(getResources().getColor(R.color.green));
                changeAlpha(getResources().getDrawable(R.drawable.foreground_dark), false);
                break;

            case R.id.ll_smart_spinner_layout:
                mpwSmart.showAsDropDown(llSpinnerLayout);

                ivSmartArrow.setImageResource(R.drawable.wash_arrow_up);
                spSmart.setTextColor(getResources().getColor(R.color.green));
                changeAlpha(getResources().getDrawable(R.drawable.foreground_dark), false);
                break;

            case R.id.ll_choose_spinner_layout:
                mpwChoose.showAsDropDown(llSpinnerLayout);

                spChoice.setTextColor(getResources().getColor(R.color.green));
                ivChoiceArrow.setImageResource(R.drawable.wash_arrow_up);
                changeAlpha(getResources().getDrawable(R.drawable.foreground_dark), false);
                break;
            default:
                break;
        }
    }

    /**
     * 改变透明度
     */
    public void changeAlpha(Drawable drawable, boolean ifTitleBeCovered) {
        // Looks up both frames on every call. The content frame always gets the drawable; the
        // spinner frame gets it only when ifTitleBeCovered is true. Callers pass a dark drawable
        // with false on open, and null with true on close.
        FrameLayout ln_hospital = (FrameLayout) findViewById(R.id.fl_content_layout);
        FrameLayout ln_spinner = (FrameLayout) findViewById(R.id.fl_spinner_layout);

        ln_hospital.setForeground(drawable);

        if (ifTitleBeCovered) {
            ln_spinner.setForeground(drawable);
        }
    }

    /**
     * 用户多次下拉刷新
     */
    @Override
    public void onDownPullRefresh() {
        // The request is started from doInBackground, so intPage and intRequestFlag are written on
        // a worker thread. The reply still reaches the views through the handler, and
        // onPostExecute has nothing to do.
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
     * 加载长时间动作，用户加载更多
     */
    @Override
    public void onLoadingMore() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The page is raised before sending. The LOAD_FAILED branch lowers it again if
                // this request fails.
                setIntPage(intPage + 1);
                sendInfoToServer(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.execute();
    }

    @Override
    public void onRefreshListItemClick(int position) {
        Intent intent = new Intent();
        // The position is shifted by 2 before indexing listService, so a click at position 2 opens
        // listService.get(0).
        int serviceId = listService.get(position - 2).getIntServiceId();
        intent.putExtra("intServiceId", serviceId);
        PageJumpingManager.jumpAnyWay(ServiceListActivity.this, ServiceDetailActivity.class, intent);
    }

    /**
     * 第一次启动界面的请求。
     */
    private void firstRequestData() {
        // Called on start and by loadingAgain. It keeps the current filters and sends
        // FIRST_REQUEST, whose reply rebuilds the list with showList.
        startLoading();
        setIntPage(0);
        sendInfoToServer(FIRST_REQUEST);
    }

    private void sendInfoToServer(int requestFlag) {
        // The flag is stored before the request goes out, because the reply path reads it. areaId,
        // streetId and orderBy are left out when 0. Example: category 1, page 0, area 3, street 12
        // and default order send category=1, page=0, limit=10, areaId=3, streetId=12, lat and lng.
        intRequestFlag = requestFlag;
        HashMap<String, String> map = new HashMap<>();
        map.put("category", "" + intCategory);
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
        // Coordinates are read from PersonalModel at send time and sent as text.
        map.put("lat", "" + PersonalModel.getInstance().getDblLatitude());
        map.put("lng", "" + PersonalModel.getInstance().getDblLongitude());

        mRequestService.request(map, "/user/showServiceList", this);
    }

    private void parseData(JSONObject jsonResponse, String requestUrl) {
        // Only "/user/showServiceList" replies are handled. Status 1 adds each record to
        // listServiceTemp and posts intRequestFlag. Status 1004 posts LOAD_MORE unchanged, in
        // which case the handler appends nothing and judgeHasMoreData sees 0 < intLimit; otherwise
        // it posts QUERY_NULL. Any other status posts LOAD_FAILED.
        if (requestUrl.equals("/user/showServiceList")) {//首次请求、刷新、加载更多
            try {
                int stateCode = Integer.parseInt(jsonResponse.getString("status"));
                switch (stateCode) {
                    case 1:
                        JSONArray jaServiceList = jsonResponse.getJSONArray("data");
                        for (int i = 0; i < jaServiceList.length(); i++) {
                            JSONObject jsonServiceList = jaServiceList.getJSONObject(i);
                            ServiceModel mServiceInfo = new ServiceModel();
                            // A missing key gives "" or 0, or NaN for "juli", because these fields
                            // use opt methods. Only "filename" uses getString, so a record without
                            // it throws and the catch discards the whole reply.
                            mServiceInfo.setStrServiceName(jsonServiceList.optString("title"));
                            mServiceInfo.setIntCurrentPrice(jsonServiceList.optInt("price"));
                            // The address is shortened by getShortAddress before it is stored.
                            mServiceInfo.setStrAddress(getShortAddress(jsonServiceList.optString("address")));
                            mServiceInfo.setIntHospitalId(jsonServiceList.optInt("hid"));
                            mServiceInfo.setIntServiceId(jsonServiceList.optInt("sid"));
                            mServiceInfo.setDblDistance(jsonServiceList.optDouble("juli"));
                            mServiceInfo.setIntScore(jsonServiceList.optInt("star"));
                            mServiceInfo.setIntCommentCount(jsonServiceList.optInt("comnum"));
                            mServiceInfo.setStrHospitalName(jsonServiceList.optString("name"));
                            mServiceInfo.setStrHospitalImage(jsonServiceList.getString("filename"));
                            mServiceInfo.setIntOrgPrice(jsonServiceList.optInt("originalPrice"));
                            listServiceTemp.add(mServiceInfo);
                        }
                        handler.sendEmptyMessage(intRequestFlag);
                        break;
                    case 1004:
                        if (intRequestFlag == LOAD_MORE) {// 反馈给UI
                            handler.sendEmptyMessage(intRequestFlag);
                        } else {
                            handler.sendEmptyMessage(QUERY_NULL);
                        }
                        break;
                    default:
                        handler.sendEmptyMessage(LOAD_FAILED);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Clearing matters: records parsed before the error would otherwise stay and
                // appear with the next successful reply.
                listServiceTemp.clear();
                handler.sendEmptyMessage(LOAD_FAILED);
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String url) {
        // Runs on whichever thread RequestService calls back on. Views are touched only through
        // the handler.
        parseData(response, url);
    }

    @Override
    public void onFailed(String url) {
        // The url is ignored. The LOAD_FAILED branch decides what to show from intRequestFlag.
        handler.sendEmptyMessage(LOAD_FAILED);
    }

    @Override
    public void onClick(int position) {
        // The page position is ignored, so every banner page opens SenseListActivity for the
        // current category.
        jump2Sense();
    }

    public void setIntPage(int intPage) {
        this.intPage = intPage;
    }

    public void setIntCategory(int intCategory) {
        this.intCategory = intCategory;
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

    @Override
    public void finish(View view) {
        finish();
    }

    public void jump2Sense() {
        Intent intent = new Intent();
        intent.putExtra("intCategory", intCategory);
        PageJumpingManager.jumpAnyWay(ServiceListActivity.this, SenseListActivity.class, intent);
    }

    private String getShortAddress(String address) {
        // An empty address returns "" at once.
        if (address.length() == 0 || address == null) {
            return "";
        }
        // An address without '#' is used whole; otherwise everything from it on is dropped. "北京市" is
        // removed, so "北京市朝阳区望京商圈#..." becomes "朝阳区望京商圈".
        int end = address.indexOf("#");
        address = (end == -1 ? address : address.substring(0, end)).replace("北京市", "");
        // 以“区”或“县”结尾的地址保持不变
        if (address.indexOf("区") != address.length() - 1 && address.indexOf("县") != address.length() - 1) {
            // The part between the first 区 (or 县) and 商圈 is kept. In "朝阳区望京商圈", 区 is at 2 and 商圈
            // at 5, giving substring(3, 5) = "望京". Without 商圈 after the marker, the rest after
            // it is kept. With neither character the address becomes empty.
            if (address.indexOf("区") != -1) {
                // Only the first 区 counts. The test above compared its first index with the last
                // position, so "X区Y区" reaches here: from is 2, there is no 商圈, and the result is
                // "Y区".
                int from = address.indexOf("区") + 1;
                int to = address.indexOf("商圈", from);
                address = address.substring(from, to == -1 ? address.length() : to);
            } else if (address.indexOf("县") != -1) {
                // Reached only when the address has 县 and no 区. When both occur, 区 takes
                // precedence.
                int from = address.indexOf("县") + 1;
                int to = address.indexOf("商圈", from);
                address = address.substring(from, to == -1 ? address.length() : to);
            } else {
                address = "";
            }
        }
        return address;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The TaskManager flag is set on every start and cleared only in onDestroy, so it stays
        // true while the activity is stopped.
        GetTrafficStats.getInstance().start();
        TaskManager.getInstance().setServiceListActivityRunning(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaskManager.getInstance().setServiceListActivityRunning(false);
    }

    /**
     * Holds the same listService object, so handler changes appear after notifyDataSetChanged.
     * getItem and getItemId return null and 0, and clicks are resolved by position in
     * onRefreshListItemClick.
     */
    class ServiceListAdapter extends BaseAdapter {

        private ArrayList<ServiceModel> serviceInfos;
        private LayoutInflater mInflater;

        public ServiceListAdapter(ArrayList<ServiceModel> serviceInfos) {
            this.serviceInfos = serviceInfos;
            mInflater = LayoutInflater.from(ServiceListActivity.this);
        }

        @Override
        public int getCount() {
            return serviceInfos.size();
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
            // Views are looked up once per inflated row and stored as its tag, then reused when a
            // row is recycled. That is why every field below is set on each call.
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.service_list_layout, null);
                viewHolder.ivServiceImage = (ImageView) convertView.findViewById(R.id.iv_ser_image);
                viewHolder.arrStar[0] = (ImageView) convertView.findViewById(R.id.iv_star1);
                viewHolder.arrStar[1] = (ImageView) convertView.findViewById(R.id.iv_star2);
                viewHolder.arrStar[2] = (ImageView) convertView.findViewById(R.id.iv_star3);
                viewHolder.arrStar[3] = (ImageView) convertView.findViewById(R.id.iv_star4);
                viewHolder.arrStar[4] = (ImageView) convertView.findViewById(R.id.iv_star5);
                viewHolder.tvServiceName = (TextView) convertView.findViewById(R.id.tv_hos_name);
                viewHolder.tvOrgPrice = (TextView) convertView.findViewById(R.id.tv_org_price);
                viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
                viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.tv_service_name);
                viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_service_price);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ServiceModel mServiceModel = serviceInfos.get(position);

            if (mServiceModel.getStrHospitalImage() != null) {
                // The thumbnail URL is built by ImageOperator as a crop of 80dp.
                ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(mServiceModel.getStrHospitalImage(), ScreenManager.dp2Px(80)), viewHolder.ivServiceImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
            }

            // Stars with an index below the score are red and the rest gray. A score of 3 gives
            // red, red, red, gray, gray; 5 or more shows all red, and 0 or less none.
            int scores = mServiceModel.getIntScore();
            for (int i = 0; i < 5; i++) {
                if (i < scores) {
                    viewHolder.arrStar[i].setImageResource(R.drawable.redstart);
                } else {
                    viewHolder.arrStar[i].setImageResource(R.drawable.graystar);
                }
            }

            viewHolder.tvServiceName.setText(mServiceModel.getStrHospitalName());
            viewHolder.tvOrgPrice.setText(mServiceModel.getIntOrgPrice() + "");
            // The strike-through flag is OR-ed into the existing paint flags, so setting it again
            // on a recycled row changes nothing.
            viewHolder.tvOrgPrice.getPaint().setFlags(viewHolder.tvOrgPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            double douDistance = mServiceModel.getDblDistance();
            // Distance is shown only when it is below 100. A missing "juli" is NaN, which fails
            // this test, so that row shows the address alone.
            if (douDistance < 100) {
                viewHolder.tvAddress.setText(mServiceModel.getStrAddress() + "   " + DateHandler.remain2digit(douDistance) + "km");
            } else {
                viewHolder.tvAddress.setText(mServiceModel.getStrAddress());
            }
            viewHolder.tvDescription.setText(mServiceModel.getStrServiceName());
            viewHolder.tvPrice.setText(mServiceModel.getIntCurrentPrice() + "");

            return convertView;
        }

        /**
         * arrStar holds the five star views in on-screen order.
         */
        private final class ViewHolder {
            ImageView ivServiceImage;
            ImageView[] arrStar = new ImageView[5];
            TextView tvServiceName;
            TextView tvOrgPrice;
            TextView tvAddress;
            TextView tvDescription;
            TextView tvPrice;
        }

    }

}
