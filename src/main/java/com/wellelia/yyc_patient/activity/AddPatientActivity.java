/*
 * Collects a new patient's name, relationship, birth date, sex and optional avatar, then submits
 * them to "/user/addTreatment". Tapping a row stores which field is being edited in chooseFlag and
 * opens a bottom dialog, and the dialog's confirm callback writes the chosen text into the
 * matching TextView. The avatar goes through a chain of activity results: camera or gallery, then
 * a crop whose output file becomes strPicName/strPicPath and sets booIsChoosePhoto. On the title's
 * right button, a chosen photo is uploaded first and the patient request is sent only after the
 * upload succeeds; otherwise the default file name is sent. Upload and server outcomes go through
 * the handler, which shows a toast and, on success, posts PATIENT_LIST_CHANGE and closes the page.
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
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.FileUploader;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.SDCard;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myDialog.ChoosePhotoDialog;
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

/**
 * 添加新就诊人
 */
public class AddPatientActivity extends BaseActivity implements View.OnClickListener, ISimpleDialogCallBack, IWheelViewConfirmListener, IRequestRespond {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so the
     * three values must stay distinct.
     */
    public static final int REQUEST_TACK_PHOTO = 0;
    public static final int REQUEST_CROP_PHOTO = 1;
    public static final int REQUEST_PICK_PHOTO = 2;

    /**
     * 当前点击 0:空  1:身份 2:出生日期 3:性别
     */
    private final int CHOOSE_NULL = 0;
    private final int CHOOSE_IDENTITY = 1;
    private final int CHOOSE_BIRTHDAY = 2;
    private final int CHOOSE_SEX = 3;
    /**
     * Sent as the filename when no avatar was cropped, so the request always carries a file name.
     */
    private final String DEFAULT_FILE_NAME = "userDefaultImg.png";

    /**
     * Message codes posted to the handler; each one leads to a toast, and only ADD_PATIENT_SUCCESS
     * finishes the activity.
     */
    private final int UPLOAD_FAILED = 0;
    private final int ADD_PATIENT_FAILED = 1;
    private final int ADD_PATIENT_SUCCESS = 2;
    private SingleChooseDialog dlgSingleChoose;
    private DateChooseDialog dlgDateChoose;
    private Dialog dlgLoading;
    private ArrayList<String> listSexData = new ArrayList<String>();
    private ArrayList<String> listIdentifyData = new ArrayList<String>();
    /**
     * Tells confirm which TextView to fill. It keeps its last value after a dialog closes, so each
     * row click must set it before its dialog opens.
     */
    private int chooseFlag = CHOOSE_NULL;

