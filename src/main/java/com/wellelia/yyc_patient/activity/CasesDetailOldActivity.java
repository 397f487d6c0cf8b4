/*
 * Fetches one case record by id from the server and shows it in a single container that swaps
 * between a loading view, a failure view and the inflated detail layout. onCreate reads the id
 * from the launching intent, shows the loading view and sends the request, and the request service
 * reports back through onSuccess or onFailed. A reply with status 1 stores the "data" object and
 * "files" array in fields and posts a message so the handler binds the detail views and fills
 * them. Any other outcome shows the failure view, and loadingAgain restarts the cycle. Photo
 * thumbnails go into a four-column grid and open an image viewer at the tapped picture.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 史病例详情（联网查看）
 */
public class CasesDetailOldActivity extends BaseActivity implements IRequestRespond {

	/**
	 * 病例id号
	 */
	private int intCaseId = 0;

	/**
	 * 线性布局
	 */
	private LinearLayout llContentLayout;
	/**
	 * Both layouts are inflated once and reused; every state change clears llContentLayout and
	 * adds one of them back.
	 */
	private LinearLayout llContent;
	private LinearLayout llFailedLayout;

	/**
	 * 布局填充器
	 */
	private LayoutInflater mLayoutInflater;

	/**
	 * 病例数据数组
	 */
	private JSONObject jotTempData;
	/**
	 * Set by parseData before SHOW_SERVICE is posted, and read only by fillData; the files array
	 * may be null when the reply has none.
	 */
	private JSONArray jayTemPicData;

	/**
	 * 消息类型
	 */
	private final int START_LOADING = 1;
	private final int SHOW_SERVICE = 2;

	/**
	 * 病例详情布局对象
	 */
	private TextView tvPatientName; // 患者姓名
	private TextView tvCaseNumber; // 病例号
	private TextView tvVisitTime; // 就诊时间
	private TextView tvPatientAge; // 患者年龄
	private TextView tvPatientSex; // 患者性别
	private TextView tvPhoneNumber; // 患者联系电话
	private TextView tvDiagnoses; // 患者诊断
	private TextView tvHistory; // 患者病史
	private TextView tvTreatMethod;
	private TextView tvDescribes;
	private TextView tvPastHistory;
	private TextView tvCheckResult;
	private TextView tvTreatPlan;
	private TextView tvEthicals;
	private TextView tvMedicalAdvice;

