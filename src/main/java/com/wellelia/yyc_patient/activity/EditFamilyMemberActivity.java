/*
 * Lets the user edit or delete one family member whose current values arrive as Intent extras,
 * filling the name field and the identity, birthday, sex and head-image views from them. Identity
 * and sex are chosen from bottom single-choice lists and birthday from a date dialog; all three
 * report back through confirm, and chooseFlag decides which view receives the value. A new head
 * image is taken or picked, then cropped to a file; on save that file is uploaded with
 * FileUploader before the update request is sent, and without a new image the update goes out at
 * once. Network and upload callbacks post message codes to a Handler, which closes the loading
 * dialog, shows a toast and on success finishes with RESULT_OK.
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditFamilyMemberActivity extends BaseActivity implements View.OnClickListener, ISimpleDialogCallBack, IWheelViewConfirmListener, IRequestRespond {
    private Dialog mLoadingDialog;
    private DateChooseDialog mDateChooseDialog;
    private SingleChooseDialog mSingleChooseDialog;
    private EditText etName;
    private TextView tvIdentity, tvBirthday, tvSex;
    private ArrayList<String> listSexData = new ArrayList<String>();
    private ArrayList<String> listIdentifyData = new ArrayList<String>();
    /**
     * Tells confirm which field the chosen value belongs to. It starts at CHOOSE_NULL, for which
     * confirm changes no view.
     */
    private final int CHOOSE_NULL = 0, CHOOSE_IDENTITY = 1, CHOOSE_BIRTHDAY = 2, CHOOSE_SEX = 3;
    private int chooseFlag = 0;
    /**
     * strPicName and strPicPath stay empty until a crop returns RESULT_OK, and each later crop
     * overwrites them with the newest file; strPicPath is the absolute path handed to the uploader
     * and used for the local preview.
     */
    private String strName = "", strBirthday = "", strHeadImg = "", strPicName = "", strPicPath = "";
    /**
     * intUid identifies the member being edited and intImgId comes from the aid extra; both are 0
     * when the extra is missing, and intImgId is sent only together with a new image.
     */
    private int intSex = 0, intIdentity = 0, intUid = 0, intImgId = 0;
    private RequestService mRequestService = RequestService.getInstance();
    /**
     * Message codes posted to handler. Each one dismisses the loading dialog and toasts, and the
     * two success codes also finish the activity.
     */
    private final int UPLOAD_FAILED = 0, MODIFY_MEMBER_FAILED = 1, MODIFY_MEMBER_SUCCESS = 2, DELETE_SUCCESS = 3, DELETE_FAILED = 4;
    private ChoosePhotoDialog dlgChoosePhoto;
    private ImageView ivHeadImg;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; camera and gallery
     * results both lead to a crop, and only the crop result changes the head image.
     */
    public static final int REQUEST_TACK_PHOTO = 0, REQUEST_CROP_PHOTO = 1, REQUEST_PICK_PHOTO = 2;
    /**
     * uriPhoto is where the camera writes its full photo; uriCropPhoto is the crop output, read
     * back when REQUEST_CROP_PHOTO returns.
     */
    private Uri uriPhoto, uriCropPhoto;
    private ConfirmDialog dlgConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_family_member);
        setTitleView();
        // initView must run before getBundle, because getBundle writes the incoming values into
        // the views that initView looks up.
        initView();
        getBundle();
        initmDateChooseDialog();
        // Fills the label lists once per activity; calling it again would append the same labels a
        // second time.
        initChooseDialogData();
        initConfirmDialog();
        initChoosePhotoDialog();
        initLoadingDialog();
    }

    void setTitleView() {
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getString(R.string.editFamilyMember));
        Button rightButton = (Button) findViewById(R.id.titleRightButton);
        rightButton.setText("完成");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);
    }

    private void getBundle() {
        Intent intent = getIntent();
        // A missing int extra defaults to 0, which matches no identity or sex case below, so that
        // view stays empty and checkData refuses to save until a value is chosen.
        intSex = intent.getIntExtra("sex", 0);
        intIdentity = intent.getIntExtra("identity", 0);
        intUid = intent.getIntExtra("uid", 0);
        // String extras may be null when absent, so each one is checked for null and for empty
        // before it is shown.
        strBirthday = intent.getStringExtra("birthday");
        strHeadImg = intent.getStringExtra("headImg");
        strName = intent.getStringExtra("name");
        intImgId = intent.getIntExtra("aid", 0);

        if (strHeadImg != null && !strHeadImg.equals(""))
            ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(strHeadImg, ScreenManager.dp2Px(50)), ivHeadImg, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));

        if (strName != null && !strName.equals(""))
            etName.setText(strName);

        // Codes map to the same label strings that listIdentifyData holds, so modifyIdentity can
        // map them back; for example code 2 shows the second label and is sent again as memberType
        // 2.
        switch (intIdentity) {
            case 1:
                tvIdentity.setText("父母");
                break;
            case 2:
                tvIdentity.setText("子女");
                break;
            case 3:
                tvIdentity.setText("亲属");
                break;
        }

        if (strBirthday != null && !strBirthday.equals(""))
            tvBirthday.setText(strBirthday);

        // Only codes 1 and 2 have a label, in the same order as listSexData; any other code leaves
        // the sex view blank.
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
        tvIdentity = (TextView) findViewById(R.id.tv_identity);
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


    private void initChooseDialog(ArrayList<String> sourceData) {
        // A new dialog is built on each tap with the list for that field, so identity and sex
        // never share one dialog's entries; the activity is both its context and its confirm
        // listener.
        mSingleChooseDialog = new SingleChooseDialog(this, this, sourceData);
        Window mWindow = mSingleChooseDialog.getWindow();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.dialogstyle);
        mSingleChooseDialog.setCancelable(true);
    }

    private void initChooseDialogData() {
        listSexData.add("男");
        listSexData.add("女");
        listIdentifyData.add("父母");
        listIdentifyData.add("子女");
        listIdentifyData.add("亲属");
    }

    private void initmDateChooseDialog() {
        // Built once and reused; its chosen date arrives in confirm, where chooseFlag is
        // CHOOSE_BIRTHDAY.
        mDateChooseDialog = new DateChooseDialog(this);
        mDateChooseDialog.setConfirmListener(this);
        Window mWindow = mDateChooseDialog.getWindow();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.dialogstyle);
        mDateChooseDialog.setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleRightButton:
                // checkData toasts the first missing field and returns false, so the loading
                // dialog is not shown and nothing is sent.
                if (checkData()) {
                    showLoadingDialog();
                    // strPicName is only set when a crop succeeds, so it is non-empty only when a new
                    // head image was chosen. Only then is the image uploaded before the member is
                    // saved. Otherwise the member is saved directly.
                    if (strPicName == null || strPicName.equals("")) {
                        modifyIdentity();
                    } else {
                        uploadPicture();
                    }
                }
                break;
            case R.id.rl_head_img:
                showChoosePhotoDialog();
                break;
            case R.id.rl_identity_layout:
                // chooseFlag is set before the dialog opens so that confirm knows which view to
                // fill.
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
            // Deletion waits for the confirm dialog; its positive button starts the request in
            // onPositiveCallBack.
            case R.id.btn_delete:
                showConfirmDialog();
                break;

        }
    }

    private String getPhotoFileName() {
        // Builds a unique JPEG name from the user id and the current time in milliseconds, for
        // example user 42 at 1234 ms gives discuss-42-1234.jpg.
        return "discuss-" + PersonalModel.getInstance().getIntUserId() + "-" + System.currentTimeMillis() + ".jpg";
    }

    private void tackPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to this file; uriPhoto is kept so onActivityResult can pass it on to
        // the crop step, because the result Intent's data is not used for this request.
        uriPhoto = Uri.fromFile(new File(SDCard.DB_DIR, getPhotoFileName()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPhoto);
        startActivityForResult(intent, REQUEST_TACK_PHOTO);
    }

    protected void pickPhoto() {
        Intent intent = getPhotoPickIntent();
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    public static Intent getPhotoPickIntent() {
        // Picks any image type; the aspect, size and format extras are crop-style hints, and the
        // picked URI is cropped again in startCropPhoto either way.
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

    public void startCropPhoto(Uri uri) {
        // Asks the system crop activity for a square crop of dp2Px(200) pixels per side, saved as
        // JPEG to the output file rather than returned in the result Intent.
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

        // The output file is fixed before cropping so the crop writes to it. Its name and path
        // are kept only after a successful crop, for the upload and the preview.
        File file = new File(SDCard.DB_DIR, getPhotoFileName());
        uriCropPhoto = Uri.fromFile(file);

        intent.putExtra("output", uriCropPhoto);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    private void uploadPicture() {
        // Uploads the cropped file under its own name. Success chains straight into modifyIdentity
        // so the saved member refers to the uploaded file, while failure only posts UPLOAD_FAILED
        // and the member is not saved.
        FileUploader.uploadFile(strPicName, strPicPath, new OSSCompletedCallback() {
            @Override
            public void onSuccess(OSSRequest ossRequest, OSSResult ossResult) {
                modifyIdentity();
            }

            @Override
            public void onFailure(OSSRequest ossRequest, ClientException e, ServiceException e1) {
                handler.sendEmptyMessage(UPLOAD_FAILED);
            }
        });
    }

    /**
     * Checks the fields in screen order and stops at the first empty one, toasting a prompt for
     * it; it returns true only when name, identity, birthday and sex all have text.
     */
    private boolean checkData() {
        boolean bFlag = false;
        if (etName.getText().toString().equals(""))
            toastInfo("请填写姓名");
        else if (tvIdentity.getText().toString().equals(""))
            toastInfo("请选择身份");
        else if (tvBirthday.getText().toString().equals(""))
            toastInfo("请选择出生日期");
        else if (tvBirthday.getText().toString().equals(""))
            toastInfo("请选择出生日期");
        else if (tvSex.getText().toString().equals(""))
            toastInfo("请选择性别");
        else
            bFlag = true;

        return bFlag;
    }

    /**
     * Builds the update from the current view contents, not from the values read in getBundle, so
     * whatever was chosen in the dialogs is what gets sent.
     */
    private void modifyIdentity() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", intUid + "");
        params.put("parentUid", PersonalModel.getInstance().getIntUserId() + "");
        params.put("name", etName.getText().toString() + "");
        // The label text is mapped back to codes 1 to 3 in the order of listIdentifyData; text
        // that matches no label sends 0.
        int identity = 0;
        String strIdentity = tvIdentity.getText().toString();
        if (strIdentity.equals("父母"))
            identity = 1;
        else if (strIdentity.equals("子女"))
            identity = 2;
        else if (strIdentity.equals("亲属"))
            identity = 3;

        params.put("memberType", identity + "");
        params.put("birthday", tvBirthday.getText().toString() + "");
        // Same reverse mapping for sex, giving 1 or 2, or 0 when the text matches neither label.
        int sex = 0;
        String strSex = tvSex.getText().toString();
        if (strSex.equals("男"))
            sex = 1;
        else if (strSex.equals("女"))
            sex = 2;
        params.put("sex", sex + "");

        // The image id and the new file name are sent only when a crop produced a new image;
        // otherwise the request carries no image fields.
        if (!strPicName.equals("")) {
            params.put("aid", intImgId + "");
            params.put("fileName", strPicName);
        }

        // The reply comes back through onSuccess or onFailed with this path as requestUrl, which
        // is how parseData and onFailed tell the two requests apart.
        mRequestService.request(params, "/user/updMemberUser", this);
    }

    private void deleteFamilyMember() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("parentUid", PersonalModel.getInstance().getIntUserId() + "");
        params.put("uid", intUid + "");
        // Deleting needs only the owner's id and the member's uid; the reply is routed by the
        // delMemberUser path.
        mRequestService.request(params, "/user/delMemberUser", this);
    }

    /**
     * Dispatches on the request path. A status string that parses to 1 means success, any other
     * number posts the matching failure code, and a missing status field goes through
     * JSONException to that failure too; an unknown path counts as a failed update.
     */
    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/updMemberUser")) {
            try {
                int status = Integer.parseInt(response.getString("status"));
                switch (status) {
                    case 1:// 成功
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
        } else if (requestUrl.equals("/user/delMemberUser")) {
            try {
                int status = Integer.parseInt(response.getString("status"));
                switch (status) {
                    case 1:// 成功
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
        } else
            handler.sendEmptyMessage(MODIFY_MEMBER_FAILED);
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Only the two known paths post a failure message; any other path posts nothing.
        if (requestUrl.equals("/user/updMemberUser")) {
            handler.sendEmptyMessage(MODIFY_MEMBER_FAILED);
        }
        if (requestUrl.equals("/user/delMemberUser")) {
            handler.sendEmptyMessage(DELETE_FAILED);
        }
    }

    /**
     * Created with the activity on the main thread, so messages posted from request and upload
     * callbacks are handled there, where dialogs, toasts and finish can be called.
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
                case MODIFY_MEMBER_FAILED:
                    dismissLoadingDialog();
                    toastInfo("修改失败，请重试");
                    break;
                case MODIFY_MEMBER_SUCCESS:
                    dismissLoadingDialog();
                    toastInfo("修改成功");
                    // Both save and delete return RESULT_OK, so the caller cannot tell them apart
                    // by result code alone.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case DELETE_SUCCESS:
                    dismissLoadingDialog();
                    toastInfo("删除成功");
                    setResult(RESULT_OK);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so a crop chosen earlier stays selected.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TACK_PHOTO:
                    startCropPhoto(uriPhoto);
                    break;
                case REQUEST_PICK_PHOTO:
                    // For a gallery pick, the chosen image's URI is taken from the result Intent.
                    startCropPhoto(data.getData());
                    break;
                case REQUEST_CROP_PHOTO:
                    // The crop output path is read back from uriCropPhoto; setting strPicName here
                    // is what makes the next save upload the image first.
                    File cropFile = new File(uriCropPhoto.getPath());
                    strPicName = cropFile.getName();
                    strPicPath = cropFile.getAbsolutePath();
                    // Wraps the absolute path as a file scheme URI so ImageLoader can show the
                    // local crop as a preview before any upload.
                    String strImgUrl = ImageDownloader.Scheme.FILE.wrap(strPicPath);
                    ImageLoader.getInstance().displayImage(strImgUrl, ivHeadImg, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
                    break;
            }
        }
    }

    @Override
    public void confirm(String value) {
        switch (chooseFlag) {
            case CHOOSE_IDENTITY:
                tvIdentity.setText(value);
                break;
            case CHOOSE_BIRTHDAY:
                tvBirthday.setText(value);
                break;
            case CHOOSE_SEX:
                tvSex.setText(value);
                break;
        }

    }

    private void showDateChooseDialog() {
        // Shows the dialog only when it exists and is not already showing, so repeated taps do not
        // open it twice.
        if (mDateChooseDialog != null && !mDateChooseDialog.isShowing())
            mDateChooseDialog.show();
    }

    private void showSingleChooseDialog() {
        if (mSingleChooseDialog != null && !mSingleChooseDialog.isShowing())
            mSingleChooseDialog.show();
    }

    private void showLoadingDialog() {
        if (mLoadingDialog != null && !mLoadingDialog.isShowing())
            mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }

    private void initConfirmDialog() {
        dlgConfirm = new ConfirmDialog(this, this, "确认删除此家庭成员?", "删除后不可恢复", "取消", "确定");
    }

    private void initChoosePhotoDialog() {
        dlgChoosePhoto = new ChoosePhotoDialog(this, this);
    }

    @Override
    public void onPositiveCallBack() {
        if (dlgConfirm.isShowing()) {
            showLoadingDialog();
            deleteFamilyMember();
        } else if (dlgChoosePhoto.isShowing()) {
            pickPhoto();
        }
    }

    @Override
    public void onNegativeCallBack() {
        if (dlgChoosePhoto.isShowing()) {
            tackPhoto();
        }
    }

    private void showChoosePhotoDialog() {
        // Like the helpers below, checks isShowing first so the dialog is never shown or dismissed
        // twice in a row.
        if (!dlgChoosePhoto.isShowing())
            dlgChoosePhoto.show();
    }

    private void dismissChoosePhotoDialog() {
        if (dlgChoosePhoto.isShowing())
            dlgChoosePhoto.dismiss();
    }

    private void showConfirmDialog() {
        if (!dlgConfirm.isShowing())
            dlgConfirm.show();
    }

    private void dismissConfirmDialog() {
        if (dlgConfirm.isShowing())
            dlgConfirm.dismiss();
    }
}
