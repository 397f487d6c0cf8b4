/*
 * Shows one comment with its replies and lets a logged-in user reply to the comment or to one of
 * its replies. Startup reads the comment id from the intent, shows a loading view and asks
 * RequestService for /user/showCommentInfo. The IRequestRespond callbacks go to parseData, which
 * fills the shared CommentModel and a temporary reply list, then posts a Handler message whose
 * what value is the stored request flag. The Handler makes most of the view changes that follow a
 * response: it copies the temporary replies into the list the adapter reads, rebuilds the list
 * header from the model, or swaps in the failure layout. Tapping the header's comment area or a
 * reply row sets the reply target that sendComment and the success message read later; a
 * successful /user/addComment appends a locally built reply instead of reloading.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IPullRefresh;
import com.wellelia.yyc_patient.api.IRefreshListViewItemClick;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IViewSizeChange;
import com.wellelia.yyc_patient.model.ChildCommentModel;
import com.wellelia.yyc_patient.model.CommentModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.StringHandler;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myView.MyRelativeLayout;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own callbacks for root layout size changes, network results, pull-to-refresh and
 * list row taps.
 */
public class CommentDetailActivity extends BaseActivity implements
        IViewSizeChange, IRequestRespond, IPullRefresh,
        IRefreshListViewItemClick {
    /**
     * Static, so the one-second click guard is shared by every instance of this activity, not kept
     * per screen.
     */
    private static long lonLastClick; // 上一次点击的时间

    /**
     * The first three values are request flags that queryComment stores and parseData later posts
     * as Handler message what values; the rest are plain message codes.
     */
    private final int FIRST_REQUEST = 0; // 首次请求
    private final int REFRESH = 1; // 刷新
    private final int LOAD_MORE = 2; // 查看更多
    private final int QUERY_COMMENT_FAILED = 3; // 查询失败
    private final int SEND_COMMENT_SUCCESS = 4; // 发送成功
    private final int SEND_COMMENT_FAILED = 5; // 发送失败
    /**
     * Posted from toBig and toSmall so the input panel is shown or hidden inside the Handler
     * rather than in the size callback itself.
     */
    private final int LAYOUT_TO_BIG = 6; // 界面变大
    private final int LAYOUT_TO_SMALL = 7; // 界面变小

    private LinearLayout llContentLayout; // 显示界面的布局
    private LinearLayout llFailedLayout; // 加载失败的布局
    private LayoutInflater mLayoutInflater; // 布局管理器
    private EditText etReplyComment; // 输入回复内容的编辑框
    private RefreshListView rlvListView; // 评论详情列表
    private CommentListAdapter mCommentListAdapter; // 评论列表的适配器
    private Button btnReply; // 回复评论的按钮
    private RelativeLayout rlInputLayout; // 输入面板
    private MyRelativeLayout mrlRootLayout; // 最外层的布局
    private Dialog dlgLoadingDialog;  //发送评论后显示的加载对话框
    private RelativeLayout rlListHead; // 列表头部

    private int intPage = 0; // 分页参数
    /**
     * Page size used only by judgeHasMoreData: a reply batch smaller than this turns the list's
     * load-more footer off.
     */
    private int intLimit = 10;
    private RequestService mRequestService = RequestService.getInstance(); // 请求服务
    /**
     * Holds the flag of the latest queryComment call; parseData reads it when the response arrives
     * to choose the Handler branch.
     */
    private int intRequestFlag = 0; // 首次请求、刷新、加载更多标志

    private int intCid = 0; // 评论id
    /**
     * The adapter is given this same list object, so the Handler must clear and refill it, never
     * replace it, or the list would stop seeing changes.
     */
    private ArrayList<ChildCommentModel> listChildComments = new ArrayList<ChildCommentModel>();  //存放评论回复的列表
    /**
     * Filled by parseData off the view path, then copied into listChildComments and cleared by the
     * Handler.
     */
    private ArrayList<ChildCommentModel> listChildCommentsTemp = new ArrayList<ChildCommentModel>();
    /**
     * Reused across loads, so a field that parseData does not overwrite, such as the head image,
     * keeps its earlier value.
     */
    private CommentModel mCommentModel = new CommentModel();  //存放评论的model类
    private String strReplyName = "";  //回复人
    /**
     * 0 means the reply goes to the main comment; any other value is the uid of the reply's author
     * being answered.
     */
    private int intReplyUid = 0; //被回复人的uid

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_detail);
        // The dialog and the intent id must exist before the request is sent, and initLayout must
        // run before startLoading uses llContentLayout.
        initLoadingDialog();
        getBundle();
        setTitleView();
        initLayout();
        queryComment(FIRST_REQUEST);
        startLoading();
    }

    // 获取从前一个Activity传过来的数据
    private void getBundle() {
        // A missing extra yields cid 0, which is still sent to the server as "0".
        intCid = getIntent().getIntExtra("cid", 0);
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("评论详情");
    }

    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);

        // Both views are inflated once with no parent and later swapped in and out of
        // llContentLayout.
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
                R.layout.load_failed, null);
        rlvListView = (RefreshListView) mLayoutInflater.inflate(
                R.layout.comment_detail_content, null);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        rlInputLayout = (RelativeLayout) findViewById(R.id.rl_inputlayout);
        mrlRootLayout = (MyRelativeLayout) findViewById(R.id.mrl_root);
        // Lets the root layout report growing or shrinking through toBig and toSmall.
        mrlRootLayout.setSizeChangeListener(this);
    }

    private void startLoading() {
        // Clears whatever the content area held (list or failure view) before placing the loading
        // view.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
    }

    private void initLoadingDialog() {
        dlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * Called on every FIRST_REQUEST result, including retries, so it rebuilds the adapter,
     * listeners and list header each time.
     */
    private void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(rlvListView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The editor and button are looked up here, after the first successful load, so handlers
        // that use etReplyComment depend on this having run.
        etReplyComment = (EditText) findViewById(R.id.et_reply_content);
        btnReply = (Button) findViewById(R.id.btn_reply);
        btnReply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps within one second of the last accepted tap are dropped, preventing double
				// sends.
				if (!isFastClick()) {
					if (PersonalModel.isUserLogin()) {
						// 用户已登录
						// 判断回复评论的时候是否填写内容
						if (!etReplyComment.getText().toString().equals("")) {
							// Focus is removed before sending and the loading dialog is shown;
							// parseData dismisses it when /user/addComment answers.
							loseEditFocus();
							sendComment();
							showDialog();
						} else {
							toastInfo("请输入您要回复的内容");
						}
					} else {
						// 用户未登录
						PageJumpingManager.jumpAnyWay(
								CommentDetailActivity.this, LoginActivity.class);
					}
				}
			}
		});
        // A new adapter wraps the same listChildComments object that the Handler has just
        // refilled.
        mCommentListAdapter = new CommentListAdapter(listChildComments); // 列表适配器
        rlvListView.setOnRefreshListener(this);  //设置刷新的监听事件
        // On a reload the old header is removed first, otherwise each retry would stack another
        // header above the replies.
        if (rlListHead != null) {
            rlvListView.removeHeaderView(rlListHead);
        }
        rlListHead = initListHead();
        rlvListView.addHeaderView(rlListHead);  //添加列表头部
        rlvListView.setAdapter(mCommentListAdapter);
        rlvListView.setCallback(this);
    }

    // 评论上半部分正文部分视图的初始化
    public RelativeLayout initListHead() {

        // Builds a fresh header from mCommentModel, so it must be called after parseData has
        // filled the model.
        RelativeLayout listHeadLayout = (RelativeLayout) mLayoutInflater
                .inflate(R.layout.comment_detail_list_head, null);
        ImageView userImage = (ImageView) listHeadLayout
                .findViewById(R.id.userImage);
        // 用户名
        TextView userName = (TextView) listHeadLayout
                .findViewById(R.id.userName);
        // 评论日期
        TextView commentDate = (TextView) listHeadLayout
                .findViewById(R.id.commentDate);
        // 评论内容
        TextView commentContent = (TextView) listHeadLayout
                .findViewById(R.id.commentContent);
        // 评论按钮的布局，点击后进入回复状态
        LinearLayout commentButton = (LinearLayout) listHeadLayout
                .findViewById(R.id.comment);
        // Tapping the comment area starts a reply to the main comment through click2Response.
        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                click2Response();
            }
        });
        // 图片网格容器
        GridLayout gridLayout = (GridLayout) listHeadLayout
                .findViewById(R.id.imageLayout);
        // 星级评分，共有5颗星
        ImageView[] stars = new ImageView[5];
        // Five star views, filled below according to the score.
        stars[0] = (ImageView) listHeadLayout.findViewById(R.id.star1);
        stars[1] = (ImageView) listHeadLayout.findViewById(R.id.star2);
        stars[2] = (ImageView) listHeadLayout.findViewById(R.id.star3);
        stars[3] = (ImageView) listHeadLayout.findViewById(R.id.star4);
        stars[4] = (ImageView) listHeadLayout.findViewById(R.id.star5);

        String userImageUrl = mCommentModel.getStrHeadImgUrl();
        // An empty URL shows the default avatar; otherwise a circle-cropped image of dp2Px(50) is
        // loaded.
        if(userImageUrl.equals("")){
        	//没有长传头像
        	userImage.setImageResource(R.drawable.mine_pic_default);
        }else{
        	//已经上传头像
        	ImageLoader
            .getInstance()
            .displayImage(
                    ImageOperator.getCircleCropImageUrl(userImageUrl,
                            ScreenManager.dp2Px(50)), userImage,
                    ImageOperator
                            .getDisplayImageOptions(R.drawable.loading_thumb_circle));
        }
        
        // 第一个字符+n个星号+最后一个字符，其中n = name.length - 2，如："张三"显示为"张*"，"张三丰"显示为"张*丰"，"王尔德"显示为"王*德"
        String name = mCommentModel.getStrCommentPeople();
        String result = name;
        // Masks every character but the first and last: "张三" gives "张*", "ABCD" gives "A**D",
        // while names of length 0 or 1 stay unchanged.
        if(name.length() == 2){
        	result = name.substring(0, 1) + "*";
        }else if (name.length() > 2) {
        	result = name.substring(0, 1);
            int count = name.length() - 2;
            for (int i = 0; i < count; i++) {
                result = result + "*";
            }
            result = result + name.substring(name.length() - 1, name.length());
        }
        userName.setText(result);
        commentDate.setText(mCommentModel.getStrCommentDate());
        commentContent.setText(mCommentModel.getStrCommentContent());
        gridLayout.removeAllViews();

        // 当图片只有四张时显示为两列，其余情况显示为三列
        if (mCommentModel.getListFilenames().size() == 4) {
            // Four images are laid out as a 2x2 grid; any other count uses three columns, so five
            // images fill a row of three and a row of two.
            gridLayout.setColumnCount(2);
        } else {
            gridLayout.setColumnCount(3);

        }
        // 添加图片到容器中
        addImageIntoContainer(mCommentModel.getListFilenames(), gridLayout);

        // 添加星级评分
        int score = mCommentModel.getIntScore();
        // Lights the first score stars: a score of 3 gives stars 0 to 2 red and stars 3 and 4
        // gray; scores of 5 or more light all five, 0 or less light none.
        for (int i = 0; i < 5; i++) {
            if (i < score) {
                stars[i].setImageResource(R.drawable.redstart);
            } else {
                stars[i].setImageResource(R.drawable.graystar);
            }
        }
        return listHeadLayout;
    }

    // 将图片加入到显示评价所带图片的容器里面
    public void addImageIntoContainer(final ArrayList<String> imageUrls,
            GridLayout imageContainer) {
        // An empty list adds nothing, leaving the grid cleared by the caller.
        if (imageUrls.size() != 0) {

            final int count = imageUrls.size();

            // vertical is captured per image so each click listener opens the viewer at its own
            // index.
            for (int i = 0; i < count; i++) {
                // 当前图片的位置
                final int vertical = i;
                // Padding in pixels around each image, inside the pic_bg background.
                int patding = 2;
                ImageView imageView = new ImageView(getApplicationContext());
                imageView.setPadding(patding, patding, patding, patding);
                imageView.setBackgroundResource(R.drawable.pic_bg);
                // Three images share the screen width minus dp2Px(95) and three 15 px margins;
                // with a 1080 px screen and dp2Px(95) of 285 the width is (1080 - 330) / 3 = 250.
                int margin_top_pic = 15;
                // 图片宽度
                int picWidth = (ScreenManager.getScreenWidth()
                        - (ScreenManager.dp2Px(95) + 3 * margin_top_pic)) / 3;
                ImageLoader
                        .getInstance()
                        .displayImage(
                                ImageOperator.getRectCropImageUrl(
                                        imageUrls.get(i), picWidth),
                                imageView,
                                ImageOperator
                                        .getDisplayImageOptions(R.drawable.loading_thumb_rect));
                // Each tap passes the full URL list plus this image's index to
                // ImageSwitcherActivity.
                imageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("picArray", imageUrls);
                        intent.putExtra("current", vertical);
                        PageJumpingManager.jumpAnyWay(
                                CommentDetailActivity.this,
                                ImageSwitcherActivity.class, intent);
                    }
                });
                imageView.setScaleType(ScaleType.FIT_CENTER);
                // The view is added before its layout params are read, because GridLayout supplies
                // its own LayoutParams on add and the cast below depends on that.
                imageContainer.addView(imageView);
                GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) imageView
                        .getLayoutParams();
                layoutParams.width = picWidth;
                layoutParams.height = picWidth;
                // 设置imageview间的margin值
                layoutParams.setMargins(0, margin_top_pic, margin_top_pic, 0);
                // Square cells of picWidth with a 15 px top and right margin.
                imageView.setLayoutParams(layoutParams);
                // 刷新容器，使布局即可显示
                imageContainer.invalidate();
            }
        }
    }

    // 加载失败
    private void loadFailed() {
        // Replaces the loading view or the list with the failure layout.
        llContentLayout.removeAllViews();
        llContentLayout
                .addView(llFailedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    // 点击加载失败的提示界面，可以再次加载
    public void loadingAgain(View view) {
        // Goes back to the loading view and repeats the first request, so a success rebuilds the
        // whole screen through FIRST_REQUEST.
        startLoading();
        queryComment(FIRST_REQUEST);
    }

    private void judgeHasMoreData() {
        // With 10 as the limit, a batch of 7 replies disables load-more, while exactly 10 keeps it
        // on.
        if (listChildCommentsTemp.size() < intLimit) {
            rlvListView.setHasMoreData(false);
        } else {
            rlvListView.setHasMoreData(true);
        }
    }

    private void updateList() {
        // Redraws the rows and closes both the pull header and the load-more footer.
        mCommentListAdapter.notifyDataSetChanged();
        rlvListView.hideFooterView();
        rlvListView.hideHeaderView();
    }

    // 请求评论详情内容
    private void queryComment(int requestFlag) {
        // The flag is stored before the request goes out so parseData can route the answer; a
        // newer call replaces it.
        intRequestFlag = requestFlag;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("cid", "" + intCid);
        mRequestService.request(map, "/user/showCommentInfo", CommentDetailActivity.this);
    }

    // 请求回复评论
    private void sendComment() {
        // Sends the editor text as a reply of type "1" to the comment cid.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "1");
        map.put("content", "" + etReplyComment.getText().toString());
        map.put("parentCid", "" + intCid);
        // replyUid is sent only when answering another reply; a reply to the main comment omits
        // it.
        if (intReplyUid != 0) {
            map.put("replyUid", "" + intReplyUid);

        }
        mRequestService.request(map, "/user/addComment", this);
    }

    /**
     * Handles both endpoints by comparing the request path; any other path is ignored.
     */
    private void parseData(final JSONObject response, final String requestUrl) {
        if (requestUrl.equals("/user/showCommentInfo")) {
            try {
                // The status string is parsed as an integer; 1 means success and every other
                // value, -1 included, is treated as failure.
                int statusCode = Integer.parseInt(response.optString("status"));
                switch (statusCode) {
                case 1:// 请求成功
                    JSONObject jsonObject = response.getJSONObject("data");
                    // 评论内容
                    mCommentModel.setStrCommentContent(jsonObject
                            .optString("content"));
                    // 评论人
                    String userName = StringHandler.getHideName(jsonObject
                            .optString("name"));
                    mCommentModel.setStrCommentPeople(userName);
                    // 评分
                    mCommentModel.setIntScore(jsonObject.optInt("star"));
                    // 是否展开
                    mCommentModel.setBooIsExpand(false);
                    // 评论Cid
                    mCommentModel.setIntCommentId(jsonObject.optInt("cid"));
                    // 评论时间
                    mCommentModel.setStrCommentDate(DateHandler.UTC2Local(jsonObject
                                    .optString("createTime"), false));
                    // An empty head image keeps the model's previous URL instead of clearing it.
                    String userImage = jsonObject.optString("headImg");
                    if (userImage != null && (!userImage.equals(""))){
                    	mCommentModel.setStrHeadImgUrl(userImage);
                    }
                    // 产生评论详情部分的评论图片名字的数组
                    mCommentModel.getListFilenames().clear();
                    // A missing value, an empty string and the literal text "null" all mean the
                    // comment has no images.
                    String filenames = jsonObject.optString("filenames");
                    if (filenames != null && (!filenames.equals(""))
                            && (!filenames.equals("null"))) {
                        // For example "a.jpg,b.jpg" becomes two entries in the model's file list.
                        String[] fileArray = filenames.split(",");
                        for (String filename : fileArray) {
                            mCommentModel.getListFilenames().add(filename);
                        }
                    }
                    // 产生评论详情的回复部分
                    JSONArray jsonArray = response.getJSONArray("childData");
                    // Each element of childData becomes one reply, with both names hidden through
                    // StringHandler.getHideName.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ChildCommentModel childComment = new ChildCommentModel();
                        // 回复内容
                        childComment.setStrCommentContent(jsonArray
                                .getJSONObject(i).optString("content"));
                        // 被回复人
                        String replyName = StringHandler
                                .getHideName(jsonArray.getJSONObject(i)
                                        .optString("replyName"));
                        String strCommentPeople = StringHandler
                                .getHideName(jsonArray.getJSONObject(i)
                                        .optString("name"));
                        childComment.setStrReplyPeopleName(replyName);
                        childComment.setStrCommentPeople(strCommentPeople); // 评论人姓名
                        // 被回复人的uid，当为0时表示为对评论的回复，否则为对回复的回复
                        childComment.setIntReplyUid(jsonArray.getJSONObject(i)
                                .optInt("replyUid"));
                        // 发起回复人的uid
                        childComment.setIntCommentUid(jsonArray
                                .getJSONObject(i).optInt("uid"));
                        // Replies go into the temporary list; the Handler copies them into the
                        // visible list.
                        listChildCommentsTemp.add(childComment);
                    }
                    // Sends the stored request flag, so the same parsed data ends in FIRST_REQUEST
                    // or REFRESH handling.
                    handler.sendEmptyMessage(intRequestFlag);
                    break;
                case -1:// 请求数据失败
                default:// 未知错误
                    // Any non-1 status shows the failure layout.
                    handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
                }
            } catch (JSONException e) {
                // A malformed body, such as missing data or childData, also shows the failure
                // layout.
                handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
                e.printStackTrace();
            }
        } else if (requestUrl.equals("/user/addComment")) {
            // 发送评论要关闭Dialog
            dismissDialog();

            // This branch catches every exception, so an unparsable status counts as a failed
            // send.
            try {
                int statusCode = Integer.parseInt(response.optString("status"));
                switch (statusCode) {
                case 1: // 发送成功，更新界面
                    handler.sendEmptyMessage(SEND_COMMENT_SUCCESS);
                    break;
                case -1: // 发送失败，提示用户
                default: // 错误提示用户
                    handler.sendEmptyMessage(SEND_COMMENT_FAILED);
                    break;
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(SEND_COMMENT_FAILED);
                e.printStackTrace();
            }
        }
    }

    /**
     * Created as a field, so it is bound to the thread that builds the activity; every posted
     * message is handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case FIRST_REQUEST:
                // Replaces the visible replies with the fresh batch, then builds the screen around
                // them.
                listChildComments.clear();
                listChildComments.addAll(listChildCommentsTemp);
                showContent();
                // Must run before the temporary list is cleared, because it measures the size of
                // that batch.
                judgeHasMoreData();
                listChildCommentsTemp.clear();
                // After the first load the reply editor gets focus and the keyboard is asked to
                // open.
                showInputKeyBoard();
                break;
            case REFRESH:
                // Same copy as the first load but keeps the existing views and only refreshes the
                // list.
                listChildComments.clear();//刷新的时候需要清空之前的回复列表
                listChildComments.addAll(listChildCommentsTemp);
                updateList();
                judgeHasMoreData();
                listChildCommentsTemp.clear();//清空临时列表
                break;
            case LOAD_MORE:
                // 适当地显示加载完毕
                updateList();
                // No extra page is fetched: the footer closes and load-more is switched off.
                rlvListView.setHasMoreData(false);
                break;
            case QUERY_COMMENT_FAILED:// 查询数据失败
                loadFailed();
                break;
            case SEND_COMMENT_SUCCESS:// 发送评论成功，更新界面
                // Builds the new reply locally from the logged-in user instead of reloading from
                // the server.
                ChildCommentModel childComment = new ChildCommentModel();
                String strCommentPeople = PersonalModel.getInstance().getStrUsername();
                // A user without a username is shown by phone number, masked by getHideName.
                if(strCommentPeople.equals("")){
                	strCommentPeople = PersonalModel.getInstance().getStrPhoneNumber();
                }
                childComment.setStrCommentPeople(StringHandler.getHideName(strCommentPeople));
                childComment.setIntCommentUid(PersonalModel.getInstance()
                        .getIntUserId());
                // Reads the editor at response time, so the text must still be there when the
                // server answers.
                childComment.setStrCommentContent(etReplyComment.getText()
                        .toString());
                childComment.setStrReplyPeopleName(StringHandler.getHideName(strReplyName));
                childComment.setIntReplyUid(intReplyUid);
                // 加入到列表中刷新数据
                listChildComments.add(childComment);
                mCommentListAdapter.notifyDataSetChanged();
                break;

            case SEND_COMMENT_FAILED:// 发送评论失败，提示用户
                // Dismisses the dialog again here because onFailed sends this message without
                // going through parseData.
                dismissDialog();
                toastInfo("发送评论失败");
                break;
            case LAYOUT_TO_BIG:// 布局变大
                // When the root layout grows, the input panel is hidden.
                if (rlInputLayout != null)
                    rlInputLayout.setVisibility(View.GONE);
                break;
            case LAYOUT_TO_SMALL: // 布局变小
                // When the root layout shrinks, the input panel is shown.
                rlInputLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        // Both endpoints share one parsing entry; parseData chooses by path.
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Network failures are mapped to the same messages as failed statuses.
        if (requestUrl.equals("/user/showCommentInfo")) {
            handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
        } else if (requestUrl.equals("/user/addComment")) {
            handler.sendEmptyMessage(SEND_COMMENT_FAILED);
        }
    }

    /**
     * Lists the replies below the header; each row is one formatted line of text.
     */
    class CommentListAdapter extends BaseAdapter {

        private ArrayList<ChildCommentModel> childComments;  //存放评论回复的列表

        public CommentListAdapter(ArrayList<ChildCommentModel> childComments) {
            // Keeps the caller's list by reference, so notifyDataSetChanged reflects the Handler's
            // changes.
            this.childComments = childComments;
        }

        @Override
        public int getCount() {
            return childComments.size();
        }

        @Override
        public Object getItem(int position) {
            return childComments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions.
            return position;
        }

        private class ViewHolder {
            TextView content; // 评论详情的回复项
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Reuses recycled rows through a ViewHolder, so padding is set only when a row is
            // first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(
                        R.layout.comment_child_item_layout, null);
                viewHolder.content = (TextView) convertView
                        .findViewById(R.id.tv_content);
                // The 72 dp left padding indents replies beneath the header.
                viewHolder.content.setPadding(ScreenManager.dp2Px(72),
                        ScreenManager.dp2Px(4), 0, ScreenManager.dp2Px(4));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String commentPeople = childComments.get(position).getStrCommentPeople();
            String replyPeople = childComments.get(position).getStrReplyPeopleName();
            String content = childComments.get(position).getStrCommentContent();

            // A replyUid of 0 renders as a plain reply, otherwise as "name 回复 name".
            viewHolder.content.setText(getHtmlText(commentPeople, replyPeople, content, childComments.get(position).getIntReplyUid()));

            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDownPullRefresh() {
        // queryComment(REFRESH) runs inside doInBackground, so the request starts off the main
        // thread; the result still reaches the views through the Handler.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Resets the page index to 0 before reloading.
                setPage(0);
                queryComment(REFRESH);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onLoadingMore() {
        // Fetches nothing: it only posts LOAD_MORE, which closes the footer and stops further
        // loading.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                handler.sendEmptyMessage(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    // 编辑框失去焦点
    private void loseEditFocus() {
        // Disables focus on the editor; getEditFocus turns it back on.
        etReplyComment.setFocusable(false);
        etReplyComment.setFocusableInTouchMode(false);
    }

    // 编辑框取得焦点
    private void getEditFocus() {
        // Restores focusability, clears earlier text and sets the hint from the current reply
        // target.
        etReplyComment.setFocusable(true);
        etReplyComment.setFocusableInTouchMode(true);
        etReplyComment.requestFocus();
        etReplyComment.setText("");
        // With no reply target the hint is empty; otherwise it reads "回复" plus the masked name.
        if (intReplyUid == 0){
        	etReplyComment.setHint("");
        }else {
        	etReplyComment.setHint("回复" + strReplyName);
        }
    }

    private void openKeyBoard() {
        // The panel is made visible before the keyboard is requested so the editor can take focus.
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the input panel and the keyboard for the edit box; if it is already open, it stays
        // open.
        rlInputLayout.setVisibility(View.VISIBLE);
        etReplyComment.requestFocus();
        mInputMethodManager.showSoftInput(etReplyComment, 0);
    }

    // 屏幕变大，隐藏布局的回调函数
    @Override
    public void toBig() {
        // Called by the root layout on a size increase; the view change is left to the Handler.
        handler.sendEmptyMessage(LAYOUT_TO_BIG);
    }

    // 屏幕变小，显示布局的回调函数
    @Override
    public void toSmall() {
        handler.sendEmptyMessage(LAYOUT_TO_SMALL);
    }

    // 点击评论部分，进入输入状态
    private void click2Response() {
        // Clears any reply target so the reply goes to the main comment; users not logged in are
        // sent to the login screen.
        if (PersonalModel.isUserLogin()) {
            intReplyUid = 0;
            strReplyName = "";
            getEditFocus();
            openKeyBoard();
        } else {
            PageJumpingManager.jumpAnyWay(this, LoginActivity.class);
            toastInfo("您还没有登录");
        }
    }
    
    private String changeStringColor(String text){
    	// Escapes the text before wrapping it in a colored bold tag, so a name like "a<b" shows as
    	// text, not as markup.
    	return "<font color=#009d91><b>" +  TextUtils.htmlEncode(text)+ "</b></font>";
    }
    
    private Spanned getHtmlText(String commentPeople, String replyPeople,
			String content, int replyUid) {
		String reply = "回复";
		// A reply to the comment gives "张*：text"; a reply to a reply gives "张*回复李*：text", with the
		// content escaped as well.
		if (replyUid == 0) {
			// 说明是对主评论的回复
			return Html.fromHtml(changeStringColor(commentPeople) + "：" + TextUtils.htmlEncode(content));
		} else {
			// 说明是对回复的回复，因此为uid代表被回复人
			return Html.fromHtml(changeStringColor(commentPeople) + reply
					+ changeStringColor(replyPeople) + "：" + TextUtils.htmlEncode(content));
		}
	}
    
    // 回调函数，从刷新列表的回调函数过来，用于处理刷新列表的点击事件
    @Override
    public void onRefreshListItemClick(int pos) {
        // The code treats positions 0 and 1 as header rows, so position 2 maps to
        // listChildComments index 0.
        if (pos >= 2) { // 跳过外层
            // Tapping someone else's reply targets that author; tapping your own reply falls back
            // to replying to the main comment.
            rlvListView.setSelection(pos);
            // 列表pos位置的item的uid不等于登录用户的uid
            if (listChildComments.get(pos - 2).getIntCommentUid() != PersonalModel
                    .getInstance().getIntUserId()) {
                strReplyName = listChildComments.get(pos - 2)
                        .getStrCommentPeople();
                intReplyUid = listChildComments.get(pos - 2).getIntCommentUid();
            } else {
                intReplyUid = 0;
                strReplyName = "";
            }
            getEditFocus();
            openKeyBoard();
        }
    }


    // 设置分页参数
    public void setPage(int page) {
        // Stores the page index in intPage.
        intPage = page;
    }
    
    
    private void dismissDialog(){
        // Only dismisses when showing, so being called from both parseData and the Handler does no
        // harm.
        if(dlgLoadingDialog.isShowing()){
        	dlgLoadingDialog.dismiss();
        }
	}
	
	private void showDialog(){
		// Only shows when hidden, so repeated sends never stack the dialog.
		if(!dlgLoadingDialog.isShowing()){
			dlgLoadingDialog.show();
		}
	}
	
	
	private void showInputKeyBoard(){
	    // Used after the first load to focus the editor and request the soft keyboard.
	    etReplyComment.setFocusableInTouchMode(true);
	    etReplyComment.requestFocus();
	     InputMethodManager inputManager = 
	                (InputMethodManager)etReplyComment.getContext().getSystemService(INPUT_METHOD_SERVICE);   
	    inputManager.showSoftInput(etReplyComment,0);
	}

	// 判断是否为一秒内的重复点击
	public static synchronized boolean isFastClick() {
		// Clicks at 5000 ms and then 5600 ms: the second returns true and leaves the stored time
		// at 5000, so a click at 6100 is accepted.
		long time = System.currentTimeMillis();
		if (time - lonLastClick < 1000L) {
			return true;
		}
		lonLastClick = time;
		return false;
	}
}
