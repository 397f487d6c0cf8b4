/*
 * Shows the patient's "mine" tab: a header that swaps between logged-in and logged-out layouts,
 * per-status order badges, daily sign-in, score, coupon and unread-message indicators, WeChat
 * sharing and a head-photo change. Network calls go through RequestService with this fragment as
 * the listener, and onSuccess and onFailed route each reply by its request path. parseData updates
 * PersonalModel and the count fields, then posts a message to the handler, which does the UI work.
 * The photo change is a chain: choose dialog, camera or gallery, crop into a file, upload through
 * FileUploader, register the file name with /user/addHeadImg, then save and redisplay. EventBus
 * events handled in onEventMainThread refresh the view when login state, orders, coupons, name,
 * score or question answers change elsewhere.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IShareWay;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.receiver.MyReceiveMessageListener;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.FileUploader;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.util.SDCard;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.weight.myDialog.ChoosePhotoDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myDialog.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own share callback, request listener and photo-source callback, so
 * ShareDialog, RequestService and ChoosePhotoDialog all call straight back into this instance.
 */
public class FragmentAboutMe extends Fragment implements IShareWay, IRequestRespond, ISimpleDialogCallBack {

    private LinearLayout llTopView, llTopViewUnLogin;
    private RelativeLayout rlModifyInfo, llTopViewLogin;
    /**
     * tvUsername, tvUserScore and tvUserScoreText are assigned only in initOnlineView, so any code
     * that writes to them relies on the logged-in header having been built first.
     */
    private TextView tvUsername, tvUserScore, tvUserScoreText, tvCouNum, tvSignText, tvOrderWaitingPre,
            tvOrderWaitingDistribute, tvOrderWaitingVisit,
            tvOrderAlreadyUpload, tvOrderWaitingReVisit;
    private RelativeLayout rlShareLayout, rlScoreShopLayout;
    private LinearLayout llQuestionMsgRemember;
    private LinearLayout llOrderWaitingPre, llOrderWaitingDistribute, llOrderWaitingVisit,
            llOrderAlreadyUpload, llOrderWaitingReVisit;
    /**
     * ivPhotoImage and ivSignImage are also assigned only by initOnlineView. ivUnReadCount is a
     * dot whose visibility alone marks unread messages.
     */
    private ImageView ivPhotoImage, ivSignImage, ivUnReadCount,ivClickLogin;
    private RequestService mRequestService = RequestService.getInstance();
    private Dialog dlgShare, dlgLoading;
    private LinearLayout llSignLayout;
    private IWXAPI api;
    /**
     * These match the values share2friends and share2circle pass to shareInfo: 0 picks a chat
     * session and any other value picks the timeline.
     */
    public static final int SHARE2FRIEND = 0;
    public static final int SHARE2CIRCLE = 1;
    /**
     * Request code whose OK result reloads the logged-in header data in onActivityResult.
     */
    public static final int REQUEST_CHANGE_IDENTITY = 4;
    /**
     * These and the QUERY_ORDER_* codes below are the msg.what values the handler switches on, 0
     * through 9, and they must stay distinct from each other. They may repeat the request-code
     * values, because those are a separate space read only by onActivityResult.
     */
    private static final int SIGH_SUCCESS = 0;
    private static final int SIGH_ERROR = 1;
    private static final int SIGH_REPEAT = 2;
    private static final int QUERY_SCORE_SUCCESS = 3;
    private static final int QUERY_SCORE_FAILED = 4;
    private static final int UPLOAD_SUCCESS = 5;
    private static final int UPLOAD_FAILED = 6;
    /**
     * Request codes for the photo chain: the camera and gallery results both lead to the crop
     * request, and the crop result leads to the upload.
     */
    public static final int REQUEST_TACK_PHOTO = 0;
    public static final int REQUEST_CROP_PHOTO = 1;
    public static final int REQUEST_PICK_PHOTO = 2;
    /**
     * startCropPhoto sets strPhotoName and strPhotoPath, and uploadPicture and sendPhotoToService
     * read them later, so they describe the most recent crop. strPhotoImageUrl holds the file name
     * returned by /user/addHeadImg and is what saveUserPhoto stores.
     */
    private String strPhotoImageUrl = "", strPhotoName = "", strPhotoPath = "";
    /**
     * uriTackPhoto is where the camera writes its picture. The camera result is read from this
     * URI, not from the returned intent.
     */
    private Uri uriTackPhoto, uriCropPhoto;
    private View vMainView;
    /**
     * Per-status order counts filled by parseData from /user/showOrderList and drawn by
     * showOrderCountView, where a zero hides that badge.
     */
    private int intCountPrepayment = 0, intCountWaitingDistribute = 0,
            intCountWaitingVisit = 0, intCountWaitingReVisit = 0,
            intCountAlreadyUpload = 0;
    private OpeDbMethods mDbMethods;
    private final int QUERY_ORDER_SUCCESS = 7;
    private final int QUERY_ORDER_FAILED = 8;
    private final int QUERY_ORDER_NULL = 9;

