/*
 * Collects a new family member's name, relation, birthday, sex and an optional head image, then
 * posts them to "/user/addMemberUser". Taps on the rows open bottom dialogs whose picked text
 * comes back through confirm, routed by chooseFlag. A head image comes from the camera or the
 * gallery, is always sent through a crop step, and is shown once cropped. On submit, checkData
 * runs first. Without a cropped image, the default file name is sent at once. With one,
 * FileUploader uploads it before addIdentity runs. Server answers pass through parseData into
 * handler messages, which toast and either stay or finish with RESULT_OK.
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

/**
 * 添加成员画面
 */
public class AddIdentityActivity extends BaseActivity implements View.OnClickListener, ISimpleDialogCallBack, IWheelViewConfirmListener, IRequestRespond {

	/**
	 * Request codes matched in onActivityResult. The camera and gallery results both lead to a
	 * crop request, and only the crop result sets the image.
	 */
	public final static int REQUEST_TACK_PHOTO = 0;
	//裁剪头像的标记
	public static final int REQUEST_CROP_PHOTO = 1;
	//相册图片的标记
	public final static int REQUEST_PICK_PHOTO = 2;

	/**
	 * Values for chooseFlag that tell confirm which TextView gets the picked text. CHOOSE_NULL
	 * matches the field's initial 0, and confirm ignores it.
	 */
	private final int CHOOSE_NULL = 0;
	private final int CHOOSE_IDENTITY = 1;
	private final int CHOOSE_BIRTHDAY = 2;
	private final int CHOOSE_SEX = 3;

	/**
	 * Sent as fileName when no image was cropped. In that case nothing is uploaded before the
	 * request.
	 */
	private final String DEFAULT_FILE_NAME = "userDefaultImg.png";

	/**
	 * Message.what codes for handler, so that results from upload and request callbacks reach the
	 * UI through one switch.
	 */
	private final int UPLOAD_FAILED = 0;
	private final int ADD_MEMBER_FAILED = 1;
	private final int ADD_MEMBER_SUCCESS = 2;
	private final int ADD_MEMBER_MAX = 3;

	private TextView tvIdentity;
	private TextView tvBirthday;
	private TextView tvSex;

	private EditText etName;
	private Dialog loadingDialog;
	private SingleChooseDialog chooseDialog;
	private DateChooseDialog dateChooseDialog;
	private Uri cropPhotoUri;
	private ImageView ivHeadImg;

	private ArrayList<String> listSexData = new ArrayList<String>();
	private ArrayList<String> listIdentifyData = new ArrayList<String>();

	/**
	 * Set just before a dialog opens, so confirm knows the target of the value that comes back.
	 */
	private int chooseFlag = 0;

	private RequestService requestService = RequestService.getInstance();

