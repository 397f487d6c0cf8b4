/*
 * Loads and shows a clinic's detail page from the clinic id passed in by the launching intent.
 * onCreate puts a loading view in place and sends "/user/showClinicInfo" through RequestService
 * with this activity as callback. parseData copies the reply into string fields and model lists,
 * then posts QUERY_HOSPITAL_SUCCESS or QUERY_HOSPITAL_FAILED to handler. handleMessage then calls
 * showContent, which builds every section from those fields, or loadFailed. A worker thread
 * fetches the first video's thumbnail and posts GET_VIDEO_THUMB, and the ad bar's auto-scroll is
 * started and stopped along the activity lifecycle.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IViewPagerClickListener;
import com.wellelia.yyc_patient.model.ChildCommentModel;
import com.wellelia.yyc_patient.model.CommentModel;
import com.wellelia.yyc_patient.model.GrouponModel;
import com.wellelia.yyc_patient.model.ServiceModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.StringHandler;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.adBar.AdBarController;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callbacks: View clicks for the two tab buttons, IRequestRespond for the network
 * reply, and IViewPagerClickListener for taps on ad bar images, which arrive in onClick(int).
 */
public class HospitalDetailActivity extends BaseActivity implements View.OnClickListener, IRequestRespond, IViewPagerClickListener{
    /*广告栏变量*/
    AdBarController mAdBarController;
    /*视图初始化*/
    private LayoutInflater mLayoutInflater;
    /**
     * llContentLayout is the outer host that swaps between the loading, failure and content views;
     * the other three receive rows that addService, addComment and addGroupon build from the
     * parsed lists.
     */
    private LinearLayout llContentLayout,llServiceLayout,llCommentLayout,rlGrouponLayout;
    /**
     * Inflated once in initLayout with no parent, and only attached to the window when showContent
     * adds it to llContentLayout.
     */
    private ScrollView svContent;
    private TextView tvServiceNull,tvWorkTime,tvAddress,tvPhoneNumber,tvCommentNull,tvGrouponNull,tvCommentCount;
    private TextView tvHosName;

    //handler处理信息对象常量
    private final int QUERY_HOSPITAL_SUCCESS = 0;
    private final int QUERY_HOSPITAL_FAILED = 1;
    private final int GET_VIDEO_THUMB = 11;
    //简介，视频layout
    private LinearLayout llIntroVideoLayout = null;
    //viewpage切换button对象
    private TextView tvButtonPage1 = null, tvButtonPage2 = null;
    /**
     * Colour ints resolved in initViewPagerButton and used by onClick to mark the selected tab;
     * they stay 0 until that method has run.
     */
    private int intBgGreen = 0, intBgBlack = 0;
    //视频缩略图
    private ImageView ivVideoBg;

    //存储变量
    private ArrayList<ServiceModel> listServices = new ArrayList<>();
    private ArrayList<CommentModel> listComments = new ArrayList<>();
    private ArrayList<GrouponModel> listGroupons = new ArrayList<>();
    /**
     * Child comments from the whole reply sit in one flat list and are tied to their parent
     * comment in addComment by parentCid.
     */
    private ArrayList<ChildCommentModel> listChildComments = new ArrayList<>();

    //服务请求发生器
    private RequestService mRequestService = RequestService.getInstance();
    //传递参数变量
    private int intHospitalId;
    /**
     * listAdImages holds the cropped URLs the ad bar shows, and listSwitcherImages holds the raw
     * names of the same images in the same order, so an ad bar index passed to onClick(int) also
     * points at the right raw entry.
     */
    private ArrayList<String> listAdImages = new ArrayList<>();
    private ArrayList<String> listSwitcherImages = new ArrayList<>();
    /**
     * Only the first entry is used, by getVideoThumb and playVideo.
     */
    private ArrayList<String> listVideoUrlList = new ArrayList<>();
    private ArrayList<String> listLicenseImages = new ArrayList<>();
    private ArrayList<String> listCertificateImages = new ArrayList<>();
    /**
     * Written by the worker thread in getVideoThumb and read in handleMessage when GET_VIDEO_THUMB
     * arrives.
     */
    private Bitmap mBitmap;
    /**
     * Becomes true only after ImageOperator.getThumbnail returned without throwing, and playVideo
     * refuses to start playback while it is false.
     */
    private boolean booUseFull = false;
    /**
     * The server's "commentNum" value shown in the header as "评价(n)"; it is taken as sent and can
     * differ from the number of comments in listComments.
     */
    private int intCommentNum = 0;

    //简介由EditText控件显示
    private EditText etHosIntroduce;

    /**
     * Start as empty strings so that initHosInfo and locationHos work on defined values; optString
     * also yields "" for a missing key.
     */
    private String strHospitalName = "", strWorkTime = "", strAddress = "", strPhoneNumber = "", strDescription = "";
    /**
     * optDouble yields NaN for a missing key, and such a NaN is passed on unchanged to
     * MapActivity.
     */
    private double dblLatitude, dblLongitude;

    //点击坐标参数
    private int intDownY = 0;

    /**
     * Startup runs in this order: title, clinic id, layout references, loading view, request.
     * initLayout must come before startLoading, because it sets llContentLayout and
     * mLayoutInflater, which startLoading uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hospital_detail);

        setTitleView();
        getHid();
        initLayout();
        startLoading();
        // Must come after getHid, because the request carries intHospitalId as "hid".
        queryHosDetail();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText("诊所详情");
    }

    /**
     * 获取上一个activity传来的诊所id
     */
    private void getHid(){
        // A missing "intHid" extra gives 0, and the request is still sent with hid "0".
        intHospitalId = getIntent().getIntExtra("intHid",0);
    }