    private EditText etName;
    private TextView tvIdentity, tvBirthday, tvSex;
    private ImageView ivHeadImg;
    /**
     * The file that is uploaded and whose name is sent with the request. It stays empty until a
     * crop succeeds, or is set to the default name on submit.
     */
    private String strPicName = "";
    private String strPicPath = "";
    private String strCropPicName = "";
    private String strCropPicPath = "";
    private RequestService mRequestService = RequestService.getInstance();
    /**
     * Upload and request callbacks only post codes here, so the toasts, dialog dismissal and
     * finish run on the thread whose Looper this no-argument Handler bound to when the activity
     * was constructed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_FAILED:
                    dismissLoadingDialog();
                    toastInfo("上传图片失败，请重试");
                    break;
                case ADD_PATIENT_FAILED:
                    dismissLoadingDialog();
                    toastInfo("添加失败，请重试");
                    break;
                // The loading dialog is not dismissed here because parseData already dismissed it
                // before posting this code.
                case ADD_PATIENT_SUCCESS:
                    toastInfo("添加成功");
                    // Lets subscribers to the patient list learn that it changed before this page
                    // closes.
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.PATIENT_LIST_CHANGE));
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    private Uri uriPhoto;
    private Uri uriCropPhoto;
    /**
     * Set only after a successful crop. onClick uses it to choose between upload-then-submit and
     * submitting with the default file name.
     */
    private boolean booIsChoosePhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_identity);

        setTitleView();
        initView();
        initDateChooseDialog();
        initChooseDialogData();
        initLoadingDialog();
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.addPatient));
        Button titleRightButton = (Button) findViewById(R.id.btn_title_right);
        titleRightButton.setText("完成");
        titleRightButton.setVisibility(View.VISIBLE);
        titleRightButton.setOnClickListener(this);
    }

    private void initView() {
        etName = (EditText) findViewById(R.id.et_name);
        tvIdentity = (TextView) findViewById(R.id.tv_identity);
        tvBirthday = (TextView) findViewById(R.id.tv_birthday);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        ivHeadImg = (ImageView) findViewById(R.id.iv_head_img);

        findViewById(R.id.rl_name_layout).setOnClickListener(this);
        findViewById(R.id.rl_identity_layout).setOnClickListener(this);
        findViewById(R.id.rl_sex_layout).setOnClickListener(this);
        findViewById(R.id.rl_birthday_layout).setOnClickListener(this);
        findViewById(R.id.rl_head_img).setOnClickListener(this);
    }

    private void initLoadingDialog() {
        dlgLoading = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * A new single-choice dialog is built on every click so that it lists the data for the row
     * that was tapped; this activity is passed to it as well.
     */
    private void initChooseDialog(ArrayList<String> sourceData) {
        dlgSingleChoose = new SingleChooseDialog(this, AddPatientActivity.this, sourceData);
        Window window = dlgSingleChoose.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle);
        dlgSingleChoose.setCancelable(true);
    }

    /**
     * These option texts are compared literally in addIdentity to pick the numeric codes, so any
     * text change here must be made there too.
     */
    private void initChooseDialogData() {
        listSexData.add("男");
        listSexData.add("女");
        listIdentifyData.add("本人");
        listIdentifyData.add("父母");
        listIdentifyData.add("子女");
        listIdentifyData.add("亲属");
    }

    /**
     * Built once and reused; its result comes back through confirm while chooseFlag is
     * CHOOSE_BIRTHDAY.
     */
    private void initDateChooseDialog() {
        dlgDateChoose = new DateChooseDialog(this);
        dlgDateChoose.setConfirmListener(AddPatientActivity.this);
        Window window = dlgDateChoose.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle);
        dlgDateChoose.setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_right:
                // checkData shows a toast for the first empty field and blocks submission.
                if (checkData()) {
                    // addIdentity is reached either directly with the default name or only from
                    // the upload's success callback, so the request never names a file that failed
                    // to upload.
                    if (!booIsChoosePhoto) {
                        strPicName = DEFAULT_FILE_NAME;
                        showLoadingDialog();
                        addIdentity();
                    } else {
                        showLoadingDialog();
                        uploadPicture();
                    }
                }
                break;
            case R.id.rl_head_img:
                // The dialog reports back through onPositiveCallBack (gallery) and
                // onNegativeCallBack (camera).
                ChoosePhotoDialog dlgChoosePhoto = new ChoosePhotoDialog(this, this);
                dlgChoosePhoto.show();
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
            default:
                break;
        }
    }

    /**
     * Builds a name from the user id and the current millisecond, e.g. user 42 at 1500000000123
     * gives "discuss-42-1500000000123.jpg"; two calls in the same millisecond would give the same
     * name.
     */
    private String getPhotoFileName() {
        return  "discuss-" + PersonalModel.getInstance().getIntUserId() + "-"
                + System.currentTimeMillis() + ".jpg";
    }

    private void tackPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to this file, and the result intent is not read. uriPhoto is kept so
        // that onActivityResult can hand this file to the crop.
        uriPhoto = Uri.fromFile(new File(SDCard.DB_DIR, getPhotoFileName()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPhoto);
        startActivityForResult(intent,REQUEST_TACK_PHOTO);
    }

    protected void pickPhoto() {
        Intent intent = getPhotoPickIntent();
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * The selected image's Uri comes back in data.getData() and is then cropped by startCropPhoto.
     */
    public static Intent getPhotoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 1000);
        intent.putExtra("scale",true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputY", 1000);
        intent.putExtra("return-data", false);
        return intent;
    }

    /**
     * This crops to a square of 200dp converted to pixels. The target name and path are kept
     * before the crop starts and become strPicName and strPicPath only when the crop succeeds, so
     * uploadPicture and the preview use the same file. Each crop gets a fresh name.
     */
    public void startCropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", ScreenManager.dp2Px(200));
        intent.putExtra("outputY", ScreenManager.dp2Px(200));
        intent.putExtra("return-data", false);
        intent.putExtra("scale",true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        strCropPicName = getPhotoFileName();

        File file = new File(SDCard.DB_DIR, strCropPicName);
        strCropPicPath = file.getAbsolutePath();
        uriCropPhoto = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uriCropPhoto);
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    private void uploadPicture() {
        // Uploads under strPicName from strPicPath. Success goes straight on to the patient
        // request; failure posts UPLOAD_FAILED, which hides the loading dialog.
        FileUploader.uploadFile(strPicName, strPicPath, new OSSCompletedCallback() {
            @Override
            public void onSuccess(OSSRequest ossRequest, OSSResult ossResult) {
                addIdentity();
            }

            @Override
            public void onFailure(OSSRequest ossRequest, ClientException e, ServiceException e1) {
                handler.sendEmptyMessage(UPLOAD_FAILED);
            }
        });

    }

    /**
     * Checks name, identity, birthday and sex in that order and returns true only when none of
     * them is an empty string.
     */
    private boolean checkData() {
        boolean result = false;
        if (etName.getText().toString().equals("")) {
            toastInfo("请填写姓名");
        } else if (tvIdentity.getText().toString().equals("")) {
            toastInfo("请选择身份");
        } else if (tvBirthday.getText().toString().equals("")) {
            toastInfo("请选择出生日期");
        } else if (tvBirthday.getText().toString().equals("")) {
            toastInfo("请选择出生日期");
        } else if (tvSex.getText().toString().equals("")) {
            toastInfo("请选择性别");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Maps the display texts to codes: for example, "子女" with "女" sends type 2 and sex 2. An
     * unmatched identity text stays 0, the same as "本人", and an unmatched sex text sends 0.
     */
    private void addIdentity() {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", "" + etName.getText().toString());
        String relative = tvIdentity.getText().toString();
        int memberType = 0;
        if (relative.equals("父母")) {
            memberType = 1;
        } else if (relative.equals("子女")) {
            memberType = 2;
        } else if (relative.equals("亲属")) {
            memberType = 3;
        } else if(relative.equals("本人")) {
            memberType = 0;
        }
        map.put("type", "" + memberType);
        // The phone number comes from the logged-in user's model, not from this form.
        map.put("tel", PersonalModel.getInstance().getStrPhoneNumber());
        map.put("birthday", "" + tvBirthday.getText().toString());
        String sexValue = tvSex.getText().toString();
        int sexType = 0;
        if (sexValue.equals("男")) {
            sexType = 1;
        } else if (sexValue.equals("女")) {
            sexType = 2;
        }
        map.put("sex", "" + sexType);
        map.put("filename", "" + strPicName);
        mRequestService.request(map, "/user/addTreatment", this);
    }

    /**
     * Status "1" means success, and any other number means failure. A JSONException or a response
     * for any other location is also treated as failure.
     */
    private void parseData(JSONObject obj, String location) {
        if (location.equals("/user/addTreatment")) {
            dismissLoadingDialog();
            int status = 0;
            try {
                status = Integer.parseInt(obj.getString("status"));
                switch (status) {
                    case 1:
                        handler.sendEmptyMessage(ADD_PATIENT_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(ADD_PATIENT_FAILED);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(ADD_PATIENT_FAILED);
            }
        } else{
            handler.sendEmptyMessage(ADD_PATIENT_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject obj, String location) {
        parseData(obj, location);
    }

    /**
     * Failures for other locations are ignored, leaving the loading dialog as it is.
     */
    @Override
    public void onFailed(String location) {
        if (location.equals("/user/addTreatment")) {
            handler.sendEmptyMessage(ADD_PATIENT_FAILED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results change nothing, so a previously cropped avatar stays selected.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TACK_PHOTO:
                    // Uses uriPhoto from tackPhoto because the camera wrote to that file.
                    startCropPhoto(uriPhoto);
                    break;
                case REQUEST_PICK_PHOTO:
                    uriPhoto = data.getData();
                    startCropPhoto(uriPhoto);
                    break;
                case REQUEST_CROP_PHOTO:
                    // Only now does the crop target become the upload file. The preview is loaded
                    // from the local path wrapped as a file URI for ImageLoader.
                    strPicName = strCropPicName;
                    strPicPath = strCropPicPath;
                    String strImgUrl = ImageDownloader.Scheme.FILE.wrap(strPicPath);
                    ImageLoader.getInstance().displayImage(strImgUrl,ivHeadImg,ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
                    booIsChoosePhoto = true;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void confirm(String timeString) {
        switch (chooseFlag) {
            case CHOOSE_IDENTITY:
                tvIdentity.setText(timeString);
                break;
            case CHOOSE_BIRTHDAY:
                tvBirthday.setText(timeString);
                break;
            case CHOOSE_SEX:
                tvSex.setText(timeString);
                break;
            default:
                break;
        }
    }

    private void showDateChooseDialog() {
        if (dlgDateChoose != null && !dlgDateChoose.isShowing()) {
            dlgDateChoose.show();
        }
    }

    private void dismissDateChooseDialog() {
        if (dlgDateChoose != null && dlgDateChoose.isShowing()) {
            dlgDateChoose.dismiss();
        }
    }

    private void showSingleChooseDialog() {
        if (dlgSingleChoose != null && !dlgSingleChoose.isShowing()) {
            dlgSingleChoose.show();
        }
    }

    private void dismissSingleChooseDialog() {
        if (dlgSingleChoose != null && dlgSingleChoose.isShowing()) {
            dlgSingleChoose.dismiss();
        }
    }

    /**
     * The isShowing guard keeps a repeated tap from showing the dialog a second time.
     */
    private void showLoadingDialog() {
        if (dlgLoading != null && !dlgLoading.isShowing()) {
            dlgLoading.show();
        }
    }

    private void dismissLoadingDialog() {
        if (dlgLoading != null && dlgLoading.isShowing()) {
            dlgLoading.dismiss();
        }
    }

    /**
     * Positive choice opens the gallery and negative opens the camera, both ending in the crop
     * step.
     */
    @Override
    public void onPositiveCallBack() {
        pickPhoto();
    }

    @Override
    public void onNegativeCallBack() {
        tackPhoto();
    }
}