	/**
	 * Both are filled together from cropPhotoUri in the crop result branch, and are empty until a
	 * crop succeeds.
	 */
	private String picName = "";
	private String picPath = "";
	/**
	 * Becomes true only after a crop result arrives. onClick uses it to choose between uploading
	 * first and submitting directly.
	 */
	private boolean isChoosePhoto = false;
	/**
	 * Holds the camera's output file or the gallery's returned Uri until startCropPhoto consumes
	 * it.
	 */
	private Uri photoUri;
	/**
	 * Created as a field of the activity, so it binds to the thread that builds the activity. The
	 * success case sets RESULT_OK so the launching screen learns a member was added.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

				case UPLOAD_FAILED:

					dismissLoadingDialog();
					toastInfo("上传图片失败，请重试");
					break;

				case ADD_MEMBER_FAILED:

					dismissLoadingDialog();
					toastInfo("添加失败，请重试");
					break;

				case ADD_MEMBER_SUCCESS:

					toastInfo("添加成功");

					setResult(RESULT_OK);
					finish();
					break;

				case ADD_MEMBER_MAX:
					dismissLoadingDialog();
					toastInfo("您的家庭成员数量已达上限");
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_identity);

		// initDateChooseDialog registers this activity as its confirm listener.
		// initChooseDialogData fills the option lists once per instance, since it appends on every
		// call.
		setTitleView();

		initView();

		initDateChooseDialog();

		initChooseDialogData();

		initLoadingDialog();
	}

	/**
	 * 设置标题栏
	 */
	void setTitleView() {

		TextView tvTitle = (TextView) findViewById(R.id.titleText);
		tvTitle.setText(getString(R.string.addIdentity));

		// The right title button acts as submit and is handled in the titleRightButton case of
		// onClick.
		Button rightButton = (Button) findViewById(R.id.titleRightButton);
		rightButton.setText("完成");
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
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

	/**
	 * 初始化对话框
	 */
	private void initLoadingDialog() {

		loadingDialog = LoadingDialog.createLoadingDialog(this);
	}

	/**
	 * 初始化选择对话框
	 */

	private void initChooseDialog(ArrayList<String> list) {

		// A new dialog is built on each open with the given list, so identity and sex share one
		// chooseDialog field. This activity is passed as the second argument.
		chooseDialog = new SingleChooseDialog(AddIdentityActivity.this, this, list);

		Window window = chooseDialog.getWindow();

		window.setGravity(Gravity.BOTTOM);

		window.setWindowAnimations(R.style.dialogstyle); // 添加动画

		chooseDialog.setCancelable(true);
	}

	/**
	 *初始化数据
	 */
	private void initChooseDialogData() {

		// These exact strings are compared in addIdentity to produce the numeric codes sent to the
		// server.
		listSexData.add("男");
		listSexData.add("女");
		listIdentifyData.add("父母");

		listIdentifyData.add("子女");
		listIdentifyData.add("亲属");
	}

	/**
	 * 初始化时间选择对话框
	 */
	private void initDateChooseDialog() {
		dateChooseDialog = new DateChooseDialog(AddIdentityActivity.this);
		dateChooseDialog.setConfirmListener(this);
		Window window = dateChooseDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialogstyle); // 添加动画
		dateChooseDialog.setCancelable(true);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titleRightButton:

				// Nothing is sent unless every field passes. The loading dialog is shown only on
				// the upload branch, before the asynchronous upload starts.
				if (checkData()) {
					if (isChoosePhoto == false) {
						picName = DEFAULT_FILE_NAME;
						addIdentity();
					} else {
						showLoadingDialog();
						uploadPicture();
					}
				}
				break;

			case R.id.rl_head_img:

				// The dialog reports through onPositiveCallBack (gallery) and onNegativeCallBack
				// (camera).
				ChoosePhotoDialog dlgChoosePhoto = new ChoosePhotoDialog(
						this, this);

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
	 * For user id 42 at 123456789 ms, this yields "discuss-42-123456789.jpg". The millisecond
	 * suffix gives each call its own file name.
	 */
	private String getPhotoFileName() {
		return "discuss" + "-" + PersonalModel.getInstance().getIntUserId()
				+ "-" + System.currentTimeMillis() + ".jpg";
	}

	/**
	 * 打开系统相机
	 */
	private void tackPhoto() {
		// 启动相机程序
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to this file, and the Uri is kept in a field because
		// the camera branch of onActivityResult does not read the result intent.
		photoUri = Uri.fromFile(new File(SDCard.DB_DIR, getPhotoFileName()));


		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		this.startActivityForResult(takePhotoIntent, REQUEST_TACK_PHOTO);
	}

	/**
	 * 打开相册
	 */
	protected void pickPhoto() {
		Intent pickImageIntent = getPhotoPickIntent();
		this.startActivityForResult(pickImageIntent, REQUEST_PICK_PHOTO);
	}

	/**
	 * Used for the gallery pick. Cropping is requested separately by startCropPhoto once the pick
	 * returns.
	 */
	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setType("image/*");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 1000);
		// 设置是否保留原图片的比例
		intent.putExtra("scale", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// 关闭人脸识别
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("outputY", 1000);

		intent.putExtra("return-data", false);// true:不返回uri，false：返回uri
		return intent;
	}

