/*
 * Builds the home screen: it shows a loading view, loads the banner config, then the home-page
 * data, and fills an ad bar, an expert strip and a paged grid of eight common-disease buttons.
 * onCreateView starts the chain with getBannerData, whose success callback calls queryHomePage.
 * The reply comes back through onSuccess, is routed by interface path in parseData, and is turned
 * into a message code for the handler, which swaps the loading view for the content or the failure
 * view. The check-in and score requests reuse the same callbacks. Parsed user data, the sign date
 * and the score are written to the PersonalModel singleton, and EventBus events keep the sign
 * button and the message badge in step with other screens.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.api.IStringRequestResponse;
import com.wellelia.yyc_patient.api.IViewPagerClickListener;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.BannerModel;
import com.wellelia.yyc_patient.model.CommonDiseaseModel;
import com.wellelia.yyc_patient.model.CouponModel;
import com.wellelia.yyc_patient.model.ExpertModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.model.QuestionModel;
import com.wellelia.yyc_patient.model.SystemMessageModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.net.RequestUrl;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.adBar.AdBarController;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myDialog.SignSuccessDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 * 1.显示广告栏
 * 2.显示排行榜
 * 4.显示常见疾病
 */

public class FragmentHomepage extends Fragment implements OnClickListener, ISimpleDialogCallBack, IRequestRespond, IViewPagerClickListener {

    /**
     * Message codes posted to the handler; parseData and onFailed map each outcome to one of
     * these, and REFRESH_HOMEPAGE is accepted but does nothing.
     */
    private static final int REFRESH_HOMEPAGE = 0;      // 刷新界面
    private static final int QUERY_HOMEPAGE_SUCCESS = 1;           // 请求推荐列表成功
    private static final int QUERY_HOMEPAGE_FAILED = 2;           // 请求推荐列表失败
    private static final int SIGH_SUCCESS = 3;           // 签到成功
    private static final int SIGH_ERROR = 4;           // 签到失败
    private static final int SIGH_REPEAT = 5;           // 重复签到
    private static final int QUERY_SCORE_SUCCESS = 6;           // 积分查询成功
    private static final int QUERY_SCORE_FAILED = 7;           // 积分查询失败

    private LayoutInflater mLayoutInflater;
    private LinearLayout llContent;                     // 主界面
    /**
     * Host whose only child is swapped between the loading view, llContent and llFailedLayout;
     * each swap first calls removeAllViews.
     */
    private LinearLayout llContentLayout;               // 存放 content，failed，loading 控件
    private LinearLayout llFailedLayout;                // 请求失败界面
    private LinearLayout llExpertLayout;                // 排行榜界面

    private Button btnCommonDisease1;
    private Button btnCommonDisease2;
    private Button btnCommonDisease3;
    private Button btnCommonDisease4;
    private Button btnCommonDisease5;
    private Button btnCommonDisease6;
    private Button btnCommonDisease7;
    private Button btnCommonDisease8;

    private RelativeLayout rlSense;              // 健康标签按钮
    private RelativeLayout rlQuestion;           // 提问病症按钮
    private Button btnChange;                    // 切换常见病症按钮
    private ImageView ivChange;                    // 切换常见病症图标
    private Button btnSign;                      // 签到按钮
    private TextView tvMessageRemember;          // 消息提醒

    /**
     * Shared request service; replies come back to this fragment's onSuccess or onFailed, with the
     * interface path as the method name.
     */
    private RequestService mRequestService = RequestService.getInstance();
    private Dialog loadingDialog;
    private SignSuccessDialog dlgSignSuccess;
    private OpeDbMethods mDbMethods;
    private AdBarController mAdBarController;

    /**
     * listBanner, listAdImages and listAdHref are filled together in getBannerData, so index i in
     * each refers to the same banner; the ad bar click handler relies on that.
     */
    private ArrayList<BannerModel> listBanner = new ArrayList<BannerModel>();    // 滚动图片列表
    private ArrayList<String> listAdImages = new ArrayList<String>();            // 滚动图片列表
    private ArrayList<String> listAdHref = new ArrayList<String>();              // 滚动图片点击跳转
    private ArrayList<ExpertModel> listExperts = new ArrayList<ExpertModel>();        // 专家排行榜信息列表
    private ArrayList<CommonDiseaseModel> listCommonDisease = new ArrayList<CommonDiseaseModel>();    // 常见疾病列表

    // 用户信息
    private String strPhoneNumber = "";            // 用户手机号码
    /**
     * The user fields below are staging values that parseData fills and savePersonalInfo copies
     * into PersonalModel once the home page succeeds; for a sub-account the main-account-only
     * fields keep whatever values they held before.
     */
    private String strPassword = "";            // 用户密码
    private String strName = "";                // 用户真实姓名
    private int intSex = 0;                // 用户性别
    private String strBirthday = "";            // 用户生日
    private int intLevel = 0;                // 用户等级
    private int intIntegral = 0;                // 用户积分
    private String strPhotoUrl = "";                // 用户头像
    private int intSignDays = 0;                // 累计签到天数
    private String strLastSignDate = "";                // 上次签到时间
    private int intUid = 0;                // 用户ID
    private int intParentUid = 0;                // 用户父级账号

    /**
     * List index of the first disease on the next page; nextPage adds 8 on each call and wraps to
     * 0 once it reaches or passes the list size.
     */
    private int intStartIndex = 0;            // 开始显示按钮的索引
    /**
     * The eight disease buttons in screen order; nextPage addresses them by position 0 to 7.
     */
    private ArrayList<Button> listBtn = new ArrayList<Button>();                // 存储 button
    /**
     * Points returned by the last successful check-in, shown by the sign-success dialog.
     */
    private int intSignGetScore = 0;             // 签到获取的积分


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 显示主界面
        View view = inflater.inflate(R.layout.homepage, container, false);

