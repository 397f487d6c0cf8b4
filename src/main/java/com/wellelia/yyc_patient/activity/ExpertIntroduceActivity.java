/*
 * Shows one expert's profile. onCreate reads the "senseId" and "docImage" extras and sends
 * /user/showExpertInfo with expertId, then shows a loading view. A status-1 response stores its
 * data object in jobTempData and posts SUCCESS. The handler then swaps in the scroll view and
 * fills the text fields and the circular photo from jobTempData. Any other status, a JSON error,
 * an unexpected path or a network failure shows the failure layout, and a network failure also
 * shows a toast. onStart and onDestroy set and clear a running flag in TaskManager.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专家详情
 */
public class ExpertIntroduceActivity extends BaseActivity implements
		IRequestRespond {
	private static final int SUCCESS = 1;

	private LinearLayout llContentLayout;
	private LayoutInflater mLayoutInflater;
	private String strSenseId = "";
	private String strDocImageUrl = "";
	
	private TextView tvDocName;
	private TextView tvHosName;
	private TextView tvTitle;
	private TextView tvWorkExp;
	private TextView tvWorkPos;
	private TextView tvWorkTime;
	private TextView tvIntroduce;
	private TextView tvGoodAt;
	
	private ImageView ivDocImage;
	
	private LinearLayout llFailedLayout;
	private ScrollView svContent;

	/**
	 * Assigned only in parseData just before SUCCESS is posted, and read by showContent, so
	 * showContent depends on a prior successful parse.
	 */
	private JSONObject jobTempData;

	private RequestService mRequestService = RequestService.getInstance();
	/**
	 * Only SUCCESS is handled; the failure paths call loadFailed directly instead of posting a
	 * message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case SUCCESS:
				showContent();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expert_detail);
		setTitleView();
		// getBundle must run before querySenseDetail, which reads strSenseId, and initLayout must
		// run before startLoading, which uses llContentLayout.
		getBundle();
		initLayout();
		querySenseDetail();
		startLoading();
	}

	@Override
	public void setTitleView() {
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.expert));
	}

	private void getBundle() {
		Intent intent = getIntent();
		strSenseId = intent.getStringExtra("senseId");
		strDocImageUrl = intent.getStringExtra("docImage");
	}

	private void initLayout() {
		mLayoutInflater = LayoutInflater.from(this);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		// Inflated once with no parent and attached only when showContent adds it to the
		// container.
		svContent = (ScrollView) mLayoutInflater.inflate(
				R.layout.expert_detail_content, null);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
				R.layout.load_failed, null);
	}

	private void startLoading() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(ViewLoader.getLoadingView(this),
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void showContent() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(svContent, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		// These activity-level lookups can find the content fields only because svContent was
		// added to the window just above.
		ivDocImage = (ImageView) findViewById(R.id.iv_doc_image);
		tvDocName = (TextView) findViewById(R.id.tv_doc_name);
		tvHosName = (TextView) findViewById(R.id.tv_hos_name);
		// Looked up inside svContent, because an activity-level lookup of tv_title could return
		// the title-bar view that setTitleView writes to.
		tvTitle = (TextView) svContent.findViewById(R.id.tv_title);
		tvWorkExp = (TextView) findViewById(R.id.tv_work_exp);
		tvWorkPos = (TextView) findViewById(R.id.tv_work_pos);
		tvWorkTime = (TextView) findViewById(R.id.tv_work_time);
		tvIntroduce = (TextView) findViewById(R.id.tv_introduce);
		tvGoodAt = (TextView) findViewById(R.id.tv_good_at);
		
		// The photo URL comes from the intent extra, not the response, and is requested as a 60dp
		// circle crop with the circle placeholder.
		ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(strDocImageUrl,ScreenManager.dp2Px(60)), ivDocImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
		tvDocName.setText(jobTempData.optString("title"));
		tvHosName.setText(jobTempData.optString("doctorHospital"));
		tvTitle.setText(jobTempData.optString("doctorTitle"));
		tvGoodAt.setText(jobTempData.optString("doctorTitle"));
		tvIntroduce.setText(jobTempData.optString("description"));
		tvGoodAt.setText(jobTempData.optString("expert_goodAt"));
		tvWorkTime.setText(jobTempData.optString("worktime"));
		tvWorkPos.setText(jobTempData.optString("workplace"));
		tvWorkExp.setText(jobTempData.optString("article"));
	}

	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	public void loadingAgain(View view) {
		startLoading();
		querySenseDetail();
	}

	private void querySenseDetail() {
		HashMap<String, String> map = new HashMap<String, String>();
		// The concatenation turns a missing "senseId" extra (null) into the text "null" rather
		// than failing.
		map.put("expertId", "" + strSenseId);
		mRequestService.request(map, "/user/showExpertInfo", this);
	}

	private void parseData(JSONObject response, String requestUrl) {
		if (requestUrl.equals("/user/showExpertInfo")) {

			try {
				int status = Integer.parseInt(response.getString("status"));
				// Only status 1 counts as success; any other value shows the failure layout.
				if (status == 1) {
					jobTempData = response.getJSONObject("data");
					handler.sendEmptyMessage(SUCCESS);
				} else {
					loadFailed();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loadFailed();
			}
		} else {
			loadFailed();
		}
	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		// Unlike the other failure paths, a network failure also shows the toast.
		loadFailed();
		toastInfo("您的网络有点问题");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//set status of the activity
		TaskManager.getInstance().setIsSenseDetailActivityRunning(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//set status of the activity
		TaskManager.getInstance().setIsSenseDetailActivityRunning(false);
	}
}
