/*
 * Shows a paged list of group-buy offers fetched from "/user/showGroupList", filtered by a
 * category picked in one popup and ordered by an index picked in another. Every query goes through
 * queryGroupList, which builds its parameters from the page, limit, category and order fields, and
 * lets only the reply to the newest request reach parseData. parseData fills listGrouponsTemp and
 * posts a Handler message whose code is the request kind. The handler then copies or appends that
 * staging list into listGroupons, swaps the content frame among the loading, list, failure and
 * empty views, and clears the staging list. Callers must set intPage to 0 before a first request
 * or refresh, and increment it before a load-more.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IPullRefresh;
import com.wellelia.yyc_patient.api.IRefreshListViewItemClick;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.model.GrouponModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myPopWindow.SingleListPopWindow;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼团列表
 */
public class GroupBuyingListActivity extends BaseActivity implements IPullRefresh, IRefreshListViewItemClick, IRequestRespond, View.OnClickListener{

    // 内容部分
    private RefreshListView  rlvListView;
    /**
     * The list, failure and empty views are inflated once in initLayout. Each time, one of them,
     * or the loading view, replaces everything in flContentLayout, so the frame shows a single
     * state at a time.
     */
    private LinearLayout     llFailedLayout;
    private FrameLayout      flContentLayout;
    private LinearLayout     llNoDataLayout;
    private LayoutInflater   mLayoutInflater;
    /**
     * Category popup. Its selected position is a list index, which getCategory turns into the
     * category code sent to the server.
     */
    private SingleListPopWindow mpwChoice;
    /**
     * Ordering popup. Its selected position is stored directly as intOrderBy.
     */
    private SingleListPopWindow mpwSmart;

    // Flag Bit
    private final int FIRST_REQUEST = 0;            // 加载第一页
    /**
     * These values, together with FIRST_REQUEST, are also the Handler message codes. On success
     * parseData posts the request kind, so that kind decides whether the handler replaces or
     * appends rows.
     */
    private final int REFRESH       = 1;            // 下拉刷新
    private final int LOAD_MORE     = 2;            // 上拉加载更多
    private final int UPDATE_LIST   = 3;            // 更新数据
    private final int QUERY_FAILED  = 5;            // 加载失败
    private final int QUERY_NULL    = 6;            // 没有筛选到数据

    // model
    private ArrayList<GrouponModel> listGroupons=new ArrayList<>();
    /**
     * Staging list filled by parseData. The handler moves its rows into listGroupons and then
     * clears it, so just before clearing, its size is the size of the last page received.
     */
    private ArrayList<GrouponModel> listGrouponsTemp=new ArrayList<>();
    /**
     * Rebuilt by every showList call over the shared listGroupons.
     */
    private ListViewAdapter         mListViewAdapter;

    // data
    final ArrayList<String> listSmart=new ArrayList<>();
    final ArrayList<String> listChoice=new ArrayList<>();
    /**
     * Zero-based page index sent as "page".
     */
    private int intPage=0;
    /**
     * Page size sent as "limit". A reply with fewer rows than this ends paging.
     */
    private int intLimit=10;
    /**
     * Server category code, not a list index. Codes run 0 to 3 and 5 to 7.
     */
    private int intCategory=0;
    /**
     * Index into listSmart. The value 0 means no orderBy parameter is sent.
     */
    private int intOrderBy=0;
    /**
     * Set from the reply's own request just before parseData reads it.
     */
    private int intRequestFlag = 0;                     // 请求标识
    /**
     * Incremented on every request; only the reply carrying the latest number is handled.
     */
    private int intRequestSeq = 0;

    // layout
    private LinearLayout ll_choice_layout;
    private LinearLayout ll_smart_layout;

    /**
     * Each arrow turns up while its popup is open and back down when the popup is dismissed.
     */
    private ImageView ivChoiceArrow;
    private ImageView ivSmartArrow;

