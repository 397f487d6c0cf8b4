/*
 * Shows the user's score, daily sign-in state and a paged two-column list of goods, driven by four
 * server requests whose replies all return through onSuccess or onFailed. parseData turns each
 * reply into shared fields (intScore, listGoodsTemp, strJDWebUrl, sign-in data in PersonalModel)
 * and sends a message code; the handler then updates the views. Startup runs in a fixed order:
 * queryScore first, then on success firstRequest loads page 0, and only that first page swaps the
 * loading view for the list and its header. Pull-down refresh and load-more reuse the same list
 * request, told apart by intRequestFlag.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IPullRefresh;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.GoodModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreShopActivity extends BaseActivity implements View.OnClickListener, IRequestRespond, IPullRefresh {
    private LayoutInflater mLayoutInflater;

    private LinearLayout llContentLayout;

    private LinearLayout llFailedLayout;

    private Dialog dlgLoadingDialog;

    private RefreshListView rlvContent;

    /**
     * These three values are also the handler message codes for a finished list request, because
     * parseData sends intRequestFlag itself as the message; they must stay distinct from the codes
     * 3 to 10 below.
     */
    private final int FIRST_REQUEST = 0;
    private final int REFRESH = 1;
    private final int LOAD_MORE = 2;

    private LinearLayout llScoreSign;

    private TextView tvSignCount;

    private TextView tvSignCountLeft;

    private TextView tvSignCountRight;

    private ImageView ivSignImage;

    private TextView tvScore;

    private final int QUERY_SCORE_SUCCESS = 3;

    private final int QUERY_SCORE_FAILED = 4;

    private final int QUERY_GOOD_FAILED = 5;

    private final int SIGH_SUCCESS = 6;

    private final int SIGH_REPEAT = 7;

    private final int SIGH_FAILED = 8;

    private final int GET_JD_URL_SUCCESS = 9;

    private final int GET_JD_URL_FAILED = 10;

    /**
     * Created anew in each showContent call; updateList assumes it exists, so REFRESH and
     * LOAD_MORE only work after FIRST_REQUEST has shown the list.
     */
    private GoodListAdapter mGoodListAdapter;

    /**
     * Backing list handed to the adapter by reference, so edits made here show up after
     * notifyDataSetChanged without a new adapter.
     */
    private ArrayList<GoodModel> listGoods = new ArrayList<GoodModel>();

    /**
     * One-page buffer filled by parseData and merged into listGoods by the handler, which clears
     * it after judgeHasMoreData has read its size.
     */
    private ArrayList<GoodModel> listGoodsTemp = new ArrayList<GoodModel>();

    private RequestService mRequestService = RequestService.getInstance();

    /**
     * Zero-based page index sent as "page"; onLoadingMore raises it before the request, and a
     * failed load-more lowers it again.
     */
    private int intPage = 0;

    /**
     * Page size sent as "limit" and also the threshold judgeHasMoreData uses to decide whether
     * another page may exist.
     */
    private int intLimit = 10;

    /**
     * Records which of FIRST_REQUEST, REFRESH or LOAD_MORE started the current list request, so
     * the reply is routed to the matching handler branch and a failure is treated the right way.
     */
    private int intRequestFlag = 0;

    private String strJDWebUrl;

    /**
     * Score from the last successful score query; it is written into PersonalModel only when the
     * first page of goods arrives.
     */
    private int intScore;

    /**
     * Every view change caused by a reply happens here, after parseData or onFailed has stored the
     * data and sent one of the codes defined above.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FIRST_REQUEST:
                    // A first load or a refresh replaces the whole list with the new page, while
                    // LOAD_MORE below appends to it.
                    listGoods.clear();
                    listGoods.addAll(listGoodsTemp);
                    showContent();
                    savePersonalInfo();
                    EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.INTEGRAL_CHANGED));
                    // Must run before listGoodsTemp.clear(), since it reads the size of the page
                    // just received.
                    judgeHasMoreData();
                    listGoodsTemp.clear();
                    break;
                case REFRESH:
                    listGoods.clear();
                    listGoods.addAll(listGoodsTemp);
                    updateList();
                    judgeHasMoreData();
                    listGoodsTemp.clear();
                    break;
                case LOAD_MORE:
                    for (int i = 0; i < listGoodsTemp.size(); i++) {
                        listGoods.add(listGoodsTemp.get(i));
                    }
                    updateList();
                    judgeHasMoreData();
                    listGoodsTemp.clear();
                    break;
                case QUERY_SCORE_SUCCESS:
                    EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.INTEGRAL_CHANGED));
                    // A score success always reloads the goods from page 0, so a sign-in, which
                    // queries the score again, also rebuilds the list behind a loading view.
                    firstRequest();
                    break;
                case QUERY_SCORE_FAILED:
                    loadFailed();
                    if (tvScore != null) {
                        tvScore.setText("0");
                    }
                    break;
                case QUERY_GOOD_FAILED:
                    // Only a failed first load replaces the screen with the failure layout; a
                    // failed refresh or load-more keeps the current list and just closes its
                    // header or footer.
                    if (intRequestFlag == FIRST_REQUEST) {
                        loadFailed();
                    } else {
                        if (intRequestFlag == LOAD_MORE) {
                            // Undoes the page step made in onLoadingMore: at page 2 a load-more
                            // asks for page 3, and if that fails the page goes back to 2 so the
                            // next attempt asks for page 3 again.
                            setIntPage(intPage - 1);
                        }
                        rlvContent.hideHeaderView();
                        rlvContent.hideFooterView();
                    }
                    break;
                case SIGH_SUCCESS:
                    dismissLoadingDialog();
                    // Shows the same signed-in look that initHeadView uses when the last sign date
                    // is today, with the day count parseData just stored.
                    ivSignImage.setImageResource(R.drawable.sign_disabled);
                    tvSignCountLeft.setText("连续签到");
                    tvSignCount.setVisibility(View.VISIBLE);
                    tvSignCount.setText(PersonalModel.getInstance().getIntSignDay() + "");
                    tvSignCountRight.setVisibility(View.VISIBLE);
                    toastInfo("签到成功");
                    // Queries the score again after sign-in, which also leads to a full reload
                    // through QUERY_SCORE_SUCCESS.
                    queryScore();
                    EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.SIGN_SUCCESS));
                    break;
                case SIGH_REPEAT:
                    dismissLoadingDialog();
                    toastInfo("您已经签到");
                    break;
                case SIGH_FAILED:
                    dismissLoadingDialog();
                    toastInfo("签到失败");
                    break;
                case GET_JD_URL_SUCCESS:
                    dismissLoadingDialog();
                    Intent intent = new Intent();
                    // strJDWebUrl was set by parseData just before this message was sent.
                    intent.putExtra("strWebUrl", strJDWebUrl);
                    PageJumpingManager.jumpAnyWay(ScoreShopActivity.this, AdDetailActivity.class, intent);
                    break;
                case GET_JD_URL_FAILED:
                    dismissLoadingDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the loading dialog and layouts must exist before startLoading adds the
        // loading view and queryScore starts the request chain.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.score_shop);
        this.setTitleView();
        initLoadingDialog();
        initLayout();
        startLoading();
        queryScore();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("积分商城");
        Button btnRightButton = (Button) findViewById(R.id.btn_title_right);
        btnRightButton.setText("积分规则");
        btnRightButton.setVisibility(View.VISIBLE);
        btnRightButton.setOnClickListener(this);
    }

    private void initLoadingDialog() {
        this.dlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * Copies the queried score into PersonalModel and saves it to the cache, so other screens
     * reading PersonalModel see the same value.
     */
    private void savePersonalInfo() {
        PersonalModel.getInstance().setIntScore(intScore);
        PersonalInfoHandler.savePersonalInfoInCache(getApplicationContext());
    }

    private void initLayout() {
        this.mLayoutInflater = LayoutInflater.from(this);
        // The list and the failure layout are inflated once and swapped in and out of
        // llContentLayout by startLoading, showContent and loadFailed.
        this.rlvContent = (RefreshListView) mLayoutInflater.inflate(R.layout.score_shop_content, null);
        this.llContentLayout = (LinearLayout) this.findViewById(R.id.ll_content_layout);
        this.llFailedLayout = (LinearLayout) this.mLayoutInflater.inflate(R.layout.load_failed, null);
    }

    /**
     * Builds the list header holding the score, the sign-in button and the other header entries,
     * and keeps references to its text and image views for later updates; those fields stay null
     * until the first page of goods has been shown.
     */
    public LinearLayout initHeadView() {
        LinearLayout llHeadView = (LinearLayout) this.mLayoutInflater.inflate(R.layout.score_shop_list_head, null);
        this.tvScore = (TextView) llHeadView.findViewById(R.id.tv_score);
        this.tvSignCount = (TextView) llHeadView.findViewById(R.id.tv_sign_count);
        this.tvSignCountLeft = (TextView) llHeadView.findViewById(R.id.tv_sign_count_left);
        this.tvSignCountRight = (TextView) llHeadView.findViewById(R.id.tv_sign_count_right);
        llHeadView.findViewById(R.id.ll_scores_detail).setOnClickListener(this);
        llHeadView.findViewById(R.id.ll_exchange_records).setOnClickListener(this);
        this.llScoreSign = (LinearLayout) llHeadView.findViewById(R.id.ll_scores_sign);
        this.llScoreSign.setOnClickListener(this);
        this.ivSignImage = (ImageView) llHeadView.findViewById(R.id.iv_sign_image);
        // The sign-in look is chosen from the stored last sign date, so a user who signed in
        // earlier today sees the disabled icon and the consecutive-day count.
        if (DateHandler.isToday(PersonalModel.getInstance().getStrLastSignDate())) {
            this.ivSignImage.setImageResource(R.drawable.sign_disabled);
            this.tvSignCountLeft.setText("连续签到");
            tvSignCount.setVisibility(View.VISIBLE);
            this.tvSignCount.setText(PersonalModel.getInstance().getIntSignDay() + "");
            this.tvSignCountRight.setVisibility(View.VISIBLE);
        } else {
            this.ivSignImage.setImageResource(R.drawable.sign_enabled);
        }
        llHeadView.findViewById(R.id.rl_jd_exchange).setOnClickListener(this);
        return llHeadView;
    }

    private void startLoading() {
        this.llContentLayout.removeAllViews();
        this.llContentLayout.addView(ViewLoader.getLoadingView(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void showContent() {
        this.llContentLayout.removeAllViews();
        this.llContentLayout.addView(rlvContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Adds the score header only while the list holds exactly one header view, so later calls
        // to showContent after a reload do not stack a second copy.
        if (rlvContent.getHeaderViewsCount() == 1) {
            rlvContent.addHeaderView(initHeadView());
        }
        // A new adapter on the same listGoods list is set on every first load; the refresh
        // listener is set again too.
        mGoodListAdapter = new GoodListAdapter(listGoods);
        rlvContent.setAdapter(mGoodListAdapter);
        rlvContent.setOnRefreshListener(this);
    }

    private void loadFailed() {
        this.llContentLayout.removeAllViews();
        this.llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Takes a View so it can serve as a click handler; it restarts the whole chain from the score
     * query, not just the goods request.
     */
    public void loadingAgain(View view) {
        this.startLoading();
        queryScore();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_right:
                PageJumpingManager.jumpAnyWay(ScoreShopActivity.this, ScoreRuleActivity.class);
                break;
            case R.id.rl_jd_exchange:
                showLoadingDialog();
                exchangeBean();
                break;
            case R.id.ll_scores_detail:
                PageJumpingManager.jumpByJudgeLoginState(ScoreShopActivity.this, ScoreDetailActivity.class);
                break;
            case R.id.ll_exchange_records:
                PageJumpingManager.jumpByJudgeLoginState(ScoreShopActivity.this, ExchangeListActivity.class);
                break;
            case R.id.ll_scores_sign:
                signInLocal();
                break;
        }
    }

    private void signInLocal() {
        // Checks the stored last sign date first, so a second tap on the same day shows a message
        // without contacting the server.
        if (DateHandler.isToday(PersonalModel.getInstance().getStrLastSignDate())) {
            toastInfo("您今天已经签到");
        } else {
            showLoadingDialog();
            signInService();
        }
    }

    private void dismissLoadingDialog() {
        if (this.dlgLoadingDialog.isShowing()) {
            this.dlgLoadingDialog.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (!this.dlgLoadingDialog.isShowing()) {
            this.dlgLoadingDialog.show();
        }
    }

    /**
     * A page shorter than intLimit means the end was reached: with limit 10, a page of 7 turns
     * load-more off, while a page of exactly 10 leaves it on and the next, possibly empty, page
     * settles it.
     */
    private void judgeHasMoreData() {
        if (this.listGoodsTemp.size() < this.intLimit) {
            this.rlvContent.noMoreData();
            this.rlvContent.setHasMoreData(false);
        } else {
            this.rlvContent.setHasMoreData(true);
        }
    }

    /**
     * Closes both the pull-down header and the load-more footer, since the same method ends either
     * kind of request.
     */
    private void updateList() {
        this.mGoodListAdapter.notifyDataSetChanged();
        this.rlvContent.hideFooterView();
        this.rlvContent.hideHeaderView();
    }

    private void signInService() {
        HashMap<String, String> map = new HashMap<String, String>();
        mRequestService.request(map, "/user/checkIn", this);
    }

    private void queryScore() {
        HashMap<String, String> map = new HashMap<String, String>();
        mRequestService.request(map, "/user/inquireIntegral", this);
    }

    /**
     * Stores the flag before the request is sent so parseData and the handler can tell which kind
     * of load the reply belongs to.
     */
    private void queryGoodList(int intRequestFlag) {
        this.intRequestFlag = intRequestFlag;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", getIntPage() + "");
        map.put("limit", getIntLimit() + "");
        mRequestService.request(map, "/user/showShopList", this);
    }

    /**
     * Sends the user id; the reply carries a web address that the handler opens in
     * AdDetailActivity.
     */
    private void exchangeBean() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", PersonalModel.getInstance().getIntUserId() + "");
        mRequestService.request(map, "/integral/urlEncrypt", this);
    }

    /**
     * Resets to page 0 and shows the loading view again, so any content already on screen is
     * hidden until the new first page arrives.
     */
    private void firstRequest() {
        setIntPage(0);
        startLoading();
        queryGoodList(0);
    }

    /**
     * Each branch stores what the reply holds and then sends exactly one message code; a
     * JSONException sends that request's failure code, like onFailed does.
     */
    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/inquireIntegral")) {
            try {
                int intStateCode = Integer.parseInt(response.getString("status"));
                switch (intStateCode) {
                    case 1:
                        // The score is read from the "integral" field of the "data" object; optInt
                        // gives 0 if the field is absent.
                        intScore = response.getJSONObject("data").optInt("integral");
                        handler.sendEmptyMessage(QUERY_SCORE_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_SCORE_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_SCORE_FAILED);
            }
        } else if (requestUrl.equals("/user/showShopList")) {
            try {
                int intStateCode = Integer.parseInt(response.getString("status"));
                switch (intStateCode) {
                    case 1:
                        // Clears the buffer first so only this page's goods are merged by the
                        // handler.
                        listGoodsTemp.clear();
                        JSONArray jayGood = response.optJSONArray("data");
                        for (int i = 0; i < jayGood.length(); i++) {
                            JSONObject jobGood = jayGood.optJSONObject(i);
                            GoodModel goodModel = new GoodModel();
                            goodModel.setIntGoodId(jobGood.optInt("shop_id"));
                            goodModel.setIntGoodType(jobGood.optInt("shop_type"));
                            goodModel.setIntGoodPrice(jobGood.optInt("integral"));
                            goodModel.setStrGoodImg(jobGood.optString("filename"));
                            goodModel.setStrGoodName(jobGood.optString("name"));
                            listGoodsTemp.add(goodModel);
                        }
                        handler.sendEmptyMessage(this.intRequestFlag);
                        break;
                    // Status 1004 still completes the request under its original flag without
                    // reading any goods, so the handler works with the buffer as the last handler
                    // pass left it, normally empty, which marks the list as having no more data.
                    case 1004:
                        handler.sendEmptyMessage(this.intRequestFlag);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_GOOD_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_GOOD_FAILED);
            }
        } else if (requestUrl.equals("/user/checkIn")) {
            try {
                int intStateCode = Integer.parseInt(response.getString("status"));
                switch (intStateCode) {
                    case 1:
                        // The consecutive-day count defaults to 0 and the last sign date is
                        // converted from UTC to local time, so DateHandler.isToday can later
                        // compare it with today.
                        PersonalModel.getInstance().setIntSignDay(response.getJSONObject("data").optInt("alldays", 0));
                        PersonalModel.getInstance().setStrLastSignDate(DateHandler.UTC2Local(response.getJSONObject("data").optString("lastCheckinTime", ""), true));
                        handler.sendEmptyMessage(SIGH_SUCCESS);
                        break;
                    // Status 1012 is treated as a sign-in already made, shown with its own message
                    // instead of the failure message.
                    case 1012:
                        handler.sendEmptyMessage(SIGH_REPEAT);
                        break;
                    default:
                        handler.sendEmptyMessage(SIGH_FAILED);
                        break;
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(SIGH_FAILED);
                e.printStackTrace();
            }
        } else if (requestUrl.equals("/integral/urlEncrypt")) {
            try {
                int intStateCode = Integer.parseInt(response.getString("status"));
                switch (intStateCode) {
                    case 1:
                        // The address is read from the top-level "jdUrl" field, not from a "data"
                        // object as in the other replies.
                        strJDWebUrl = response.optString("jdUrl");
                        handler.sendEmptyMessage(GET_JD_URL_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(GET_JD_URL_FAILED);
                        break;
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(GET_JD_URL_FAILED);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    /**
     * Maps each request path to the same failure code its parseData branch uses, so network errors
     * and bad replies end in the same view state.
     */
    @Override
    public void onFailed(String requestUrl) {
        if (requestUrl.equals("/user/inquireIntegral")) {
            handler.sendEmptyMessage(QUERY_SCORE_FAILED);
        } else if (requestUrl.equals("/user/checkIn")) {
            handler.sendEmptyMessage(SIGH_FAILED);
        } else if (requestUrl.equals("/user/showShopList")) {
            handler.sendEmptyMessage(QUERY_GOOD_FAILED);
        } else if (requestUrl.equals("/integral/urlEncrypt")) {
            handler.sendEmptyMessage(GET_JD_URL_FAILED);
        }
    }

    @Override
    public void onDownPullRefresh() {
        // The request is started from doInBackground after resetting to page 0; onPostExecute does
        // nothing because the result arrives through onSuccess or onFailed.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                setIntPage(0);
                queryGoodList(REFRESH);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }

        }.execute();
    }

    @Override
    public void onLoadingMore() {
        // Steps to the next page before requesting it; the QUERY_GOOD_FAILED branch steps back if
        // the request fails.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setIntPage(intPage + 1);
                queryGoodList(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }

        }.execute();
    }

    /**
     * Lays the goods out two per row: row r shows goods 2r and 2r+1 from the shared list.
     */
    class GoodListAdapter extends BaseAdapter {

        ArrayList<GoodModel> goods;

        public GoodListAdapter(ArrayList<GoodModel> goods) {
            this.goods = goods;
        }

        // Each row shows two goods side by side
        @Override
        public int getCount() {
            // Rounds up, so 5 goods give 3 rows and 4 goods give 2 rows.
            return goods.size() % 2 == 0 ? goods.size() / 2 : goods.size() / 2 + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns only the left-hand good of the row.
            return goods.get(position * 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.score_shop_list_layout, parent, false);
                viewHolder.llGood1 = (LinearLayout) convertView.findViewById(R.id.ll_good1);
                viewHolder.ivGoodImg1 = (ImageView) convertView.findViewById(R.id.iv_good_img1);
                viewHolder.tvGoodName1 = (TextView) convertView.findViewById(R.id.tv_good_name1);
                viewHolder.tvGoodPrice1 = (TextView) convertView.findViewById(R.id.tv_good_price1);
                viewHolder.llGood2 = (LinearLayout) convertView.findViewById(R.id.ll_good2);
                viewHolder.ivGoodImg2 = (ImageView) convertView.findViewById(R.id.iv_good_img2);
                viewHolder.tvGoodName2 = (TextView) convertView.findViewById(R.id.tv_good_name2);
                viewHolder.tvGoodPrice2 = (TextView) convertView.findViewById(R.id.tv_good_price2);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The left slot is always filled, since every row holds at least the good at index 2r.
            GoodModel good1 = goods.get(position * 2);
            viewHolder.tvGoodName1.setText(good1.getStrGoodName());
            viewHolder.tvGoodPrice1.setText(good1.getIntGoodPrice() + "积分");
            // The image is requested at half the screen width minus 30dp and 100dp high, the size
            // of one cell.
            ImageLoader.getInstance().displayImage(ImageOperator.getRectZoomImageUrl(good1.getStrGoodImg(), (ScreenManager.getScreenWidth() / 2)
                    - ScreenManager.dp2Px(30), ScreenManager.dp2Px(100)), viewHolder.ivGoodImg1, ImageOperator.getDisplayImageOptions(R.drawable.loading_banner));
            // The listener reads the good again from the list when clicked, using the row position
            // captured at bind time.
            viewHolder.llGood1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodModel goodModel = goods.get(position * 2);
                    checkGoodDetail(goodModel.getIntGoodId(), goodModel.getIntGoodType());
                }
            });
            // The right slot is empty only on the last row of an odd count: with 5 goods, row 2
            // shows good 4 and hides the right cell; INVISIBLE keeps its space so the left cell
            // does not stretch.
            if (getCount() - 1 == position && goods.size() % 2 != 0) {
                viewHolder.llGood2.setVisibility(View.INVISIBLE);
            } else {
                // Made visible again because a reused row view may have been hidden when it last
                // served as the odd last row.
                viewHolder.llGood2.setVisibility(View.VISIBLE);
                GoodModel good2 = goods.get(position * 2 + 1);
                viewHolder.tvGoodName2.setText(good2.getStrGoodName());
                viewHolder.tvGoodPrice2.setText(good2.getIntGoodPrice() + "积分");
                ImageLoader.getInstance().displayImage(ImageOperator.getRectZoomImageUrl(good2.getStrGoodImg(), (ScreenManager.getScreenWidth() / 2)
                        - ScreenManager.dp2Px(30), ScreenManager.dp2Px(100)), viewHolder.ivGoodImg2, ImageOperator.getDisplayImageOptions(R.drawable.loading_banner));
                viewHolder.llGood2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoodModel goodModel = goods.get(position * 2 + 1);
                        checkGoodDetail(goodModel.getIntGoodId(), goodModel.getIntGoodType());
                    }
                });
            }
            return convertView;
        }

        /**
         * Passes the good's id and type as extras to GoodsDetailActivity through the
         * login-checking jump.
         */
        private void checkGoodDetail(int intGoodsId, int intGoodsType) {
            Intent intent = new Intent();
            intent.putExtra("intGoodsId", intGoodsId);
            intent.putExtra("intGoodsType", intGoodsType);
            PageJumpingManager.jumpByJudgeLoginState(ScoreShopActivity.this, GoodsDetailActivity.class, intent);
        }

        /**
         * Holds the two cells' views so a reused row view skips the findViewById lookups.
         */
        class ViewHolder {
            LinearLayout llGood1;
            ImageView ivGoodImg1;
            TextView tvGoodName1;
            TextView tvGoodPrice1;
            LinearLayout llGood2;
            ImageView ivGoodImg2;
            TextView tvGoodName2;
            TextView tvGoodPrice2;
        }

    }

    public void setIntPage(int intPage) {
        this.intPage = intPage;
    }

    public int getIntPage() {
        return intPage;
    }

    /**
     * Changing the limit changes both the page size sent and the threshold judgeHasMoreData
     * compares against.
     */
    public void setIntLimit(int intLimit) {
        this.intLimit = intLimit;
    }

    public int getIntLimit() {
        return intLimit;
    }

    /**
     * When the event message equals 6, shows the score stored in PersonalModel; the null check
     * covers events that arrive before the header has been built.
     */
    public void onEvent(NotifyEvent event) {
        int msg = (int) event.getMsg();
        switch (msg) {
            case 6:
                if (tvScore != null) {
                    tvScore.setText(PersonalModel.getInstance().getIntScore() + "");
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
