/*
 * Shows a paged list of articles for one disease, whose id and name come from the launching
 * intent, and swaps one state view at a time (loading, list, failure, empty) into llContentLayout.
 * queryRelevantArticle records the request kind in intRequestFlag and sends the page request.
 * onSuccess or onFailed then feeds parseData, which fills listArticleTemp and posts a Handler
 * message. The handler merges the staged items into listArticle, refreshes the list and decides
 * whether further pages may be loaded. Pull-down refresh, pull-up loading and the retry views all
 * re-enter through queryRelevantArticle.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IPullRefresh;
import com.wellelia.yyc_patient.api.IRefreshListViewItemClick;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.RelevantArticleModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelevantArticleListActivity extends BaseActivity implements IRefreshListViewItemClick,IPullRefresh, IRequestRespond {
    /**
     * These request flags double as Handler message codes: parseData posts intRequestFlag back as
     * msg.what, so the values must stay distinct from QUERY_FAILED and QUERY_NULL.
     */
    private final int FIRST_REQUEST = 0;//第一次请求的标志
    private final int REFRESH = 1;//刷新的标志
    private final int LOAD_MORE = 2;//上拉加载的标志
    private final int QUERY_FAILED = 4;//网络请求失败或者解析错误的flag
    private final int QUERY_NULL = 5;//数据为空的标志
    /**
     * Set on every query and read when the reply arrives, so parseData knows which kind of request
     * the response belongs to.
     */
    private int intRequestFlag = FIRST_REQUEST;//用于请求标志的区分
    private RequestService mRequestService = RequestService.getInstance();//网络请求的会用类
    private LayoutInflater mLayoutInflater;//填充布局
    private LinearLayout llContentLayout;//内容部分
    private RefreshListView rlvRelevantArticle;//刷新视图
    private LinearLayout llFailedLayout;//失败重连的视图
    private ArticleListAdapter mArticleListAdapter;//列表适配器
    /**
     * Sent as the "min" parameter; reset to 0 on refresh and retry, raised by one on each
     * load-more.
     */
    private int intPage = 0;//数据的第几页
    /**
     * Sent as "max" and also used by judgeHasMoreData as the full-page size.
     */
    private int intLimit = 10;//数据的条数
    private int intCommonDiseaseId = 0;//常见病的id
    private String strCommonDiseaseName = "";//常见名
    private ArrayList<RelevantArticleModel> listArticle = new ArrayList<RelevantArticleModel>();//相关文章的集合
    /**
     * Staging list filled by parseData; the handler copies it into listArticle and then clears it,
     * so it only holds the latest reply between those two steps.
     */
    private ArrayList<RelevantArticleModel> listArticleTemp = new ArrayList<RelevantArticleModel>();//相关文章集合的缓存集合
    private TextView tvNoDataLayout;//当数据为空的刷新界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.relevant_article);
        // Must run before setTitleView, because the title is built from the disease name read
        // here.
        getBundle();
        setTitleView();
        // Must come before startLoading, which needs llContentLayout to be looked up.
        initLayout();
        startLoading();
        queryRelevantArticle(FIRST_REQUEST);//请求相关文章
    }
    //获取传递的值
    private void getBundle(){
        Intent intent = getIntent();
        intCommonDiseaseId = intent.getIntExtra("commonDiseaseId",0);
        // getStringExtra returns null when the extra is absent, and the title concatenation would
        // then show the text "null".
        strCommonDiseaseName = intent.getStringExtra("commonDiseaseName");
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(strCommonDiseaseName + "的相关文章");
    }

    public void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        // These views are inflated once and reused; each state method makes one of them the sole
        // child of llContentLayout.
        rlvRelevantArticle = (RefreshListView) mLayoutInflater.inflate(R.layout.relevant_article_list, null);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        tvNoDataLayout = (TextView) mLayoutInflater.inflate(R.layout.loading_null,null);
    }

    //开始加载
    private void startLoading() {
        // Clearing first keeps exactly one state view in the container at a time.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    //显示列表
    public void showList() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(rlvRelevantArticle, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rlvRelevantArticle.setCallback(this);//设置刷新Item的点击回调方法
        // The adapter wraps listArticle itself, so later changes to that list appear after
        // notifyDataSetChanged.
        mArticleListAdapter = new ArticleListAdapter(listArticle);
        rlvRelevantArticle.setOnRefreshListener(this);//设置刷新回调方法
        rlvRelevantArticle.setAdapter(mArticleListAdapter);
    }

    //重写RefreshListView的Item点击事件之后的点击方法
    @Override
    public void onRefreshListItemClick(int pos) {
        //点击跳转到相关文章的详细部分去
        Intent intent = new Intent();
        // pos is one greater than the index in listArticle, so a click reported as position 1
        // opens the first article.
        intent.putExtra("articleId",listArticle.get(pos - 1).getIntArticleId());
        PageJumpingManager.jumpAnyWay(this, RelevantArticleDetailActivity.class,intent);
    }

    //数据加载失败时调用
    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    }

    //再次获取数据
    public void loadingAgain(View view) {
        startLoading();
        setIntPage(0);//从第一页重新获取
        queryRelevantArticle(FIRST_REQUEST);//再次获取相关文章
    }

    //当数据为空的时候
    private void noData(){
        llContentLayout.removeAllViews();
        llContentLayout.addView(tvNoDataLayout,FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Tapping the empty view shows loading again and repeats the first request with whatever
        // page intPage currently holds.
        tvNoDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
                queryRelevantArticle(FIRST_REQUEST);//在重新请求一遍数据
            }
        });
    }
    //当上拉加载数据后，或者向下刷新数据后调用
    private void updateList(){
        // Used only after showList has created the adapter; it hides both footer and header
        // whichever gesture started the update.
        mArticleListAdapter.notifyDataSetChanged();
        rlvRelevantArticle.hideFooterView();
        rlvRelevantArticle.hideHeaderView();
    }

    //进入到此页面后的handler更新机制
    private Handler handler = new Handler() {//更新界面
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each data case copies from listArticleTemp, checks for more pages, then clears it;
            // the clear must follow judgeHasMoreData, which counts that list.
            switch (msg.what) {
                case FIRST_REQUEST://第一次请求的回调更新
                    // The first load replaces any earlier content and then builds the list view
                    // and its adapter.
                    listArticle.clear();
                    listArticle.addAll(listArticleTemp);
                    showList();//显示列表
                    judgeHasMoreData();//进行判断是否还有下一页
                    listArticleTemp.clear();
                    break;
                case REFRESH://向下滑动刷新的回调更新
                    // A refresh discards the shown items in favour of the new first page.
                    listArticle.clear();
                    listArticle.addAll(listArticleTemp);
                    updateList();
                    judgeHasMoreData();//进行判断是否还有下一页
                    listArticleTemp.clear();
                    break;
                case LOAD_MORE://上拉加载的回调更新
                    // Load-more appends after the existing items; with 10 shown and 10 arriving,
                    // the list grows to 20.
                    for (int i = 0; i < listArticleTemp.size(); i++) {
                        listArticle.add(listArticleTemp.get(i));
                    }
                    updateList();
                    judgeHasMoreData();//进行判断是否还有下一页
                    listArticleTemp.clear();
                    break;
                case QUERY_FAILED://请求失败或者解析错误调用
                    loadFailed();
                    break;
                case QUERY_NULL://数据为空的时候
                    noData();
                    break;
            }

        }

    };
    @Override
    public void onDownPullRefresh() {//向下刷新调用
        // doInBackground only resets the page and sends the request; the result returns through
        // onSuccess or onFailed and the handler, so onPostExecute has nothing to do.
        AsyncTask<Void, Void, Void> mAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                setIntPage(0);//将数据的页码更新为0
                queryRelevantArticle(REFRESH);//进行网络请求刷新操作
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        };
        mAsyncTask.execute();
    }

    @Override
    public void onLoadingMore() {//上拉加载调用
        AsyncTask<Void, Void, Void> mAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The page is advanced before the query, so loading more from page 0 sends min=1.
                setIntPage(intPage + 1);//数据页码+1
                queryRelevantArticle(LOAD_MORE);//进行网络请求加载操作
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        };
        mAsyncTask.execute();
    }
    //判断是否还有下一页的数据
    private void judgeHasMoreData(){
        // A short page marks the end: with intLimit 10, a reply of 7 articles disables further
        // loading, while exactly 10 keeps it enabled.
        if(listArticleTemp.size() < intLimit){
            rlvRelevantArticle.noMoreData();
            rlvRelevantArticle.setHasMoreData(false);
        }else{
            rlvRelevantArticle.setHasMoreData(true);
        }
    }
    //列表适配器
    class ArticleListAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Refers to the same list object the activity passes in, not a copy.
         */
        private ArrayList<RelevantArticleModel> listArticle;
        public ArticleListAdapter(ArrayList<RelevantArticleModel> listArticle){
            this.listArticle = listArticle;
        }
        @Override
        public int getCount() {
            return listArticle.size();
        }

        @Override
        public Object getItem(int position) {
            return listArticle.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are recycled: a new row is inflated only when no convertView is given, and its
            // TextViews are cached in the tag so reuse skips findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.relevant_article_list_layout,null);
                viewHolder.tvArticleTitle = (TextView) convertView.findViewById(R.id.tv_article_title);
                viewHolder.tvArticleDes = (TextView) convertView.findViewById(R.id.tv_article_des);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            RelevantArticleModel relevantArticleModel = listArticle.get(position);
            viewHolder.tvArticleTitle.setText(relevantArticleModel.getStrArticleTitle());
            viewHolder.tvArticleDes.setText(relevantArticleModel.getStrArticleDes());
            return convertView;
        }

        @Override
        public void onClick(View v) {

        }

        class ViewHolder{
            TextView tvArticleTitle;
            TextView tvArticleDes;
        }
    }
    //请求相关文章
    private void queryRelevantArticle(int request){
        // Stored before the request goes out so the response handling can read it.
        intRequestFlag = request;
        HashMap<String,String> map = new HashMap<>();
        // Numbers are sent as strings by concatenating with "".
        map.put("eid",intCommonDiseaseId + "");
        map.put("max", intLimit + "");
        map.put("min", intPage + "");
        mRequestService.request(map, "/user/showDiseaseArticleList", this);
    }
    //网络请求成功与失败结果的反馈
    private void parseData(JSONObject response, String requestUrl) {
        // A reply for any other path is treated as a failure.
        if (requestUrl.equals("/user/showDiseaseArticleList")) {
            try {
                // The status arrives as a string and is parsed into an int before the switch.
                int statusCode = Integer.parseInt(response.getString("status"));//请求的返回的状态
                switch (statusCode) {
                    case 1:
                        JSONArray jayRelevantArticle = response.getJSONArray("data");//相关文章的列表
                        int intListLength = jayRelevantArticle.length();
                        for (int i = 0; i < intListLength; i++) {
                            JSONObject jobRelevantArticle = jayRelevantArticle.optJSONObject(i);
                            RelevantArticleModel mRelevantArticle = new RelevantArticleModel();
                            // optInt and optString fall back to 0 or "" when a field is missing,
                            // so a partial item is still added.
                            mRelevantArticle.setIntArticleId(jobRelevantArticle.optInt("aid"));
                            mRelevantArticle.setStrArticleDes(jobRelevantArticle.optString("description"));
                            mRelevantArticle.setStrArticleTitle(jobRelevantArticle.optString("title"));
                            mRelevantArticle.setStrArticleContent(jobRelevantArticle.optString("content"));
                            listArticleTemp.add(mRelevantArticle);
                        }
                        // Posting the stored flag selects first-load, refresh or load-more
                        // handling.
                        handler.sendEmptyMessage(intRequestFlag);
                        break;
                    // For a first request this shows the empty view; otherwise the stored flag is
                    // posted with an empty staging list, so a refresh clears the list, load-more
                    // appends nothing, and both disable further loading because 0 is below
                    // intLimit.
                    case 1004://暂无相关数据部分
                        if (intRequestFlag == FIRST_REQUEST) {//如果是第一次请求那么就调用handler的QUERY_NULL
                            handler.sendEmptyMessage(QUERY_NULL);
                        } else {//否则就默认是刷新和上拉加载的情况
                            handler.sendEmptyMessage(intRequestFlag);
                        }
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
        // Any request kind ends in the failure layout, which replaces whatever view was shown.
        handler.sendEmptyMessage(QUERY_FAILED);
    }
    //设置当前数据的页码
    public void setIntPage(int intPage) {
        this.intPage = intPage;
    }
}