    private TextView tvChoice;
    private TextView tvSmart;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_buying_list);
        setTitleView();
        initLayout();
        // The order matters here: initLayout must find the label views before initPopWindow sets
        // their text, and both label lists must be filled before the popups are built on them.
        initChooseSpinnerData();
        initSmartSpinnerData();
        initPopWindow();
        // The loading view stays in place until the first reply swaps in the list, empty or
        // failure view.
        startLoading();
        queryGroupList(FIRST_REQUEST);
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("拼团");
        Button btnRight = (Button) findView(R.id.btn_title_right);
        btnRight.setText("拼团介绍");
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the intro page in AdDetailActivity, passing the page address plus the
                // share title, picture and description as extras.
                Intent intent = new Intent();
                intent.putExtra("strWebUrl", Url.getBaseUrl()+"/wx/spellGroupIntroduced");
                intent.putExtra("strShareTitle", "示例口腔拼团流程");
                intent.putExtra("strSharePicUrl", "http://cdn.example/favicon.png");
                intent.putExtra("strShareDes", "邀请好友拼团，享受口腔服务超低价");
                intent.putExtra("strShareUrl",Url.getBaseUrl()+"/wx/spellGroupIntroduced");
                PageJumpingManager.jumpAnyWay(GroupBuyingListActivity.this, AdDetailActivity.class, intent);
            }
        });
    }

    /**
     * 初始化布局
     */
    public void initLayout(){
        mLayoutInflater=LayoutInflater.from(this);
        // Only the list, failure and empty views are inflated detached. All other views come from
        // the activity layout.
        rlvListView=(RefreshListView)mLayoutInflater.inflate(R.layout.group_buying_list_content, null);
        llFailedLayout=(LinearLayout)mLayoutInflater.inflate(R.layout.load_failed, null);
        flContentLayout=(FrameLayout)findViewById(R.id.fl_content_layout);
        llNoDataLayout=(LinearLayout)mLayoutInflater.inflate(R.layout.group_buying_list_null,null);

        ll_choice_layout=(LinearLayout)findViewById(R.id.ll_choice_layout);
        ll_smart_layout=(LinearLayout)findViewById(R.id.ll_smart_layout);
        // Both filter bars are handled by this activity's onClick.
        ll_smart_layout.setOnClickListener(this);
        ll_choice_layout.setOnClickListener(this);

        ivSmartArrow=(ImageView)findViewById(R.id.iv_smart_arrow);
        ivChoiceArrow=(ImageView)findViewById(R.id.iv_choice_arrow);

        tvChoice=(TextView)findViewById(R.id.tv_choice);
        tvSmart=(TextView)findViewById(R.id.tv_smart);
    }
    /**
     * 初始化智能排序筛选条件
     */
    private void initSmartSpinnerData(){
        listSmart.add("综合排序");
        listSmart.add("距离由近到远");
        listSmart.add("价格由高到低");
        listSmart.add("价格由低到高");
        listSmart.add("评价由高到低");
    }

    /**
     * 初始化筛选条件
     */
    private void initChooseSpinnerData(){
        listChoice.add("全部");
        listChoice.add("洗牙");
        listChoice.add("种植");
        listChoice.add("正畸");
        listChoice.add("拔智齿");
        listChoice.add("修复");
        listChoice.add("牙齿美白");
    }

    /**
     * 初始化筛选条件PopWindow
     */
    public void initPopWindow(){
        mpwChoice=new SingleListPopWindow(this,listChoice);
        // Both popups start with position 0 selected and its label shown, which matches the
        // initial intCategory and intOrderBy of 0.
        mpwChoice.getmAdapter1().setSelectedPosition(0);
        tvChoice.setText(listChoice.get(0));
        mpwChoice.setOnItemClickListener1(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Converts the clicked index into a category code, then resets to page 0 and runs
                // a first request, so the list is rebuilt rather than appended.
                setIntCategory(getCategory(i));
                mpwChoice.getmAdapter1().setSelectedPosition(i);
                mpwChoice.getmAdapter1().notifyDataSetChanged();
                setIntPage(0);
                queryGroupList(FIRST_REQUEST);
                startLoading();
                dismissChoicePopWindow();
            }
        });

        mpwChoice.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivChoiceArrow.setImageResource(R.drawable.wash_arrow_down);
                tvChoice.setTextColor(getResources().getColor(R.color.black_level2));
                // The label is rebuilt from intCategory through getIndex, so it shows the applied
                // category. For example, code 5 maps back to index 4.
                tvChoice.setText(listChoice.get(getIndex(intCategory)));
                // Removes the dark mask that onClick set while the popup was open.
                changeAlpha(null);
            }
        });

        mpwSmart=new SingleListPopWindow(this,listSmart);
        tvSmart.setText(listSmart.get(0));
        mpwSmart.getmAdapter1().setSelectedPosition(0);

        mpwSmart.setOnItemClickListener1(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position becomes intOrderBy directly, so picking position 0 drops
                // the orderBy parameter from the next request.
                setIntPage(0);
                mpwSmart.getmAdapter1().setSelectedPosition(i);
                mpwSmart.getmAdapter1().notifyDataSetChanged();
                setIntOrderBy(i);
                queryGroupList(FIRST_REQUEST);
                startLoading();
                dismissSmartPopWindow();
            }
        });

        mpwSmart.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivSmartArrow.setImageResource(R.drawable.wash_arrow_down);
                if (!((intOrderBy==0))){
                    tvSmart.setText(listSmart.get(intOrderBy-1));
                }
                // The label ends up as listSmart.get(intOrderBy), the ordering now applied.
                tvSmart.setTextColor(getResources().getColor(R.color.black_level2));
                tvSmart.setText(listSmart.get(intOrderBy));
                changeAlpha(null);
            }
        });

    }

    /**
     * 根据下标获取类目
     * @param index
     * @return
     */
    private int getCategory(int index){
        int intCategory=0;
        // Code 4 is skipped. Indices 0 to 3 map to themselves and 4 to 6 map to 5 to 7, so index 6
        // gives 7. Any other index falls back to 0.
        switch (index){
            case 0:
                intCategory=0;
                break;
            case 1:
                intCategory=1;
                break;
            case 2:
                intCategory=2;
                break;
            case 3:
                intCategory=3;
                break;
            case 4:
                intCategory=5;
                break;
            case 5:
                intCategory=6;
                break;
            case 6:
                intCategory=7;
                break;
        }
        return intCategory;
    }


    /**
     * 通过类目查找下标
     * @param intCategory
     * @return
     */
    private int getIndex(int intCategory){
        int intIndex=0;
        // Inverse of getCategory, so code 7 gives index 6. Unknown codes, including 4, give index
        // 0.
        switch (intCategory){
            case 0:
                intIndex=0;
                break;
            case 1:
                intIndex=1;
                break;
            case 2:
                intIndex=2;
                break;
            case 3:
                intIndex=3;
                break;
            case 5:
                intIndex=4;
                break;
            case 6:
                intIndex=5;
                break;
            case 7:
                intIndex=6;
                break;
        }
        return intIndex;
    }
    /**
     * 判断是否还有更多数据
     */
    private void judgeHasMoreData() {
        // Must run before listGrouponsTemp is cleared, because its size stands for the last page.
        // With intLimit 10, a page of 7 stops load-more, while a page of exactly 10 allows another
        // request.
        if (listGrouponsTemp.size() < intLimit) {
            // 数量不够则显示已无更多数据提示，并且设置为无更多数据
            rlvListView.noMoreData();
            rlvListView.setHasMoreData(false);
        } else {
            // 还有更多数据
            rlvListView.setHasMoreData(true);
        }
    }

    /**
     * 开始加载
     */
    private void startLoading() {
        // Replaces whatever the frame holds, so any list already shown stays hidden until a reply
        // arrives.
        flContentLayout.removeAllViews();
        flContentLayout.addView(ViewLoader.getLoadingView(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 显示数据列表
     */
    public void showList() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(rlvListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置下拉刷新监听
        rlvListView.setOnRefreshListener(this);
        rlvListView.setCallback(this);
        // A fresh adapter is set over listGroupons, which the handler filled just before calling
        // this.
        mListViewAdapter=new ListViewAdapter(listGroupons);
        rlvListView.setAdapter(mListViewAdapter);
    }

    /**
     * 加载失败
     */
    private void loadFailed() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llFailedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 重新加载按钮监听
        llFailedLayout.findViewById(R.id.btn_loadagain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through firstRequest, so a retry shows the loading view and restarts at
                // page 0 with the current category and ordering.
                loadingAgain();
            }
        });
    }

    /**
     * 暂无数据
     */
    private void noData() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llNoDataLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 首次请求拼团列表
     */
    private void firstRequest(){
        startLoading();
        setIntPage(0);
        queryGroupList(FIRST_REQUEST);
    }

    /**
     * 重新加载
     */
    public void loadingAgain(){
        firstRequest();
    }
    /**
     * 更新数据
     */
    private void updateList() {
        // Used for refresh and load-more, where the list is already on screen. It hides the pull
        // header and the loading footer once the adapter has the new rows.
        mListViewAdapter.notifyDataSetChanged();
        rlvListView.hideFooterView();
        rlvListView.hideHeaderView();
    }


    /**
     * 下拉刷新监听
     */
    @Override
    public void onDownPullRefresh() {
        // The page reset and the request are issued from the task's background thread. Screen
        // changes still happen only in the handler, which is created with the activity and so
        // handles messages on the main thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                setIntPage(0);
                queryGroupList(REFRESH);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();
    }

    /**
     * 上拉加载监听
     */
    @Override
    public void onLoadingMore() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Advances the page before the request, for example from 0 to 1. The handler then
                // appends that page instead of replacing the list.
                setIntPage(intPage+1);
                queryGroupList(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();
    }

    /**
     * 发送网络请求
     */
    private void queryGroupList(final int request){
        // Captured with the request so parseData sends the matching message code for this reply.
        final int seq=++intRequestSeq;
        // Every value is sent as a string. Category, page and limit are always included.
        HashMap<String, String> map = new HashMap<>();
        map.put("category",""+intCategory);
        map.put("page",""+intPage);
        map.put("limit",""+intLimit);
        if(!(intOrderBy==0)) {
            map.put("orderBy", "" + intOrderBy);
        }
        // The current latitude and longitude from PersonalModel go with every request.
        map.put("lat",""+ PersonalModel.getInstance().getDblLatitude());
        map.put("lng",""+PersonalModel.getInstance().getDblLongitude());
        RequestService.getInstance().request(map, "/user/showGroupList", new IRequestRespond() {
            @Override
            public void onSuccess(JSONObject response, String requestUrl) {
                // A reply whose seq is older than intRequestSeq is dropped. For example, if a
                // filter change starts request 3 while request 2 is still pending, the reply to
                // request 2 is ignored, and so are its failures.
                if (seq == intRequestSeq) {
                    intRequestFlag = request;
                    GroupBuyingListActivity.this.onSuccess(response, requestUrl);
                }
            }

            @Override
            public void onFailed(String requestUrl) {
                if (seq == intRequestSeq) {
                    GroupBuyingListActivity.this.onFailed(requestUrl);
                }
            }
        });
    }


    /**
     * 解析数据
     * @param response
     * @param requestUrl
     */
    private void parseData(JSONObject response,String requestUrl){
        int status;
        // Only replies for the group list path are handled. Any other path does nothing.
        if (requestUrl.equals("/user/showGroupList")){
            try {
                status = Integer.parseInt(response.getString("status"));
                // Status 1 carries rows and 1004 means nothing matched. Every other status shows
                // the failure view.
                switch (status){
                    case 1:
                        // Each element becomes a GrouponModel appended to listGrouponsTemp. optInt
                        // and optString give 0 or an empty string for missing keys, and optDouble
                        // gives NaN. getString on "filename" throws instead, which sends the whole
                        // reply to the catch.
                        JSONArray dataArray=response.getJSONArray("data");
                        JSONObject jsonObject1;
                        for (int i=0;i<dataArray.length();i++){
                            jsonObject1=dataArray.getJSONObject(i);
                            GrouponModel grouponInfo=new GrouponModel();
                            grouponInfo.setStrServiceName(jsonObject1.optString("name"));
                            grouponInfo.setIntGroupBuyingPrice(jsonObject1.optInt("price"));
                            grouponInfo.setIntOrgPrice(jsonObject1.optInt("originalPrice"));
                            // The service name is set twice, and the later "title" value is the
                            // one kept.
                            grouponInfo.setStrServiceName(jsonObject1.optString("title"));
                            grouponInfo.setStrHospitalName(jsonObject1.optString("name"));
                            grouponInfo.setIntServiceId(jsonObject1.optInt("sid"));
                            grouponInfo.setIntHospitalId(jsonObject1.optInt("hid"));
                            grouponInfo.setIntMaxCount(jsonObject1.optInt("maxNum"));
                            grouponInfo.setDblDistance(jsonObject1.optDouble("juli"));
                            grouponInfo.setIntOrderedCount(jsonObject1.optInt("comnum"));
                            grouponInfo.setStrHospitalImageUrl(jsonObject1.getString("filename"));
                            listGrouponsTemp.add(grouponInfo);
                        }
                        // Posts the request kind, so the handler knows whether to rebuild, replace
                        // or append.
                        handler.sendEmptyMessage(intRequestFlag);
                        break;
                    case 1004:
                        // An empty first page shows the empty view. An empty refresh or load-more
                        // instead posts its own kind with nothing staged, so refresh empties the
                        // list, load-more adds nothing, and judgeHasMoreData stops paging because
                        // 0 is below intLimit.
                        if (intRequestFlag == FIRST_REQUEST){
                            handler.sendEmptyMessage(QUERY_NULL);
                        }else{
                            handler.sendEmptyMessage(intRequestFlag);
                        }
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_FAILED);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Clears any rows staged before the parse error, so they do not mix into the next
                // reply.
                listGrouponsTemp.clear();
                handler.sendEmptyMessage(QUERY_FAILED);
            }
        }

    }
    /**
     * 改变内容区前景遮罩
     */
    public void changeAlpha(Drawable drawable) {
        // Passing null removes the mask. onClick passes a dark drawable while a popup is open.
        flContentLayout.setForeground(drawable);
    }

    /**
     * 列表点击监听
     * @param pos
     */
    @Override
    public void onRefreshListItemClick(int pos) {
        Intent intent=new Intent();
        // List position pos maps to listGroupons index pos - 1, so pos 1 opens the first offer.
        intent.putExtra("sid",listGroupons.get(pos-1).getIntServiceId());
        PageJumpingManager.jumpAnyWay(this,GroupBuyingDetailActivity.class,intent);
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        // In this class it is reached only through the sequence-checked callback in
        // queryGroupList, after intRequestFlag has been set.
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Any network failure shows the failure view, even during a refresh or load-more while the
        // list is on screen.
        handler.sendEmptyMessage(QUERY_FAILED);
    }

    @Override
    public void onClick(View v) {
        // Highlights the tapped bar, resets the other one, darkens the content and opens the
        // matching popup. That popup's dismiss listener undoes the styling.
        switch (v.getId()){
            case R.id.ll_choice_layout:
                tvSmart.setTextColor(getResources().getColor(R.color.black_level2));
                tvChoice.setTextColor(getResources().getColor(R.color.green));
                ivChoiceArrow.setImageResource(R.drawable.wash_arrow_up);
                ivSmartArrow.setImageResource(R.drawable.wash_arrow_down);
                changeAlpha(getResources().getDrawable(R.drawable.foreground_dark));
                showChoicePopWindow();
                break;
            case R.id.ll_smart_layout:
                tvSmart.setTextColor(getResources().getColor(R.color.green));
                tvChoice.setTextColor(getResources().getColor(R.color.black_level2));
                ivChoiceArrow.setImageResource(R.drawable.wash_arrow_down);
                ivSmartArrow.setImageResource(R.drawable.wash_arrow_up);
                changeAlpha(getResources().getDrawable(R.drawable.foreground_dark));
                showSmartPopWindow();
                break;
        }
    }

    /**
     * Keeps the list it is given rather than a copy, and showList passes listGroupons itself.
     * Handler changes to that list therefore show after notifyDataSetChanged.
     */
    class ListViewAdapter extends BaseAdapter implements View.OnClickListener{
        private ArrayList<GrouponModel> groupons;
        public ListViewAdapter(ArrayList<GrouponModel> group){
            this.groupons=group;
        }
        @Override
        public int getCount() {
            return groupons.size();
        }

        @Override
        public Object getItem(int position) {
            return groupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Each row is inflated once, and its child views are cached in a ViewHolder tag for
            // reuse.
            if (convertView==null){
                viewHolder=new ViewHolder();
                convertView=mLayoutInflater.inflate(R.layout.group_buying_list_layout,null);
                viewHolder.ivHosImage=(ImageView)convertView.findViewById(R.id.iv_image);
                viewHolder.tvName=(TextView)convertView.findViewById(R.id.tv_name);
                viewHolder.tvDistance=(TextView)convertView.findViewById(R.id.tv_distance);
                viewHolder.tvMaxCount=(TextView)convertView.findViewById(R.id.tv_count);
                viewHolder.tvGroupBuyingPrice=(TextView)convertView.findViewById(R.id.tv_group_buying_price);
                viewHolder.tvSingleBuyingPrice=(TextView)convertView.findViewById(R.id.tv_single_buying_price);
                convertView.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder)convertView.getTag();
            }
            GrouponModel grouponModel=groupons.get(position);
            // Loads the hospital image cropped to the screen width minus 20dp, at a height of
            // 150dp.
            ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(grouponModel.getStrHospitalImageUrl(), ScreenManager.getScreenWidth() - ScreenManager.dp2Px(20), ScreenManager.dp2Px(150)), viewHolder.ivHosImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_banner_home));
            viewHolder.tvName.setText(grouponModel.getStrHospitalName()+"  "+grouponModel.getStrServiceName());
            viewHolder.tvGroupBuyingPrice.setText("￥"+grouponModel.getIntGroupBuyingPrice());
            viewHolder.tvSingleBuyingPrice.setText("单人价 "+grouponModel.getIntOrgPrice());
            // The strike-through flag is OR-ed into the paint's existing flags, so it stays set on
            // reused rows.
            viewHolder.tvSingleBuyingPrice.getPaint().setFlags(viewHolder.tvSingleBuyingPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Distances above 100 leave the label blank. Other values are formatted by
            // DateHandler.remain2digit and suffixed with "Km".
            if (grouponModel.getDblDistance() > 100){
                viewHolder.tvDistance.setText("");
            }
            else{
                viewHolder.tvDistance.setText(DateHandler.remain2digit(grouponModel.getDblDistance()) + "Km");
            }
            viewHolder.tvMaxCount.setText(grouponModel.getIntMaxCount()+"人团");

            return convertView;
        }

        @Override
        public void onClick(View v) {

        }
        class ViewHolder{
            ImageView ivHosImage;
            TextView tvName;
            TextView tvDistance;
            TextView tvMaxCount;
            TextView tvGroupBuyingPrice;
            TextView tvSingleBuyingPrice;
        }
    }

    /**
     * 刷新UI
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Each data case copies the staged rows into listGroupons and calls judgeHasMoreData
            // while the staged size still reflects the page. It then clears the staging list so
            // the next reply starts empty.
            switch (msg.what){
                // A first request rebuilds the adapter through showList, because the frame held
                // the loading view.
                case FIRST_REQUEST:
                    listGroupons.clear();
                    listGroupons.addAll(listGrouponsTemp);
                    showList();
                    judgeHasMoreData();
                    listGrouponsTemp.clear();
                    break;
                // A refresh replaces the rows in place without swapping views.
                case REFRESH:
                    listGroupons.clear();
                    listGroupons.addAll(listGrouponsTemp);
                    updateList();
                    judgeHasMoreData();
                    listGrouponsTemp.clear();
                    break;
                // Load-more appends. For example, 10 rows plus a page of 4 gives 14, and that
                // short page ends paging.
                case LOAD_MORE:
                    for (int i=0;i<listGrouponsTemp.size();i++){
                        listGroupons.add(listGrouponsTemp.get(i));
                    }
                    updateList();
                    judgeHasMoreData();
                    listGrouponsTemp.clear();
                    break;
                case UPDATE_LIST:
                    listGroupons.clear();
                    listGroupons.addAll(listGrouponsTemp);
                    showList();
                    judgeHasMoreData();
                    listGrouponsTemp.clear();
                    break;
                // The failure and empty cases replace the whole frame, including a list that was
                // already showing.
                case QUERY_FAILED:
                    loadFailed();
                    break;
                case QUERY_NULL:
                    noData();
                    break;
            }

        }

    };

    /**
     * 设置IntLimit
     * @param intLimit
     */
    public void setIntLimit(int intLimit) {
        // Changes both the "limit" parameter and the end-of-data threshold in judgeHasMoreData.
        this.intLimit = intLimit;
    }

    /**
     * 设置IntPage
     * @param intPage
     */
    public void setIntPage(int intPage) {
        this.intPage = intPage;
    }

    /**
     * 设置intCategory
     * @param intCategory
     */
    public void setIntCategory(int intCategory) {
        this.intCategory = intCategory;
    }

    /**
     * 设置IntOrderBy
     * @param intOrderBy
     */
    public void setIntOrderBy(int intOrderBy) {
        // Expects an index into listSmart, because the dismiss listener uses it as one.
        this.intOrderBy = intOrderBy;
    }

    /**
     * 展示综合排序框
     */
    private void showSmartPopWindow(){
        // Shows the popup below its bar only if it is not open already, so repeated taps do not
        // show it twice.
        if (!mpwSmart.isShowing()){
            mpwSmart.showAsDropDown(ll_smart_layout);
        }
    }

    /**
     * 展示自定义筛选框
     */
    private void showChoicePopWindow(){
        if (!mpwChoice.isShowing()){
            mpwChoice.showAsDropDown(ll_choice_layout);
        }
    }


    /**
     * 隐藏自定义筛选框
     */
    private void dismissChoicePopWindow(){
        // Dismissing fires the popup's dismiss listener, which restores the bar's label, colour,
        // arrow and mask.
        if (mpwChoice.isShowing()){
            mpwChoice.dismiss();
        }
    }

    /**
     * 隐藏综合排序框
     */
    private void dismissSmartPopWindow(){
        if (mpwSmart.isShowing()){
            mpwSmart.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the running flag kept by TaskManager. onStart sets it again, so the flag is true
        // from each start until destroy.
        TaskManager.getInstance().setGroupBuyingListActivityRunning(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setGroupBuyingListActivityRunning(true);
    }
}