        // setTitleView assigns tvMessageRemember, which resetMessageRemember reads, so these two
        // calls must stay in this order.
        setTitleView(view);                      // 设置标题布局
        // Paired with the unregister in onDestroy; from here on onEventMainThread receives
        // NotifyEvent posts.
        EventBus.getDefault().register(this);
        resetMessageRemember();                  // 重新设置返回的指示

        initDBHelper();                          // 初始化本地数据
        // initLayout looks up llContentLayout, which startLoading needs, so it must run before
        // startLoading.
        initLayout(view);                        // 初始化界面布局控件
        // Both dialogs are created before any request starts, because replies dismiss or show
        // them.
        initSignSuccessDialog();
        initLoadingDialog();
        startLoading();                          // 正在请求数据时，显示加载动画
        // Starts the chain: banner config first, then the home page from inside its success
        // callback. The content is shown only after both succeed.
        getBannerData();                         // 请求广告图数据

        return view;
    }

    /**
     * 初始化loading框控件
     */
    private void initLoadingDialog() {
        // Created once and reused; showLoadingDialog and dismissLoadingDialog only toggle it.
        loadingDialog = LoadingDialog.createLoadingDialog(getActivity());
    }

    /**
     * 初始化签到成功时弹框控件
     */
    private void initSignSuccessDialog() {
        // The fragment is passed as the ISimpleDialogCallBack, so the dialog's two buttons land in
        // onPositiveCallBack and onNegativeCallBack.
        dlgSignSuccess = new SignSuccessDialog(getActivity(), this);
        Window dialogWindow = dlgSignSuccess.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取当前窗口属性
        // Integer division runs first: a 1080-pixel screen gives 360 * 2 = 720, and a 1000-pixel
        // screen gives 333 * 2 = 666.
        lp.width = ((ScreenManager.getScreenWidth() / 3) * 2);         // 设置窗口宽度为屏幕宽度比例
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;           // 设置窗口高度
        dialogWindow.setAttributes(lp);                                // 设置窗口参数到 window
    }

    // 签到成功后弹框可用积分按钮
    public void onPositiveCallBack() {
        // Opens the score shop through the login-state jump, then closes the dialog.
        PageJumpingManager.jumpByJudgeLoginState(getActivity(), ScoreShopActivity.class);
        dismissSignSuccessDialog();
    }

    // 签到成功后弹框关闭按钮
    public void onNegativeCallBack() {
        dismissSignSuccessDialog();
    }

    /**
     * 设置标题栏的布局
     *
     * @param view :需要修改的布局内容
     */
    private void setTitleView(View view) {

        // 设置标题
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText("牙健康");

        // 设置新消息通知
        tvMessageRemember = (TextView) view.findViewById(R.id.tv_message_remember);

        // 消息按钮
        ImageView ivTitleRight = (ImageView) view.findViewById(R.id.iv_title_right);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.drawable.message);
        // The badge and the unread flag are cleared before the jump, so resetMessageRemember keeps
        // the badge hidden the next time the view is created.
        ivTitleRight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tvMessageRemember.setVisibility(View.GONE);
                SystemMessageModel.getInstance().setBooMessageUnRead(false);
                PageJumpingManager.jumpByJudgeLoginState(getActivity(), MessageListActivity.class);
            }
        });

    }

    /**
     * 初始化数据库
     */
    private void initDBHelper() {
        // Local database access used by parseData to replace the coupon table and by
        // savePersonalInfo to count usable coupons.
        mDbMethods = new OpeDbMethods(getActivity());
    }

    /**
     * 初始化层次布局
     *
     * @param view
     */
    private void initLayout(View view) {
        mLayoutInflater = LayoutInflater.from(getActivity());
        llContentLayout = (LinearLayout) view.findViewById(R.id.ll_content_layout);                 // 内容布局
        // The content and failure layouts are inflated once with no parent so they can be attached
        // to llContentLayout later; reloads reuse these same instances.
        llContent = (LinearLayout) mLayoutInflater.inflate(R.layout.homepage_content, null);        // 主界面
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);        // 加载失败界面
    }

    /**
     * 开始请求数据时的布局显示
     */
    private void startLoading() {
        // Clearing first keeps exactly one state view in the host.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(getActivity()), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 显示主界面
     */
    private void showContent() {
        llContentLayout.removeAllViews();
        // llContent must be attached before the next three calls, which look up children of
        // llContent and of llContentLayout.
        llContentLayout.addView(llContent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loadAdBar();
        loadExpertList();
        initButton(llContentLayout);
    }

    /**
     * 初始化广告栏布局
     */
    private void loadAdBar() {
        // Each showContent builds a new controller over the current image list; onPause and
        // onResume act only on the most recent one.
        mAdBarController = null;
        // The controller receives the resized image URLs, with loading_banner_home as the drawable
        // passed alongside them.
        mAdBarController = new AdBarController(getActivity(), (LinearLayout) llContent.findViewById(R.id.ll_homepage_ad_bar), listAdImages, R.drawable.loading_banner_home);
        mAdBarController.setViewPagerClickListener(this);
        mAdBarController.startScroll();
    }


    /**
     * 加载专家排行榜列表
     */
    private void loadExpertList() {
        llExpertLayout = (LinearLayout) llContent.findViewById(R.id.ll_expert_layout);
        // An empty ranking gets a single placeholder text instead of cards.
        if (listExperts.size() == 0) {
            loadExpertNull();
        } else {
            loadExpertData();
        }

    }

    /**
     * 加载专家列表为空时的布局
     */
    private void loadExpertNull() {
        llExpertLayout.removeAllViews();
        TextView textView = new TextView(getActivity());
        textView.setText("暂无专家信息");
        textView.setTextColor(getResources().getColor(R.color.black_level3));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(ScreenManager.dp2Px(5), ScreenManager.dp2Px(5), ScreenManager.dp2Px(5), ScreenManager.dp2Px(5));
        textView.setTextSize(14);
        // The placeholder spans the full display width in pixels, so the centred text sits in the
        // middle of the screen.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, LayoutParams.WRAP_CONTENT);
        llExpertLayout.addView(textView, layoutParams);
    }

    /**
     * 加载专家排行榜列表数据
     */
    private void loadExpertData() {
        llExpertLayout.removeAllViews();
        for (int i = 0; i < listExperts.size(); i++) {
            LinearLayout ll = (LinearLayout) mLayoutInflater.inflate(R.layout.homepage_expert_list_layout, null);                // 添加子布局
            // The view id is set to the list index (0, 1, 2, …) so that expertClickListener can
            // map the tapped card back to listExperts.
            ll.setId(i);
            ll.setOnClickListener(expertClickListener);

            ImageView ivDocImage = (ImageView) ll.findViewById(R.id.iv_doc_image);
            // The head image URL is turned into a circle-cropped 58dp version before loading, with
            // a circular placeholder while it loads.
            ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(listExperts.get(i).getStrHeadImgUrl(), ScreenManager.dp2Px(58)), ivDocImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
            ivDocImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivDocImage.setBackgroundResource(R.drawable.circle_bg);
            ivDocImage.setPadding(3, 3, 3, 3);

            TextView tvName = (TextView) ll.findViewById(R.id.tv_doc_name);
            tvName.setText(listExperts.get(i).getStrExpertName());

            TextView tvTitle = (TextView) ll.findViewById(R.id.tv_doc_title);
            tvTitle.setText(listExperts.get(i).getStrExpertTitle());

            TextView tvHospitalName = (TextView) ll.findViewById(R.id.tv_hos_name);
            tvHospitalName.setText(listExperts.get(i).getStrHospitalName());

            int intMargin = 15;
            // Width leaves room for four 15-pixel margins and splits the rest in three; on a
            // 1080-pixel screen each card is (1080 - 60) / 3 = 340 pixels wide, with a 15-pixel
            // left margin.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((ScreenManager.getScreenWidth() - 4 * intMargin) / 3, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(intMargin, 0, 0, 0);
            llExpertLayout.addView(ll, layoutParams);
        }
    }

    /**
     * 加载列表数据失败时的布局显示
     */
    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The retry button restarts the same banner and home-page chain through loadingAgain.
        llFailedLayout.findViewById(R.id.btn_loadagain).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingAgain();
            }
        });
    }

    /**
     * @Description: 设置签到按钮状态
     */
    private void setSignFlag() {
        // btnSign is assigned in initButton, so this works only after the content has been shown
        // once; the label compares PersonalModel's last sign date with today.
        if (DateHandler.isToday(PersonalModel.getInstance().getStrLastSignDate())) {
            btnSign.setText("已签到");
        } else {
            btnSign.setText("签到");
        }
    }

    /**
     * 重新载入数据
     */
    public void loadingAgain() {
        // Restarts the chain used by onCreateView and puts the loading view back in place of the
        // failure view.
        getBannerData();
        startLoading();
    }

    /**
     * 切换下一页内容
     */
    private void nextPage() {

        int intListLength = listCommonDisease.size();                    // 常见疾病列表长度

        // Wraps to the first page once the previous call has moved past the end; this also resets
        // the index after a refresh shortens the list.
        if (intStartIndex >= intListLength) {
            intStartIndex = 0;
        }

        // Example with 19 diseases: calls show 0–7, 8–15, then 16–18 with the last five buttons
        // hidden, and the index goes 8, 16, 24; the fourth call sees 24 ≥ 19 and starts again at
        // 0. An empty list hides all eight buttons.
        for (int i = 0; i < 8; i++) {
            if ((intStartIndex + i) < intListLength) {
                listBtn.get(i).setVisibility(View.VISIBLE);
                listBtn.get(i).setText(listCommonDisease.get(intStartIndex + i).getStrDiseaseName());
                // The list index is stored as text in the content description; onClick parses it
                // back to find the disease.
                listBtn.get(i).setContentDescription("" + (intStartIndex + i));
            } else {
                // INVISIBLE keeps the button's space, so the grid keeps its shape on a short last
                // page.
                listBtn.get(i).setVisibility(View.INVISIBLE);
            }
        }

        intStartIndex = intStartIndex + 8;
    }

    /**
     * 开始旋转动画
     */
    private void startRotateAnim() {
        Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_in_center);
        // The change icon spins while the new page is shown.
        ivChange.startAnimation(rotateAnimation);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Re-enables the change button, which onClick disabled before paging, so taps
                // during the spin are ignored.
                btnChange.setClickable(true);
            }
        });
    }

    /**
     * 主页布局内按钮的初始化
     *
     * @param view :存放按钮的布局
     */
    private void initButton(View view) {

        // 设置所有按钮的点击监听事件
        rlSense = (RelativeLayout) view.findViewById(R.id.rl_sense);                                       // 健康标签
        rlQuestion = (RelativeLayout) view.findViewById(R.id.rl_question);                                   // 提问
        // The fragment handles the clicks for these views and the ones below in its onClick
        // switch.
        rlSense.setOnClickListener(this);
        rlQuestion.setOnClickListener(this);

        view.findViewById(R.id.ll_search).setOnClickListener(this);                                 // 搜索
        view.findViewById(R.id.ll_treat_category).setOnClickListener(this);                         // 名医诊治
        view.findViewById(R.id.ll_search_by_hos).setOnClickListener(this);                          // 医院列表
        view.findViewById(R.id.ll_near_hos).setOnClickListener(this);                               // 附近医院

        view.findViewById(R.id.ll_map_check).setOnClickListener(this);												//电子地图检查

        btnChange = (Button) view.findViewById(R.id.btn_next_page);
        ivChange = (ImageView) view.findViewById(R.id.iv_change);
        btnChange.setOnClickListener(this);
        btnCommonDisease1 = (Button) view.findViewById(R.id.btn_common_disease1);
        btnCommonDisease2 = (Button) view.findViewById(R.id.btn_common_disease2);
        btnCommonDisease3 = (Button) view.findViewById(R.id.btn_common_disease3);
        btnCommonDisease4 = (Button) view.findViewById(R.id.btn_common_disease4);
        btnCommonDisease5 = (Button) view.findViewById(R.id.btn_common_disease5);
        btnCommonDisease6 = (Button) view.findViewById(R.id.btn_common_disease6);
        btnCommonDisease7 = (Button) view.findViewById(R.id.btn_common_disease7);
        btnCommonDisease8 = (Button) view.findViewById(R.id.btn_common_disease8);

        listBtn.add(btnCommonDisease1);
        listBtn.add(btnCommonDisease2);
        listBtn.add(btnCommonDisease3);
        listBtn.add(btnCommonDisease4);
        listBtn.add(btnCommonDisease5);
        listBtn.add(btnCommonDisease6);
        listBtn.add(btnCommonDisease7);
        listBtn.add(btnCommonDisease8);

        // All eight disease buttons share one handler; onClick tells them apart by their content
        // description, not by their id.
        for (Button btnCommonDisease : listBtn) {
            btnCommonDisease.setOnClickListener(this);
        }

        // Fills the buttons for the current intStartIndex as soon as they are wired.
        nextPage();

        btnSign = (Button) view.findViewById(R.id.btn_sign);
        btnSign.setOnClickListener(this);
        // The label is set as soon as btnSign is found, so it reflects PersonalModel's stored sign
        // date.
        setSignFlag();

    }

    /**
     * 按钮的点击监听事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Routes taps by view id. The question, message and score-shop targets use
        // jumpByJudgeLoginState; the other screens use jumpAnyWay.
        switch (v.getId()) {
            case R.id.ll_treat_category:                                       // 名医诊治
                PageJumpingManager.jumpAnyWay(getActivity(), ServiceListActivity.class);
                break;
            case R.id.ll_search:                                               // 搜索
                PageJumpingManager.jumpAnyWay(getActivity(), SearchActivity.class);
                break;
            case R.id.btn_sign:                                                // 签到
                // A request is sent only when the stored last sign date is not today; the server
                // can still reply with its repeat status, which parseData handles.
                if (!DateHandler.isToday(PersonalModel.getInstance().getStrLastSignDate())) {
                    signInService();
                } else {
                    toastInfo("您今日已经签到");
                }
                break;
            case R.id.ll_near_hos:                                             // 附近医院
                PageJumpingManager.jumpAnyWay(getActivity(), HospitalNearActivity.class);
                break;
            case R.id.ll_search_by_hos:                                        // 医院列表
                PageJumpingManager.jumpAnyWay(getActivity(), HospitalListActivity.class);
                break;
            case R.id.rl_question:                                             // 提问
                PageJumpingManager.jumpByJudgeLoginState(getActivity(), AskQuestionActivity.class);
                break;
            case R.id.rl_sense:                                                // 健康标签
                PageJumpingManager.jumpAnyWay(getActivity(), SenseListActivity.class);
                break;
            case R.id.btn_next_page:                                           // 切换页面
                // Disabled until the rotation ends (see startRotateAnim), so one tap moves exactly
                // one page.
                btnChange.setClickable(false);
                nextPage();
                startRotateAnim();
                break;
            case R.id.ll_map_check:                                           //电子地图检查
                PageJumpingManager.jumpAnyWay(getActivity(),HospitalDistributeActivity.class);
                break;
            case R.id.btn_common_disease1:
            case R.id.btn_common_disease2:
            case R.id.btn_common_disease3:
            case R.id.btn_common_disease4:
            case R.id.btn_common_disease5:
            case R.id.btn_common_disease6:
            case R.id.btn_common_disease7:
            case R.id.btn_common_disease8:
                // For example, on the second page the fourth button holds "11", which selects
                // listCommonDisease.get(11).
                int intClickItem = Integer.parseInt(v.getContentDescription() + "");                         // 当前按下按钮的下标
                Intent intent = new Intent();
                intent.putExtra("commonDiseaseId", listCommonDisease.get(intClickItem).getIntDiseaseId());               // 常见疾病ID
                intent.putExtra("commonDiseaseName", listCommonDisease.get(intClickItem).getStrDiseaseName());           // 常见疾病名
                PageJumpingManager.jumpAnyWay(getActivity(), CommonDiseaseActivity.class, intent);
                break;
            default:
                break;
        }
    }

    /**
     * 专家排行榜点击事件
     */
    View.OnClickListener expertClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // v.getId() is the index set in loadExpertData; the expert id and the image URL are
            // passed as strings.
            intent.putExtra("senseId", "" + listExperts.get(v.getId()).getIntExpertId());
            intent.putExtra("docImage", "" + listExperts.get(v.getId()).getStrHeadImgUrl());
            PageJumpingManager.jumpAnyWay(getActivity(), ExpertIntroduceActivity.class, intent);
        }
    };

    /**
     * 从服务器请求数据
     *
     */
    private void queryHomePage() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // The uid parameter is added only when the stored user id is not -1; otherwise the request
        // goes out with no parameters.
        if (PersonalModel.getInstance().getIntUserId() != -1) {
            hashMap.put("uid", PersonalModel.getInstance().getIntUserId() + "");
        }

        // The reply returns through onSuccess or onFailed with "/user/showHomePage" as the method,
        // which parseData matches.
        mRequestService.request(hashMap, "/user/showHomePage", this);
    }

    /**
     * 获取广告图数据
     */
    private void getBannerData() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // The config reply is parsed here in the callback rather than in parseData; both outcomes
        // that fail post QUERY_HOMEPAGE_FAILED.
        RequestUrl.getInstance().request(Url.URL_CONFIG, hashMap, new IStringRequestResponse() {

            @Override
            public void onSuccess(String strJson) {
                try {
                    JSONObject jobJson = new JSONObject(strJson);
                    JSONArray jayBanner = jobJson.optJSONArray("homePageBanner");
                    // All three lists are cleared before refilling so they stay the same length
                    // and in step by index.
                    listAdImages.clear();
                    listAdHref.clear();
                    listBanner.clear();
                    for (int i = 0; i < jayBanner.length(); i++) {
                        BannerModel bannerModel = new BannerModel();
                        JSONObject jobBanner = jayBanner.optJSONObject(i);
                        String strImageUrl = jobBanner.optString("pic");
                        String strImageHref = jobBanner.optString("href");
                        // The ad bar gets a URL resized to screen width × 150dp, while BannerModel
                        // keeps the original picture URL.
                        listAdImages.add(ImageOperator.getRectZoomImageUrl(strImageUrl, ScreenManager.getScreenWidth(), ScreenManager.dp2Px(150)));
                        listAdHref.add(strImageHref);

                        bannerModel.setPicUrl(strImageUrl);                      //    原始图片
                        bannerModel.setHref(strImageHref);                       //    跳转链接
                        bannerModel.setShareDes(jobBanner.optString("description"));        // 分享描述
                        bannerModel.setShareTitle(jobBanner.optString("title"));            // 分享标题
                        bannerModel.setSharePicUrl(jobBanner.optString("image"));           // 分享图片
                        bannerModel.setShareUrl(jobBanner.optString("url"));                // 分享链接
                        bannerModel.setType(jobBanner.optInt("type"));                      // 分享类型
                        listBanner.add(bannerModel);
                    }
                    // The home page is requested only after the banner parse finishes, so a banner
                    // failure shows the failure view without querying the home page.
                    queryHomePage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(QUERY_HOMEPAGE_FAILED);
                }

            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(QUERY_HOMEPAGE_FAILED);
            }
        });
    }

    /**
     * 连接融云服务器
     */
    private void connectToRong() {
        // The connection is attempted only with a non-empty token read from PersonalModel; all
        // three callbacks do nothing with the result.
        if (!PersonalModel.getInstance().getStrRongToken().equals("")) {
            RongIM.connect(PersonalModel.getInstance().getStrRongToken(), new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {

                }

                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
        }
    }

    /**
     * 请求签到
     */
    private void sign() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // Sent with no parameters; the reply is handled in the "/user/checkIn" branch of
        // parseData.
        mRequestService.request(hashMap, "/user/checkIn", this);
    }

    /**
     * 查询积分
     */
    private void queryScore() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // Sent after a successful check-in to refresh the score total; handled in the
        // "/user/inquireIntegral" branch of parseData.
        mRequestService.request(hashMap, "/user/inquireIntegral", this);
    }

    /**
     * 解析json数据
     *
     */
    private void parseData(JSONObject jobJson, String strInterfaceUrl) {
        // Chooses the parsing branch by the interface path that the request service returns; each
        // branch ends by posting a message code and does not touch views.
        if (strInterfaceUrl.equals("/user/showHomePage")) {                                           // 查询首页信息
            try {
                // The status arrives as a string and is parsed to an int; only 1 counts as success
                // for the home page.
                int statusCode = Integer.parseInt(jobJson.getString("status"));
                switch (statusCode) {
                    case 1:                                   // 请求成功
                        // The ranking and disease lists are emptied before refilling, so a reload
                        // never appends to old entries.
                        listCommonDisease.clear();                                       // 更新和疾病列表
                        listExperts.clear();
                        // 解析排行榜专家
                        JSONArray jsonArray_expert = jobJson.getJSONArray("senseData"); // 排行榜专家数据
                        listExperts.clear();
                        for (int i = 0; i < jsonArray_expert.length(); i++) {
                            ExpertModel expert = new ExpertModel();
                            expert.setStrHeadImgUrl(jsonArray_expert.getJSONObject(i).optString("filename"));
                            expert.setStrExpertName(jsonArray_expert.getJSONObject(i).optString("title"));
                            expert.setStrExpertTitle(jsonArray_expert.getJSONObject(i).optString("doctorTitle"));
                            expert.setStrHospitalName(jsonArray_expert.getJSONObject(i).optString("doctorHospital"));
                            expert.setIntExpertId(jsonArray_expert.getJSONObject(i).optInt("senseId"));
                            listExperts.add(expert);
                        }

                        // User data is read only when logged in; a missing userData object throws
                        // JSONException, which sends the request down the failure path.
                        if (PersonalModel.isUserLogin()) {
                            // 解析用户信息
                            JSONObject jobUserData = jobJson.getJSONObject("userData");             //　用户个人信息
                            intSex = jobUserData.optInt("sex");                                     // 用户性别
                            strBirthday = DateHandler.UTC2Local(jobUserData.optString("birthday"), true); // 用户生日
                            strName = jobUserData.optString("name");                                // 用户真实姓名
                            // A name that arrives as the literal text "null" is stored as empty.
                            if (strName.equals("null")) {
                                strName = "";
                            }

                            strPhotoUrl = jobUserData.optString("filename");                          // 用户头像
                            intUid = jobUserData.optInt("uid");                                           // 用户ID
                            intParentUid = jobUserData.optInt("parent_uid");                              // 用户父级账号ID
                            // 主账号
                            if (intParentUid == 0) {
                                strPhoneNumber = jobUserData.optString("tel");                            // 用户手机号
                                strPassword = jobUserData.optString("password");                          // 用户密码
                                intLevel = jobUserData.optInt("level");                                   // 用户等级
                                intIntegral = jobUserData.optInt("integral");                             // 用户积分
                                intSignDays = jobUserData.optInt("alldays");                              // 累计签到天数
                                strLastSignDate = DateHandler.UTC2Local(jobUserData.optString("lastCheckinTime"), true);  // 上次签到日期

                                // 解析优惠券信息
                                String couponString = jobUserData.optString("couponData", "");
                                if (!couponString.equals("")) {
                                    JSONArray jsonArray_coupon = jobUserData.getJSONArray("couponData"); // 优惠券列表
                                    int length = jsonArray_coupon.length();
                                    // When coupon data is present, the local table is cleared and
                                    // every listed coupon is inserted, so the table ends up equal
                                    // to the server list.
                                    mDbMethods.delete_Y_Coupon();
                                    for (int i = 0; i < length; i++) {
                                        CouponModel couponModel = new CouponModel();
                                        couponModel.setIntCouponId(jsonArray_coupon.getJSONObject(i).optInt("coupon_code_id"));         // 优惠码id
                                        couponModel.setIntEnoughMoney(jsonArray_coupon.getJSONObject(i).optInt("enough_money"));        // 优惠满额
                                        couponModel.setIntReduceMoney(jsonArray_coupon.getJSONObject(i).optInt("face_value"));          // 优惠券面值
                                        couponModel.setIntCouponCategory(jsonArray_coupon.getJSONObject(i).optInt("coupon_category"));     // 优惠券类别
                                        couponModel.setIntHospitalId(jsonArray_coupon.getJSONObject(i).optInt("corres_clinic"));       // 优惠券关联医院ID
                                        couponModel.setIntValidDays(jsonArray_coupon.getJSONObject(i).optInt("valid_days"));           // 优惠券有效天数
                                        couponModel.setIntUsedFlag(jsonArray_coupon.getJSONObject(i).optInt("is_used"));               // 优惠券已使用/过期状态
                                        couponModel.setIntServiceCategory(jsonArray_coupon.getJSONObject(i).optInt("service_category"));  // 优惠券服务类别
                                        couponModel.setIntCouponType(jsonArray_coupon.getJSONObject(i).optInt("coupon_type"));         // 优惠券类型
                                        couponModel.setIntCheckedStatus(jsonArray_coupon.getJSONObject(i).optInt("is_know"));          // 优惠券是否查看

                                        couponModel.setStrCouponName(jsonArray_coupon.getJSONObject(i).optString("name"));                // 优惠券名称
                                        couponModel.setStrHospitalName(jsonArray_coupon.getJSONObject(i).optString("hosName"));             // 优惠券关联医院名
                                        couponModel.setStrBeginTime(jsonArray_coupon.getJSONObject(i).optString("add_time"));            // 优惠券生效时间

                                        // 计算结束时间
                                        String addTime = couponModel.getStrBeginTime();       // 生效时间
                                        int addDays = couponModel.getIntValidDays();          // 从生效时间开始，有效天数
                                        // End date = begin time + valid_days; a coupon added on
                                        // day D with 30 valid days ends on D+30.
                                        String endTime = DateHandler.addCalendarDay(addTime, addDays);        // 优惠券结束时间
                                        couponModel.setStrEndTime(endTime);

                                        // The coupon counts as expired only after 23:59:59 on its
                                        // end day, and then its used flag is forced to 2 before it
                                        // is stored; the appended time means endTime must hold
                                        // only a date in yyyy-MM-dd form.
                                        if (DateHandler.isTimePast(endTime + " 23:59:59", "yyyy-MM-dd HH:mm:ss")) {                 // 如果过期，则直接设为过期状态
                                            couponModel.setIntUsedFlag(2);
                                        }
                                        mDbMethods.insert_Y_Coupon(couponModel);
                                    }
                                }
                            }
                        }

                        // 解析常见疾病列表
                        JSONArray jayCommonDisease = jobJson.optJSONArray("entryData");
                        for (int i = 0; i < jayCommonDisease.length(); i++) {
                            JSONObject jobCommonDisease = jayCommonDisease.getJSONObject(i);
                            CommonDiseaseModel mCommonDisease = new CommonDiseaseModel();
                            mCommonDisease.setIntDiseaseId(jobCommonDisease.optInt("eid"));                        // 常见疾病ID
                            mCommonDisease.setStrDiseaseName(jobCommonDisease.optString("title"));                 // 常见疾病名
                            listCommonDisease.add(mCommonDisease);
                        }

                        // 解析问题列表
                        JSONArray jayQuestion = jobJson.optJSONArray("questionData");
                        // Question ids and the NEW_QUESTION_ANSWER event are handled only when
                        // questionData is present, even if it is an empty array.
                        if (jayQuestion != null) {
                            for (int i = 0; i < jayQuestion.length(); i++) {
                                QuestionModel.addNewQuestionId(jayQuestion.optJSONObject(i).optString("qid"));
                            }
                            EventBus.getDefault().post(new NotifyEvent(EventList.NEW_QUESTION_ANSWER));
                        }

                        // Success is posted only after every list and staged field is filled,
                        // because the handler's showContent and savePersonalInfo read them.
                        handler.sendEmptyMessage(QUERY_HOMEPAGE_SUCCESS);
                        break;
                    default:
                        // Any status other than 1 shows the failure view.
                        handler.sendEmptyMessage(QUERY_HOMEPAGE_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_HOMEPAGE_FAILED);
            }
        } else if (strInterfaceUrl.equals("/user/checkIn")) {                                      // 签到请求
            // The loading dialog closes on every check-in reply before parsing, whatever the
            // status.
            dismissLoadingDialog();
            try {
                int statusCode = Integer.parseInt(jobJson.getString("status"));
                switch (statusCode) {
                    case 1:                                   // 签到成功
                        // The new total of sign days and the last sign date go straight into
                        // PersonalModel, so setSignFlag reads today's date afterwards.
                        PersonalModel.getInstance().setIntSignDay(jobJson.getJSONObject("data").optInt("alldays", 0));
                        String lastDay = DateHandler.UTC2Local(jobJson.getJSONObject("data").optString("lastCheckinTime", ""), true);
                        // The points earned are kept locally for the success dialog rather than
                        // written to PersonalModel.
                        intSignGetScore = jobJson.getJSONObject("data").optInt("integral", 0);
                        PersonalModel.getInstance().setStrLastSignDate(lastDay);
                        handler.sendEmptyMessage(SIGH_SUCCESS);
                        break;

                    // Status 1012 is handled as a repeat check-in.
                    case 1012:                                     // 重复签到
                        handler.sendEmptyMessage(SIGH_REPEAT);
                        break;

                    default:
                        handler.sendEmptyMessage(SIGH_ERROR);
                        break;
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(SIGH_ERROR);
                e.printStackTrace();
            }
        } else if (strInterfaceUrl.equals("/user/inquireIntegral")) {                                       // 查询积分
            try {
                int statusCode = Integer.parseInt(jobJson.getString("status"));
                if (statusCode == 1) {                    // 请求成功
                    int score = jobJson.getJSONObject("data").optInt("integral");
                    // The refreshed score is written to PersonalModel; the handler then saves the
                    // cache and notifies other screens.
                    PersonalModel.getInstance().setIntScore(score);
                    handler.sendEmptyMessage(QUERY_SCORE_SUCCESS);
                } else {                                                                        // 请求失败
                    handler.sendEmptyMessage(QUERY_SCORE_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_SCORE_FAILED);
            }
        } else {
            // Any other path is treated as a home-page failure.
            handler.sendEmptyMessage(QUERY_HOMEPAGE_FAILED);
        }
    }

    /**
     * 服务器请求成功的回调函数
     *
     * @param response:  返回的json数据
     * @param strMethod: 接口名
     */
    @Override
    public void onSuccess(JSONObject response, String strMethod) {
        // All successful replies go through parseData, which chooses the branch from strMethod.
        parseData(response, strMethod);
    }

    /**
     * 服务器请求失败的回调函数
     *
     * @param strMethod: 接口名
     */
    @Override
    public void onFailed(String strMethod) {
        // Only home-page and check-in failures post a message; a failed score query posts nothing.
        if (strMethod.equals("/user/showHomePage")) {
            handler.sendEmptyMessage(QUERY_HOMEPAGE_FAILED);
        } else if (strMethod.equals("/user/checkIn")) {
            handler.sendEmptyMessage(SIGH_ERROR);
        }
    }

    /**
     * 滚动图片的点击回调函数
     *
     * @param item: 第几个item
     */
    @Override
    public void onClick(int item) {
        // 链接为 "#", 不跳转
        if (listAdHref.get(item).equals("#")) {
            // "#" marks a banner with no target. The branches below are tested in order, so the
            // first match wins.
            return;

            // 当点击版本介绍
        } else if (listAdHref.get(item).equals("version")) {
            // The literal "version" opens the about screen.
            PageJumpingManager.jumpAnyWay(getActivity(), AboutYYCActivity.class);

            // http链接
        } else if (listAdHref.get(item).length() > 4 && listAdHref.get(item).substring(0, 4).equals("http")) {
            Intent intent = new Intent();
            intent.putExtra("strWebUrl", listAdHref.get(item));
            intent.putExtra("strShareTitle", listBanner.get(item).getShareTitle());           // 分享标题
            intent.putExtra("strSharePicUrl", listBanner.get(item).getSharePicUrl());         // 分享图片
            intent.putExtra("strShareDes", listBanner.get(item).getShareDes());               // 分享描述
            intent.putExtra("strShareUrl", listBanner.get(item).getShareUrl());               // 分享链接
            PageJumpingManager.jumpAnyWay(getActivity(), AdDetailActivity.class, intent);

            // 点击积分商城
        } else if (listAdHref.get(item).equals("scoreShop")) {
            // "scoreShop" opens the score shop through the login-state jump.
            PageJumpingManager.jumpByJudgeLoginState(getActivity(), ScoreShopActivity.class);

            // 点击礼包，跳转
        } else if (listAdHref.get(item).contains("ValuePackage")) {
            Intent intent = new Intent();
            // The gift id is the text after the first "?": "ValuePackage?12" passes 12.
            intent.putExtra("intGiftId", Integer.parseInt(listAdHref.get(item).split("[?]")[1]));                    // 传递礼包ID
            PageJumpingManager.jumpAnyWay(getActivity(), ValuePackageActivity.class, intent);

        } else if (listAdHref.get(item).contains("Value5Package")) {
            // "Value5Package" does not contain "ValuePackage", so it needs its own branch; it
            // opens the same activity with the id parsed the same way.
            Intent intent = new Intent();
            intent.putExtra("intGiftId", Integer.parseInt(listAdHref.get(item).split("[?]")[1]));                    // 传递礼包ID
            PageJumpingManager.jumpAnyWay(getActivity(), ValuePackageActivity.class, intent);
        }
    }

    /**
     * 消息处理器
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply that arrives after the fragment has left its activity has no views to fill.
            if (!isAdded()) {
                return;
            }
            // Every view change for request results runs here, driven by the codes that parseData
            // and the callbacks post.
            switch (msg.what) {
                case REFRESH_HOMEPAGE:                                    //刷新首页
                    break;
                case QUERY_HOMEPAGE_SUCCESS:                              // 请求推荐列表成功
                    // The content is shown before savePersonalInfo so the lists are drawn;
                    // savePersonalInfo updates the coupon count before COUPON_NUM_CHANGED is
                    // posted, so listeners read the new value.
                    showContent();
                    savePersonalInfo();                                   // 更新本地数据
                    EventBus.getDefault().post(new NotifyEvent(EventList.COUPON_NUM_CHANGED));
                    EventBus.getDefault().post(new NotifyEvent(EventList.SHOW_NEW_COUPON_DIALOG));
                    // The connection is attempted after savePersonalInfo has updated
                    // PersonalModel.
                    connectToRong();
                    break;
                case QUERY_HOMEPAGE_FAILED:                               // 请求推荐列表失败
                    loadFailed();
                    break;
                case SIGH_SUCCESS:                                      // 签到成功
                    // The dialog shows intSignGetScore from parseData. The SIGN_SUCCESS event also
                    // reaches this fragment, which calls setSignFlag again, and queryScore then
                    // fetches the new score total.
                    showSignSuccessDialog();
                    EventBus.getDefault().post(new NotifyEvent(EventList.SIGN_SUCCESS));
                    setSignFlag();
                    queryScore();
                    // Saves the cache now so the new sign date is kept even if the score query
                    // fails.
                    PersonalInfoHandler.savePersonalInfoInCache(getActivity());
                    break;
                case SIGH_ERROR:                                        // 签到失败
                    // The failure path from onFailed has not dismissed the dialog yet, so it is
                    // dismissed here too; the call is guarded by isShowing.
                    dismissLoadingDialog();
                    Toast.makeText(getActivity(), "签到失败", Toast.LENGTH_SHORT).show();
                    break;
                case SIGH_REPEAT:                                       // 重复签到
                    dismissLoadingDialog();
                    Toast.makeText(getActivity(), "您已经签到", Toast.LENGTH_SHORT).show();
                    break;
                case QUERY_SCORE_SUCCESS:                               // 积分查询成功
                    // Saves the cache after parseData has put the new score in PersonalModel, then
                    // tells other screens the score changed.
                    PersonalInfoHandler.savePersonalInfoInCache(getActivity());
                    EventBus.getDefault().post(new NotifyEvent(EventList.INTEGRAL_CHANGED));
                    break;
                case QUERY_SCORE_FAILED:                                // 积分查询失败

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 保存用户信息
     */
    private void savePersonalInfo() {
        // Sub-accounts skip these five fields, so the main account's values in PersonalModel are
        // not overwritten with unset staging values.
        if (intParentUid == 0) {                            // 保存主账号信息
            PersonalModel.getInstance().setStrPhoneNumber(strPhoneNumber);          // 手机号码
            PersonalModel.getInstance().setStrPassword(strPassword);                // 密码
            PersonalModel.getInstance().setIntScore(intIntegral);                   // 积分
            PersonalModel.getInstance().setIntSignDay(intSignDays);                 // 签到天数
            PersonalModel.getInstance().setStrLastSignDate(strLastSignDate);        // 上次签到时间
        }
        PersonalModel.getInstance().setStrUsername(strName);                        // 姓名
        PersonalModel.getInstance().setStrBirthday(strBirthday);                    // 生日
        PersonalModel.getInstance().setIntSex(intSex);                              // 性别
        PersonalModel.getInstance().setStrHeadImgUrl(strPhotoUrl);                  // 头像
        PersonalModel.getInstance().setIntUserId(intUid);                           // 用户ID
        // The count comes from the coupon table that parseData has just rewritten for a main
        // account.
        PersonalModel.getInstance().setIntCouponCount(mDbMethods.query_CouponCanUseNumber()); // 优惠券数量

        PersonalInfoHandler.savePersonalInfoInCache(getActivity());
    }

    /**
     * 签到
     */
    public void signInService() {
        // When not logged in, no request is sent and the login screen opens instead.
        if (PersonalModel.isUserLogin()) {
            showLoadingDialog();
            sign();
        } else {
            PageJumpingManager.jumpAnyWay(getActivity(), LoginActivity.class);
        }
    }

    /**
     * 关闭加载框动画
     */
    private void dismissLoadingDialog() {
        // The isShowing check makes repeated dismiss calls from parseData and the handler
        // harmless.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 显示加载框动画
     */
    private void showLoadingDialog() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Toast提示
     */
    public void toastInfo(String info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }

    /**
     * 关闭签到成功的弹框
     */
    private void dismissSignSuccessDialog() {
        if (dlgSignSuccess.isShowing()) {
            dlgSignSuccess.dismiss();
        }
    }

    /**
     * 显示签到成功的弹框
     */
    private void showSignSuccessDialog() {
        // The isShowing guard means a second success while the dialog is open neither re-shows it
        // nor resets its text.
        if (!dlgSignSuccess.isShowing()) {
            dlgSignSuccess.show();
            dlgSignSuccess.setDescriptionText(intSignGetScore);
        }
    }

    /**
     * 接收事件的处理函数
     */
    public void onEventMainThread(NotifyEvent event) {
        // Each event must carry an Integer command; another type would fail this cast.
        int intCommand = (Integer) event.getMsg();
        switch (intCommand) {
            case EventList.SIGN_SUCCESS:                      // 设置签到按钮状态
                setSignFlag();
                break;
            case EventList.LOGIN_STATUS_CHANGED:
                // Logging in or out changes whose sign date PersonalModel holds, so the button
                // label is refreshed.
                setSignFlag();
                // 隐藏新消息提示
                if (!PersonalModel.isUserLogin()) {
                    tvMessageRemember.setVisibility(View.GONE);
                    SystemMessageModel.getInstance().setBooMessageUnRead(false);
                }
                break;
            case EventList.REFRESH_HOMEPAGE:                      // 刷新界面
                // Runs the same reload chain as loadingAgain, showing the loading view first.
                startLoading();
                getBannerData();
                break;
            case EventList.RECEIVE_NEW_MESSAGE:                // 显示消息提示符
                // Shows only the badge; the unread flag is not changed here.
                tvMessageRemember.setVisibility(View.VISIBLE);
                break;
            case EventList.CHECK_MESSAGE:                   // 隐藏消息提示符
                tvMessageRemember.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 广告图停止滚动
     */
    @Override
    public void onPause() {
        super.onPause();
        // The controller stays null until the content has been shown once, so pause and resume
        // before the first successful load do nothing.
        if (mAdBarController != null) {
            mAdBarController.stopScroll();
        }
    }

    /**
     * 广告图开始滚动
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdBarController != null) {
            mAdBarController.startScroll();
        }
    }

    /**
     * Fragment被销毁时的处理函数
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the EventBus subscription started in onCreateView.
        EventBus.getDefault().unregister(this);                           // 取消注册事件
    }

    /**
     * 重新设置消息提醒
     */
    private void resetMessageRemember() {
        // Restores the badge from the singleton's unread flag each time the view is created.
        if (SystemMessageModel.getInstance().isBooMessageUnRead()) {
            tvMessageRemember.setVisibility(View.VISIBLE);
        } else {
            tvMessageRemember.setVisibility(View.GONE);
        }
    }
}
