/*
 * Lists group-buy offers page by page and lets the user filter them by category and change their
 * sort order through two drop-down popups, with pull-to-refresh and load-more on the list. Every
 * query goes through queryGroupon, which stamps it with a rising sequence number. The network
 * callback hands the JSON to parseData, which builds GrouponModel objects and posts them to
 * handler, with the request kind as what and the sequence as arg1. The handler drops any message
 * whose sequence is no longer the latest, then replaces or extends listGroupons and switches
 * flContentLayout between the loading, list, failed and no-data views. Filter, sort and page state
 * live in intCategory, intOrderBy and intPage, which are read each time a request is built.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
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
import com.wellelia.yyc_patient.model.GrouponModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.model.ServiceModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myPopWindow.SingleListPopWindow;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrouponHotListActivity extends BaseActivity implements IPullRefresh, IRefreshListViewItemClick, IRequestRespond, View.OnClickListener {
    /**
     * Message codes for handler. The first three are also passed to queryGroupon as the request
     * kind and come back as the message what, so they must stay distinct from QUERY_FAILED and
     * QUERY_NULL.
     */
    private final int FIRST_REQUEST = 0;
    private final int REFRESH = 1;
    private final int LOAD_MORE = 2;
    private final int UPDATE_LIST = 3;
    private final int QUERY_FAILED = 5;
    private final int QUERY_NULL = 6;

    /**
     * Backing list shared by reference with ListViewAdapter, so changing it and calling
     * notifyDataSetChanged is enough to refresh the rows once showList has built the adapter.
     */
    private ArrayList<GrouponModel> listGroupons = new ArrayList<>();
    /**
     * Staging buffer filled from the batch that parseData posts. The handler copies it into
     * listGroupons and then clears it.
     */
    private ArrayList<GrouponModel> listGrouponsTemp = new ArrayList<>();
    /**
     * Labels for the sort popup; an entry's position is the orderBy value sent to the server.
     */
    final ArrayList<String> listSmart = new ArrayList<>();
    /**
     * Labels for the category popup; positions map to category numbers as the item click listener
     * below shows.
     */
    final ArrayList<String> listChoice = new ArrayList<>();
    private RequestService mRequestService = RequestService.getInstance();
    private SingleListPopWindow mpwSmart;
    private SingleListPopWindow mpwChoice;

    private RefreshListView rlvListView;
    private LayoutInflater mLayoutInflater;

    /**
     * Zero-based page index sent with each query. It is reset to 0 on every new filter, sort,
     * retry or pull-down and advanced by one on load-more.
     */
    private int intPage = 0;
    /**
     * Page size; a returned batch smaller than this means the last page was reached.
     */
    private int intLimit = 10;
    private int intCategory = 0;
    private int intOrderBy = 0;
    /**
     * Request kind (FIRST_REQUEST, REFRESH or LOAD_MORE) of the response being parsed. It is set
     * inside the synchronized success callback just before parseData reads it.
     */
    private int intRequestFlag = 0;
    /**
     * Sequence number of the most recent query. It is volatile because pull-down and load-more
     * start queries from AsyncTask threads while handler reads it on the main thread.
     */
    private volatile int intRequestSeq = 0;
    /**
     * Sequence number of the response being parsed, copied into the arg1 of each posted message.
     */
    private int intResponseSeq = 0;

    private LinearLayout llContent;
    private LinearLayout llFailedLayout;
    private FrameLayout flContentLayout;
    private LinearLayout llNoDataLayout;
    //--下拉菜单相关控件--//
    private LinearLayout ll_smart_layout;
    private LinearLayout ll_choice_layout;
    private ImageView ivSmartArrow;
    private ImageView ivChoiceArrow;
    private TextView tvChoice;
    private TextView tvSmart;
    private ListViewAdapter mListViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of these calls matters: initLayout must run before initPopWindow, which writes
        // to tvChoice and tvSmart, and both label lists must be filled before the popups are built
        // from them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupon_hot_list);

        setTitleView();
        initLayout();
        initChooseSpinnerData();
        initSmartSpinnerData();
        initPopWindow();

        // Shows the loading view first, then asks for the first page as FIRST_REQUEST so that the
        // reply goes through showList.
        startLoading();
        queryGroupon(0);
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("全部热门");

        findViewById(R.id.titleRightImageMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 地图
                PageJumpingManager.jumpAnyWay(GrouponHotListActivity.this, HospitalDistributeActivity.class);
            }
        });

        findViewById(R.id.titleRightImageSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 搜索
                PageJumpingManager.jumpAnyWay(GrouponHotListActivity.this, SearchActivity.class);
            }
        });

    }

    public void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        // These three layouts are inflated once and reused; each state change swaps one of them
        // into flContentLayout instead of inflating it again.
        llContent = (LinearLayout) mLayoutInflater.inflate(R.layout.groupon_hot_list_content, null);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
        flContentLayout = (FrameLayout) findViewById(R.id.fl_content_layout);

        llNoDataLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.groupon_list_null, null); // 暂无筛选内容

        ll_choice_layout = (LinearLayout) findViewById(R.id.ll_choice_layout);
        ll_smart_layout = (LinearLayout) findViewById(R.id.ll_smart_layout);
        ll_smart_layout.setOnClickListener(this);
        ll_choice_layout.setOnClickListener(this);
        ivSmartArrow = (ImageView) findViewById(R.id.iv_smart_arrow);
        ivChoiceArrow = (ImageView) findViewById(R.id.iv_choice_arrow);
        tvChoice = (TextView) findViewById(R.id.tv_choice);
        tvSmart = (TextView) findViewById(R.id.tv_smart);
    }


    private void initSmartSpinnerData() {
        listSmart.add("综合排序");
        listSmart.add("距离由近到远");
        listSmart.add("价格由高到低");
        listSmart.add("价格由低到高");
        listSmart.add("评价由高到低");
    }

    private void initChooseSpinnerData() {
        listChoice.add("全部");
        listChoice.add("洗牙");
        listChoice.add("种植");
        listChoice.add("修复");
        listChoice.add("牙齿美白");
    }

    public void initPopWindow() {
        mpwChoice = new SingleListPopWindow(this, listChoice);
        mpwChoice.getmAdapter1().setSelectedPosition(0);
        tvChoice.setText(listChoice.get(0));

        mpwChoice.setOnItemClickListener1(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // 前三项的分类号与位置相同，其余位置对应的分类号偏移 3
                if (i < 3) {
                    setIntCategory(i);
                } else {
                    // For example, position 3 sends category 6 and position 4 sends category 7;
                    // the dismiss listener subtracts 3 again to find the label.
                    setIntCategory(i + 3);
                }
                mpwChoice.getmAdapter1().setSelectedPosition(i);
                mpwChoice.getmAdapter1().notifyDataSetChanged();
                // A filter change restarts from page 0 as FIRST_REQUEST, because startLoading
                // removes the list and only the FIRST_REQUEST path rebuilds it through showList.
                setIntPage(0);
                queryGroupon(0);
                startLoading();
                dismissChoicePopWindow();
            }
        });
        mpwChoice.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivChoiceArrow.setImageResource(R.drawable.wash_arrow_down);
                tvChoice.setTextColor(getResources().getColor(R.color.black_level2));
                // Reverses the category mapping to pick the label: category 7 gives position 4,
                // and category 2 stays at position 2.
                if ((intCategory < 3)) {
                    tvChoice.setText(listChoice.get(intCategory));
                } else {
                    tvChoice.setText(listChoice.get(intCategory - 3));
                }
                // Removes the dark overlay that onClick put over the content while the popup was
                // open.
                changeAlpha(null);
            }
        });

        mpwSmart = new SingleListPopWindow(this, listSmart);
        tvSmart.setText(listSmart.get(0));
        mpwSmart.getmAdapter1().setSelectedPosition(0);
        mpwSmart.setOnItemClickListener1(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A sort change also resets to page 0 and goes through FIRST_REQUEST; the chosen
                // position is stored unchanged as intOrderBy.
                setIntPage(0);
                mpwSmart.getmAdapter1().setSelectedPosition(i);
                mpwSmart.getmAdapter1().notifyDataSetChanged();
                setIntOrderBy(i);
                queryGroupon(0);
                startLoading();
                dismissSmartPopWindow();
            }
        });
        mpwSmart.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivSmartArrow.setImageResource(R.drawable.wash_arrow_down);
                if (intOrderBy != 0) {
                    tvSmart.setText(listSmart.get(intOrderBy - 1));
                }
                // The label ends as the entry at position intOrderBy, so it matches the sort order
                // in effect.
                tvSmart.setTextColor(getResources().getColor(R.color.black_level2));
                tvSmart.setText(listSmart.get(intOrderBy));
                changeAlpha(null);
            }
        });
    }

    /**
     * Must run before listGrouponsTemp is cleared, because it judges the batch just received. With
     * intLimit 10, a batch of 7 marks the end of the data and a batch of 10 keeps load-more
     * enabled.
     */
    private void judgeHasMoreData() {
        if (listGrouponsTemp.size() < intLimit) {
            rlvListView.noMoreData();
            rlvListView.setHasMoreData(false);
        } else {
            rlvListView.setHasMoreData(true);
        }
    }

    /**
     * Replaces whatever state view is showing with the loading view. This detaches the list view,
     * which is why a filter change needs a full showList afterwards.
     */
    private void startLoading() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(ViewLoader.getLoadingView(this), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Reattaches the content layout and builds a fresh adapter over listGroupons. rlvListView and
     * mListViewAdapter are first assigned here, so updateList and judgeHasMoreData depend on this
     * method having run.
     */
    public void showList() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llContent, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rlvListView = (RefreshListView) llContent.findViewById(R.id.listView);
        rlvListView.setOnRefreshListener(this);
        rlvListView.setCallback(this);
        mListViewAdapter = new ListViewAdapter(listGroupons);
        rlvListView.setAdapter(mListViewAdapter);
    }

    private void loadFailed() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llFailedLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The listener is set each time the failed view is shown; a retry restarts from page 0
        // with the loading view.
        llFailedLayout.findViewById(R.id.btn_loadagain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingAgain();
            }
        });
    }

    private void noData() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llNoDataLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Resets paging and issues a FIRST_REQUEST so that the reply rebuilds the list view.
     */
    private void firstRequest() {
        startLoading();
        setIntPage(0);

        queryGroupon(0);
    }

    public void loadingAgain() {
        firstRequest();
    }


    // 处理数据
    Handler handler = new Handler() {
        // Runs on the main thread, so every change to listGroupons and the views happens here
        // rather than on the network or AsyncTask threads.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops replies to superseded queries. If a category change issued sequence 5 and a
            // sort change then issued 6, the late reply tagged 5 is ignored.
            if (msg.arg1 != intRequestSeq) {
                return;
            }
            // Failure and no-data messages carry no object, so the staging list is refilled only
            // for data replies.
            if (msg.obj != null) {
                listGrouponsTemp.clear();
                listGrouponsTemp.addAll((ArrayList<GrouponModel>) msg.obj);
            }
            switch (msg.what) {
                // First page for new filters: the rows are replaced and the list view is rebuilt,
                // since startLoading removed it.
                case FIRST_REQUEST:
                    listGroupons.clear();
                    listGroupons.addAll(listGrouponsTemp);
                    showList();
                    judgeHasMoreData();
                    listGrouponsTemp.clear();
                    break;
                // Pull-down: the list view is still attached, so the rows are replaced in place
                // and the header is hidden.
                case REFRESH:
                    listGroupons.clear();
                    listGroupons.addAll(listGrouponsTemp);
                    updateList();
                    judgeHasMoreData();
                    listGrouponsTemp.clear();
                    break;
                // Load-more appends the new page after the existing rows. An empty batch appends
                // nothing, and judgeHasMoreData then ends paging.
                case LOAD_MORE:
                    for (int i = 0; i < listGrouponsTemp.size(); i++) {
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
                // The failed and no-data views replace the list, so the next successful query must
                // be a FIRST_REQUEST to bring the list back.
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
     * Hides both the pull-down header and the load-more footer after either kind of update. It
     * needs showList to have created the adapter and the list view.
     */
    private void updateList() {
        mListViewAdapter.notifyDataSetChanged();
        rlvListView.hideFooterView();
        rlvListView.hideHeaderView();
    }

    @Override
    public void onDownPullRefresh() {
        // The query is started from a background thread; its results still reach the views only
        // through handler.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setIntPage(0);
                queryGroupon(1);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.execute();
    }

    @Override
    public void onLoadingMore() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Advances the page before the request is built, so the query asks for the next
                // page under the current filter and sort. For example, after pages 0 and 1 have
                // loaded, the next call requests page 2.
                setIntPage(intPage + 1);
                queryGroupon(2);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.execute();
    }


    @Override
    public void onRefreshListItemClick(int pos) {
        Intent intent = new Intent();
        intent.putExtra("sid", listGroupons.get(pos - 1).getIntServiceId());
        intent.putExtra("flag", listGroupons.get(pos - 1).getIntFlag());
        PageJumpingManager.jumpAnyWay(this, GrouponDetailActivity.class, intent);
    }


    class ListViewAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<GrouponModel> groupons;

        /**
         * Keeps a reference to the given list rather than a copy, so changes to listGroupons
         * appear after notifyDataSetChanged.
         */
        public ListViewAdapter(ArrayList<GrouponModel> currentInfos) {
            groupons = currentInfos;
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
            ViewHolder viewHolder = null;
            // On first use a row is inflated and its views are cached in a ViewHolder; recycled
            // rows reuse the holder stored in the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.groupon_list_layout, null);
                viewHolder.ivHosImage = (ImageView) convertView.findViewById(R.id.iv_hospital_image);
                viewHolder.ivHosFlag = (ImageView) convertView.findViewById(R.id.iv_hospital_coupon_flag);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_groupon_name);
                viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_now_price);
                viewHolder.tvOldPrice = (TextView) convertView.findViewById(R.id.tv_org_price);
                // The strike-through is added to the paint once, when the row is inflated, and
                // recycled rows keep it.
                viewHolder.tvOldPrice.getPaint().setFlags(viewHolder.tvOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.tvEndTime = (TextView) convertView.findViewById(R.id.tv_end_time);
                viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
                viewHolder.tvAlreadySold = (TextView) convertView.findViewById(R.id.tv_already_sold);
                viewHolder.tvBuyNow = (TextView) convertView.findViewById(R.id.tv_buy_now);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(groupons.get(position).getStrHospitalImageUrl(), ScreenManager.dp2Px(100)), viewHolder.ivHosImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
            viewHolder.tvName.setText(groupons.get(position).getStrHospitalName() + "  " + groupons.get(position).getStrServiceName());
            viewHolder.tvPrice.setText("￥" + groupons.get(position).getIntGroupBuyingPrice());
            viewHolder.tvOldPrice.setText(groupons.get(position).getIntOrgPrice() + "");
            // The sold count shown is completedNum plus appointNum from the server; for example,
            // 12 completed and 30 offset shows 42.
            int alreadySold = groupons.get(position).getIntOrderedCount();
            viewHolder.tvAlreadySold.setText("已售： " + (alreadySold + groupons.get(position).getIntOrderedOffsetCount()));

            // The flag values come from parseData: 0 is open, 1 is past its end date and 2 is
            // full.
            switch (groupons.get(position).getIntFlag()) {
                case 0:
                    viewHolder.tvEndTime.setText("结束时间：" + groupons.get(position).getStrEndTime());
                    viewHolder.tvBuyNow.setText("马上团");
                    viewHolder.tvBuyNow.setBackgroundColor(getResources().getColor(R.color.orange_light));
                    break;
                case 1:
                    viewHolder.tvEndTime.setText("已结束");
                    viewHolder.tvBuyNow.setBackgroundColor(getResources().getColor(R.color.black_level4));
                    viewHolder.tvBuyNow.setText("已结束");
                    break;
                case 2:
                    viewHolder.tvEndTime.setText("结束时间：" + groupons.get(position).getStrEndTime());
                    viewHolder.tvBuyNow.setBackgroundColor(getResources().getColor(R.color.black_level4));
                    viewHolder.tvBuyNow.setClickable(false);
                    viewHolder.tvBuyNow.setText("名额已满");
                    break;
            }
            // Distances above 100 are left blank; otherwise the value is formatted by
            // DateHandler.remain2digit and followed by Km.
            if (groupons.get(position).getDblDistance() > 100) {
                viewHolder.tvDistance.setText("");
            } else {
                viewHolder.tvDistance.setText(DateHandler.remain2digit(groupons.get(position).getDblDistance()) + "Km");
            }
            // The coupon badge is shown only for offers that the server marks as coupon-eligible.
            if (groupons.get(position).isBooCanUseCoupon()) {
                viewHolder.ivHosFlag.setVisibility(View.VISIBLE);
            } else
                viewHolder.ivHosFlag.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public void onClick(View v) {
        }

        class ViewHolder {
            ImageView ivHosImage;
            ImageView ivHosFlag;
            TextView tvName, tvPrice, tvOldPrice, tvEndTime, tvDistance, tvAlreadySold;
            TextView tvBuyNow;
        }

    }

    /**
     * request is the kind that comes back in the reply message: 0 for the first page, 1 for
     * pull-down and 2 for load-more. The query uses the filter, sort and page values current at
     * the time of the call.
     */
    private void queryGroupon(final int request) {
        final int seq;
        // The increment happens under the activity lock because this method runs on AsyncTask
        // threads as well as the main thread. The local seq then ties this request's reply to its
        // own number.
        synchronized (this) {
            seq = ++intRequestSeq;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("category", "" + intCategory);
        map.put("page", "" + intPage);
        map.put("limit", "" + intLimit);
        map.put("isShow", "1");
        // Position 0 of the sort list is the default order, so no orderBy parameter is sent for
        // it.
        if (intOrderBy != 0)
            map.put("orderBy", "" + intOrderBy);
        map.put("lat", "" + PersonalModel.getInstance().getDblLatitude());
        map.put("lng", "" + PersonalModel.getInstance().getDblLongitude());
        mRequestService.request(map, "/user/showGrouponList", new IRequestRespond() {
            @Override
            public void onSuccess(JSONObject response, String requestUrl) {
                // Holding the lock keeps intRequestFlag and intResponseSeq paired with this
                // response while parseData reads them, even if another reply arrives at the same
                // time.
                synchronized (GrouponHotListActivity.this) {
                    intRequestFlag = request;
                    intResponseSeq = seq;
                    parseData(response, requestUrl);
                }
            }

            @Override
            public void onFailed(String requestUrl) {
                // Failures are tagged with this query's seq, so the failure of a superseded query
                // does not replace the current view.
                handler.sendMessage(handler.obtainMessage(QUERY_FAILED, seq, 0));
            }
        });
    }

    private void parseData(JSONObject response, String requestUrl) {
        // Only replies for the group-buy list URL are parsed; for any other URL nothing is posted.
        boolean FLAG = requestUrl.equals("/user/showGrouponList");
        try {
            if (FLAG) {
                // The status arrives as a string and is parsed to an int before the switch.
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    // Status 1 carries the page of offers in data. Each entry becomes a
                    // GrouponModel in a fresh batch, and the batch is posted as one message, so
                    // the handler never sees a partial page.
                    case 1:
                        JSONArray jsonArrayGroupon = response.getJSONArray("data");
                        ArrayList<GrouponModel> batch = new ArrayList<>();
                        for (int i = 0; i < jsonArrayGroupon.length(); i++) {
                            JSONObject jo1 = jsonArrayGroupon.getJSONObject(i);
                            GrouponModel grouponInfo = new GrouponModel();
                            grouponInfo.setStrHospitalName(jo1.optString("name"));
                            grouponInfo.setIntGroupBuyingPrice(jo1.optInt("price"));
                            grouponInfo.setIntOrgPrice(jo1.optInt("originalPrice"));
                            String strEndTime = jo1.optString("endTime");
                            // Only the yyyy-MM-dd part of the end time is kept, both for display
                            // and for the expiry check. A shorter value is replaced by a fixed
                            // fallback date in the same format.
                            if (strEndTime.length() >= 10)
                                strEndTime = strEndTime.substring(0, 10);
                            else
                                strEndTime = "1977-01-01";
                            grouponInfo.setStrEndTime(strEndTime);
                            grouponInfo.setBooCanUseCoupon(jo1.optInt("isCoupon") == ServiceModel.CAN_USE_COUPON);
                            grouponInfo.setStrServiceName(jo1.optString("title"));
                            grouponInfo.setIntServiceId(jo1.optInt("sid"));
                            grouponInfo.setIntOrderedOffsetCount(jo1.optInt("appointNum"));
                            grouponInfo.setIntHospitalId(jo1.optInt("hid"));
                            grouponInfo.setIntMaxCount(jo1.optInt("maxNum"));
                            grouponInfo.setDblDistance(jo1.optDouble("juli"));
                            grouponInfo.setIntOrderedCount(jo1.optInt("completedNum"));
                            // Full takes priority over expired: with maxNum 20 and completedNum 20
                            // the offer gets flag 2 even if its end date has not passed. Only
                            // completedNum counts here, not appointNum.
                            if (grouponInfo.getIntMaxCount() - grouponInfo.getIntOrderedCount() <= 0) {
                                grouponInfo.setIntFlag(2);
                            } else {
                                if (DateHandler.isTimePast(grouponInfo.getStrEndTime(), "yyyy-MM-dd")) {
                                    grouponInfo.setIntFlag(1);
                                } else
                                    grouponInfo.setIntFlag(0);
                            }
                            // Unlike the other fields, filename is read with getString, so an
                            // entry without it throws JSONException and the whole page is reported
                            // as failed.
                            grouponInfo.setStrHospitalImageUrl(jo1.getString("filename"));
                            batch.add(grouponInfo);
                        }
                        handler.sendMessage(handler.obtainMessage(intRequestFlag, intResponseSeq, 0, batch));
                        break;
                    // Status 1004 means no results. On a first request the no-data view is shown.
                    // On pull-down or load-more an empty batch is posted instead, which empties
                    // the list on refresh, leaves it unchanged on load-more, and in both cases
                    // stops further paging.
                    case 1004:
                        if (intRequestFlag == 0) {
                            handler.sendMessage(handler.obtainMessage(QUERY_NULL, intResponseSeq, 0));
                        } else
                            handler.sendMessage(handler.obtainMessage(intRequestFlag, intResponseSeq, 0, new ArrayList<GrouponModel>()));
                        break;
                    // Any other status is treated as a failure.
                    default:
                        handler.sendMessage(handler.obtainMessage(QUERY_FAILED, intResponseSeq, 0));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.sendMessage(handler.obtainMessage(QUERY_FAILED, intResponseSeq, 0));
        }
    }

    /**
     * Sets the overlay drawn over the content frame; null removes it.
     */
    public void changeAlpha(Drawable drawable) {
        flContentLayout.setForeground(drawable);
    }

    /**
     * Parses using the request kind and sequence last stored by the success callback in
     * queryGroupon.
     */
    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        handler.sendEmptyMessage(QUERY_FAILED);
    }

    /**
     * Opening either popup resets the other control to its idle colour and down arrow, highlights
     * the tapped control and darkens the content; the matching dismiss listener undoes this.
     * getDrawable(int) on a Context needs API 21, hence the target annotation.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_choice_layout:
                tvSmart.setTextColor(getResources().getColor(R.color.black_level2));
                tvChoice.setTextColor(getResources().getColor(R.color.green));
                ivChoiceArrow.setImageResource(R.drawable.wash_arrow_up);
                ivSmartArrow.setImageResource(R.drawable.wash_arrow_down);
                changeAlpha(getDrawable(R.drawable.foreground_dark));
                showChoicePopWindow();
                break;
            case R.id.ll_smart_layout:
                tvSmart.setTextColor(getResources().getColor(R.color.green));
                tvChoice.setTextColor(getResources().getColor(R.color.black_level2));
                ivChoiceArrow.setImageResource(R.drawable.wash_arrow_down);
                ivSmartArrow.setImageResource(R.drawable.wash_arrow_up);
                changeAlpha(getDrawable(R.drawable.foreground_dark));
                showSmartPopWindow();
                break;
        }
    }

    /**
     * Setters for the query parameters; a new value takes effect on the next queryGroupon call.
     */
    public void setIntLimit(int intLimit) {
        this.intLimit = intLimit;
    }

    public void setIntPage(int intPage) {
        this.intPage = intPage;
    }

    public void setIntCategory(int intCategory) {
        this.intCategory = intCategory;
    }

    public void setIntOrderBy(int intOrderBy) {
        this.intOrderBy = intOrderBy;
    }

    /**
     * The show and dismiss helpers check isShowing first, so repeated taps neither reopen an open
     * popup nor dismiss a closed one.
     */
    private void showSmartPopWindow() {
        if (!mpwSmart.isShowing()) {
            mpwSmart.showAsDropDown(ll_smart_layout);
        }
    }

    private void showChoicePopWindow() {
        if (!mpwChoice.isShowing()) {
            mpwChoice.showAsDropDown(ll_choice_layout);
        }
    }

    private void dismissChoicePopWindow() {
        if (mpwChoice.isShowing()) {
            mpwChoice.dismiss();
        }
    }

    private void dismissSmartPopWindow() {
        if (mpwSmart.isShowing()) {
            mpwSmart.dismiss();
        }
    }
}