	/**
	 * 本地相册进行裁剪
	 */

	public void startCropPhoto(Uri uri) {
		// Asks for a square 1:1 crop of dp2Px(200) pixels per side, written to cropPhotoUri rather
		// than returned as data.
		Intent i = new Intent("com.android.camera.action.CROP");
		i.setDataAndType(uri, "image/*");
		// 裁剪框比例
		i.putExtra("crop", "true");// 才能出剪辑的小方框，不然没有剪辑功能，只能选取图片
		i.putExtra("aspectX", 1);
		i.putExtra("aspectY", 1);
		// 裁剪后的图片的大小
		i.putExtra("outputX", ScreenManager.dp2Px(200));
		i.putExtra("outputY", ScreenManager.dp2Px(200));
		i.putExtra("return-data", false);// true:不返回uri，false：返回uri
		// 设置是否保留原图片的比例
		i.putExtra("scale", true);
		i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// picName and picPath are taken from cropPhotoUri only after the crop succeeds. The crop result branch displays
		// picPath and uploadPicture sends both. Each crop therefore gets a fresh name.
		File photo = new File(SDCard.DB_DIR, getPhotoFileName());
		cropPhotoUri = Uri.fromFile(photo);
		// 裁剪后输出图片的地址
		i.putExtra(MediaStore.EXTRA_OUTPUT, cropPhotoUri);
		// 关闭人脸识别
		i.putExtra("noFaceDetection", true);
		startActivityForResult(i, REQUEST_CROP_PHOTO);
	}

	private void uploadPicture() {
		// On success, addIdentity is called straight from the callback. On failure, the message
		// goes through handler so the toast and dialog dismissal run on handler's thread.
		FileUploader.uploadFile(picName, picPath, new OSSCompletedCallback() {
			@Override
			public void onSuccess(OSSRequest ossRequest, OSSResult ossResult) {
				addIdentity();
			}

			@Override
			public void onFailure(OSSRequest ossRequest, ClientException clientException, ServiceException serviceException) {
				handler.sendEmptyMessage(UPLOAD_FAILED);
			}
		});
	}

	/**
	 * Checks the fields in order and toasts only for the first empty one. Only an exact empty
	 * string fails, so text made only of spaces passes.
	 */
	private boolean checkData() {

		boolean isPass = false;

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
			isPass = true;
		}

