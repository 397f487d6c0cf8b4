/*
 * Shows the details of one service, identified by an integer id read from the launching intent,
 * and the comments on it. onCreate sends a "/user/showServiceInfo" request and puts a loading view
 * in the container. The response is parsed into fields and two comment lists, and then a handler
 * message swaps the container to the filled-in content view or to a failure view. The content view
 * shows prices, hospital data, the validity period and each parent comment with its replies,
 * images and stars. The click handlers open other activities and read the fields the parse stored,
 * so they depend on a load having succeeded first. onStart and onDestroy set and clear a running
 * flag in TaskManager.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.ChildCommentModel;
import com.wellelia.yyc_patient.model.CommentModel;
import com.wellelia.yyc_patient.model.ServiceModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.StringHandler;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailActivity extends BaseActivity implements IRequestRespond {
    /**
     * rlContent and llFailedLayout are inflated once in initLayout and then swapped in and out of
     * llContentLayout, so each view object is reused on every switch.
     */
    private LayoutInflater mLayoutInflater;
    private LinearLayout llContentLayout, llFailedLayout, llCommentLayout;
    private RelativeLayout rlContent, rlCommentTitle;

    private TextView tvServiceName, tvNowPrice, tvOrgPrice, tvHosName, tvAddress, tvPhoneNumber,
            tvWorkTime, tvServiceContent, tvRules, tvValidTime, tvCommentCount, tvCommentNull,
            tvOrderCount;

    /**
     * Filled by optDouble during parsing, so a key missing from the response leaves NaN here, and
     * that NaN is passed on to MapActivity unchanged.
     */
    private double dblLatitude, dblLongitude;//纬度，经度

    /**
     * Message codes for the handler below; parseData sends one of them after each response.
     */
    private final int QUERY_SERVICE_SUCCESS = 3;
    private final int QUERY_SERVICE_FAILED = 4;

    private RequestService mRequestService = RequestService.getInstance();
    private ArrayList<CommentModel> listParentComment = new ArrayList<>();// 父级评论集合
    private ArrayList<ChildCommentModel> listChildComment = new ArrayList<>();// 子级评论集合

    /**
     * All counters start at 0, and optInt in parseData also yields 0 for a missing key. So
     * intHospitalId == 0 is what hosDetailInfo treats as "no hospital".
     */
    private int intServiceId, intCommentNum = 0, intHospitalId = 0, intOrgPrice = 0, intNowPrice = 0,
            intOrderNum = 0, intCanUseCoupon = 0, intCategory = 0, intPrepayment = 0;
    /**
     * Set only by parseData. initServiceContent needs strStartTime and strEndTime to hold at least
     * 10 characters, so these empty defaults are only placeholders until a successful parse.
     */
    private String strStartTime = "", strEndTime = "", strStartRestTime = "", strEndRestTime = "",
            strServiceName = "", strHospitalName = "", strWorktime = "",
            strAddress = "", strPhoneNumber = "",strDescription = "", strBookingTips = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setTitleView and initLayout, because both look up views in
        // it.
        setContentView(R.layout.service_detail);
        setTitleView();
        getServiceID();
        initLayout();
        // The request is sent before the loading view is added. The views only change later, when
        // parseData posts a message to the handler, which runs on the thread that created it.
        queryServiceDetail();
        startLoading();
    }

    @Override
    public void setTitleView() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("服务详情");
    }

    /**
     * 取得服务ID
     */
    private void getServiceID() {
        // Defaults to 0 when the extra is absent; that 0 is then sent as "sid".
        intServiceId = getIntent().getIntExtra("intServiceId", 0);
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        // Inflated with no parent, so it belongs to no hierarchy until showContent adds it.
        rlContent = (RelativeLayout) mLayoutInflater.inflate(R.layout.service_detail_content, null);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
    }

    /**
     * 显示加载中
     */
    private void startLoading() {
        // Clears whatever the container held before, whether content or the failure view, so only
        // one state view is ever shown at a time.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 显示服务详细内容
     */
    private void showContent() {
        // rlContent must be attached before initServiceContent and addComment run. They use the
        // activity's findViewById, which only searches views already in the window's hierarchy.
        llContentLayout.removeAllViews();
        llContentLayout.addView(rlContent,  LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        initServiceContent();
        addComment();
    }

    /**
     * 初始化服务内容
     */
    private void initServiceContent() {
        tvServiceName = (TextView) findViewById(R.id.tv_service_name);
        tvNowPrice = (TextView) findViewById(R.id.tv_now_price);
        tvOrgPrice = (TextView) findViewById(R.id.tv_org_price);
        // ORs the strike-through bit into the existing paint flags, so the other flags are kept
        // and the original price appears crossed out.
        tvOrgPrice.getPaint().setFlags(tvOrgPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);// 添加删除线
        tvOrderCount = (TextView) findViewById(R.id.tv_order_count);
        tvHosName = (TextView) findViewById(R.id.tv_hos_name);
        tvWorkTime = (TextView) findViewById(R.id.tv_work_time);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvPhoneNumber = (TextView) findViewById(R.id.tv_phone_number);
        tvServiceContent = (TextView) findViewById(R.id.tv_service_content);
        tvRules = (TextView) findViewById(R.id.tv_rules);
        tvValidTime = (TextView) findViewById(R.id.tv_valid_time);

        tvServiceName.setText(strServiceName);
        // Prices and the order count are ints, turned into text by concatenating them with an
        // empty string.
        tvNowPrice.setText(intNowPrice + "");
        tvOrgPrice.setText(intOrgPrice + "");
        tvOrderCount.setText(intOrderNum + "");
        tvHosName.setText(strHospitalName);
        // The "#" characters are removed only from the displayed text; strAddress keeps them for
        // locationHos.
        tvAddress.setText(strAddress.replace("#", ""));
        tvPhoneNumber.setText(strPhoneNumber);
        tvWorkTime.setText(strWorktime);
        tvServiceContent.setText(strDescription);
        // Takes the first 10 characters of each converted time and joins them with "至". Both
        // strings must be at least 10 characters long, or substring throws.
        tvValidTime.setText(strStartTime.substring(0, 10) + "至" + strEndTime.substring(0, 10));
        tvRules.setText(strBookingTips);
    }

    /**
     * 添加评论信息
     */
    private void addComment() {
        tvCommentNull = (TextView) findViewById(R.id.tv_comment_null);
        llCommentLayout = (LinearLayout) findViewById(R.id.ll_comment_layout);
        tvCommentCount = (TextView) findViewById(R.id.tv_comment_count);
        // Shows the server's commentNum, which can differ from the number of comments actually
        // listed below.
        tvCommentCount.setText("评价(" + intCommentNum + ")");
        // The title row opens CommentListActivity with this service id and flag 0.
        rlCommentTitle = (RelativeLayout) rlContent.findViewById(R.id.rl_comment_title);
        rlCommentTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("intId", intServiceId);
                intent.putExtra("flag", 0);
                PageJumpingManager.jumpAnyWay(ServiceDetailActivity.this,
                        CommentListActivity.class, intent);
            }
        });

        // With no parent comments, only the "no comments" text is made visible and no items are
        // built.
        if (listParentComment.size() == 0) {
            tvCommentNull.setVisibility(View.VISIBLE);
        } else {
            // Each parent comment gets a freshly inflated item view, filled in and appended to
            // llCommentLayout with a divider line after it.
            for (final CommentModel comment : listParentComment) {
                RelativeLayout rlCommentItemLayout = (RelativeLayout) mLayoutInflater
                        .inflate(R.layout.comment_item_layout, null);
                ImageView ivUserImage = (ImageView) rlCommentItemLayout
                        .findViewById(R.id.iv_user_image);
                TextView tvUserName = (TextView) rlCommentItemLayout
                        .findViewById(R.id.tv_username);
                TextView tvCommentDate = (TextView) rlCommentItemLayout
                        .findViewById(R.id.tv_comment_date);
                LinearLayout llCommentButton = (LinearLayout) rlCommentItemLayout
                        .findViewById(R.id.ll_comment);
                // Both this button and the whole item (below) open CommentDetailActivity with the
                // same comment id.
                llCommentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("cid", comment.getIntCommentId());
                        PageJumpingManager.jumpAnyWay(ServiceDetailActivity.this,
                                CommentDetailActivity.class, intent);
                    }
                });
                LinearLayout llChildCommentLayout = (LinearLayout) rlCommentItemLayout
                        .findViewById(R.id.ll_child_comment_layout);
                TextView tvCommentContent = (TextView) rlCommentItemLayout
                        .findViewById(R.id.tv_comment_content);
                GridLayout glImageLayout = (GridLayout) rlCommentItemLayout
                        .findViewById(R.id.gl_image_layout);
                ImageView[] ivArrStars = new ImageView[]{
                        (ImageView) rlCommentItemLayout.findViewById(R.id.iv_star1),
                        (ImageView) rlCommentItemLayout.findViewById(R.id.iv_star2),
                        (ImageView) rlCommentItemLayout.findViewById(R.id.iv_star3),
                        (ImageView) rlCommentItemLayout.findViewById(R.id.iv_star4),
                        (ImageView) rlCommentItemLayout.findViewById(R.id.iv_star5)};

                String strUserImageUrl = comment.getStrHeadImgUrl();
                // An empty head-image URL falls back to the default drawable. Otherwise a
                // circle-cropped URL sized for 50dp is loaded asynchronously.
                if (strUserImageUrl.equals("")) {
                    ivUserImage.setImageResource(R.drawable.mine_pic_default);
                } else {
                    ImageLoader.getInstance().displayImage(
                            ImageOperator.getCircleCropImageUrl(strUserImageUrl,
                                    ScreenManager.dp2Px(50)), ivUserImage,
                            ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
                }

                //隐藏用户名
                String strResult = "";
                String strName = comment.getStrCommentPeople();
                // Names of length 2 become first char + "*". For example, a 5-character name
                // "ABCDE" becomes "A***E": the first char, 5-2=3 stars, then the last char. Names
                // of length 0 or 1 are shown as they are. This masking runs on names already
                // passed through StringHandler.getHideName.
                if (strName.length() == 2) {
                    strResult = strName.substring(0, 1) +
                            "*";
                } else if (strName.length() > 2) {
                    strResult = strName.substring(0, 1);
                    for (int j = 0; j < strName.length() - 2; j++) {
                        strResult += "*";
                    }
                    strResult += strName.substring(strName.length() - 1, strName.length());
                } else {
                    strResult = strName;
                }
                tvUserName.setText(strResult);
                tvCommentDate.setText(comment.getStrCommentDate());
                tvCommentContent.setText(comment.getStrCommentContent());

                // The grid is emptied before images are added, because the item layout is inflated
                // per comment and holds no images of its own.
                glImageLayout.removeAllViews();
                // Exactly 4 images are laid out 2 per row (2x2); any other count uses 3 columns.
                if (comment.getListFilenames().size() == 4) {
                    glImageLayout.setColumnCount(2);
                } else {
                    glImageLayout.setColumnCount(3);
                }
                addImageIntoContainer(comment.getListFilenames(), glImageLayout);

                int score = comment.getIntScore();
                // Fills the five star slots. For example, score 3 gives red, red, red, gray, gray.
                // A score of 5 or more makes all five red, and 0 or below makes all gray.
                for (int k = 0; k < 5; k++) {
                    if (k < score) {
                        ivArrStars[k].setImageResource(R.drawable.redstart);
                    } else {
                        ivArrStars[k].setImageResource(R.drawable.graystar);
                    }
                }
                
                // Replies are matched to this parent by parentCid == cid, scanning the whole child
                // list once for every parent. Replies with no matching parent are never shown.
                for (ChildCommentModel childComment: listChildComment) {
                    if (childComment.getIntParentCid() == comment.getIntCommentId()) {
                        RelativeLayout childLayout = (RelativeLayout) mLayoutInflater
                                .inflate(R.layout.comment_child_item_layout, null);

                        TextView textView = (TextView) childLayout.findViewById(R.id.tv_content);
                        String commentPeople = childComment.getStrCommentPeople();
                        String replyPeople = childComment.getStrReplyPeopleName();
                        String content = childComment.getStrCommentContent();
                        // The replyUid is passed as the type, so 0 renders "name：content" and any
                        // other value renders "name回复reply：content".
                        textView.setText(
                                getHtmlText(commentPeople, replyPeople,
                                        content, childComment.getIntReplyUid()));
                        textView.setPadding(0, ScreenManager.dp2Px(4), 0,
                                ScreenManager.dp2Px(4));
                        llChildCommentLayout.addView(childLayout);
                    }
                }

                rlCommentItemLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("cid", comment.getIntCommentId());
                        PageJumpingManager.jumpAnyWay(ServiceDetailActivity.this,
                                CommentDetailActivity.class, intent);
                    }
                });

                llCommentLayout.addView(rlCommentItemLayout);
                // A divider follows every item, including the last one.
                addDividerLine(llCommentLayout);
            }
            // Asks for a redraw once all items and dividers have been added.
            llCommentLayout.invalidate();
        }
    }

    /**
     * 添加分割线
     * @param layout
     */
    private void addDividerLine(LinearLayout layout) {
        // A 1-pixel-high, full-width view filled with the gray_line color.
        View view = new View(this);
        view.setBackgroundColor(getResources().getColor(R.color.gray_line));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        layout.addView(view,params);
    }

    /**
     * 添加图片
     *
     * @param imageContainer
     */
    public void addImageIntoContainer(final ArrayList<String> imageUrls, GridLayout imageContainer) {
        // An empty list adds nothing to the container.
        if (imageUrls.size() != 0) {
            for (int i = 0; i < imageUrls.size(); i++) {
                // A final copy of the index, so that each click listener keeps its own position.
                final int count = i;
                int margin = 15;
                int padding = 2;
                final ImageView imageView = new ImageView(getApplicationContext());
                imageView.setPadding(padding, padding, padding, padding);
                imageView.setBackgroundResource(R.drawable.pic_bg);
                // Fits three images into the screen width minus 95dp and 45px, where 45 is three
                // 15px right margins. For example, with a 1080px screen and dp2Px(95) returning
                // 285, this gives (1080 - (285 + 45)) / 3 = 250px per side.
                int picWidth = (ScreenManager.getScreenWidth() - (ScreenManager.dp2Px(95) + 45)) / 3;

                ImageLoader.getInstance().displayImage(
                        ImageOperator.getRectCropImageUrl(imageUrls.get(i), picWidth),
                        imageView,
                        ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));

                // Tapping an image opens ImageSwitcherActivity with the whole URL list and this
                // image's index, so the viewer starts at the image that was tapped.
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("picArray", imageUrls);
                        intent.putExtra("current", count);
                        PageJumpingManager.jumpAnyWay(ServiceDetailActivity.this,
                                ImageSwitcherActivity.class, intent);
                    }
                });
                imageView.setScaleType(ScaleType.FIT_CENTER);
                imageContainer.addView(imageView);

                // Read after addView, because it is GridLayout that supplies the
                // GridLayout.LayoutParams; before the view is added there are none to cast.
                GridLayout.LayoutParams para;
                para = (GridLayout.LayoutParams) imageView.getLayoutParams();
                para.width = picWidth;
                para.height = picWidth;
                // A top and right margin of 15px each; the right margins are the 45px subtracted
                // when picWidth was computed.
                para.setMargins(0, margin, margin, 0);
                imageView.setLayoutParams(para);
                imageContainer.invalidate();
            }
        }
    }

    /**
     * 加载失败
     */
    private void loadFailed() {
        // Replaces the loading view or the content with the failure layout.
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout,  LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 重新加载
     * @param view
     */
    public void loadingAgain(View view) {
        // Puts the loading view back and sends the request again; the handler then shows the new
        // result. intHospitalId keeps whatever value it last held, which affects the "hid" sent.
        startLoading();
        queryServiceDetail();
    }

    /**
     * 跳转医院详细信息
     *
     * @param view
     */
    public void hosDetailInfo(View view) {
        // intHospitalId stays 0 until a parse stores a nonzero "hid", so before that only a toast
        // is shown.
        if (intHospitalId != 0) {
            Intent intent = new Intent();
            intent.putExtra("intHid", intHospitalId);
            PageJumpingManager.jumpAnyWay(this, HospitalDetailActivity.class, intent);
        } else {
            toastInfo("未获取到医院详情信息");
        }
    }

    /**
     * 跳转下单
     *
     * @param view
     */
    public void serviceOrder(View view) {
        Intent intent = new Intent();
        intent.putExtra("price", intNowPrice);
        // The name and the hospital name are read from the TextViews, which are only assigned by
        // initServiceContent, so this needs the content to have been shown.
        intent.putExtra("name", tvServiceName.getText().toString());
        intent.putExtra("hid", intHospitalId);
        intent.putExtra("sid", intServiceId);
        intent.putExtra("hName", tvHosName.getText().toString());
        // Sent as a boolean, true only when isCoupon equals ServiceModel.CAN_USE_COUPON.
        intent.putExtra("canUseCoupon", intCanUseCoupon == ServiceModel.CAN_USE_COUPON);
        intent.putExtra("prepayment", intPrepayment);
        intent.putExtra("startTime", strStartTime);
        intent.putExtra("endTime", strEndTime);
        intent.putExtra("startRestTime", strStartRestTime);
        intent.putExtra("endRestTime", strEndRestTime);
        intent.putExtra("category", intCategory);
        intent.putExtra("type", 2);
        // Unlike the other jumps, this one goes through jumpByJudgeLoginState.
        PageJumpingManager.jumpByJudgeLoginState(this, SubmitOrderActivity.class, intent);
    }

    /**
     * 拨打电话
     * @param view
     */
    public void dialing(View view) {
        // Dials the displayed number, which is strPhoneNumber as set in initServiceContent.
        PageJumpingManager
                .jumpToDialing(this, tvPhoneNumber.getText().toString());
    }

    /**
     * 到这去
     */
    public void locationHos(View view) {
        // Does nothing when no address has been parsed.
        if (!strAddress.equals("")) {
            Intent intent = new Intent();
            // The first three characters of the raw address are taken as the city and the rest as
            // the street address. Any address shorter than three characters is taken whole as the
            // city. The "#" stripping applies only to the displayed text, not to this value.
            int intCityEnd = Math.min(3, strAddress.length());
            intent.putExtra("city", strAddress.subSequence(0, intCityEnd));
            intent.putExtra("address", strAddress.subSequence(intCityEnd, strAddress.length()));
            intent.putExtra("strHospitalName", strHospitalName);
            intent.putExtra("dblLongitude", dblLongitude);
            intent.putExtra("dblLatitude", dblLatitude);
            PageJumpingManager.jumpAnyWay(this, MapActivity.class, intent);
        }
    }

    /**
     * 加载服务详情
     */
    private void queryServiceDetail() {
        HashMap<String, String> map = new HashMap<>();
        // "hid" is 0 on the first request; after that it is whatever intHospitalId last held.
        map.put("sid", intServiceId + "");
        map.put("hid", intHospitalId + "");
        mRequestService.request(map, "/user/showServiceInfo", this);
    }

    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/showServiceInfo")) {
            try {
                // Reads "status" as a string and parses it. Only 1 counts as success; any other
                // value sends the failure message.
                final int status = Integer.parseInt(response.getString("status"));

                JSONObject jobData;
                JSONArray jayParentComment, jayChildComment;
                CommentModel comment;
                ChildCommentModel childComment;
                switch (status) {
                    case 1:
                        // Both lists are cleared before they are refilled, so a repeated
                        // successful response replaces the comment data instead of adding to it.
                        listParentComment.clear();
                        listChildComment.clear();
                        // getJSONObject throws if "data" is missing, and that ends in the catch,
                        // which reports failure. The other fields use opt* calls and fall back to
                        // 0, NaN or text defaults instead.
                        jobData = response.getJSONObject("data");

                        // 服务基本信息
                        intHospitalId = jobData.optInt("hid");
                        intNowPrice = jobData.optInt("price");
                        intOrgPrice = jobData.optInt("originalPrice");
                        intPrepayment = jobData.optInt("prepayment");
                        intCategory = jobData.optInt("category");

                        intOrderNum = jobData.optInt("orderNum");
                        intCanUseCoupon = jobData.optInt("isCoupon");
                        intCommentNum = jobData.optInt("commentNum");
                        dblLatitude = jobData.optDouble("latitude");
                        dblLongitude = jobData.optDouble("longitude");

                        // 数据选择显示
                        strServiceName = jobData.optString("title");
                        strStartTime = DateHandler.UTC2Local(jobData.optString("beginTime"), false);
                        strEndTime = DateHandler.UTC2Local(jobData.optString("endTime"), false);
                        strStartRestTime = DateHandler.UTC2Local(jobData.optString("beginclosed_time"), false);
                        strEndRestTime = DateHandler.UTC2Local(jobData.optString("endclosed_time"), false);
                        strHospitalName = jobData.optString("name");
                        strWorktime = jobData.optString("worktime");
                        strAddress = jobData.optString("address");
                        strPhoneNumber = jobData.optString("tel");
                        strDescription = jobData.optString("description");
                        strBookingTips = jobData.optString("bookingTips");

                        // 父级评论
                        jayParentComment = jobData.optJSONArray("commentList");
                        for (int i = 0; jayParentComment != null && i < jayParentComment.length(); i++) {
                            comment = new CommentModel();
                            comment.setStrCommentContent(jayParentComment.getJSONObject(i).optString("content"));
                            // Parent names are masked by StringHandler.getHideName here, and
                            // masked again by the loop in addComment.
                            String userName = StringHandler.getHideName(jayParentComment.getJSONObject(i).optString("name"));
                            comment.setStrCommentPeople(userName);
                            comment.setIntScore(jayParentComment.getJSONObject(i).optInt("star"));
                            comment.setBooIsExpand(false);
                            comment.setIntCommentId(jayParentComment.getJSONObject(i).optInt("cid"));
                            comment.setStrCommentDate(
                                    DateHandler.UTC2Local(jayParentComment.getJSONObject(i).optString("createTime"), false));
                            String userImage = jayParentComment.getJSONObject(i).optString("headImg");
                            // The head-image URL is set only when it is non-empty; otherwise the
                            // model keeps its own default.
                            if (userImage != null && !userImage.equals("")) {
                                comment.setStrHeadImgUrl(userImage);
                            }

                            final String filenames = jayParentComment.getJSONObject(i).optString("filenames");
                            // "filenames" is a comma-separated list; for example, "a.jpg,b.jpg"
                            // adds two entries. Empty text and the literal "null" both mean no
                            // images.
                            if (filenames != null && !filenames.equals("") && !filenames.equals("null")) {
                                String[] fileArray = filenames.split(",");
                                for (String filename: fileArray) {
                                    comment.getListFilenames().add(filename);
                                }
                            }

                            listParentComment.add(comment);
                        }

                        // 子级评论
                        jayChildComment = jobData.optJSONArray("commentChildList");
                        for (int i = 0; jayChildComment != null && i < jayChildComment.length(); i++) {
                            childComment = new ChildCommentModel();
                            childComment.setStrCommentContent(jayChildComment.getJSONObject(i).optString("content"));
                            String replyName = StringHandler.getHideName(jayChildComment.getJSONObject(i).optString("replyName"));
                            String commentPeople = StringHandler.getHideName(jayChildComment.getJSONObject(i).optString("name"));
                            childComment.setStrReplyPeopleName(replyName);
                            childComment.setStrCommentPeople(commentPeople);
                            // parentCid links this reply to a parent comment's cid, and addComment
                            // nests it by that link. replyUid picks the display form in
                            // getHtmlText.
                            childComment.setIntParentCid(jayChildComment.getJSONObject(i).optInt("parentCid"));
                            childComment.setIntCommentUid(jayChildComment.getJSONObject(i).optInt("uid"));
                            childComment.setIntReplyUid(jayChildComment.getJSONObject(i).optInt("replyUid"));

                            listChildComment.add(childComment);
                        }

                        // The views are only changed through the handler, after both lists and all
                        // the fields have been filled.
                        handler.sendEmptyMessage(QUERY_SERVICE_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_SERVICE_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_SERVICE_FAILED);
            }
        } else {
            // A response for any other URL is also treated as a failed load.
            handler.sendEmptyMessage(QUERY_SERVICE_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Failures of other requests are ignored.
        if (requestUrl.equals("/user/showServiceInfo")) {
            handler.sendEmptyMessage(QUERY_SERVICE_FAILED);
        }
    }

    private String changeStringColor(String strText) {
        // Wraps the text in bold with a fixed teal color. The callers escape the text before it is
        // wrapped.
        String str = "<font color=#009d91><b>" + strText + "</b></font>";
        return str;
    }

    private Spanned getHtmlText(String commentPeople, String replyPeople, String content, int intType) {
        String str_retrun = "回复";
        // intType is the reply's replyUid: 0 is a direct reply to the parent comment, and any
        // other value names the person being answered. TextUtils.htmlEncode escapes names and
        // content, so user text is not read as HTML markup by Html.fromHtml.
        if (intType == 0) {
            return Html.fromHtml(changeStringColor(TextUtils.htmlEncode(commentPeople)) + "："
                    + TextUtils.htmlEncode(content));
        } else {
            return Html.fromHtml(changeStringColor(TextUtils.htmlEncode(commentPeople)) + str_retrun +
                    changeStringColor(TextUtils.htmlEncode(replyPeople)) + "：" + TextUtils.htmlEncode(content));
        }
    }

    /**
     * A Handler made with no Looper argument runs its messages on the thread that created it. This
     * field is set while the activity is being constructed, so showContent and loadFailed run
     * there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_SERVICE_SUCCESS:
                    showContent();
                    break;
                case QUERY_SERVICE_FAILED:
                    loadFailed();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when the activity is destroyed. After onStop the flag stays true until
        // onDestroy.
        TaskManager.getInstance().setServiceDetailActivityRunning(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again on every onStart, including when the activity returns from the background.
        TaskManager.getInstance().setServiceDetailActivityRunning(true);
    }
}