    /**
     * Order matters here. initView must run before checkLoginStatus because setOnLine and
     * setOffLine write to the views it finds. initDBHelper must also run first because setCoupon
     * reads mDbMethods.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vMainView = inflater.inflate(R.layout.mine, container, false);
        setTitleView(vMainView);
        initView(vMainView, inflater);
        initDBHelper();
        checkLoginStatus();
        initShareSdk();
        initdlgShare();
        initDialog();
        queryPatientOrder();
        // Registered here and unregistered in onDestroyView, so events are only handled while the
        // view hierarchy exists.
        EventBus.getDefault().register(this);
        return vMainView;
    }

    private void initDBHelper() {
        mDbMethods = new OpeDbMethods(getActivity());
    }

    private void setTitleView(View view) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(getString(R.string.mine));
        view.findViewById(R.id.iv_title_left).setVisibility(View.GONE);
    }

    private void initDialog() {
        dlgLoading = LoadingDialog.createLoadingDialog(getActivity());
    }

    /**
     * The photo-source dialog's positive button picks from the gallery and its negative button
     * takes a new photo.
     */
    @Override
    public void onPositiveCallBack() {
        pickPhoto();
    }

    @Override
    public void onNegativeCallBack() {
        tackPhoto();
    }

    public void initView(View view, LayoutInflater layoutInflater) {
        llTopView = (LinearLayout) view.findViewById(R.id.ll_top_view);
        // Both header layouts are inflated once with no parent and kept in fields, so
        // initOnlineView and initOffLineView can swap them into llTopView repeatedly without
        // inflating again.
        llTopViewLogin = (RelativeLayout) layoutInflater.inflate(R.layout.mine_user_login, null);
        llTopViewUnLogin = (LinearLayout) layoutInflater.inflate(R.layout.mine_user_not_login, null);

        view.findViewById(R.id.rl_my_order).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_free_diagnosis).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_my_group).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_my_case).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_my_coupon).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_contact).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_my_doctor).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_setting).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_question_list).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_patient_manager).setOnClickListener(clickListener);
        // 分享
        rlShareLayout = (RelativeLayout) view.findViewById(R.id.rl_invite);
        rlScoreShopLayout = (RelativeLayout) view.findViewById(R.id.rl_score_shop);
        llQuestionMsgRemember = (LinearLayout) view.findViewById(R.id.ll_question_msg_remember);
        rlShareLayout.setOnClickListener(clickListener);
        rlScoreShopLayout.setOnClickListener(clickListener);
        //我的优惠券数量
        tvCouNum = (TextView) view.findViewById(R.id.tv_counum);
        //消息盒子显示
        ivUnReadCount = (ImageView) view.findViewById(R.id.tv_unread_count);

        // init order list
        llOrderAlreadyUpload = (LinearLayout) view.findViewById(R.id.ll_order_already_upload);
        llOrderWaitingDistribute = (LinearLayout) view.findViewById(R.id.ll_order_waiting_distribute);
        //预付款
        llOrderWaitingPre = (LinearLayout) view.findViewById(R.id.ll_order_prepayment);
        llOrderWaitingReVisit = (LinearLayout) view.findViewById(R.id.ll_order_waiting_revisit);
        llOrderWaitingVisit = (LinearLayout) view.findViewById(R.id.ll_order_waiting_visit);

        llOrderAlreadyUpload.setOnClickListener(clickListener);
        llOrderWaitingDistribute.setOnClickListener(clickListener);
        llOrderWaitingPre.setOnClickListener(clickListener);
        llOrderWaitingReVisit.setOnClickListener(clickListener);
        llOrderWaitingVisit.setOnClickListener(clickListener);

        tvOrderAlreadyUpload = (TextView) view.findViewById(R.id.tv_count_already_upload);
        tvOrderWaitingDistribute = (TextView) view.findViewById(R.id.tv_count_waiting_distribute);
        tvOrderWaitingPre = (TextView) view.findViewById(R.id.tv_count_prepayment);
        tvOrderWaitingReVisit = (TextView) view.findViewById(R.id.tv_count_waiting_revisit);
        tvOrderWaitingVisit = (TextView) view.findViewById(R.id.tv_count_waiting_visit);
    }

    private void checkLoginStatus() {
        // The header and data shown follow PersonalModel's login state at the moment the view is
        // created.
        if (PersonalModel.isUserLogin()) {
            setOnLine();
        } else {
            setOffLine();
        }
    }

    /**
     * intCategory travels as the "intOrderCategory" extra. The badge rows pass the same status
     * codes parseData counts (-1, 0, 1, 5, 7), while the my-order row passes 100, which matches
     * none of them.
     */
    private void jump2OrderList(int intCategory) {
        Intent intent = new Intent();
        intent.putExtra("intOrderCategory", intCategory);
        PageJumpingManager.jumpByJudgeLoginState(getActivity(), OrderListActivity.class, intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The counts are zeroed before showOrderCountView, so every order badge is hidden after
     * logging out.
     */
    private void setOffLine() {
        initOffLineView();
        setOffLineData();
        llQuestionMsgRemember.setVisibility(View.GONE);
        clearOrderCount();
        showOrderCountView();
    }

    private void initOffLineView() {
        // removeAllViews runs first so llTopView holds one header at a time; adding a view that
        // still has a parent throws IllegalStateException in Android.
        llTopView.removeAllViews();
        llTopView.addView(llTopViewUnLogin, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        llTopViewUnLogin.setOnClickListener(clickListener);
    }

    /**
     * Posts SHOW_NEW_COUPON_DIALOG every time it runs, which includes view creation while logged
     * in and each LOGIN_STATUS_CHANGED event that finds the user logged in.
     */
    private void setOnLine() {
        initOnlineView();
        setOnLineData();
        EventBus.getDefault().post(new NotifyEvent<>(EventList.SHOW_NEW_COUPON_DIALOG));
        queryPatientOrder();
    }

    private void initOnlineView() {
        llTopView.removeAllViews();
        llTopView.addView(llTopViewLogin, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // These lookups run after addView so findViewById searches inside the logged-in header.
        // The sign-in views live in the main layout, so they are found through vMainView.
        ivPhotoImage = (ImageView) llTopView.findViewById(R.id.iv_user_image);
        tvUsername = (TextView) llTopView.findViewById(R.id.tv_username);
        tvUserScore = (TextView) llTopView.findViewById(R.id.tv_user_score);
        tvUserScoreText = (TextView) llTopView.findViewById(R.id.tv_score_text);
        rlModifyInfo = (RelativeLayout) llTopView.findViewById(R.id.rl_modify_info);
        ivPhotoImage.setOnClickListener(clickListener);
        rlModifyInfo.setOnClickListener(clickListener);
        ivSignImage = (ImageView) vMainView.findViewById(R.id.iv_sign_image);
        tvSignText = (TextView) vMainView.findViewById(R.id.iv_sign_text);
        llSignLayout = (LinearLayout) vMainView.findViewById(R.id.ll_sign_layout);
        llSignLayout.setOnClickListener(clickListener);
    }

    private void setName() {
        String name = PersonalModel.getInstance().getStrUsername();
        // An empty username shows a prompt asking the user to complete their information instead
        // of a blank name.
        if (name.isEmpty()) {
            tvUsername.setText("请完善信息");
        } else {
            tvUsername.setText(name);
        }
    }

    private void setHeadPhoto() {
        String photoUrl = PersonalModel.getInstance().getStrHeadImgUrl();
        // A null or empty URL falls back to the bundled default head image.
        if (photoUrl == null || photoUrl.isEmpty()) {
            //如果用户没有头像则默认显示这个头像
            ivPhotoImage.setImageResource(R.drawable.mine_pic_default);
        } else {
            // Requests a circle-cropped copy sized to 70dp in pixels, and the circular loading
            // thumbnail shows while it downloads.
            ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(photoUrl, ScreenManager.dp2Px(70)),
                    ivPhotoImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
        }
    }

    private void setScore() {
        tvUserScore.setText("" + PersonalModel.getInstance().getIntScore());
    }

    private void setSignFlag() {
        // If the last sign date is today, the disabled icon and "signed today" text show;
        // otherwise the enabled icon invites a sign-in for points.
        if (DateHandler.isToday(PersonalModel.getInstance().getStrLastSignDate())) {
            ivSignImage.setImageResource(R.drawable.mine_sign_disabled);
            tvSignText.setText("今日已签到");
        } else {
            ivSignImage.setImageResource(R.drawable.mine_sign_enabled);
            tvSignText.setText("签到赢积分");
        }
    }

    private void setCoupon() {
        tvCouNum.setVisibility(View.VISIBLE);
        // Here the count comes from the local database's usable-coupon query, whereas
        // COUPON_NUM_CHANGED later writes PersonalModel's coupon count instead.
        tvCouNum.setText("" + mDbMethods.query_CouponCanUseNumber());
    }

    private void setUnReadMsg() {
        // Only presence matters: any message in the receiver's list shows the dot, and an empty
        // list hides it.
        if (MyReceiveMessageListener.getMsgList().size() == 0) {
            ivUnReadCount.setVisibility(View.GONE);
        } else {
            ivUnReadCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on login and after a REQUEST_CHANGE_IDENTITY result; it needs initOnlineView to have
     * run because every setter writes to the logged-in header views.
     */
    private void setOnLineData() {
        setName();
        setCoupon();
        setHeadPhoto();
        setScore();
        setSignFlag();
        setUnReadMsg();
        llQuestionMsgRemember.setVisibility(View.GONE);
    }

    private void setOffLineData() {
        ivUnReadCount.setVisibility(View.GONE);
        tvCouNum.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the photo fields and the header stay as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Camera and gallery results both go on to the crop step. The camera file comes
                // from uriTackPhoto, while the gallery returns its URI in data. After the crop,
                // the loading dialog stays up until the handler gets UPLOAD_SUCCESS or
                // UPLOAD_FAILED.
                case REQUEST_TACK_PHOTO:
                    startCropPhoto(uriTackPhoto);
                    break;
                case REQUEST_CROP_PHOTO:
                    showLoadingDialog();
                    uploadPicture();
                    break;
                case REQUEST_PICK_PHOTO:
                    startCropPhoto(data.getData());
                    break;
                case REQUEST_CHANGE_IDENTITY:
                    setOnLineData();
                    break;
            }
        }
    }

    private void uploadPicture() {
        // The upload has two steps. The cropped file first goes to object storage under
        // strPhotoName, and only on success does sendPhotoToService register that name with the
        // backend. A storage failure posts UPLOAD_FAILED, and the handler dismisses the loading
        // dialog.
        FileUploader.uploadFile(strPhotoName, strPhotoPath, new OSSCompletedCallback() {
            @Override
            public void onSuccess(OSSRequest ossRequest, OSSResult ossResult) {
                sendPhotoToService();
            }

            @Override
            public void onFailure(OSSRequest ossRequest, ClientException e, ServiceException e1) {
                handler.sendEmptyMessage(UPLOAD_FAILED);
            }
        });
    }

    private void saveUserPhoto() {
        // Updates the in-memory profile and then persists it through PersonalInfoHandler, so later
        // reads of the cached profile see the new head image.
        PersonalModel.getInstance().setStrHeadImgUrl(strPhotoImageUrl);
        PersonalInfoHandler.savePersonalInfoInCache(getActivity());
    }

    private void tackPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture gets a fresh file in SDCard.DB_DIR named from the current millisecond, such
        // as photo- followed by the time and .jpg.
        uriTackPhoto = Uri.fromFile(new File(SDCard.DB_DIR, getPhotoFileName()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriTackPhoto);
        startActivityForResult(intent, REQUEST_TACK_PHOTO);
    }

    protected void pickPhoto() {
        Intent intent = getPhotoPickIntent();
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * Builds a gallery pick for any image type. The crop-style extras (1:1 aspect, 1000 by 1000,
     * JPEG, no face detection, no returned bitmap) ride along on the pick, and the actual crop
     * happens afterwards in startCropPhoto.
     */
    public static Intent getPhotoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 1000);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputY", 1000);
        intent.putExtra("return-data", false);
        return intent;
    }

    /**
     * Asks the system crop activity for a 1:1 square of 100dp in pixels, written as JPEG to a new
     * file instead of returned as data. The file name and absolute path are stored before the
     * activity starts, so uploadPicture and sendPhotoToService use that same file when
     * REQUEST_CROP_PHOTO comes back.
     */
    public void startCropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", ScreenManager.dp2Px(100));
        intent.putExtra("outputY", ScreenManager.dp2Px(100));
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        strPhotoName = getPhotoFileName();
        File file = new File(SDCard.DB_DIR, strPhotoName);
        strPhotoPath = file.getAbsolutePath();
        uriCropPhoto = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCropPhoto);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    private String getPhotoFileName() {
        // The name comes from a millisecond timestamp, so the camera file and the crop file, made
        // by separate calls, normally get different names.
        return "photo-" + System.currentTimeMillis() + ".jpg";
    }

    private void toastInfo(String info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }

    private void showdlgShare() {
        // The null and isShowing checks let show and dismiss be called repeatedly without effect.
        if (dlgShare != null && !dlgShare.isShowing()) {
            dlgShare.show();
        }
    }

    private void dismissdlgShare() {
        if (dlgShare != null && dlgShare.isShowing()) {
            dlgShare.dismiss();
        }
    }

    private void initdlgShare() {
        dlgShare = new ShareDialog(getActivity(), this);
        // Stretches the share dialog's window to full width with height wrapping its content.
        Window dialogWindow = dlgShare.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    private void showOrderCountView() {
        // Each badge shows only for a non-zero count. For example, with prepayment 2,
        // already-upload 1 and the rest 0, two badges read "2" and "1" and the other three are
        // hidden.
        if (intCountPrepayment != 0) {
            tvOrderWaitingPre.setVisibility(View.VISIBLE);
            tvOrderWaitingPre.setText("" + intCountPrepayment);
        } else {
            tvOrderWaitingPre.setVisibility(View.GONE);
        }

        if (intCountWaitingDistribute != 0) {
            tvOrderWaitingDistribute.setVisibility(View.VISIBLE);
            tvOrderWaitingDistribute.setText("" + intCountWaitingDistribute);
        } else {
            tvOrderWaitingDistribute.setVisibility(View.GONE);
        }

        if (intCountWaitingVisit != 0) {
            tvOrderWaitingVisit.setVisibility(View.VISIBLE);
            tvOrderWaitingVisit.setText("" + intCountWaitingVisit);
        } else {
            tvOrderWaitingVisit.setVisibility(View.GONE);
        }

        if (intCountAlreadyUpload != 0) {
            tvOrderAlreadyUpload.setVisibility(View.VISIBLE);
            tvOrderAlreadyUpload.setText("" + intCountAlreadyUpload);
        } else {
            tvOrderAlreadyUpload.setVisibility(View.GONE);
        }

        if (intCountWaitingReVisit != 0) {
            tvOrderWaitingReVisit.setVisibility(View.VISIBLE);
            tvOrderWaitingReVisit.setText("" + intCountWaitingReVisit);
        } else {
            tvOrderWaitingReVisit.setVisibility(View.GONE);
        }
    }

    /**
     * parseData resets the counts before each counting pass, so a repeated query replaces the old
     * totals instead of adding to them.
     */
    private void clearOrderCount() {
        intCountAlreadyUpload = 0;
        intCountWaitingDistribute = 0;
        intCountWaitingReVisit = 0;
        intCountWaitingVisit = 0;
        intCountPrepayment = 0;
    }

    private void initShareSdk() {
        // Creates and registers the WeChat API once per view creation; share2friends and
        // share2circle need api set before they call isWXAppInstalled.
        api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * Sends a webpage card that points at the download page under Url.getBaseUrl(), with the
     * icon_wx drawable as its thumbnail. A currentUid of 0 goes to a chat session and any other
     * value goes to the timeline.
     */
    public void shareInfo(int currentUid) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = Url.getBaseUrl() + "/wx/appDownload";
        webpageObject.extInfo = "下载链接";
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_wx);
        msg.setThumbImage(bitmap);
        msg.title = "欢迎下载示例牙科";
        msg.description = "示例牙科-您身边的口腔护理专家\n欢迎下载示例牙科";
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.scene = currentUid == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        req.message = msg;
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Gives a unique-per-millisecond transaction id: "webpage" followed by the current
        // milliseconds, or just the milliseconds when type is null.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void share2friends() {
        // The share-score flag is set right after sendReq, before any reply from WeChat. Both
        // share methods close the share dialog whether or not WeChat is installed.
        if (api.isWXAppInstalled()) {
            shareInfo(0);
            PersonalModel.getInstance().setIntShareGetScore(1);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    @Override
    public void share2circle() {
        if (api.isWXAppInstalled()) {
            shareInfo(1);
            PersonalModel.getInstance().setIntShareGetScore(1);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    private void sign() {
        // The parameter map is empty; the path alone selects the action, and the reply comes back
        // to onSuccess or onFailed tagged "/user/checkIn".
        HashMap<String, String> map = new HashMap<String, String>();
        mRequestService.request(map, "/user/checkIn", this);
    }

    private void queryScore() {
        HashMap<String, String> map = new HashMap<String, String>();
        mRequestService.request(map, "/user/inquireIntegral", this);
    }

    private void sendPhotoToService() {
        HashMap<String, String> map = new HashMap<String, String>();
        // Registers the uploaded file under category "4". strPhotoName must still hold the name
        // startCropPhoto gave the file FileUploader just stored.
        map.put("category", "4");
        map.put("filename", "" + strPhotoName);
        mRequestService.request(map, "/user/addHeadImg", this);
    }

    private void queryPatientOrder() {
        HashMap<String, String> map = new HashMap<String, String>();
        mRequestService.request(map, "/user/showOrderList", this);
    }

    /**
     * Handles each reply by its request path. "status" is read as a string and parsed to an int,
     * where 1 means success. A JSON error produces the same failure message as a bad status, and
     * all view updates are left to the handler.
     */
    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/checkIn")) {
            dismissLoadingDialog();
            try {
                // For sign-in, 1 is success, 1012 means already signed in, and anything else is an
                // error. The loading dialog is dismissed first, whatever the outcome.
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        //写入连续的签到天数
                        PersonalModel.getInstance().setIntSignDay(response.getJSONObject("data").optInt("alldays", 0));
                        //获取上次签到时间并转换为本地时间
                        String lastDay = DateHandler.UTC2Local(response.getJSONObject("data")
                                .optString("lastCheckinTime", ""), true);
                        PersonalModel.getInstance().setStrLastSignDate(lastDay);
                        handler.sendEmptyMessage(SIGH_SUCCESS);
                        break;
                    case 1012:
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
        } else if (requestUrl.equals("/user/inquireIntegral")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                if (statusCode == 1) {
                    // optInt gives 0 when "integral" is missing, so such a reply sets the score to
                    // 0.
                    int score = response.getJSONObject("data").optInt("integral");
                    PersonalModel.getInstance().setIntScore(score);
                    handler.sendEmptyMessage(QUERY_SCORE_SUCCESS);
                } else {
                    handler.sendEmptyMessage(QUERY_SCORE_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_SCORE_FAILED);
            }
        } else if (requestUrl.equals("/user/addHeadImg")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        // The new image name is read from the top level of the reply, not from
                        // "data".
                        strPhotoImageUrl = response.optString("filename");
                        handler.sendEmptyMessage(UPLOAD_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(UPLOAD_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(UPLOAD_FAILED);
            }
        } else if (requestUrl.equals("/user/showOrderList")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        // Only statuses -1, 0, 1, 5 and 7 are counted. For example, statuses [-1,
                        // -1, 5, 3] give prepayment 2 and already-upload 1, and the 3 is counted
                        // nowhere. An empty array zeroes the counts and posts QUERY_ORDER_NULL,
                        // which hides every badge.
                        JSONArray jsonArray = response.getJSONArray("data");
                        if (jsonArray.length() == 0) {
                            clearOrderCount();
                            handler.sendEmptyMessage(QUERY_ORDER_NULL);
                        } else {
                            clearOrderCount();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // optInt returns 0 when "status" is absent, so such an order is
                                // counted as waiting for distribution.
                                int orderStatus = jsonArray.getJSONObject(i).optInt("status");
                                switch (orderStatus) {
                                    case -1:
                                        intCountPrepayment++;
                                        break;
                                    case 0:
                                        intCountWaitingDistribute++;
                                        break;
                                    case 1:
                                        intCountWaitingVisit++;
                                        break;
                                    case 5:
                                        intCountAlreadyUpload++;
                                        break;
                                    case 7:
                                        intCountWaitingReVisit++;
                                        break;
                                }
                            }
                            handler.sendEmptyMessage(QUERY_ORDER_SUCCESS);
                        }
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_ORDER_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_ORDER_FAILED);
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Each path maps to its own failure message. The sign-in path also dismisses the loading
        // dialog here, because the handler's SIGH_ERROR branch only shows a toast.
        if (requestUrl.equals("/user/checkIn")) {
            dismissLoadingDialog();
            handler.sendEmptyMessage(SIGH_ERROR);
        } else if (requestUrl.equals("/user/inquireIntegral")) {
            handler.sendEmptyMessage(QUERY_SCORE_FAILED);
        } else if (requestUrl.equals("/user/addHeadImg")) {
            handler.sendEmptyMessage(UPLOAD_FAILED);
        } else if (requestUrl.equals("/user/showOrderList")) {
            handler.sendEmptyMessage(QUERY_ORDER_FAILED);
        }
    }

    /**
     * Created as the fragment is constructed, so it is bound to that thread's Looper, and every
     * result's UI step runs there in the order the messages were posted.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_SUCCESS:
                    dismissLoadingDialog();
                    saveUserPhoto();
                    setHeadPhoto();
                    break;
                case UPLOAD_FAILED:
                    dismissLoadingDialog();
                    toastInfo("修改头像失败");
                    break;
                // After a successful sign-in, the score is fetched again and SIGN_SUCCESS is
                // broadcast. This fragment also receives that event and runs setSignFlag a second
                // time.
                case SIGH_SUCCESS:
                    toastInfo("签到成功");
                    setSignFlag();
                    queryScore();
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.SIGN_SUCCESS));
                    break;
                case SIGH_ERROR:
                    toastInfo("签到失败");
                    break;
                case SIGH_REPEAT:
                    toastInfo("您已经签到");
                    break;
                case QUERY_SCORE_SUCCESS:
                    setScore();
                    // Persists the profile so the cached copy carries the new score.
                    PersonalInfoHandler.savePersonalInfoInCache(getActivity());
                    break;
                // Failed score and order queries leave the view as it was.
                case QUERY_SCORE_FAILED:
                    break;
                case QUERY_ORDER_FAILED:
                    break;
                case QUERY_ORDER_SUCCESS:
                    showOrderCountView();
                    break;
                case QUERY_ORDER_NULL:
                    showOrderCountView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * dlgLoading must already exist from initDialog, because unlike the share dialog there is no
     * null check.
     */
    private void dismissLoadingDialog() {
        if (dlgLoading.isShowing()) {
            dlgLoading.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (!dlgLoading.isShowing()) {
            dlgLoading.show();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_user_image:
                    ChoosePhotoDialog changePhoto = new ChoosePhotoDialog(getActivity(), FragmentAboutMe.this);
                    changePhoto.show();
                    break;
                //我的订单
                case R.id.rl_my_order:
                    // Each order tile opens the order list filtered by the status code it counts;
                    // see jump2OrderList.
                    jump2OrderList(100);
                    break;
                case R.id.ll_order_prepayment:
                    jump2OrderList(-1);
                    break;
                case R.id.ll_order_waiting_distribute:
                    jump2OrderList(0);
                    break;
                case R.id.ll_order_waiting_visit:
                    jump2OrderList(1);
                    break;
                case R.id.ll_order_already_upload:
                    jump2OrderList(5);
                    break;
                case R.id.ll_order_waiting_revisit:
                    jump2OrderList(7);
                    break;
                //我的拼团
                case R.id.rl_my_group:
                    PageJumpingManager.jumpByJudgeLoginState(getActivity(), MineGroupBuyingListActivity.class);
                    break;
                //我的病历
                case R.id.rl_my_case:
                    PageJumpingManager.jumpByJudgeLoginState(getActivity(), CaseListActivity.class);
                    break;
                //我的医生
                case R.id.rl_my_doctor:
                    PageJumpingManager.jumpByJudgeLoginState(getActivity(), DoctorActivity.class);
                    break;
                //问题列表
                case R.id.rl_question_list:
                    PageJumpingManager.jumpByJudgeLoginState(getActivity(), QuestionListActivity.class);
                    // Opening the question list hides the reminder that NEW_QUESTION_ANSWER shows.
                    llQuestionMsgRemember.setVisibility(View.GONE);
                    break;
                //患者管理
                case R.id.rl_patient_manager:
                    Intent intent = new Intent();
                    intent.putExtra("intOpe", 0);
                    PageJumpingManager.jumpByJudgeLoginState(getActivity(), PatientListActivity.class, intent);
                    break;
                //我的优惠券
                case R.id.rl_my_coupon:
                    PageJumpingManager.jumpByJudgeLoginState(getActivity(), CouponListActivity.class);
                    break;
                //积分商城
                case R.id.rl_score_shop:
                    PageJumpingManager.jumpByJudgeLoginState(getActivity(), ScoreShopActivity.class);
                    break;
                //免费诊断
                case R.id.rl_free_diagnosis:
                    PageJumpingManager.jumpByJudgeLoginState(getActivity(), FreeDiagnosisListActivity.class);
                    break;
                //联系我们
                case R.id.rl_contact:
                    dialing();
                    break;
                //分享给朋友
                case R.id.rl_invite:
                    showdlgShare();
                    break;
                //设置
                case R.id.rl_setting:
                    // Settings and profile editing open through jumpAnyWay, while the other
                    // entries go through jumpByJudgeLoginState.
                    PageJumpingManager.jumpAnyWay(getActivity(), SettingActivity.class);
                    break;
                //签到
                case R.id.ll_sign_layout:
                    // The local last-sign date blocks a second request on the same day; a request
                    // that still reaches the server is answered with 1012 and shown as already
                    // signed.
                    if (!DateHandler.isToday(PersonalModel.getInstance().getStrLastSignDate())) {
                        showLoadingDialog();
                        sign();
                    } else {
                        toastInfo("亲,您今日已经签到了哦");
                    }
                    break;
                //修改用户资料
                case R.id.rl_modify_info:
                    PageJumpingManager.jumpAnyWay(getActivity(), AccountSettingActivity.class);
                    break;
                //未登录模式
                case R.id.mine_user_not_login:
                    // The id of the logged-out header's root, which initOffLineView wires to this
                    // listener.
                    PageJumpingManager.jumpAnyWay(getActivity(), LoginActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    public void dialing() {
        // Opens the dialer through PageJumpingManager with a fixed contact number.
        PageJumpingManager.jumpToDialing(getActivity(), "4000000000");
    }

    /**
     * Called by EventBus on the main thread. The event's payload is cast to Integer, so every
     * NotifyEvent posted must carry an Integer code.
     */
    public void onEventMainThread(NotifyEvent event) {
        int msg = (Integer) event.getMsg();
        switch (msg) {
            case EventList.LOGIN_STATUS_CHANGED:
                if (PersonalModel.isUserLogin()) {
                    setOnLine();
                } else {
                    setOffLine();
                }
                break;
            // 账号信息过期
            case EventList.KICKED_OFFLINE_BY_OTHERS:
                // The view switches to logged-out first. Then the in-memory profile is cleared and
                // the cached copy is deleted.
                dismissLoadingDialog();
                setOffLine();
                PersonalModel.clear();
                PersonalInfoHandler.deletePersonalInfoInCache(getActivity());
                toastInfo("您的账号信息已过期,请重新登录!");
                break;
            case EventList.COUPON_NUM_CHANGED:
                // Uses PersonalModel's coupon count, unlike setCoupon, which queries the database.
                tvCouNum.setText("" + PersonalModel.getInstance().getIntCouponCount());
                break;
            case EventList.ORDER_STATUS_CHANGED:
                // Both order events send a new query to the server instead of adjusting the counts
                // locally.
                queryPatientOrder();
                break;
            case EventList.ORDER_COUNT_CHANGE:
                queryPatientOrder();
                break;
            case EventList.NAME_CHANGED:
                // Prefixing "" turns a null username into the text "null" instead of passing null
                // to setText.
                tvUsername.setText(""+PersonalModel.getInstance().getStrUsername());
                break;
            case EventList.SIGN_SUCCESS:
                setSignFlag();
                break;
            // 问题列表页面未打开时显示更新提示
            case EventList.NEW_QUESTION_ANSWER:
                if (!TaskManager.getInstance().isQuestionListRunning()) {
                    llQuestionMsgRemember.setVisibility(View.VISIBLE);
                }
                break;
            case EventList.INTEGRAL_CHANGED:
                // Guarded because tvUserScore exists only after initOnlineView has built the
                // logged-in header.
                if (PersonalModel.isUserLogin()) {
                    tvUserScore.setText("" + PersonalModel.getInstance().getIntScore());
                }
                break;
        }
    }
}
