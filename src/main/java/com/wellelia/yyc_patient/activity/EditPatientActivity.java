/*
 * Lets the user edit or delete one existing patient record whose fields arrive as intent extras
 * and are copied into the form views. Tapping a row sets chooseFlag and opens a shared date or
 * single-choice dialog; confirm() then uses chooseFlag to decide which TextView gets the chosen
 * text. Saving validates the form, uploads a newly cropped head image first if there is one, and
 * sends the update only after that upload succeeds. Upload and request callbacks post message
 * codes to the Handler, which dismisses the loading dialog and shows a toast; on success it also
 * broadcasts PATIENT_LIST_CHANGE and closes the screen.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.api.IWheelViewConfirmListener;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.PatientModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.FileUploader;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.SDCard;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myDialog.ChoosePhotoDialog;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;
import com.wellelia.yyc_patient.weight.myDialog.DateChooseDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myDialog.SingleChooseDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPatientActivity extends BaseActivity implements View.OnClickListener,
        ISimpleDialogCallBack, IWheelViewConfirmListener, IRequestRespond {
    /**
     * Values stored in chooseFlag so confirm() knows which field the shared dialog callback fills;
     * CHOOSE_NULL (0) is the starting value, and confirm() ignores it.
     */
    private final int CHOOSE_NULL = 0;
    private final int CHOOSE_IDENTITY = 1;
    private final int CHOOSE_BIRTHDAY = 2;
    private final int CHOOSE_SEX = 3;
    /**
     * Message codes for the Handler below, compared only against msg.what; they reuse the numbers
     * 0..4 independently of the CHOOSE_* values.
     */
    private final int UPLOAD_FAILED = 0; // 上传图片失败
    private final int MODIFY_MEMBER_FAILED = 1; // 修改成员失败
    private final int MODIFY_MEMBER_SUCCESS = 2; // 修改成员成功
    private final int DELETE_SUCCESS = 3;
    private final int DELETE_FAILED = 4;
    private EditText etName;
    private TextView tvSex;
    private TextView tvBirthday;
    private TextView tvPatientType;
    private SingleChooseDialog mSingleChooseDialog;
    private Dialog mLoadingDialog;
    /**
     * Filled once in initChooseDialogData; list order is the order shown in the single-choice
     * dialog.
     */
    private ArrayList<String> listSexData = new ArrayList<>();
    private ArrayList<String> listIdentifyData = new ArrayList<>();
    private int chooseFlag = 0;
    private DateChooseDialog mDateChooseDialog;
    /**
     * Set only after a crop returns RESULT_OK; a non-empty strPicName means a new head image must
     * be uploaded before the update, and that the request must carry aid and fileName.
     */
    private String strPicName = "";
    private String strPicPath = "";
    private ImageView ivHeadImg;
    /**
     * Copies of the intent extras, used to fill the form in getBundle; at save time the name,
     * type, sex and birthday are read back from the views, not from these fields.
     */
    private String strHeadImg = "";
    private String strName = "";
    private String strBirthday = "";
    private int intSex = 0;
    private int intPatientId = 0;
    private int intType = 0;
    private int intImgId = 0;
    private RequestService mRequestService = RequestService.getInstance();
    private ConfirmDialog dlgConfirm;
    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     */
    public static final int REQUEST_TACK_PHOTO = 0;
    public static final int REQUEST_CROP_PHOTO = 1;// 截图
    public static final int REQUEST_PICK_PHOTO = 2;// 照片选择
    /**
     * Camera output file, kept so the photo can be handed to the crop step when the camera
     * returns.
     */
    private Uri uriPhoto; // 相片uri
    /**
     * Crop output file, set in startCropPhoto and read back when the crop returns.
     */
    private Uri uriCropPhoto;// 截图的uri
    private ChoosePhotoDialog dlgChoosePhoto;
    /**
     * Callbacks send only a message code here, so the dialog, toast and finish calls run on the
     * thread that created this handler.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_FAILED:
                    dismissLoadingDialog();
                    toastInfo("上传图片失败，请重试");
                    break;
                case MODIFY_MEMBER_FAILED:
                    dismissLoadingDialog();
                    toastInfo("修改失败，请重试");
                    break;
                case MODIFY_MEMBER_SUCCESS:
                    dismissLoadingDialog();
                    toastInfo("修改成功");
                    // Posting the change event before finish lets any subscriber reload its
                    // patient list; the delete branch does the same.
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.PATIENT_LIST_CHANGE));
                    finish();
                    break;
                case DELETE_SUCCESS:
                    dismissLoadingDialog();
                    toastInfo("删除成功");
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.PATIENT_LIST_CHANGE));
                    finish();
                    break;
                case DELETE_FAILED:
                    dismissLoadingDialog();
                    toastInfo("删除失败，请重试");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before getBundle, because getBundle writes into the views that
        // initView looks up; the dialogs are built afterwards and are only used from click
        // handlers.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_family_member);
        setTitleView();
        initView();
        getBundle();
        initmDateChooseDialog();
        initChooseDialogData();
        initConfirmDialog();
        initChoosePhotoDialog();
        initLoadingDialog();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.editPatient));
        Button btnRight = (Button) findViewById(R.id.btn_title_right);
        // The title bar's right button serves as the save button; onClick routes its id to the
        // validate-then-save flow.
        btnRight.setText("完成");
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);
    }

    /**
     * Missing int extras default to 0 and missing strings come back null, so those fields are
     * skipped and left empty. Example: sex=2 shows 女, while sex=0 leaves the sex field empty, and
     * checkData then blocks saving until a sex is chosen.
     */
    private void getBundle() {
        Intent intent = getIntent();
        intSex = intent.getIntExtra("sex", 0);
        intType = intent.getIntExtra("type", 0);
        intPatientId = intent.getIntExtra("id", 0);
        strBirthday = intent.getStringExtra("birthday");
        strHeadImg = intent.getStringExtra("headImg");
        strName = intent.getStringExtra("name");
        intImgId = intent.getIntExtra("aid", 0);
        if (strHeadImg != null && !strHeadImg.equals("")) {
            // Requests a circle-cropped version of the stored image, sized to 50dp converted to
            // pixels.
            ImageLoader.getInstance().displayImage(
                    ImageOperator.getCircleCropImageUrl(strHeadImg,ScreenManager.dp2Px(50)),
                    ivHeadImg,
                    ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
        }
        if (strName != null && !strName.equals("")) {
            etName.setText(strName);
            // Places the cursor after the existing name so typing appends to it.
            etName.setSelection(strName.length());
        }
        // modifyIdentity later maps this displayed label back to a number by exact text match, so
        // the labels must match the strings it compares against.
        tvPatientType.setText(PatientModel.getTypeName(intType));
        if (strBirthday != null && !strBirthday.equals("")) {
            tvBirthday.setText(strBirthday);
        }
        switch (intSex) {
            case 1:
                tvSex.setText("男");
                break;
            case 2:
                tvSex.setText("女");
                break;
        }
    }


    private void initView() {
        etName = (EditText) findViewById(R.id.et_name);
        tvPatientType = (TextView) findViewById(R.id.tv_identity);
        tvBirthday = (TextView) findViewById(R.id.tv_birthday);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        ivHeadImg = (ImageView) findViewById(R.id.iv_head_img);
        findViewById(R.id.rl_name_layout).setOnClickListener(this);
        findViewById(R.id.rl_identity_layout).setOnClickListener(this);
        findViewById(R.id.rl_sex_layout).setOnClickListener(this);
        findViewById(R.id.rl_birthday_layout).setOnClickListener(this);
        findViewById(R.id.rl_head_img).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    private void initLoadingDialog() {
        mLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * A new dialog is built on every tap, so one field can show either the identity list or the
     * sex list; the activity is passed as the listener, so the chosen item comes back through
     * confirm().
     */
    private void initChooseDialog(ArrayList<String> sourceData) {
        mSingleChooseDialog = new SingleChooseDialog(this, this, sourceData);
        Window window = mSingleChooseDialog.getWindow();
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.dialogstyle); // 添加动画
        mSingleChooseDialog.setCancelable(true);
    }

    private void initChooseDialogData() {

        listSexData.add("男");
        listSexData.add("女");
        listIdentifyData.add("本人");
        listIdentifyData.add("父母");
        listIdentifyData.add("子女");
        listIdentifyData.add("亲属");
    }

    /**
     * Built once and reused; the birthday row sets chooseFlag to CHOOSE_BIRTHDAY before showing
     * it, so the picked date lands in tvBirthday.
     */
    private void initmDateChooseDialog() {
        mDateChooseDialog = new DateChooseDialog(this);
        mDateChooseDialog.setConfirmListener(this);
        Window window = mDateChooseDialog.getWindow();

        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.dialogstyle); // 添加动画

        mDateChooseDialog.setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_right:
                // The loading dialog is shown before either path starts; each outcome message in
                // the Handler dismisses it.
                if (checkData()) {
                    showLoadingDialog();
                    // strPicName is non-empty only after a crop finished on this screen, so an
                    // unchanged head image skips the upload.
                    if (strPicName != null && !strPicName.equals("")) {
                        uploadPicture();
                    } else {
                        modifyIdentity();
                    }
                }
                break;
            case R.id.rl_head_img:
                showChoosePhotoDialog();
                break;
            case R.id.rl_identity_layout:
                chooseFlag = CHOOSE_IDENTITY;
                initChooseDialog(listIdentifyData);
                showSingleChooseDialog();
                break;
            case R.id.rl_birthday_layout:
                chooseFlag = CHOOSE_BIRTHDAY;
                showDateChooseDialog();
                break;
            case R.id.rl_sex_layout:
                chooseFlag = CHOOSE_SEX;
                initChooseDialog(listSexData);
                showSingleChooseDialog();
                break;
            case R.id.btn_delete:
                showConfirmDialog();
                break;
            default:
                break;
        }
    }


    /**
     * @return 文件名+时间戳
     */
    private String getPhotoFileName() {
        // Builds "discuss-" + user id + "-" + current milliseconds + ".jpg"; for example, user 42
        // at millis 1700000000000 gives discuss-42-1700000000000.jpg. The camera file and the crop
        // file both get their names from this method.
        return "discuss-" + PersonalModel.getInstance().getIntUserId() + "-" +
                System.currentTimeMillis() + ".jpg";
    }

    /**
     * 拍照
     */
    private void tackPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this file in SDCard.DB_DIR; the uri is kept for the
        // crop step.
        uriPhoto = Uri.fromFile(new File(SDCard.DB_DIR, getPhotoFileName()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPhoto);
        startActivityForResult(intent, REQUEST_TACK_PHOTO);
    }

    /**
     * 从相册选择照片
     */
    protected void pickPhoto() {
        Intent intent = getPhotoPickIntent();
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * 获取从相册选择照片的Intent
     */
    public static Intent getPhotoPickIntent() {
        // Starts a gallery pick of any image type; the picked uri from data.getData() is then
        // passed to startCropPhoto in onActivityResult.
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
     * 截图
     *
     * @param uri
     */
    public void startCropPhoto(Uri uri) {
        // Asks the system crop action for a 1:1 square of 200dp by 200dp in pixels; return-data
        // false together with EXTRA_OUTPUT makes the result go to the file in uriCropPhoto instead
        // of coming back inside the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", ScreenManager.dp2Px(200));
        intent.putExtra("outputY", ScreenManager.dp2Px(200));
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        File file = new File(SDCard.DB_DIR, getPhotoFileName());
        uriCropPhoto = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCropPhoto);
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    private void uploadPicture() {
        // The update request is sent from the success callback, so the server is only told the new
        // file name once the file has been stored; a failure sends UPLOAD_FAILED, and no update
        // request is made.
        FileUploader.uploadFile(strPicName, strPicPath, new OSSCompletedCallback() {
            @Override
            public void onSuccess(OSSRequest request, OSSResult result) {
                modifyIdentity();
            }

            @Override
            public void onFailure(OSSRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                handler.sendEmptyMessage(UPLOAD_FAILED);
            }
        });
    }

    /**
     * Checks run in order and stop at the first empty field with a toast; the method returns true
     * only when name, identity, birthday and sex are all non-empty.
     */
    private boolean checkData() {
        if (etName.getText().toString().equals("")) {
            toastInfo("请填写姓名");
            return false;
        } else if (tvPatientType.getText().toString().equals("")) {
            toastInfo("请选择身份");
            return false;
        } else if (tvBirthday.getText().toString().equals("")) {
            toastInfo("请选择出生日期");
            return false;
        } else if (tvBirthday.getText().toString().equals("")) {
            toastInfo("请选择出生日期");
            return false;
        } else if (tvSex.getText().toString().equals("")) {
            toastInfo("请选择性别");
            return false;
        }
        return true;
    }

    /**
     * modifyIdentity:(修改就诊人). <br/>
     */
    private void modifyIdentity() {
        // All values are sent as strings; prefixing with "" converts the ints.
        HashMap<String, String> map = new HashMap<>();
        map.put("treatment_id", "" + intPatientId);
        map.put("name", "" + etName.getText().toString());
        String relative = tvPatientType.getText().toString();
        // Maps the identity label to a code: 本人 0, 父母 1, 子女 2, 亲属 3, and any other text also 0.
        // Example: 子女 is sent as type "2".
        int memberType = 0;
        if (relative.equals("父母")) {
            memberType = 1;
        } else if (relative.equals("子女")) {
            memberType = 2;
        } else if (relative.equals("亲属")) {
            memberType = 3;
        } else if (relative.equals("本人")) {
            memberType = 0;
        }
        map.put("type", "" + memberType);
        map.put("birthday", "" + tvBirthday.getText().toString());
        String sexValue = tvSex.getText().toString();
        // 男 is sent as 1, 女 as 2, and anything else as 0.
        int sexType = 0;
        if (sexValue.equals("男")) {
            sexType = 1;
        } else if (sexValue.equals("女")) {
            sexType = 2;
        }
        map.put("sex", "" + sexType);

        // Sent only when a new image was uploaded: the existing image id intImgId together with
        // the new file name.
        if (!strPicName.equals("")) {
            map.put("aid", "" + intImgId);
            map.put("fileName", strPicName);
        }
        // The reply comes back through onSuccess or onFailed, together with this path string,
        // which parseData uses to tell the reply apart from a delete.
        RequestService.getInstance().request(map, "/user/updTreatment", this);
    }

    private void deleteFamilyMember() {
        HashMap<String, String> map = new HashMap<>();
        map.put("treatment_id", "" + intPatientId);
        // Same callback path as the update; parseData picks the delete branch by this path.
        mRequestService.request(map, "/user/delTreatment", this);
    }

    /**
     * The path string chooses the branch; inside it, status 1 means success and any other status
     * means failure, and a missing status (JSONException) also counts as failure.
     */
    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/updTreatment")) {
            try {
                // status is read as a string and parsed to an int, so a reply such as "1" or 1
                // both count as success.
                switch (Integer.parseInt(response.getString("status"))) {
                case 1:
                    handler.sendEmptyMessage(MODIFY_MEMBER_SUCCESS);
                    break;
                default:
                    handler.sendEmptyMessage(MODIFY_MEMBER_FAILED);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MODIFY_MEMBER_FAILED);
            }
        } else if (requestUrl.equals("/user/delTreatment")) {
            try {
                switch (Integer.parseInt(response.getString("status"))) {
                    case 1:
                        handler.sendEmptyMessage(DELETE_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(DELETE_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(DELETE_FAILED);
            }
        } else{
            // A reply for any other path is reported as a failed update.
            handler.sendEmptyMessage(MODIFY_MEMBER_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);

    }

    @Override
    public void onFailed(String requestUrl) {
        // Each known path maps to its own failure message, which also dismisses the loading
        // dialog.
        if (requestUrl.equals("/user/updTreatment")) {
            handler.sendEmptyMessage(MODIFY_MEMBER_FAILED);
        }
        if (requestUrl.equals("/user/delTreatment")) {
            handler.sendEmptyMessage(DELETE_FAILED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is ignored, leaving the current picture state as it was.
        // The chain is camera → crop, gallery → crop, and crop → store the file and preview it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 拍照
                case REQUEST_TACK_PHOTO:
                    // The camera result intent is not used; the photo is read from the uriPhoto
                    // file.
                    startCropPhoto(uriPhoto);
                    break;
                case REQUEST_CROP_PHOTO:
                    // Stores the crop file's name and path; uploadPicture uses them at save time.
                    File cropFile = new File(uriCropPhoto.getPath());
                    strPicName = cropFile.getName();
                    strPicPath = cropFile.getAbsolutePath();
                    // Wraps the local path with the file scheme so ImageLoader can show the crop
                    // as a preview; nothing is uploaded until the user saves.
                    String strImgUrl = ImageDownloader.Scheme.FILE.wrap(strPicPath);
                    ImageLoader.getInstance().displayImage(strImgUrl, ivHeadImg,
                            ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
                    break;
                case REQUEST_PICK_PHOTO:
                    // The gallery returns the chosen image's uri in the result intent.
                    startCropPhoto(data.getData());
                    break;
            }
        }
    }

    @Override
    public void confirm(String value) {
        // Shared callback for the date and single-choice dialogs; the value is written as
        // displayed text and mapped to codes only in modifyIdentity.
        switch (chooseFlag) {
            case CHOOSE_NULL:
                break;
            case CHOOSE_BIRTHDAY:
                tvBirthday.setText(value);
                break;
            case CHOOSE_IDENTITY:
                tvPatientType.setText(value);
                break;
            case CHOOSE_SEX:
                tvSex.setText(value);
                break;
        }
    }

    private void showDateChooseDialog() {
        // Shows the dialog only if it exists and is not already open, so repeated taps do not show
        // it twice.
        if (mDateChooseDialog != null && !mDateChooseDialog.isShowing()) {
            mDateChooseDialog.show();
        }
    }

    private void showSingleChooseDialog() {
        if (mSingleChooseDialog != null && !mSingleChooseDialog.isShowing()) {
            mSingleChooseDialog.show();
        }
    }

    private void showLoadingDialog() {
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void initConfirmDialog() {
        // Delete confirmation with its title, message and cancel/confirm labels; its buttons
        // report to onPositiveCallBack and onNegativeCallBack.
        dlgConfirm = new ConfirmDialog(this, this, "确认删除此就诊人?", "删除后不可恢复", "取消", "确定");
    }

    private void initChoosePhotoDialog() {
        dlgChoosePhoto = new ChoosePhotoDialog(this, this);
    }

    @Override
    public void onPositiveCallBack() {
        // The delete dialog and the photo dialog share these callbacks, so isShowing tells which
        // dialog was tapped, and the delete dialog is checked first. Positive on the delete dialog
        // starts the delete; positive on the photo dialog opens the gallery.
        if (dlgConfirm.isShowing()) {
            showLoadingDialog();
            deleteFamilyMember();
        }else if (dlgChoosePhoto.isShowing()) {
            // 选择按钮事件
            pickPhoto();
        }
    }

    @Override
    public void onNegativeCallBack() {
        // Negative on the photo dialog opens the camera; negative on the delete dialog does
        // nothing here.
        if (dlgChoosePhoto.isShowing()) {
            // 拍照事件
            tackPhoto();
        }
    }

    private void showChoosePhotoDialog() {
        if (!dlgChoosePhoto.isShowing()) {
            dlgChoosePhoto.show();
        }
    }

    private void dismissChoosePhotoDialog() {
        // Closes the photo dialog only if it is open.
        if (dlgChoosePhoto.isShowing()) {
            dlgChoosePhoto.dismiss();
        }
    }

    private void showConfirmDialog() {
        if (!dlgConfirm.isShowing()) {
            dlgConfirm.show();
        }
    }

    private void dismissConfirmDialog() {
        // Closes the delete dialog only if it is open.
        if (dlgConfirm.isShowing()) {
            dlgConfirm.dismiss();
        }
    }

}