		return isPass;
	}

	/**
	 * 提交界面数据给服务器
	 */
	private void addIdentity() {

		// Sends uid, name, memberType, tel, birthday, sex and fileName as strings.
		HashMap<String, String> map = new HashMap<String, String>();

		//添加成员需要 uid,姓名,亲情关系,电话号码,出生日期,性别,头像文件名
		map.put("uid", PersonalModel.getInstance().getIntUserId() + "");
		map.put("name", etName.getText().toString() + "");

		String strType = tvIdentity.getText().toString();
		// Maps the relation text to a code: 父母→1, 子女→2, 亲属→3, and any other text stays 0.
		int intType = 0;
		if (strType.equals("父母")) {
			intType = 1;
		} else if (strType.equals("子女")) {
			intType = 2;
		} else if (strType.equals("亲属")) {
			intType = 3;
		}

		map.put("memberType", intType + "");
		// The phone number comes from the logged-in user's PersonalModel, not from this screen.
		map.put("tel", PersonalModel.getInstance().getStrPhoneNumber());
		map.put("birthday", tvBirthday.getText().toString() + "");

		// Reuses strType and intType for sex: 男→1, 女→2, otherwise 0.
		strType = tvSex.getText().toString();
		intType = 0;

		if (strType.equals("男")) {
			intType = 1;
		} else if (strType.equals("女")) {
			intType = 2;
		}
		map.put("sex", intType + "");
		map.put("fileName", picName + "");

		// The response returns through onSuccess or onFailed, tagged with this same action string.
		requestService.request(map, "/user/addMemberUser",
				AddIdentityActivity.this);
	}

	/**
	 * 解析数据
	 * @param object 要解析的数据
	 * @param action 对应的action
	 */
	private void parseData(JSONObject object, String action) {

		// Only a status of 1 counts as success, and 1012 means the member limit is reached. Any
		// other status, or a missing "status" key (JSONException), is treated as a failure.
		if (action.equals("/user/addMemberUser")) {
			dismissLoadingDialog();

			try {

				int state = Integer.parseInt(object.getString("status"));

				switch (state) {

					case 1:

						handler.sendEmptyMessage(ADD_MEMBER_SUCCESS);
						break;

					//添加的用户数已达到上限
					case 1012:

						handler.sendEmptyMessage(ADD_MEMBER_MAX);
						break;

					default:

						handler.sendEmptyMessage(ADD_MEMBER_FAILED);
						break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(ADD_MEMBER_FAILED);
			}
		} else {
			handler.sendEmptyMessage(ADD_MEMBER_FAILED);
		}

	}

	@Override
	public void onSuccess(JSONObject object, String action) {

		parseData(object, action);
	}

	@Override
	public void onFailed(String action) {

		// Failures for any other action are ignored here.
		if (action.equals("/user/addMemberUser")) {
			handler.sendEmptyMessage(ADD_MEMBER_FAILED);
		}
	}

	/**
	 * 设置上传得图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK, so a cancelled camera, gallery or crop leaves the current
		// image unchanged.
		if (resultCode == -1) {
			switch (requestCode) {
				// 相机拍照返回
				case REQUEST_TACK_PHOTO:
					// The camera saved to photoUri, so that file is what gets cropped.
					startCropPhoto(photoUri);
					break;

				case REQUEST_CROP_PHOTO:
					// The upload object name is the crop file's own name, for example
					// "discuss-42-123456789.jpg".
					picPath = cropPhotoUri.getPath();
					picName = new File(picPath).getName();
					// Wrapping adds the file scheme that ImageLoader needs to load a local path.
					String strImgUrl = ImageDownloader.Scheme.FILE.wrap(picPath);
					ImageLoader.getInstance().displayImage(strImgUrl, ivHeadImg, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
					isChoosePhoto = true;
					break;

				// 本地相册返回
				case REQUEST_PICK_PHOTO:
					// The gallery returns the chosen image's Uri in the result intent.
					photoUri = data.getData();
					startCropPhoto(photoUri);
			}
		}
	}

	@Override
	public void confirm(String date) {

		// The dialog returns plain text, and chooseFlag decides whether it becomes the identity,
		// birthday or sex.
		switch (chooseFlag) {

			case CHOOSE_IDENTITY:

				tvIdentity.setText(date);
				break;

			case CHOOSE_BIRTHDAY:

				tvBirthday.setText(date);
				break;

			case CHOOSE_SEX:

				tvSex.setText(date);
				break;
		}
	}

	private void showDateChooseDialog() {
		// Checking isShowing stops a second tap from calling show on a dialog that is already
		// open.
		if (dateChooseDialog != null && !dateChooseDialog.isShowing())
			dateChooseDialog.show();
	}

	@SuppressWarnings("unused")
	private void dismissDateChooseDialog() {
		if (dateChooseDialog != null && dateChooseDialog.isShowing())
			dateChooseDialog.dismiss();
	}

	//显示dialog
	private void showSingleChooseDialog() {
		if (chooseDialog != null && !chooseDialog.isShowing())
			chooseDialog.show();
	}

	//隐藏dialog
	private void dismissSingleChooseDialog() {
		if (chooseDialog != null && chooseDialog.isShowing())
			chooseDialog.dismiss();
	}

	private void showLoadingDialog() {
		if (loadingDialog != null && !loadingDialog.isShowing())
			loadingDialog.show();
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onPositiveCallBack() {

		// The positive choice of ChoosePhotoDialog opens the gallery.
		pickPhoto();

	}

	@Override
	public void onNegativeCallBack() {

		// The negative choice opens the camera.
		tackPhoto();
	}

}