	private LinearLayout llImageContainer;
	private GridLayout glImageLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_detail);

		setTitleView();
		// The id must be read before queryCaseDetail, which sends it.
		getCaseID();

		// initLayout assigns llContentLayout, so it must run before startLoading touches the
		// container.
		initLayout();
		startLoading();

		queryCaseDetail();
	}

	@Override
	public void setTitleView() {
		((TextView) findViewById(R.id.tv_title))
				.setText(getString(R.string.caseDetail));
	}

	/**
	 * 获取病例的id
	 */
	private void getCaseID() {
		// Defaults to 0 when the extra is absent, and 0 is then sent as the id.
		intCaseId = this.getIntent().getIntExtra("intCaseId", 0);
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		// 初始化一个layoutinflater对象
		mLayoutInflater = LayoutInflater.from(this);
		// 已经存在的布局
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		// 需要引入的布局
		llContent = (LinearLayout) mLayoutInflater.inflate(
				R.layout.case_detail_content_old, null);
		// Inflated without a parent so it can be added to the container later, with its size given
		// at addView.
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
				R.layout.load_failed, null);
	}

	/**
	 * 开始加载进展
	 */
	private void startLoading() {
		// 清空容器
		llContentLayout.removeAllViews();
		// Clearing first keeps exactly one state view in the container.
		llContentLayout.addView(ViewLoader.getLoadingView(this),
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 加载失败
	 */
	private void loadFailed() {
		// 清空容器
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 重新加载
	 * 
	 * @param v
	 */
	public void loadingAgain(View v) {
		// The loading view replaces the failure view before the request is sent again; a second
		// failure swaps it back through loadFailed.
		startLoading();
		queryCaseDetail();
	}

	/**
	 * 加载病例详情布局
	 */
	private void loadCaseDetail() {
		// 清空容器
		llContentLayout.removeAllViews();
		// The lookups run on every call, but since llContent is reused they return the same views
		// each time.
		llContentLayout.addView(llContent, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		tvPatientName = (TextView) llContent.findViewById(R.id.tv_patient_name);
		tvCaseNumber = (TextView) llContent.findViewById(R.id.tv_case_number);
		tvVisitTime = (TextView) llContent.findViewById(R.id.tv_visit_time);
		tvPatientAge = (TextView) llContent.findViewById(R.id.tv_patient_age);
		tvPatientSex = (TextView) llContent.findViewById(R.id.tv_patient_sex);
		tvPhoneNumber = (TextView) llContent.findViewById(R.id.tv_phone_number);

		tvDiagnoses = (TextView) llContent.findViewById(R.id.tv_diagnoses);
		tvHistory = (TextView) llContent.findViewById(R.id.tv_history);

		tvTreatMethod = (TextView) llContent.findViewById(R.id.tv_treatMethod);
		tvDescribes = (TextView) llContent.findViewById(R.id.tv_describes);
		tvPastHistory = (TextView) llContent.findViewById(R.id.tv_pastHistory);
		tvCheckResult = (TextView) llContent.findViewById(R.id.tv_checkResult);
		tvTreatPlan = (TextView) llContent.findViewById(R.id.tv_treatPlan);

		tvEthicals = (TextView) llContent.findViewById(R.id.tv_ethicals);
		tvMedicalAdvice = (TextView) llContent.findViewById(R.id.tv_medicalAdvice);

		llImageContainer = (LinearLayout) llContent
				.findViewById(R.id.ll_image_container);
		glImageLayout = (GridLayout) llContent.findViewById(R.id.gl_imageLayout);
	}

	/**
	 * 对布局进行数据填充
	 */
	private void fillData() {
		// The case number shown is the requested id, not a value from the reply.
		tvCaseNumber.setText("" + intCaseId);
		tvVisitTime.setText(DateHandler.UTC2Local(
				jotTempData.optString("createTime"), true));
		// getUserAge returns 0 when the birthday cannot be parsed, so the field then shows 0
		// followed by the age label.
		tvPatientAge.setText(getUserAge(jotTempData.optString("birthday"))
				+ getString(R.string.age));
		tvPatientName.setText(jotTempData.optString("name"));
		// optInt gives 0 for a missing key, which falls to the default branch and leaves the sex
		// text as the layout set it.
		int sexCategory = jotTempData.optInt("sex");
		switch (sexCategory) {
		case 1:
			tvPatientSex.setText(getString(R.string.male)); // 显示对应的性别
			break;
		case 2:
			tvPatientSex.setText(getString(R.string.female));
			break;
		default:
			break;
		}
		tvPhoneNumber.setText(jotTempData.optString("tel"));
		tvDiagnoses.setText(jotTempData.optString("diagnosis"));
		tvHistory.setText(jotTempData.optString("history"));
		tvTreatMethod.setText(jotTempData.optString("treatMedthod"));
		tvDescribes.setText(jotTempData.optString("describes"));
		tvPastHistory.setText(jotTempData.optString("pastHistory"));
		tvCheckResult.setText(jotTempData.optString("checkResult"));
		tvTreatPlan.setText(jotTempData.optString("treatPlan"));
		tvEthicals.setText(jotTempData.optString("ethicals"));
		tvMedicalAdvice.setText(jotTempData.optString("medicalAdvice"));

		// 判断是否有图片,有图片才进行显示其他的
		if (jayTemPicData != null && jayTemPicData.length() != 0) {
			JSONObject jsonObject = jayTemPicData.optJSONObject(0);
			// Only the first file entry is read. An empty "filenames" still splits into one empty
			// element, so an empty string is treated the same as an empty array.
			String[] urls = jsonObject.optString("filenames").split(",");
			if (urls.length == 0 || jsonObject.optString("filenames").length() == 0) {
				llImageContainer.setVisibility(View.GONE);
			} else {
				// The pieces are copied into a list so the same list can be passed to the viewer
				// in the click intent.
				ArrayList<String> alUrl = new ArrayList<String>();
				for (String url : urls) {
					alUrl.add(url);
				}
				addImageIntoContainer(alUrl);
			}
		} else {
			// No "files" array, or an empty one, hides the whole image section.
			llImageContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 将图片放入容器
	 * 
	 * @param imageUrls
	 */
	public void addImageIntoContainer(final ArrayList<String> imageUrls) {

		for (int i = 0; i < imageUrls.size(); i++) {
			// A final copy of the index is needed so the click listener can capture it.
			final int currentItem = i;
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setPadding(1, 1, 1, 1);
			imageView.setBackgroundResource(R.drawable.pic_bg);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("picArray", imageUrls);
					intent.putExtra("current", currentItem);
					PageJumpingManager.jumpAnyWay(CasesDetailOldActivity.this,
							ImageSwitcherActivity.class, intent);
				}
			});
			// The view is added before reading its layout params because addView gives it
			// generated GridLayout.LayoutParams; before that the cast at the next lines would not
			// apply.
			glImageLayout.addView(imageView);
			int margin = ScreenManager.dp2Px(10);

			// 每行四张图片
			int picWidth = (ScreenManager.getScreenWidth() - margin * 3 - ScreenManager
					.dp2Px(30)) / 4;
			GridLayout.LayoutParams lp = (GridLayout.LayoutParams) imageView.getLayoutParams();
			lp.width = picWidth;
			lp.height = picWidth;
			// The first picture of each row (i = 0, 4, 8…) has no left margin, which keeps the row
			// within the width above.
			if (i % 4 != 0) {
				lp.setMargins(margin, margin, 0, 0);
			} else {
				lp.setMargins(0, margin, 0, 0);
			}
			imageView.setLayoutParams(lp);
			glImageLayout.invalidate();
			// The thumbnail URL is requested cropped to picWidth, the same size as the view.
			ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(
					imageUrls.get(i), picWidth), imageView,
					ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
		}
	}

	/**
	 * 获得用户年龄，默认为UTC本地时间
	 * 
	 * @param strDate
	 * @return
	 */
	private int getUserAge(String strDate) {
		int age = 0;
		try {
			// A trailing "Z" becomes " UTC" so the Z pattern letter can parse it, e.g.
			// "…00:00:00.000Z" becomes "…00:00:00.000 UTC".
			strDate = strDate.replace("Z", " UTC");
			SimpleDateFormat fmt = new SimpleDateFormat(
					"yyyy-MM-dd" + "'T'" + "HH:mm:ss.SSS Z");
			fmt.parse(strDate);
			Calendar birCal = fmt.getCalendar();
			Calendar nowCal = Calendar.getInstance();
			// The years are subtracted, and one is taken off when the birthday has not yet
			// passed this year.
			age = nowCal.get(Calendar.YEAR) - birCal.get(Calendar.YEAR);
			// Example: born in May, checked in April thirty years later, gives 30 - 1 = 29.
			if (nowCal.get(Calendar.MONTH) < birCal.get(Calendar.MONTH)
					|| (nowCal.get(Calendar.MONTH) == birCal.get(Calendar.MONTH)
					&& nowCal.get(Calendar.DAY_OF_MONTH) < birCal.get(Calendar.DAY_OF_MONTH))) {
				age--;
			}
		} catch (Exception e) {
			// Any parse failure leaves age at 0.
			e.printStackTrace();
		}
		return age;
	}

	/**
	 * 查询病例的详情
	 */
	private void queryCaseDetail() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("id", intCaseId + "");
		RequestService.getInstance().request(param, "/user/showRecordInfo",
				this);
	}

	/**
	 * 解析返回的数据
	 * 
	 * @param response
	 * @param url
	 */
	private void parseData(JSONObject response, String url) {
		// 病例详情请求的返回
		if (url.equals("/user/showRecordInfo")) {
			try {
				// Only status 1 counts as success; a missing "data" object throws and shows the
				// failure view, while "files" is optional.
				if (Integer.parseInt(response.getString("status")) == 1) {
					jotTempData = response.getJSONObject("data");
					jayTemPicData = response.optJSONArray("files");
					// Rendering is posted to the handler rather than done here.
					handler.sendEmptyMessage(SHOW_SERVICE);
				} else {
					loadFailed();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loadFailed();
			}
		}
	}

	// 在主线程更新界面
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_LOADING:
				startLoading();
				break;
			case SHOW_SERVICE:
				// loadCaseDetail must run first because it assigns the TextView fields that
				// fillData writes to.
				loadCaseDetail();
				fillData();
				break;
			}
		}
	};

	@Override
	public void onSuccess(JSONObject jsonObject, String url) {
		// The URL is passed along so parseData can ignore replies for other paths.
		parseData(jsonObject, url);
	}

	@Override
	public void onFailed(String url) {
		// Every failed request shows the failure view, whatever its URL.
		loadFailed();
	}
}
