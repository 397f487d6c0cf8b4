/*
 * Shows a paged list of group-buy dental offers fetched from "/user/showGrouponList", filtered by
 * a category popup and ordered by a sort popup. onCreate builds the views and popups, applies any
 * category passed in the Intent, and starts the first query. queryGroupon sends the paging, filter
 * and location parameters. A reply from the newest request goes to parseData, which fills
 * listGrouponsTemp with GrouponModel objects and posts the request type to the Handler. The
 * Handler then replaces or extends listGroupons, swaps the content frame's child view, updates the
 * has-more state and clears the staging list, so each reply must be fully parsed before its
 * message is handled.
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

public class GrouponListActivity extends BaseActivity implements IPullRefresh, IRefreshListViewItemClick, IRequestRespond, View.OnClickListener {
    /**
     * These constants are both the request type passed to queryGroupon and the Message.what values
     * handled by the Handler, so they must stay distinct from one another.
     */
    private final int FIRST_REQUEST = 0;
    private final int REFRESH = 1;
    private final int LOAD_MORE = 2;
    private final int UPDATE_LIST = 3;
    private final int QUERY_FAILED = 05;
    private final int QUERY_NULL = 6;
    //ui
    private LinearLayout llFailedLayout;
    /**
     * Holds the pull-to-refresh list; it is inflated once and re-added to the content frame
     * whenever results are shown.
     */
    private LinearLayout llContent;
    /**
     * Host frame whose single child is swapped among the loading, list, failed and empty views by
     * startLoading, showList, loadFailed and noData.
     */
    private FrameLayout flContentLayout;
    private LinearLayout llNoDataLayout;

    private LayoutInflater mLayoutInflater;
    private RefreshListView rlvListView;
    private ListViewAdapter mListViewAdapter;

    /**
     * Category filter popup and sort-order popup; their row positions index listChoice and
     * listSmart.
     */
    private SingleListPopWindow mpwChoice;
    private SingleListPopWindow mpwSmart;
    private LinearLayout ll_choice_layout;
    private LinearLayout ll_smart_layout;
    private TextView tvChoice;
    private TextView tvSmart;
    private ImageView ivSmartArrow;
    private ImageView ivChoiceArrow;
    //data
    private ArrayList<GrouponModel> listGroupons = new ArrayList<>();
    /**
     * Staging list for the page just parsed; every Handler branch that consumes it clears it
     * afterwards, and judgeHasMoreData reads its size before that clear.
     */
    private ArrayList<GrouponModel> listGrouponsTemp = new ArrayList<>();
    final ArrayList<String> listSmart = new ArrayList<>();
    final ArrayList<String> listChoice = new ArrayList<>();
    private RequestService mRequestService = RequestService.getInstance();
    /**
     * Page index sent to the server: reset to 0 for first loads and refreshes, and incremented by
     * one for each load-more.
     */
    private int intPage = 0;
    private int intLimit = 10;
    private int intCategory = 0;
    /**
     * Sort choice, equal to the selected row in listSmart; 0 means default ordering and is left
     * out of the request.
     */
    private int intOrderBy = 0;
    /**
     * Type of the newest accepted reply, set in the queryGroupon callback and read by parseData to
     * pick the Handler message.
     */
    private int intRequestFlag = 0;
    /**
     * Incremented for every request; a reply is used only if its captured number still equals this
     * value.
     */
    private int intRequestSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupon_hot_list);

        setTitleView();
        initLayout();
        // The option lists must be filled before initPopWindow builds the popups from them, and
        // getBundle must run after initPopWindow because it selects a row in mpwChoice.
        initChooseSpinnerData();
        initSmartSpinnerData();
        initPopWindow();
        getBundle();
        startLoading();
        queryGroupon(FIRST_REQUEST);
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("爱牙团");
        // The two title-bar icons open the hospital map and search screens.
        findViewById(R.id.titleRightImageMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJumpingManager.jumpAnyWay(GrouponListActivity.this, HospitalDistributeActivity.class);
            }
        });
        findViewById(R.id.titleRightImageSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJumpingManager.jumpAnyWay(GrouponListActivity.this, SearchActivity.class);
            }
        });
    }

    private void getBundle() {
        // A caller may preselect a category through the "intCategory" extra; without it the value
        // is 0, the first row.
        int intCategory = getIntent().getIntExtra("intCategory", 0);
        setIntCategory(intCategory);
        // The extra holds a server category, so it is turned back into a popup row before the row
        // is highlighted and its label is shown.
        mpwChoice.getmAdapter1().setSelectedPosition(getIndex(intCategory));
        tvChoice.setText(listChoice.get(getIndex(intCategory)));
    }


    public void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        // Inflated without a parent so the same instance can be attached to and detached from
        // flContentLayout repeatedly.
        llContent = (LinearLayout) mLayoutInflater.inflate(R.layout.groupon_hot_list_content, null);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
        flContentLayout = (FrameLayout) findViewById(R.id.fl_content_layout);
        llNoDataLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.groupon_list_null, null);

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
        // Positions in this list are sent unchanged as orderBy, so their order must match what the
        // server expects.
        listSmart.add("综合排序");
        listSmart.add("距离由近到远");
        listSmart.add("价格由高到低");
        listSmart.add("价格由低到高");
        listSmart.add("评价由高到低");
    }

    private void initChooseSpinnerData() {
        // Positions in this list are turned into server category numbers by getCategory and back
        // by getIndex.
        listChoice.add("全部");
        listChoice.add("洗牙");
        listChoice.add("种植");
        listChoice.add("正畸");
        listChoice.add("拔智齿");
        listChoice.add("修复");
        listChoice.add("牙齿美白");
        listChoice.add("补牙");
        listChoice.add("其他");
    }

    public void initPopWindow() {
        // Row 0 starts selected in each popup, and its label is shown on the bar until a choice is
        // made.
        mpwChoice = new SingleListPopWindow(GrouponListActivity.this, listChoice);
        mpwChoice.getmAdapter1().setSelectedPosition(0);
        tvChoice.setText(listChoice.get(0));
        mpwChoice.setOnItemClickListener1(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a category resets paging to page 0 and runs a first-request load, which
                // replaces the list or shows the empty view.
                setIntCategory(getCategory(i));
                mpwChoice.getmAdapter1().setSelectedPosition(i);
                mpwChoice.getmAdapter1().notifyDataSetChanged();
                setIntPage(0);
                queryGroupon(FIRST_REQUEST);
                startLoading();
                dismissChoicePopWindow();
            }
        });
        mpwChoice.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissal, by a pick or by a tap outside, restores the arrow and text color,
                // relabels the bar from intCategory, and removes the dim overlay added in onClick.
                ivChoiceArrow.setImageResource(R.drawable.wash_arrow_down);
                tvChoice.setTextColor(getResources().getColor(R.color.black_level2));
                tvChoice.setText(listChoice.get(getIndex(intCategory)));
                changeAlpha(null);
            }
        });

        mpwSmart = new SingleListPopWindow(GrouponListActivity.this, listSmart);
        tvSmart.setText(listSmart.get(0));
        mpwSmart.getmAdapter1().setSelectedPosition(0);
        mpwSmart.setOnItemClickListener1(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A new sort order restarts from page 0 and runs a first-request load with the
                // chosen row as orderBy.
                setIntPage(0);
                mpwSmart.getmAdapter1().setSelectedPosition(i);
                mpwSmart.getmAdapter1().notifyDataSetChanged();
                setIntOrderBy(i);
                queryGroupon(FIRST_REQUEST);
                startLoading();
                dismissSmartPopWindow();
            }
        });
        mpwSmart.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The bar label ends up as the listSmart entry at intOrderBy, which is the row
                // last picked.
                ivSmartArrow.setImageResource(R.drawable.wash_arrow_down);
                if (intOrderBy != 0) {
                    tvSmart.setText(listSmart.get(intOrderBy - 1));
                }
                tvSmart.setTextColor(getResources().getColor(R.color.black_level2));
                tvSmart.setText(listSmart.get(intOrderBy));
                changeAlpha(null);
            }
        });
    }

    /**
     * Maps a popup row to a server category. Rows 0 to 3 map to themselves and rows 4 to 8 map to
     * 5 to 9, so category 4 is never produced; for example, row 6 gives category 7.
     */
    private int getCategory(int pos) {
        int intCategory = 0;
        switch (pos) {
            case 0:
                intCategory = 0;
                break;
            case 1:
                intCategory = 1;
                break;
            case 2:
                intCategory = 2;
                break;
            case 3:
                intCategory = 3;
                break;
            case 4:
                intCategory = 5;
                break;
            case 5:
                intCategory = 6;
                break;
            case 6:
                intCategory = 7;
                break;
            case 7:
                intCategory = 8;
                break;
            case 8:
                intCategory = 9;
                break;
        }
        return intCategory;
    }

    /**
     * Inverse of getCategory: for example, category 7 gives row 6. Any value not listed, such as
     * 4, falls back to row 0.
     */
    private int getIndex(int category) {
        int intIndex = 0;
        switch (category) {
            case 0:
                intIndex = 0;
                break;
            case 1:
                intIndex = 1;
                break;
            case 2:
                intIndex = 2;
                break;
            case 3:
                intIndex = 3;
                break;
            case 5:
                intIndex = 4;
                break;
            case 6:
                intIndex = 5;
                break;
            case 7:
                intIndex = 6;
                break;
            case 8:
                intIndex = 7;
                break;
            case 9:
                intIndex = 8;
                break;
        }
        return intIndex;
    }

    /**
     * A page shorter than intLimit is taken as the last one. With limit 10, a reply of 7 items
     * stops load-more, while a reply of exactly 10 allows one more request, which may return 0
     * items.
     */
    private void judgeHasMoreData() {
        if (listGrouponsTemp.size() < intLimit) {
            rlvListView.noMoreData();
            rlvListView.setHasMoreData(false);
        } else {
            rlvListView.setHasMoreData(true);
        }
    }

    private void startLoading() {
        // Removing all children first keeps exactly one state view in the frame.
        flContentLayout.removeAllViews();
        flContentLayout.addView(ViewLoader.getLoadingView(GrouponListActivity.this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public void showList() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The list view and its callbacks are looked up only here, so updateList, the refresh and
        // load-more paths and judgeHasMoreData depend on showList having run once.
        rlvListView = (RefreshListView) llContent.findViewById(R.id.listView);
        rlvListView.setOnRefreshListener(this);
        rlvListView.setCallback(this);
        // The adapter keeps the listGroupons reference itself, so later changes to that list
        // appear after notifyDataSetChanged without a new adapter.
        mListViewAdapter = new ListViewAdapter(listGroupons);
        rlvListView.setAdapter(mListViewAdapter);
    }

    private void loadFailed() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The retry listener is set each time the failed view is shown; retry restarts from page 0
        // through firstRequest.
        llFailedLayout.findViewById(R.id.btn_loadagain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingAgain();
            }
        });
    }

    private void noData() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llNoDataLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void firstRequest() {
        // Shows the spinner and resets paging before the query, so a retry never continues from a
        // later page.
        startLoading();
        setIntPage(0);
        queryGroupon(FIRST_REQUEST);
    }

    public void loadingAgain() {
        firstRequest();
    }

    private void updateList() {
        // Called after listGroupons has been changed; hiding both the header and the footer ends
        // whichever pull gesture started the request.
        mListViewAdapter.notifyDataSetChanged();
        rlvListView.hideFooterView();
        rlvListView.hideHeaderView();
    }

    @Override
    public void onDownPullRefresh() {
        // A pull-down resets paging to page 0 and issues a REFRESH request; the reply is applied
        // through the Handler, so onPostExecute has nothing to do.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setIntPage(0);
                queryGroupon(REFRESH);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    @Override
    public void onLoadingMore() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The page is advanced before the request, so the request asks for the next page.
                // For example, after pages 0 and 1 have loaded, this requests page 2 and the
                // Handler appends it.
                setIntPage(intPage + 1);
                queryGroupon(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    @Override
    public void onRefreshListItemClick(int pos) {
        // pos counts from 1 over listGroupons, so item pos is read at index pos - 1; pos 1 opens
        // the first offer. Its service id and status flag are passed to the detail screen.
        Intent intent = new Intent();
        intent.putExtra("sid", listGroupons.get(pos - 1).getIntServiceId());
        intent.putExtra("flag", listGroupons.get(pos - 1).getIntFlag());
        PageJumpingManager.jumpAnyWay(this, GrouponDetailActivity.class, intent);
    }


    /**
     * Each request captures its type and sequence number. Only the reply to the latest request is
     * handled; it sets intRequestFlag before parseData routes it, and older replies are dropped.
     */
    private void queryGroupon(final int requestType) {
        // The pre-increment gives this request the new maximum number, which the callbacks below
        // compare against the field when the reply arrives.
        final int seq = ++intRequestSeq;
        HashMap<String, String> map = new HashMap<>();
        map.put("category", "" + intCategory);
        map.put("page", intPage + "");
        map.put("limit", intLimit + "");
        // Default ordering (0) is signalled by leaving out orderBy, not by sending 0.
        if (intOrderBy != 0) {
            map.put("orderBy", "" + intOrderBy);
        }
        // The user's stored coordinates are sent so the server can fill in the "juli" distance for
        // each offer.
        map.put("lat", "" + PersonalModel.getInstance().getDblLatitude());
        map.put("lng", "" + PersonalModel.getInstance().getDblLongitude());
        mRequestService.request(map, "/user/showGrouponList", new IRequestRespond() {
            @Override
            public void onSuccess(JSONObject json, String url) {
                // A newer request makes this check fail, so a slow reply can neither overwrite nor
                // append to results from a later filter, sort or refresh.
                if (seq == intRequestSeq) {
                    intRequestFlag = requestType;
                    GrouponListActivity.this.onSuccess(json, url);
                }
            }

            @Override
            public void onFailed(String url) {
                if (seq == intRequestSeq) {
                    GrouponListActivity.this.onFailed(url);
                }
            }
        });
    }

    private void parseData(JSONObject json, String url) {
        // Only replies for the offer-list URL are handled; others are ignored and post no message.
        if (url.equals("/user/showGrouponList")) {
            try {
                // The status arrives as a string and is parsed to an int. Status 1 carries data,
                // 1004 is passed on as the current request type with nothing staged, and any other
                // value shows the failed view.
                int intStatus = Integer.parseInt(json.getString("status"));
                switch (intStatus) {
                    case 1:
                        // Each array element becomes one GrouponModel appended to the staging
                        // list, in server order.
                        JSONArray data = json.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = data.getJSONObject(i);
                            GrouponModel grouponInfo = new GrouponModel();
                            grouponInfo.setStrServiceName(jsonObject.optString("name"));
                            grouponInfo.setIntGroupBuyingPrice(jsonObject.optInt("price"));
                            grouponInfo.setIntOrgPrice(jsonObject.optInt("originalPrice"));
                            String time = jsonObject.optString("endTime");
                            // Only the first ten characters, the yyyy-MM-dd part, are kept to
                            // match the pattern used by DateHandler.isTimePast. A shorter or
                            // missing value is replaced by a fixed early date, so the offer is
                            // marked ended unless it is already full.
                            if (time.length() >= 10) {
                                time = time.substring(0, 10);
                            } else {
                                time = "1977-01-01";
                            }
                            grouponInfo.setStrEndTime(time);
                            // The service name set above is overwritten here from "title", and
                            // "name" is used as the hospital name.
                            grouponInfo.setStrServiceName(jsonObject.optString("title"));
                            grouponInfo.setStrHospitalName(jsonObject.optString("name"));
                            grouponInfo.setIntOrderedOffsetCount(jsonObject.optInt("appointNum"));
                            grouponInfo.setIntServiceId(jsonObject.optInt("sid"));
                            // The coupon badge is shown when "isCoupon" equals
                            // ServiceModel.CAN_USE_COUPON; a missing field reads as 0 through
                            // optInt.
                            grouponInfo.setBooCanUseCoupon((jsonObject.optInt("isCoupon")) == ServiceModel.CAN_USE_COUPON);
                            grouponInfo.setIntHospitalId(jsonObject.optInt("hid"));
                            grouponInfo.setIntMaxCount(jsonObject.optInt("maxNum"));
                            grouponInfo.setDblDistance(jsonObject.optDouble("juli"));
                            grouponInfo.setIntOrderedCount(jsonObject.optInt("completedNum"));
                            //判断已结束还是进行中还是名额已满

                            if ((grouponInfo.getIntMaxCount() - grouponInfo.getIntOrderedCount()) <= 0) {
                                // Flag 2 (full) is checked before flag 1 (ended), so a full offer
                                // shows as full even after its end date. For example, maxNum 20
                                // and completedNum 20 give 0 places left and flag 2.
                                grouponInfo.setIntFlag(2);
                            } else if (DateHandler.isTimePast(grouponInfo.getStrEndTime(), "yyyy-MM-dd")) {
                                grouponInfo.setIntFlag(1);
                            } else {
                                grouponInfo.setIntFlag(0);
                            }

                            // Unlike the optX reads, getString throws when "filename" is absent,
                            // which sends the whole reply to the catch block as a failure.
                            grouponInfo.setStrHospitalImageUrl(jsonObject.getString("filename"));
                            listGrouponsTemp.add(grouponInfo);
                        }
                        // The message is the request type, so the Handler decides whether this
                        // page replaces or extends the list.
                        handler.sendEmptyMessage(intRequestFlag);
                        break;
                    // Nothing is staged here, so a first request shows the empty view, a refresh
                    // empties the list, and load-more appends nothing and then disables further
                    // loading.
                    case 1004:
                        handler.sendEmptyMessage(intRequestFlag);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_FAILED);
                        break;

                }
            } catch (JSONException e) {
                // Items parsed before the bad element are discarded so that none remain staged for
                // a later reply.
                e.printStackTrace();
                listGrouponsTemp.clear();
                handler.sendEmptyMessage(QUERY_FAILED);
            }
        }
    }

    public void changeAlpha(Drawable mDrawable) {
        // Sets the frame's foreground drawable to dim the results while a popup is open; null
        // removes it.
        flContentLayout.setForeground(mDrawable);
    }

    @Override
    public void onSuccess(JSONObject json, String url) {
        // Replies from queryGroupon reach this method only after the sequence check in its
        // callback.
        parseData(json, url);
    }

    @Override
    public void onFailed(String url) {
        // Failures are posted through the Handler, like successes, so the view swap runs on the
        // Handler's thread.
        handler.sendEmptyMessage(QUERY_FAILED);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        // Tapping a filter bar highlights it, resets the other bar, dims the results and opens the
        // matching popup; the dismiss listeners undo the highlight and the dimming.
        switch (view.getId()) {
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

    private void showSmartPopWindow() {
        // The isShowing checks make repeated taps or dismiss calls no-ops.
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

    /**
     * Created during activity construction, so it is bound to the main thread's Looper and all
     * list and view changes from replies run there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Replaces the list contents and rebuilds the list view, the same as a non-empty
                // first request.
                case UPDATE_LIST:
                    listGroupons.clear();
                    listGroupons.addAll(listGrouponsTemp);
                    showList();
                    judgeHasMoreData();
                    listGrouponsTemp.clear();
                    break;
                // Replaces the contents in the existing adapter rather than rebuilding the list,
                // so the list view and its pull state stay in place.
                case REFRESH:
                    listGroupons.clear();
                    listGroupons.addAll(listGrouponsTemp);
                    updateList();
                    judgeHasMoreData();
                    listGrouponsTemp.clear();
                    break;
                // Appends the new page after the existing items; judgeHasMoreData runs before the
                // clear so it sees this page's size.
                case LOAD_MORE:
                    for (int i = 0; i < listGrouponsTemp.size(); i++) {
                        listGroupons.add(listGrouponsTemp.get(i));
                    }
                    updateList();
                    judgeHasMoreData();
                    listGrouponsTemp.clear();
                    break;
                // An empty first page shows the empty view instead of an empty list; for example,
                // status 1004 or a zero-length data array lands here.
                case FIRST_REQUEST:
                    if (listGrouponsTemp.size() == 0) {
                        noData();
                    } else {
                        listGroupons.clear();
                        listGroupons.addAll(listGrouponsTemp);
                        showList();
                        judgeHasMoreData();
                        listGrouponsTemp.clear();
                    }
                    break;
                // Replaces whatever is shown with the retry view; the existing list data is kept.
                case QUERY_FAILED:
                    loadFailed();
                    break;
                case QUERY_NULL:
                    noData();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running flag in TaskManager is set in onStart and cleared only when the activity is
        // destroyed.
        TaskManager.getInstance().setGrouponListActivityRunning(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setGrouponListActivityRunning(true);
    }

    /**
     * Binds listGroupons to rows of groupon_list_layout, using a ViewHolder kept in each row's
     * tag.
     */
    class ListViewAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList<GrouponModel> groupons;

        public ListViewAdapter(ArrayList<GrouponModel> groupons) {
            // Stores the caller's list itself, so the adapter always reflects listGroupons.
            this.groupons = groupons;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New rows are inflated and their child views cached; recycled rows reuse the holder,
            // so everything that varies per item is set again below.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.groupon_list_layout, null);
                viewHolder.ivHosImage = (ImageView) convertView.findViewById(R.id.iv_hospital_image);
                viewHolder.ivHosFlag = (ImageView) convertView.findViewById(R.id.iv_hospital_coupon_flag);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_groupon_name);
                viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_now_price);
                viewHolder.tvOldPrice = (TextView) convertView.findViewById(R.id.tv_org_price);
                // Strike-through is added once when the row is inflated, and recycled rows keep it
                // for the original price.
                viewHolder.tvOldPrice.getPaint().setFlags(viewHolder.tvOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.tvEndTime = (TextView) convertView.findViewById(R.id.tv_end_time);
                viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
                viewHolder.tvAlreadySold = (TextView) convertView.findViewById(R.id.tv_already_sold);
                viewHolder.tvBuyNow = (TextView) convertView.findViewById(R.id.tv_buy_now);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //加载图片
            ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(groupons.get(position).getStrHospitalImageUrl(), ScreenManager.dp2Px(100)), viewHolder.ivHosImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
            // The title joins the hospital name and the service name with two spaces.
            viewHolder.tvName.setText(groupons.get(position).getStrHospitalName() + "  " + groupons.get(position).getStrServiceName());
            viewHolder.tvPrice.setText("￥" + groupons.get(position).getIntGroupBuyingPrice());
            viewHolder.tvOldPrice.setText(groupons.get(position).getIntOrgPrice() + "");
            int intCount = groupons.get(position).getIntOrderedCount();
            // The sold figure adds the server's appointNum offset to completedNum; for example, 12
            // completed plus an offset of 30 shows 42.
            viewHolder.tvAlreadySold.setText("已售： " + (intCount + groupons.get(position).getIntOrderedOffsetCount()));
            // The row's end-time text and button are chosen from the flag set in parseData: 0
            // active, 1 ended, 2 full.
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
            // Distances above 100 are left blank; smaller values are formatted by
            // DateHandler.remain2digit with "Km" appended.
            if (groupons.get(position).getDblDistance() > 100) {
                viewHolder.tvDistance.setText("");
            } else {
                viewHolder.tvDistance.setText(DateHandler.remain2digit(groupons.get(position).getDblDistance()) + "Km");
            }
            // The coupon badge is shown or removed for every row, so a recycled row never keeps
            // the previous item's badge.
            if (groupons.get(position).isBooCanUseCoupon()) {
                viewHolder.ivHosFlag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivHosFlag.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {

        }

        /**
         * Caches the row's child views so getView does not repeat findViewById lookups for
         * recycled rows.
         */
        class ViewHolder {
            ImageView ivHosImage;
            ImageView ivHosFlag;
            TextView tvName;
            TextView tvPrice;
            TextView tvOldPrice;
            TextView tvAlreadySold;
            TextView tvEndTime;
            TextView tvDistance;
            TextView tvBuyNow;
        }
    }
}
