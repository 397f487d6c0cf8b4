/*
 * Hosts the app's three-tab main screen: a ViewPager of home, group-buy and about-me fragments,
 * driven by a bottom bar of three buttons whose icons follow the selected page. onCreate wires
 * things in a fixed order, because the update dialog and listener setup both reuse the CheckUpdate
 * created first; it also starts location, RongIM chat and JPush. Download progress flows from
 * CheckUpdate into UpdateDialog, and the update buttons and download results come back through the
 * listener callbacks here. EventBus events arrive on the main thread between register in onCreate
 * and unregister in onDestroy, and they show a reminder dot, switch tabs or pop up newly received
 * coupons.
 */
package com.wellelia.yyc_patient.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IDownloadListener;
import com.wellelia.yyc_patient.api.IUpdateDialogListener;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.CouponModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.receiver.MyReceiveMessageListener;
import com.wellelia.yyc_patient.util.AutoInstall;
import com.wellelia.yyc_patient.util.CheckUpdate;
import com.wellelia.yyc_patient.util.Location;
import com.wellelia.yyc_patient.util.SDCard;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.weight.myDialog.GetCouponDialog;
import com.wellelia.yyc_patient.weight.myDialog.UpdateDialog;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener,IDownloadListener,IUpdateDialogListener {
    /**
     * Both lists hold the three bottom-bar views in page order (home, group-buy, about me), so
     * index i in either list matches ViewPager page i.
     */
    private ArrayList<ImageView> listImageView = new ArrayList<ImageView>();
    private ArrayList<LinearLayout> listLinearLayout = new ArrayList<LinearLayout>();
    /**
     * Icons come in pairs per tab: index i*2 is the normal icon and i*2+1 the selected one, so tab
     * 1 uses entries 2 and 3.
     */
    private final int[] arrNavigationBarPicId = {R.mipmap.mainpage, R.mipmap.mainpage_select, R.mipmap.love_teeth_group, R.mipmap.love_teeth_group_select, R.mipmap.aboutme, R.mipmap.aboutme_select};
    private ViewPager vpViewPager = null;
    private FragmentGroupon mFragmentGroupon = null;
    private FragmentHomepage mFragmentHomepage = null;
    private OpeDbMethods mDbMethods;
    private FragmentAboutMe mFragmentAboutMe = null;
    private ArrayList<Fragment> listFragment = null;
    private ImageView ivMsgRemember;
    private CheckUpdate checkUpdate;

    /**
     * Built when the activity object is constructed, before onCreate; the location lookup only
     * begins when onCreate calls start().
     */
    private Location mLocation = new Location(this);
    private UpdateDialog mUpdateDialog;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // CheckUpdate must exist before initUpdateDialog and checkUpdate() run, because both
        // register listeners on it.
        initCheckUpdate();
        // Once registered, EventBus calls onEventMainThread for each posted NotifyEvent; the
        // matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        // Needs only the bar views from the inflated layout; its selectPage(0) shows the home icon
        // as selected before the pager exists.
        initNavigationBar();
        initDBHelper();
        initUpdateDialog();
        initView();
        mLocation.start();// 获取经纬度
        // RongIM is initialised before connectToRong so the connect call has a set-up client to
        // work with.
        initRongIM();// 初始化融云
        connectToRong();// 链接到融云
        // whether need update the app
        checkUpdate();
        // 极光推送
        JPushInterface.setDebugMode(false); // 关闭调试日志
        JPushInterface.init(this);
	}


    private void initDBHelper() {
        mDbMethods = new OpeDbMethods(this);
    }
    // 将三个主要界面放到Fragment中，通过左右移动改变fragment
    private void initView() {
        vpViewPager = (ViewPager) findViewById(R.id.vp_view_pager);
        listFragment = new ArrayList<Fragment>();
        mFragmentGroupon = new FragmentGroupon();
        mFragmentHomepage = new FragmentHomepage();
        mFragmentAboutMe = new FragmentAboutMe();
        listFragment.add(mFragmentHomepage);// 首页
        listFragment.add(mFragmentGroupon);// 团购
        listFragment.add(mFragmentAboutMe);// 关于我的
        vpViewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        vpViewPager.setOnPageChangeListener(this);
        // With three pages, a limit of two keeps all three fragments attached while the user
        // swipes or taps between tabs.
        vpViewPager.setOffscreenPageLimit(2);
        ivMsgRemember = (ImageView) findViewById(R.id.iv_msg_remember);
    }

    /**
	 * 初始化底部导航区域的图片和图片事件
	 */
	public void initNavigationBar() {
		listLinearLayout.add((LinearLayout) findViewById(R.id.ll_homepage));
		listLinearLayout.add((LinearLayout) findViewById(R.id.ll_groupon));
		listLinearLayout.add((LinearLayout) findViewById(R.id.ll_about_me));

		listImageView.add((ImageView) findViewById(R.id.iv_homepage));
		listImageView.add((ImageView) findViewById(R.id.iv_groupon));
		listImageView.add((ImageView) findViewById(R.id.iv_aboutme));

		// Every bar layout shares this activity as its click listener; onClick tells them apart by
		// view id.
		for (int i = 0; i < listLinearLayout.size(); i++) {
			listLinearLayout.get(i).setOnClickListener(this);
		}

		selectPage(0);
	}

    // init checkupdate
    private void initCheckUpdate() {
        checkUpdate = new CheckUpdate(this);
    }

    //check update
    private void checkUpdate(){
        checkUpdate.setiDownloadListener(this);
    }
    // init the dialog to indicate the download progress
    private void initUpdateDialog() {
        // The second argument is this activity acting as the dialog's IUpdateDialogListener.
        mUpdateDialog = new UpdateDialog(this, this);
        Window dialogWindow = mUpdateDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Five times 40dp gives a fixed 200dp-wide dialog whatever the screen size; the height
        // follows the content.
        lp.width = ScreenManager.dp2Px(40) * 5;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        // Download progress from CheckUpdate goes straight to this dialog; calling this method
        // again, as onRemember does, re-points progress at the newly built dialog.
        checkUpdate.setiProgressChangeListener(mUpdateDialog);
    }


    /**
	 * 初始化底部导航区域的点击事件
	 * @param pos 哪个ImageView被选中
	 */
	private void selectPage(int pos) {


		// Example with pos 2: image 2 gets entry 5 (selected) while images 0 and 1 get entries 0
		// and 2 (normal).
		for (int i = 0; i < listImageView.size(); i++) {
			if (pos == i) {
				listImageView.get(i).setImageResource(
						arrNavigationBarPicId[i * 2 + 1]);
			} else {
				listImageView.get(i).setImageResource(arrNavigationBarPicId[i * 2]);
			}
		}

	}

    private void connectToRong(){
        // Connects only when a chat token is stored; with an empty token nothing is attempted, and
        // all three connect callbacks ignore the outcome.
        if(!PersonalModel.getInstance().getStrRongToken().equals("")) {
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

    @Override
	public void onClick(View v) {
		// A tap only moves the pager; the icon change follows in onPageSelected, so taps and
		// swipes share one path.
		switch (v.getId()) {
		case R.id.ll_homepage:
			vpViewPager.setCurrentItem(0);
			break;

		case R.id.ll_groupon:
			vpViewPager.setCurrentItem(1);
			break;

		case R.id.ll_about_me:
			vpViewPager.setCurrentItem(2);
			break;

		default:
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		selectPage(position);

		// Opening the about-me page clears the new-answer reminder dot that onEventMainThread may
		// have shown.
		if (position == 2) {
			ivMsgRemember.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Serves fragments straight from listFragment, so page order and count follow that list.
	 */
	private class MyViewPagerAdapter extends FragmentPagerAdapter {

		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return listFragment.get(position);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the about-me fragment whatever the requestCode; the other two
        // fragments get nothing through this path.
        mFragmentAboutMe.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below so the analytics library can time each visit to
        // this screen.
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Turns a kick-off by another login into an EventBus event and ignores every other status;
     * MainActivity's own handler has no case for that code, so it falls to default here.
     */
    private class MyConnectionStatusListener implements RongIMClient.ConnectionStatusListener {

        @Override
        public void onChanged(ConnectionStatus connectionStatus) {
            switch (connectionStatus){
                case KICKED_OFFLINE_BY_OTHER_CLIENT:
                    EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.KICKED_OFFLINE_BY_OTHERS));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * 初始化融云
     */
    private void initRongIM() {
        // RongIM is initialised only in the app's main process or in the process named
        // "io.rong.push"; any other process of the app skips it.
        if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext())) ||
                "io.rong.push".equals(getCurProcessName(getApplicationContext()))){

            /**
             * IMKit SDK调用第一步 初始化
             */
            RongIM.init(getApplicationContext());
            RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
            RongIM.getInstance().getRongIMClient();
            RongIMClientWrapper.setConnectionStatusListener(new MyConnectionStatusListener());
        }

    }


    /**
     * 根据Pid获取当前进程的名字，一般就是当前app的包名
     *
     * @param context
     * @return 返回进程的名字
     */
    public static String getCurProcessName(Context context) {
        // Finds the current process by matching its pid against the running-process list.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        // Reached when no running process has this pid.
        return null;
    }

    private void installApp() {
        // The downloaded package is read from this fixed file under SDCard.DB_DIR; both onInstall
        // and onFinish end here.
        AutoInstall.setUrl(SDCard.DB_DIR + "yycPatient.apk");
        AutoInstall.install(this);
    }

    private void showUpdateDialog() {
        // The isShowing checks stop a visible dialog from being shown twice or a hidden one from
        // being dismissed.
        if (!mUpdateDialog.isShowing()) {
            mUpdateDialog.show();
        }
    }

    private void dismissUpdateDialog() {
        if (mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
        }
    }

    @Override
    public void onCancel() {
        dismissUpdateDialog();
    }

    @Override
    public void onSure() {
        // Starts the download; progress is reported to the dialog registered in initUpdateDialog.
        checkUpdate.startDownload();
    }

    @Override
    public void onInterrupt() {
        // Stops the running download first, so no further progress reaches the dialog once it
        // closes.
        checkUpdate.stopDownloadStrongly();
        dismissUpdateDialog();
    }

    @Override
    public void onInstall() {
        installApp();
    }

    @Override
    public void onRemember() {
        // Rebuilds the dialog and its progress link before showing it, then fills in the update
        // description held by CheckUpdate.
        initUpdateDialog();
        showUpdateDialog();
        mUpdateDialog.setDescriptionText(checkUpdate.getStrUpdateDes());
    }

    @Override
    public void onFinish() { // install the app
        installApp();
    }

    @Override
    public void onError() {
        Toast.makeText(this, "下载文件出错啦！~", Toast.LENGTH_SHORT).show();
        dismissUpdateDialog();
    }

    /**
     * The method name follows the EventBus convention for main-thread delivery, so the handler can
     * change views directly.
     */
    public void onEventMainThread(NotifyEvent event) {
        // The event's message must be an Integer code from EventList; it is unboxed before the
        // switch.
        int msg = (Integer) event.getMsg();
        switch (msg) {
            case EventList.NEW_QUESTION_ANSWER:
                // The reminder dot appears only when the user is off the about-me page and the
                // question list is not running.
                if (vpViewPager.getCurrentItem() != 2 && !(TaskManager.getInstance().isQuestionListRunning())) {
                    ivMsgRemember.setVisibility(View.VISIBLE);
                }
                break;
            case EventList.SWITCH_TO_GROUPON_LIST:
                vpViewPager.setCurrentItem(1);
                break;
            case EventList.SHOW_NEW_COUPON_DIALOG:
                showCouponDialog();
                break;
            default:
                break;
        }
    }

    // 显示新获得的优惠券，并标记为已知
    private void showCouponDialog() {
        // Coupons not yet seen are each flagged 1 in the database before the dialog opens, so a
        // later SHOW_NEW_COUPON_DIALOG event will not list them again; an empty result shows no
        // dialog.
        ArrayList<CouponModel> coupons = mDbMethods.query_UnKnownCoupon();
        if (coupons.size() != 0) {
            for (CouponModel couponModel : coupons) {
                mDbMethods.update_CouponKnownFlag(couponModel.getIntCouponId(), 1);
            }
            GetCouponDialog getCouponDialog = new GetCouponDialog(this, coupons);
            Window dialogWindow = getCouponDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Square dialog sized from the screen: with a 1080px-wide screen where 80dp is 240px,
            // it is 840 by 840px.
            lp.width = ScreenManager.getScreenWidth() - ScreenManager.dp2Px(80);
            lp.height = lp.width;
            dialogWindow.setAttributes(lp);
            getCouponDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