    /**
     * 初始化layout展示界面
     */
    public void initLayout(){
        mLayoutInflater = LayoutInflater.from(this);
        llContentLayout = (LinearLayout)findViewById(R.id.ll_content_layout);
        // Because there is no parent, the root's XML layout params are not applied; each caller of
        // addView passes MATCH_PARENT explicitly instead.
        svContent = (ScrollView)mLayoutInflater.inflate(R.layout.hospital_detail_content,null);
    }

    /**
     * 页面启动loading动画加载
     */
    private void startLoading(){
        // Clearing first keeps exactly one child in the host. The ScrollView.LayoutParams
        // constants are inherited from ViewGroup.LayoutParams, so they carry the same values in a
        // LinearLayout.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载失败
     */
    private void loadFailed(){
        // Built fresh on each failure. loadingAgain has the View-argument form that a layout
        // onClick attribute uses, and it restarts the load.
        LinearLayout mLinearLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.load_failed,null);
        llContentLayout.removeAllViews();
        llContentLayout.addView(mLinearLayout, ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载成功后调用，显示内容
     */
    public void showContent(){
        // svContent must be attached before the init calls below, because initHosInfo,
        // initIntroVideo, initViewPagerButton and parts of addComment and addGroupon look views up
        // through the activity's findViewById, which only searches the attached hierarchy.
        llContentLayout.removeAllViews();
        llContentLayout.addView(svContent, ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT);
        // initHosInfo must run before addComment, because addComment writes into tvCommentCount,
        // which is first assigned here.
        initHosInfo();
        initAdBar();
        initIntroVideo();
        initViewPagerButton();
        addService();
        addGroupon();
        addComment();
    }

    /**
     * 初始化医院信息基本信息包括医院名称，医院地址，营业时间等
     */
    public void initHosInfo(){
        tvHosName = (TextView)findViewById(R.id.tv_hos_name);
        tvWorkTime = (TextView)findViewById(R.id.tv_work_time);
        tvAddress = (TextView)findViewById(R.id.tv_address);
        tvPhoneNumber = (TextView)findViewById(R.id.tv_phone_number);
        tvCommentCount = (TextView)findViewById(R.id.tv_comment_count);
        tvHosName.setText(strHospitalName);
        // Every "#" is removed for display only; for example "AB#C" shows as "ABC". strAddress
        // keeps the characters, and locationHos splits that unmodified string.
        tvAddress.setText(strAddress.replace("#",""));
        tvWorkTime.setText(strWorkTime);
        tvPhoneNumber.setText(strPhoneNumber);
    }

    /**
     * 医院标题下面的图片轮播控件
     */
    private void initAdBar(){
        //轮播条(一个当视图的图片轮播容器)
        mAdBarController = new AdBarController(this, (LinearLayout)svContent.findViewById(R.id.ll_hos_detail_ad_bar), listAdImages, R.drawable.loading_banner_hospital);
        // With this activity registered, a tap on an ad image calls onClick(int) with the image's
        // index.
        mAdBarController.setViewPagerClickListener(this);
        mAdBarController.startScroll();
    }

    /**
     * 初始化简介部分
     */
    public void initIntroVideo(){
        llIntroVideoLayout = (LinearLayout)findViewById(R.id.ll_intro_video_layout);
        ArrayList<View> viewList = new ArrayList<>();
        //新建一个EditText视图用于显示简介
        etHosIntroduce = (EditText)mLayoutInflater.inflate(R.layout.hospital_detail_viewpager_introduce,null);
        // Both an empty and a missing "description" reach this branch, because optString returns
        // "" in either case.
        if(strDescription.equals("")){
            etHosIntroduce.setText("暂无简介");
        }else {
            etHosIntroduce.setText(strDescription);
        }
        // ivVideoBg is only assigned in the branch with videos, and getVideoThumb is only started
        // from it. GET_VIDEO_THUMB, which dereferences ivVideoBg, is therefore only sent after
        // ivVideoBg has been set.
        if(listVideoUrlList.size() != 0){
            llVideo = (LinearLayout)mLayoutInflater.inflate(R.layout.hospital_detail_viewpager_video,null);
            ivVideoBg = (ImageView)llVideo.findViewById(R.id.iv_video_bg);
            getVideoThumb();
        }else{
            llVideo = (LinearLayout)mLayoutInflater.inflate(R.layout.hospital_detail_viewpager_video_null,null);
        }
        viewList.add(etHosIntroduce);
        viewList.add(llVideo);
        // Opens on the introduction page, which is tab position 0 in onClick and changeLineColor.
        changeIntroVideoView(0);
    }

    /**
     * 自制2个ViewPage切换button，监听器
     */
    public void initViewPagerButton(){
        // The colours are resolved to ARGB ints because setTextColor takes a colour value rather
        // than a resource id.
        intBgGreen = getResources().getColor(R.color.green);
        intBgBlack = getResources().getColor(R.color.black_level2);

        tvButtonPage1 = (TextView)findViewById(R.id.tv_viewpager_page1);
        tvButtonPage2 = (TextView)findViewById(R.id.tv_viewpager_page2);

        // Both buttons route to onClick(View), which tells them apart by view id.
        tvButtonPage1.setOnClickListener(this);
        tvButtonPage2.setOnClickListener(this);

        // These dividers must be assigned before changeLineColor runs; that only happens from
        // onClick, after the listeners set just above.
        vPageTopLine1 = findViewById(R.id.v_divider_top1);
        vPageTopLine2 = findViewById(R.id.v_divider_top2);
        vPageBmLine1 = findViewById(R.id.v_divider_bm1);
        vPageBmLine2 = findViewById(R.id.v_divider_bm2);
        vPageCenterLine1 = findViewById(R.id.v_divider_cn1);
    }

    /**
     * 新加医院提供的服务
     */
    private void addService(){
        // Looked up inside svContent, so these views are found whether or not the scroll view is
        // attached.
        llServiceLayout = (LinearLayout)svContent.findViewById(R.id.ll_service_layout);
        tvServiceNull = (TextView)svContent.findViewById(R.id.tv_hos_service_null);
        // With no services only the placeholder is shown. Nothing here hides it again, and its
        // starting visibility comes from the layout.
        if(listServices.size() == 0){
            tvServiceNull.setVisibility(View.VISIBLE);
        }else {
            for(final ServiceModel serviceInfo:listServices){
                LinearLayout mLinearLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.hospital_detail_service_layout,null);
                TextView tvOldPrice = (TextView)mLinearLayout.findViewById(R.id.tv_old_price);
                TextView tvName = (TextView)mLinearLayout.findViewById(R.id.tv_service_name);
                TextView tvPrice = (TextView)mLinearLayout.findViewById(R.id.tv_service_price);
                tvName.setText(serviceInfo.getStrServiceName());
                // The price is concatenated onto "" so that setText gets a CharSequence;
                // setText(int) would treat the number as a string resource id.
                tvOldPrice.setText(""+serviceInfo.getIntOrgPrice());
                // The strike-through flag is ORed into the existing paint flags, so anti-aliasing
                // and other flags already set are kept.
                tvOldPrice.getPaint().setFlags(tvOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvPrice.setText(""+serviceInfo.getIntCurrentPrice());
                // serviceInfo is final and captured per iteration, so each row opens the service
                // it was built from.
                mLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("intServiceId", serviceInfo.getIntServiceId());
                        PageJumpingManager.jumpAnyWay(HospitalDetailActivity.this, ServiceDetailActivity.class, intent);
                    }
                });
                llServiceLayout.addView(mLinearLayout);
                // A divider follows every row, including the last one.
                addDividerLine(llServiceLayout);
            }
            llServiceLayout.invalidate();
        }
    }

    /**
     * 新加医院评论
     */
    private void addComment(){
        // Rows are added to this container. tvCommentNull is then looked up through the activity,
        // which works because svContent is already attached.
        llCommentLayout = (LinearLayout)svContent.findViewById(R.id.ll_comment_layout);

        tvCommentNull = (TextView)findViewById(R.id.tv_comment_null);
        // Relies on initHosInfo having assigned tvCommentCount; called earlier, this would throw a
        // NullPointerException.
        tvCommentCount.setText("评价("+intCommentNum+")");

        // The comment title opens the full comment list for this clinic; "flag" 1 selects clinic
        // comments, as the note below says.
        llContentLayout.findViewById(R.id.rl_comment_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("intId", intHospitalId);
                // 1代表诊所的评论
                intent.putExtra("flag", 1);
                PageJumpingManager.jumpAnyWay(HospitalDetailActivity.this, CommentListActivity.class, intent);
            }
        });

        // The header and its click handler are set up even when there are no comments.
        if(listComments.size() == 0){
            tvCommentNull.setVisibility(View.VISIBLE);
        }else{
            for(final CommentModel comment:listComments){
                RelativeLayout rlCommentItem = (RelativeLayout) mLayoutInflater.inflate(R.layout.comment_item_layout, null);
                //头像
                ImageView ivHeadImage = (ImageView) rlCommentItem.findViewById(R.id.iv_user_image);
                //昵称
                TextView tvUserName = (TextView) rlCommentItem.findViewById(R.id.tv_username);
                //日期
                TextView tvCommentDate = (TextView) rlCommentItem.findViewById(R.id.tv_comment_date);
                //整体按钮
                LinearLayout llCommentButton = (LinearLayout) rlCommentItem.findViewById(R.id.ll_comment);

                // The inner comment block and the whole row (set further down) open the same
                // comment detail, keyed by the comment's id.
                llCommentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("cid", comment.getIntCommentId());
                        PageJumpingManager.jumpAnyWay(HospitalDetailActivity.this, CommentDetailActivity.class, intent);
                    }
                });

                //子评论
                LinearLayout llChildComment = (LinearLayout) rlCommentItem.findViewById(R.id.ll_child_comment_layout);
                //评论内容
                TextView tvCommentContent = (TextView) rlCommentItem.findViewById(R.id.tv_comment_content);
                //图片
                GridLayout glImageLayout = (GridLayout) rlCommentItem.findViewById(R.id.gl_image_layout);
                //星星
                ImageView arrStars[] = {(ImageView) rlCommentItem.findViewById(R.id.iv_star1),
                        (ImageView) rlCommentItem.findViewById(R.id.iv_star2),
                        (ImageView) rlCommentItem.findViewById(R.id.iv_star3),
                        (ImageView) rlCommentItem.findViewById(R.id.iv_star4),
                        (ImageView) rlCommentItem.findViewById(R.id.iv_star5),
                };

                //填入头像
                String strUserImageUrl = comment.getStrHeadImgUrl();
                // An empty URL, which includes a missing "headImg" because parseData reads it with
                // a "" default, shows the default avatar instead of loading an image.
                if(strUserImageUrl.equals("")){
                    ivHeadImage.setImageResource(R.drawable.mine_pic_default);
                }else {
                    // Requests the avatar as a circle crop sized to 50dp, with a circular
                    // placeholder shown while it loads.
                    ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(strUserImageUrl, ScreenManager.dp2Px(50)), ivHeadImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
                }

                //填入昵称
                String strName = comment.getStrCommentPeople();
                // The mask is applied to the name as stored, which parseData has already passed
                // through StringHandler.getHideName.
                String strResult = "";
                //处理姓名，处理后名字显示第一个字和最后一个字其余星号,长度为2只显示第一个星
                if (strName.length() == 2) {
                    strResult = strName.substring(0, 1) + "*";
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

                //填入评论日期
                tvCommentDate.setText(comment.getStrCommentDate());
                //填入评论内容
                tvCommentContent.setText(comment.getStrCommentContent());
                //填入评论图片数组
                glImageLayout.removeAllViews();
                // Exactly four images are laid out as a 2 x 2 grid; any other count uses three
                // columns, so five images fill one row of three and a second row of two.
                if (comment.getListFilenames().size() == 4) {//如果是四张图片显示2列
                    glImageLayout.setColumnCount(2);
                } else {
                    glImageLayout.setColumnCount(3);
                }

                // Returns at once for a comment without images, leaving the grid empty.
                addImageIntoContainer(comment.getListFilenames(), glImageLayout);

                //填入星星
                int intScore = comment.getIntScore();
                // Always five stars. For example, a score of 3 paints the first three red and the
                // last two gray; any score of 5 or more shows five red stars, and 0 or less shows
                // five gray ones.
                for (int i = 0; i < 5; i++) {
                    if (i < intScore) {
                        arrStars[i].setImageResource(R.drawable.redstart);
                    } else {
                        arrStars[i].setImageResource(R.drawable.graystar);
                    }
                }

                //子评论添加
                for (ChildCommentModel childComment : listChildComments) {
                    //判断子评论属于哪一个评论
                    if (childComment.getIntParentCid() == comment.getIntCommentId()) {
                        RelativeLayout childLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.comment_child_item_layout, null);
                        TextView textView = (TextView) childLayout.findViewById(R.id.tv_content);
                        String commentPeople = childComment.getStrCommentPeople();
                        String replyPeople = childComment.getStrReplyPeopleName();
                        String content = childComment.getStrCommentContent();
                        // Uses the "A回复B：text" form when the child names a replied-to user,
                        // otherwise "A：text".
                        textView.setText(getHtmlText(commentPeople, replyPeople, content, childComment.getIntReplyUid()));
                        // The 4dp top and bottom padding is converted to pixels, because
                        // setPadding takes pixel values.
                        textView.setPadding(0, ScreenManager.dp2Px(4), 0, ScreenManager.dp2Px(4));
                        llChildComment.addView(childLayout);
                    }
                }

                // The whole row repeats the click action of the inner comment block, so taps
                // outside that block open the same detail.
                rlCommentItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("cid", comment.getIntCommentId());
                        PageJumpingManager.jumpAnyWay(HospitalDetailActivity.this, CommentDetailActivity.class, intent);
                    }
                });
                // Each comment row is followed by a one-pixel divider, including the last row.
                llCommentLayout.addView(rlCommentItem);
                addDividerLine(llCommentLayout);
            }
            llCommentLayout.invalidate();
        }
    }

    /**
     * 新建团购
     */
    private void addGroupon(){
        rlGrouponLayout = (LinearLayout)svContent.findViewById(R.id.ll_groupon_layout);
        tvGrouponNull = (TextView)findViewById(R.id.tv_groupon_null);
        // The placeholder is shown but the loop still runs; over an empty list it adds nothing.
        if(listGroupons.size() == 0){
            tvGrouponNull.setVisibility(View.VISIBLE);
        }
        // grouponModel is final and captured by each row's listener, so every row opens its own
        // group-buy.
        for(final GrouponModel grouponModel:listGroupons){
            RelativeLayout rlGroupon = (RelativeLayout)mLayoutInflater.inflate(R.layout.groupon_list_layout,null);
            ImageView ivHosImage = (ImageView)rlGroupon.findViewById(R.id.iv_hospital_image);
            ImageView ivHosFlag = (ImageView)rlGroupon.findViewById(R.id.iv_hospital_coupon_flag);
            ImageView ivArrow = (ImageView)rlGroupon.findViewById(R.id.iv_arrow);
            TextView tvName = (TextView)rlGroupon.findViewById(R.id.tv_groupon_name);
            TextView tvPrice = (TextView)rlGroupon.findViewById(R.id.tv_now_price);
            TextView tvOldPrice = (TextView)rlGroupon.findViewById(R.id.tv_org_price);
            tvOldPrice.getPaint().setFlags(tvOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            TextView tvEndTime = (TextView)rlGroupon.findViewById(R.id.tv_end_time);
            TextView tvDistance = (TextView)rlGroupon.findViewById(R.id.tv_distance);
            TextView tvAlreadySold = (TextView)rlGroupon.findViewById(R.id.tv_already_sold);
            TextView tvBuyNow = (TextView)rlGroupon.findViewById(R.id.tv_buy_now);
            //隐藏一些控件，改为通用的
            ivHosImage.setVisibility(View.GONE);
            ivHosFlag.setVisibility(View.GONE);
            tvBuyNow.setVisibility(View.GONE);
            tvAlreadySold.setVisibility(View.GONE);
            tvDistance.setVisibility(View.GONE);
            ivArrow.setVisibility(View.VISIBLE);

            tvName.setText(grouponModel.getStrServiceName());
            // The current price gets a "￥" prefix, while the struck-through original price is
            // shown as a bare number.
            tvPrice.setText("￥"+grouponModel.getIntGroupBuyingPrice());
            tvOldPrice.setText(""+grouponModel.getIntOrgPrice());
            // Only flag 1, expired, shows the ended text. Flags 0 and 2 both show the end time, so
            // a sold-out item still displays its date.
            switch (grouponModel.getIntFlag()){
                case 1:
                    tvEndTime.setText("已结束");
                    break;
                default:
                    tvEndTime.setText("结束时间  " + grouponModel.getStrEndTime());
                    break;
            }
            rlGroupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("sid",grouponModel.getIntServiceId());
                    // The computed flag goes to GrouponDetailActivity together with the service
                    // id.
                    intent.putExtra("flag",grouponModel.getIntFlag());
                    PageJumpingManager.jumpAnyWay(HospitalDetailActivity.this,GrouponDetailActivity.class,intent);
                }
            });
            // Added with an explicit full width, because the row was inflated without a parent and
            // has no layout params of its own.
            rlGrouponLayout.addView(rlGroupon, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            addDividerLine(rlGrouponLayout);
        }
    }

    /**
     * 添加分割线
     * @param mLinearLayout
     */
    private void addDividerLine(LinearLayout mLinearLayout){
        // The divider is one pixel high and spans the container's full width; it is a plain View
        // whose background is the gray line colour.
        View mView = new View(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
        mView.setBackgroundColor(getResources().getColor(R.color.gray_line));
        mLinearLayout.addView(mView,param);
    }

    /**
     * change String to html text with color
     * @param mString   要着色的文字
     * @return  new String could show in a textview with different colors.
     */
    private String changeStringColor(String mString){
        // Wraps the text as bold in a teal font tag. The text is inserted as given, so callers
        // must HTML-escape it first, as getHtmlText does.
        String gString = "<font color=#009d91><b>"+mString+"</b></font>";
        return gString;
    }

    /**
     * 获取spanned的文字对象
     * @param commentPeople  评论人
     * @param replyPeople   回复的人
     * @param content   内容
     *  @param replyUid   被回复人ID
     *
     * @return
     */
    private Spanned getHtmlText(String commentPeople, String replyPeople, String content, int replyUid){
        // With replyUid 0 the result reads "A：content"; otherwise it reads "A回复B：content", with
        // both names coloured and bold.
        String reply = "回复";
        if(replyUid == 0) {
            // htmlEncode escapes characters such as "<" and "&", so names and content containing
            // them are shown literally instead of being parsed as markup by Html.fromHtml.
            return Html.fromHtml(changeStringColor(TextUtils.htmlEncode(commentPeople)) + "：" + TextUtils.htmlEncode(content));
        }else {
            return Html.fromHtml(changeStringColor(TextUtils.htmlEncode(commentPeople)) + reply + changeStringColor(TextUtils.htmlEncode(replyPeople)) + "：" + TextUtils.htmlEncode(content));
        }
    }

    /**
     * 填充图片图层
     * @param imageUrls
     * @param imageContainer
     */
    public void addImageIntoContainer(final ArrayList<String> imageUrls, final GridLayout imageContainer){
        // An empty URL list returns before anything is added.
        if(imageUrls.size() == 0){
            return;
        }
        for(int i = 0;i < imageUrls.size();i++){
            // The loop index is copied into a final local so that each image's listener opens the
            // switcher at its own position.
            final int count = i;
            int margin = 15;
            int padding = 2;
            ImageView imageView = new ImageView(getApplicationContext());
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setBackgroundResource(R.drawable.pic_bg);
            // Same width for two or three columns. Example: on a 1080px screen, if dp2Px(95) gives
            // 285, then (1080 - (285 + 45)) / 3 = 250px per side.
            int width = (ScreenManager.getScreenWidth() - (ScreenManager.dp2Px(95) + margin * 3)) / 3;
            //异步加载图片
            ImageLoader.getInstance().displayImage(ImageOperator.getRectZoomImageUrl(imageUrls.get(i),width, width), imageView, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
            //设置图片的点击事件
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The full URL list goes to the switcher, so swiping there can reach every
                    // image of this comment.
                    intent.putExtra("picArray", imageUrls);
                    intent.putExtra("current", count);
                    PageJumpingManager.jumpAnyWay(HospitalDetailActivity.this, ImageSwitcherActivity.class, intent);
                }
            });
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The view must be added before its params are read. addView gives it
            // GridLayout.LayoutParams; before that, getLayoutParams returns null and the cast and
            // field writes would fail.
            imageContainer.addView(imageView);
            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width;
            // The 15px margins on top and right only; the width formula above sets aside space for
            // three of them.
            layoutParams.setMargins(0, margin, margin, 0);
            imageView.setLayoutParams(layoutParams);
            imageContainer.invalidate();
        }
    }

    /**
     * These dividers are assigned in initViewPagerButton and recoloured by changeLineColor.
     */
    View vPageBmLine1, vPageBmLine2, vPageTopLine1, vPageTopLine2, vPageCenterLine1;

    /**
     * For the selected tab, the top line turns green and the bottom line white; the other tab gets
     * a white top and a gray bottom. Any position other than 0 or 1 changes nothing.
     */
    public void changeLineColor(int position) {
        switch (position) {
            case 0:
                vPageBmLine1.setBackgroundResource(R.color.white);
                vPageTopLine1.setBackgroundResource(R.color.green);
                vPageBmLine2.setBackgroundResource(R.color.gray_line);
                vPageTopLine2.setBackgroundResource(R.color.white);
                break;
            case 1:
                vPageBmLine1.setBackgroundResource(R.color.gray_line);
                vPageTopLine1.setBackgroundResource(R.color.white);
                vPageBmLine2.setBackgroundResource(R.color.white);
                vPageTopLine2.setBackgroundResource(R.color.green);
                break;
        }
    }
    /**
     * Dispatches on view id. Both cases update text colour, dividers and content together, so the
     * three stay consistent.
     */
    @Override
    public void onClick(View v) {
        //根据不同id的到不同事件，添加一个id 以上button就添加一个case语句
        switch (v.getId()){
            case R.id.tv_viewpager_page1:

                tvButtonPage1.setTextColor(intBgGreen);
                tvButtonPage2.setTextColor(intBgBlack);

                changeLineColor(0);
                changeIntroVideoView(0);
                break;


            case R.id.tv_viewpager_page2:
                tvButtonPage1.setTextColor(intBgBlack);
                tvButtonPage2.setTextColor(intBgGreen);

                changeLineColor(1);
                changeIntroVideoView(1);
                break;
        }
    }

    /**
     * 改变viewpage展示视图
     * @param position
     */
    private void changeIntroVideoView(int position){
        // removeAllViews must come first. etHosIntroduce and llVideo are reused, and re-adding
        // either one while it still has this layout as parent would throw IllegalStateException;
        // for example, pressing tab 1 twice removes and then re-adds llVideo.
        switch (position){
            case 0:
                llIntroVideoLayout.removeAllViews();
                llIntroVideoLayout.addView(etHosIntroduce,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                break;

            case 1:
                llIntroVideoLayout.removeAllViews();
                llIntroVideoLayout.addView(llVideo,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                break;
        }
    }


    /**
     * Set in initIntroVideo to either the video layout or the no-video layout, and shown by
     * changeIntroVideoView(1).
     */
    private LinearLayout llVideo;


    /**
     * Extracting the thumbnail runs on a new thread so the main thread is not blocked. It is only
     * called when listVideoUrlList is non-empty, so get(0) is in range.
     */
    private void getVideoThumb(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mBitmap = ImageOperator.getThumbnail(listVideoUrlList.get(0));
                    // The bitmap is stored in mBitmap before the message is sent, so handleMessage
                    // reads the fresh value.
                    handler.sendEmptyMessage(GET_VIDEO_THUMB);
                    booUseFull = true;
                }catch (Exception e){
                    // A failure leaves ivVideoBg showing whatever the layout gave it, and
                    // playVideo then shows an error toast.
                    e.printStackTrace();
                    booUseFull = false;
                }
            }
        }).start();
    }


    //handler通知UI消息处理
    private Handler handler = new Handler(){
        // The Handler is built without a Looper argument, so it binds to the thread that
        // constructs the activity; messages from parseData and the thumbnail thread are handled
        // there.
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                case QUERY_HOSPITAL_SUCCESS:
                    showContent();
                    break;
                case QUERY_HOSPITAL_FAILED:
                    loadFailed();
                    break;
                case GET_VIDEO_THUMB:
                    ivVideoBg.setImageBitmap(mBitmap);
                    break;
            }
        }
    };

    /**
     * 请求诊所详情
     */
    private void queryHosDetail(){
        // This path string also selects the reply in parseData and onFailed, so all three must
        // stay identical.
        String url = "/user/showClinicInfo";
        HashMap<String,String> node = new HashMap<>();
        node.put("hid",""+intHospitalId);
        // The reply comes back through onSuccess or onFailed on this activity.
        mRequestService.request(node,url,this);
    }

    /**
     * 视图内数据获取
     * @param jsonObject
     */
    private void parseData(JSONObject jsonObject,String url){
        // Replies for any other URL are ignored and post no message, leaving the current view in
        // place.
        boolean booConditionDetail = url.equals("/user/showClinicInfo");
        try{
            if(booConditionDetail){
                String status = jsonObject.getString("status");
                // Status 1 parses the data; any other number posts QUERY_HOSPITAL_FAILED.
                switch (Integer.parseInt(status)){
                    case 1:
                        //首先获取外层包裹对象
                        JSONObject data = jsonObject.optJSONObject("data");
                        strHospitalName = data.optString("name");
                        strAddress = data.optString("address");
                        strDescription = data.optString("description");
                        strPhoneNumber = data.optString("tel");
                        strWorkTime = data.optString("worktime");
                        dblLatitude= data.optDouble("latitude");
                        dblLongitude = data.optDouble("longitude");
                        // A missing "commentNum" yields 0.
                        intCommentNum = data.optInt("commentNum");
                        //1、首先添加轮播图片(图片字段解析)
                        JSONArray fileData = data.optJSONArray("fileData");
                        for(int i = 0;i < fileData.length();i++){
                            JSONObject fileDataObject = fileData.getJSONObject(i);
                            String category = fileDataObject.optString("category");
                            String filenames = fileDataObject.optString("filenames");
                            // Splitting "a.jpg,b.jpg" gives two names; an empty string gives one
                            // empty name.
                            String[] filenamesArray = filenames.split(",");
                            for(int j = 0;j < filenamesArray.length;j++){
                                // Categories: 1 goes to both the ad bar (cropped to screen width x
                                // 200dp) and the raw switcher list, 2 to license images, 3 to
                                // certificate images, and 9 to video URLs. Any other category is
                                // ignored. An empty filenames string still splits into one empty
                                // entry, which category 1 skips.
                                switch (Integer.parseInt(category)){
                                    case 1:
                                        if (!filenamesArray[j].equals("")) {
                                            // Ad URLs are cropped to the full screen width and
                                            // 200dp of height; the raw name goes to the switcher
                                            // list at the same index.
                                            listAdImages.add(ImageOperator.getRectCropImageUrl(filenamesArray[j], ScreenManager.getScreenWidth(), ScreenManager.dp2Px(200)));
                                            listSwitcherImages.add(filenamesArray[j]);
                                        }
                                        break;

                                    //根据分类填入视频图片等数据
                                    case 2:
                                        listLicenseImages.add("http://img.example/"+filenamesArray[j]+"@.jpg");
                                        break;
                                    case 3:
                                        listCertificateImages.add("http://img.example/"+filenamesArray[j]+"@.jpg");
                                        break;
                                    case 9:
                                        // URLs are added in reply order, and the first one becomes
                                        // the video that is thumbnailed and played.
                                        listVideoUrlList.add("http://video.example/" + filenamesArray[j]);
                                        break;
                                }
                            }
                        }

                        //2、添加提供服务
                        JSONArray serviceData = data.optJSONArray("serviceData");
                        // Each service object is fetched from the array by index for every field
                        // it supplies.
                        for(int i = 0;i < serviceData.length();i++){
                            ServiceModel serviceInfo = new ServiceModel();
                            serviceInfo.setIntServiceId(serviceData.getJSONObject(i).optInt("sid"));
                            serviceInfo.setStrServiceName(serviceData.getJSONObject(i).optString("title"));
                            serviceInfo.setIntOrgPrice(serviceData.getJSONObject(i).optInt("originalPrice"));
                            serviceInfo.setIntCurrentPrice(serviceData.getJSONObject(i).optInt("price"));
                            serviceInfo.setIntOrderedCount(serviceData.getJSONObject(i).optInt("completedNum"));
                            listServices.add(serviceInfo);
                        }

                        //3、添加正在抢购的团购（该医院的团购）
                        JSONArray groupon = data.optJSONArray("grouponData");
                        for(int i = 0;i < groupon.length();i++){
                            JSONObject grouponAttribute = groupon.getJSONObject(i);
                            GrouponModel grouponInfo = new GrouponModel();
                            grouponInfo.setStrHospitalName(grouponAttribute.optString("name"));
                            grouponInfo.setIntGroupBuyingPrice(grouponAttribute.optInt("price"));
                            grouponInfo.setIntOrgPrice(grouponAttribute.optInt("originalPrice"));
                            String endTime = grouponAttribute.optString("endTime");
                            // Keeps the first ten characters, the yyyy-MM-dd part of a longer
                            // timestamp. A value shorter than ten characters, including a missing
                            // one, is replaced by a fixed early date.
                            if(endTime.length() >= 10){
                                endTime = endTime.substring(0,10);
                            }else{
                                endTime = "1977-01-01";
                            }
                            grouponInfo.setStrEndTime(endTime);
                            grouponInfo.setStrServiceName(grouponAttribute.optString("title"));
                            grouponInfo.setIntServiceId(grouponAttribute.optInt("sid"));
                            grouponInfo.setIntHospitalId(grouponAttribute.optInt("hid"));
                            grouponInfo.setIntOrderedOffsetCount(grouponAttribute.optInt("appointNum"));
                            grouponInfo.setIntMaxCount(grouponAttribute.optInt("maxNum"));
                            // Reads the "juli" field as a double; a missing value becomes NaN.
                            grouponInfo.setDblDistance(grouponAttribute.optDouble("juli"));
                            grouponInfo.setIntOrderedCount(grouponAttribute.optInt("completedNum"));

                            //2：已售完，1：已过期，0：进行中
                            if (grouponInfo.getIntMaxCount() - grouponInfo.getIntOrderedCount() <= 0) {
                                grouponInfo.setIntFlag(2);
                            } else if (DateHandler.isTimePast(grouponInfo.getStrEndTime(), "yyyy-MM-dd")) {
                                grouponInfo.setIntFlag(1);
                            } else {
                                grouponInfo.setIntFlag(0);
                            }

                            listGroupons.add(grouponInfo);
                        }
                        //4、添加评价
                        JSONArray commentList = data.optJSONArray("commentList");
                        // The null check lets a reply without "commentList" produce no comments
                        // instead of failing.
                        for(int i = 0;commentList != null && i < commentList.length();i++){
                            CommentModel comment = new CommentModel();
                            comment.setStrCommentContent(commentList.getJSONObject(i).optString("content"));
                            String userName = StringHandler.getHideName(commentList.getJSONObject(i).optString("name"));
                            comment.setStrCommentPeople(userName);
                            comment.setIntScore(commentList.getJSONObject(i).optInt("star"));
                            comment.setBooIsExpand(false);
                            comment.setIntCommentId(commentList.getJSONObject(i).optInt("cid"));
                            comment.setStrCommentDate(DateHandler.UTC2Local(commentList.getJSONObject(i).optString("createTime"), false));
                            // The "" default keeps the avatar URL non-null, which addComment
                            // depends on when it calls equals("").
                            String userImage = commentList.getJSONObject(i).optString("headImg","");
                            comment.setStrHeadImgUrl(userImage);
                            //新增评论图片
                            String filenames = commentList.getJSONObject(i).optString("filenames");
                            // Skips both an empty value and the literal "null", the text optString
                            // returns when the JSON value is null.
                            if (filenames != null && !filenames.equals("") && !filenames.equals("null")) {
                                String filenamesArray[] = filenames.split(",");
                                for (String s : filenamesArray) {
                                    comment.getListFilenames().add(s);
                                }
                            }
                            listComments.add(comment);
                        }

                        //5、新增子评论内容并解析
                        JSONArray commentChildList = data.optJSONArray("commentChildList");
                        // A null check like the one on the comment list above lets a missing
                        // "commentChildList" produce no child comments.
                        for(int i = 0;commentChildList != null && i < commentChildList.length();i++){
                            ChildCommentModel childComment = new ChildCommentModel();
                            JSONObject commentAttribute = commentChildList.getJSONObject(i);
                            childComment.setStrCommentContent(commentAttribute.optString("content"));

                            //姓名处理
                            final String replyName = StringHandler.getHideName(commentAttribute.optString("replyName"));
                            String commentName = StringHandler.getHideName(commentAttribute.optString("name"));
                            childComment.setStrReplyPeopleName(replyName);
                            childComment.setStrCommentPeople(commentName);
                            childComment.setIntReplyUid(commentAttribute.optInt("replyUid"));
                            // parentCid must equal a parent's "cid" for addComment to show this
                            // child under that comment.
                            childComment.setIntParentCid(commentAttribute.optInt("parentCid"));
                            childComment.setIntCommentUid(commentAttribute.optInt("uid"));
                            listChildComments.add(childComment);
                        }
                        // Posted only after every list is filled, so showContent always builds
                        // from complete data for this reply.
                        handler.sendEmptyMessage(QUERY_HOSPITAL_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_HOSPITAL_FAILED);
                        break;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
            handler.sendEmptyMessage(QUERY_HOSPITAL_FAILED);
        }
    }


    @Override
    public void onSuccess(final JSONObject jsonObject, final String url) {
        // All parsing and view updates are delegated; views are only touched later, in
        // handleMessage.
        parseData(jsonObject, url);
    }

    @Override
    public void onFailed(final String url) {
        // A failed request for any other URL is ignored.
        boolean booConditionDetail = url.equals("/user/showClinicInfo");
        if (booConditionDetail) {
            handler.sendEmptyMessage(QUERY_HOSPITAL_FAILED);
        }
    }

    @Override
    public void onDestroy() {
        // The running flag set in onStart is only cleared here, not in onStop.
        super.onDestroy();
        TaskManager.getInstance().setHospitalDetailActivityRunning(false);
        // The ad bar exists only after a successful load, hence the null check; it is stopped
        // before its bitmaps are released.
        if(mAdBarController != null){
            mAdBarController.stopScroll();
            mAdBarController.destoryBitmaps();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the shared running flag in TaskManager, which onDestroy clears.
        TaskManager.getInstance().setHospitalDetailActivityRunning(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses auto-scroll while the activity is not in the foreground; onResume restarts it.
        if(mAdBarController != null){
            mAdBarController.stopScroll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mAdBarController != null){
            // Also reached on the first resume, before any load has finished; the null check skips
            // it then.
            mAdBarController.startScroll();
        }
    }

    /**
     * Ad bar taps open the image switcher on the uncropped names, starting at the tapped index.
     */
    @Override
    public void onClick(int item) {
        Intent intent = new Intent();
        intent.putExtra("picArray", listSwitcherImages);
        intent.putExtra("current", item);
        PageJumpingManager.jumpAnyWay(HospitalDetailActivity.this, ImageSwitcherActivity.class, intent);
    }

    /**
     * 播放视频的按钮事件
     * @param view
     */
    public void playVideo(View view){
        // Without a valid thumbnail the video is not opened and an error toast is shown instead.
        if(booUseFull){
            Intent intent = new Intent();
            // Always plays the first video URL in reply order.
            intent.putExtra("video", listVideoUrlList.get(0));
            PageJumpingManager.jumpAnyWay(HospitalDetailActivity.this, PlayVideoActivity.class, intent);
        }else{
            toastInfo("视频资源错误");
        }
    }

    /**
     * 拨打电话事件
     * @param view
     */
    public void dialing(View view){
        // Dials whatever text the phone view currently shows, which initHosInfo set from the "tel"
        // field.
        PageJumpingManager.jumpToDialing(this, tvPhoneNumber.getText().toString());
    }

    /**
     * 加载失败重新加载
     * @param view
     */
    public void loadingAgain(View view){
        // Shows the loading view again and resends the same request.
        startLoading();
        queryHosDetail();
    }

    /**
     * 请求到点，发送到地图中
     * @param view
     */
    public void locationHos(View view){
        // Nothing happens while the address is empty.
        if(!strAddress.equals("")){
            Intent intent1 = new Intent();
            // The first up to three characters are sent as the city and the rest as the address.
            // For example, "ABCDEF" gives "ABC" and "DEF", while "AB" gives "AB" and "". Math.min
            // keeps subSequence in range for short addresses.
            int intCityEnd = Math.min(3, strAddress.length());
            intent1.putExtra("city", strAddress.subSequence(0,intCityEnd));
            intent1.putExtra("address",strAddress.subSequence(intCityEnd,strAddress.length()));
            intent1.putExtra("strHospitalName",strHospitalName);
            intent1.putExtra("dblLongitude",dblLongitude);
            intent1.putExtra("dblLatitude",dblLatitude);
            PageJumpingManager.jumpAnyWay(this, MapActivity.class, intent1);
        }
    }

    private boolean canVerticalScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight();
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop()-editText.getCompoundPaddingBottom();
        int scrollDifference = scrollRange - scrollExtent;
        if(scrollDifference == 0) {
            return false;
        }
        return ((scrollY > 0) || (scrollY < scrollDifference - 1));
    }

    /**
     * 简介、视频页面的ViewPager适配器
     */
    public class ViewPagerAdapter extends PagerAdapter {
        ArrayList<View> views = null;

        public ViewPagerAdapter(ArrayList<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
