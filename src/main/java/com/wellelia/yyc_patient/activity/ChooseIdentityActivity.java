/*
 * Lists the family members under one account and lets the user either switch the signed-in
 * identity to one of them or open the screen that adds a member. onCreate shows a loading
 * animation and requests the member list. The network callbacks go through parseData, which fills
 * listChilds or the switch fields and posts a message code to the handler. The handler then swaps
 * the content area between the loading, failed, empty and list views. A successful switch stores
 * the returned profile and coupons, updates PersonalModel and its cache, broadcasts the change and
 * finishes with RESULT_OK.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.model.ChildUserModel;
import com.wellelia.yyc_patient.model.CouponModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.BroadCastSender;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseIdentityActivity extends BaseActivity implements IRequestRespond {

	private LayoutInflater mLayoutInflater;
	/**
	 * These views are not shown directly; each is swapped in and out of llContentLayout as the
	 * only child.
	 */
	private LinearLayout llLoadingLayout;
	private LinearLayout llFailedLayout;
	private LinearLayout llContentLayout;
	private ListView lvListView;
	private TextView tvNoRecord;

	private Dialog loadingDialog;

	private ChildIdentityListAdapter mChildListAdapter;
	private OpeDbMethods dbMethods;

	/**
	 * Request code for AddIdentityActivity, matched again in onActivityResult.
	 */
	private final int ADD_MEMBER = 0;

	/**
	 * Message codes posted from parseData and onFailed: 0 to 2 belong to the member-list request
	 * and 3 to 4 to the identity switch.
	 */
	private static final int REQUEST_SUCCESS = 0;
	private static final int REQUEST_FAILED = 1;
	private static final int REQUEST_NOTHING = 2;
	private static final int CHANGE_SUCCESS = 3;
	private static final int CHANGE_FAILED = 4;

	private RequestService mRequestService = RequestService.getInstance();

	/**
	 * Member entries from the server, plus a trailing "add" placeholder when the current user is
	 * top-level. The adapter holds this same list object.
	 */
	private ArrayList<ChildUserModel> listChilds = new ArrayList<>();

	private int intCounum = 0;
	/**
	 * These fields are filled from the switch response in parseData and copied into PersonalModel
	 * by savePersonalInfo. intUid is set on item click, before the request is sent.
	 */
	private String strName = "";
	private int intSex = 0;
	private String strBirthday = "";
	private String strUserToken = "";
	private String strPhotoUrl = "";
	private int intUid = 0;
	private int intParentUid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initLayout must run before startLoading, because startLoading puts llLoadingLayout into
		// llContentLayout.
		setContentView(R.layout.choose_identity);

		// 设置标题栏标题
		setTitleView();

		// 页面布局初始化
		initLayout();

		// 数据库访问方式初始化
		initDBHelper();

		// 加载对话框初始化
		initLoadingDialog();

		// 开始加载
		startLoading();

		// 联网访问成员用户信息
		queryIdentity();
	}

	/**
	 * 设置标题栏标题
	 */
	void setTitleView() {
		((TextView) findViewById(R.id.titleText)).setText(getString(R.string.chooseIdentity));
	}

	/***
	 * 页面布局初始化
	 */
	private void initLayout() {

		mLayoutInflater = LayoutInflater.from(this);

		// Inflated with no parent, so each view can be added to and removed from llContentLayout
		// whenever needed. Only llContentLayout comes from the activity's own layout.
		llLoadingLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.loading, null);
		lvListView = (ListView) mLayoutInflater.inflate(R.layout.choose_identity_content, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
		tvNoRecord = (TextView) mLayoutInflater.inflate(R.layout.loading_null, null);
	}

	/**
	 * 加载对话框初始化
	 */
	private void initLoadingDialog() {
		loadingDialog = LoadingDialog.createLoadingDialog(this);
	}

	/**
	 * 数据库访问方式初始化
	 */
	private void initDBHelper() {
		dbMethods = new OpeDbMethods(this);
	}

	/**
	 * 开始加载
	 */
	private void startLoading() {

		// Clearing first lets this be called again on retry or reload without stacking views.
		llContentLayout.removeAllViews();
		llContentLayout.addView(llLoadingLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		ImageView ivTooth = (ImageView) llLoadingLayout.findViewById(R.id.iv_tooth);
		ImageView ivShadow = (ImageView) llLoadingLayout.findViewById(R.id.iv_shadow);

		Animation toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
		Animation shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation);

		ivTooth.startAnimation(toothAnimation);
		ivShadow.startAnimation(shadowAnimation);
	}

	/**
	 * 加载失败
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 没有数据
	 */
	public void loadNothing() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(tvNoRecord, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tvNoRecord.setText("暂无成员信息数据");

	}

	/***
	 * 重新加载
	 */

	public void loadingAgain(View view) {
		// Repeats the loading and query steps from onCreate.
		startLoading();
		queryIdentity();
	}

	/**
	 * 显示内容栏
	 */
	public void showContent() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(lvListView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// 对成员信息列表进行排序
		sortChildList();

		// A new adapter wraps the already-sorted listChilds each time the list view is shown.
		mChildListAdapter = new ChildIdentityListAdapter(listChilds);
		lvListView.setAdapter(mChildListAdapter);

		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// 最后一个按钮为添加成员按钮
				if (i == listChilds.size() - 1 && PersonalModel.getInstance().getIntParentUid() == 0) {
					if (listChilds.size() >= 7) {
						toastInfo("您最多可添加5个家庭成员哦");
					} else {
						PageJumpingManager.jumpAnyWayForResult(ChooseIdentityActivity.this,
								AddIdentityActivity.class, ADD_MEMBER);
					}
				} else {

					// The chosen uid is sent by loginInService and later written as the user id by
					// savePersonalInfo.
					intUid = listChilds.get(i).getIntChildUid();

					// Picking the identity already in use just closes the screen, with no request.
					if (intUid == PersonalModel.getInstance().getIntUserId()) {
						finish();
					} else {
						showLoadingDialog();
						loginInService();
					}
				}
			}
		});

	}

	/**
	 * 对成员信息列表进行排序
	 */
	private void sortChildList() {

		// Moves the entry whose uid equals the current user id to the front and keeps the others
		// in order. For [A, B(current), C] the loop builds [A], then [B, A], then [B, A, C]. The
		// placeholder has uid 0, so it stays last unless the current user id is 0.
		ArrayList<ChildUserModel> listTemp = new ArrayList<ChildUserModel>();
		listTemp.addAll(listChilds);
		listChilds.clear();

		for (ChildUserModel childUserModel : listTemp) {
			if (childUserModel.getIntChildUid() == PersonalModel.getInstance().getIntUserId()) {
				listChilds.add(0, childUserModel);
			} else {
				listChilds.add(childUserModel);
			}
		}
	}

	/**
	 * A Handler built with no arguments uses the looper of the thread that creates the activity.
	 * The view changes posted from the callbacks therefore run on that thread.
	 */
	private Handler handler =

	new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case REQUEST_SUCCESS:
				showContent();
				break;

			case REQUEST_FAILED:
				loadFailed();
				break;

			case REQUEST_NOTHING:
				loadNothing();
				break;

			case CHANGE_SUCCESS:

				// PersonalModel is updated before the parent-uid test below, so that test sees the
				// identity just switched to.
				dismissLoadingDialog();
				savePersonalInfo();
				BroadCastSender.sendCast("couponNumChanged");

				if (PersonalModel.getInstance().getIntParentUid() == 0) {
					BroadCastSender.sendCast("integralChanged");
				}
				// RESULT_OK tells the calling screen that the identity changed.
				setResult(RESULT_OK);
				finish();
				break;

			case CHANGE_FAILED:
				dismissLoadingDialog();
				toastInfo("切换用户失败,请重试");
				break;

			}
		}
	};

	/**
	 * 家庭用户成员的展示列表适配器
	 */
	class ChildIdentityListAdapter extends BaseAdapter {

		ArrayList<ChildUserModel> childUsers;

		public ChildIdentityListAdapter(ArrayList<ChildUserModel> childUsers) {
			// Keeps a reference to the list it is given, not a copy.
			this.childUsers = childUsers;
		}

		@Override
		public int getCount() {
			return childUsers.size();
		}

		@Override
		public Object getItem(int i) {
			return childUsers.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			// Reuses the recycled row and its ViewHolder, so findViewById runs only when a row is
			// first inflated.
			ViewHolder viewHolder = null;
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.choose_identity_item, null);
				viewHolder.ivHeadImage = (ImageView) convertView.findViewById(R.id.iv_child_head_image);
				viewHolder.ivChooseSelector = (ImageView) convertView.findViewById(R.id.iv_child_selector);
				viewHolder.tvChildName = (TextView) convertView.findViewById(R.id.tv_child_name);
				viewHolder.tvChildDes = (TextView) convertView.findViewById(R.id.tv_child_description);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The placeholder row gets a fixed image and fixed text; the model's own fields are
			// not used here.
			if (i == childUsers.size() - 1 && PersonalModel.getInstance().getIntParentUid() == 0) {
				viewHolder.ivChooseSelector.setVisibility(View.GONE);
				viewHolder.ivHeadImage.setImageResource(R.drawable.choose_identity_add_image);
				viewHolder.tvChildName.setText("添加身份");
				viewHolder.tvChildDes.setText("家庭成员免注册,一号多用,管理更方便哟!");
				viewHolder.tvChildName.setTextColor(getResources().getColor(R.color.black_level2));
			} else {
				ChildUserModel childUser = childUsers.get(i);

				// The check mark appears only on the row of the identity currently in use.
				if (childUser.getIntChildUid() == PersonalModel.getInstance().getIntUserId()) {
					viewHolder.ivChooseSelector.setVisibility(View.VISIBLE);
				} else {
					viewHolder.ivChooseSelector.setVisibility(View.GONE);
				}

				// An empty head-image URL shows the default drawable. Otherwise a circle-cropped
				// image sized to 50dp is loaded.
				if (!childUser.getStrChildHeadImgUrl().equals("")) {
					ImageLoader.getInstance().displayImage(ImageOperator
							.getCircleCropImageUrl(childUser.getStrChildHeadImgUrl(), ScreenManager.dp2Px(50)), viewHolder.ivHeadImage,
							ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
				} else {
					viewHolder.ivHeadImage.setImageResource(R.drawable.child_user_default_head);
				}

				String strName = childUsers.get(i).getStrChildName();

				// A top-level member with no name is shown by the account's phone number.
				if (strName.equals("") && childUser.getIntParentUid() == 0) {
					viewHolder.tvChildName.setText(PersonalModel.getInstance().getStrPhoneNumber());
				} else {
					viewHolder.tvChildName.setText(strName);
				}

				viewHolder.tvChildName.setTextColor(getResources().getColor(R.color.black_level1));

				// Parent uid 0 marks the default account; any other value marks a family member.
				if (childUser.getIntParentUid() == 0) {
					viewHolder.tvChildDes.setText("该用户为默认用户,点击可以直接使用");
				} else {
					viewHolder.tvChildDes.setText("该用户为家庭用户,点击可以直接使用");
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView ivHeadImage;
			ImageView ivChooseSelector;
			TextView tvChildName;
			TextView tvChildDes;
		}
	}

	/**
	 * 请求服务器,更新用户成员的列表信息
	 */
	private void queryIdentity() {
		HashMap<String, String> map = new HashMap<>();

		int parentUid;
		// The list is keyed by the top-level account. User 12 with parent 0 sends 12. Member 30
		// with parent 12 also sends 12.
		if (PersonalModel.getInstance().getIntParentUid() == 0) {
			parentUid = PersonalModel.getInstance().getIntUserId();
		} else {
			parentUid = PersonalModel.getInstance().getIntParentUid();
		}

		map.put("parentUid", "" + parentUid);
		// The path literal, including its trailing space, is compared character for character in
		// parseData and onFailed.
		mRequestService.request(map, "/user/showMemberList ", this);
	}

	/**
	 * 请求服务器,切换到所选成员用户
	 */
	private void loginInService() {

		HashMap<String, String> map = new HashMap<>();
		map.put("uid", "" + intUid);
		mRequestService.request(map, "/user/changeMemberUser", this);
	}

	private void parseData(JSONObject response, String requestUrl) {

		// The response is routed by the path it was requested with.
		if (requestUrl.equals("/user/showMemberList ")) {

			try {
				// Status 1 fills the list, 1004 shows the empty view, and any other value shows
				// the failed view.
				int statusCode = Integer.parseInt(response.getString("status"));
				switch (statusCode) {

				case 1:
					// The list is cleared before refilling, so a reload after adding a member does
					// not duplicate entries.
					listChilds.clear();
					JSONArray jsonArray = response.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						ChildUserModel childUser = new ChildUserModel();
						// A JSON null name becomes "", so the row falls back to the phone number
						// or the empty name.
						childUser.setStrChildName(jsonObject.isNull("name") ? "" : jsonObject.optString("name"));
						childUser.setStrChildHeadImgUrl(jsonObject.optString("headImg"));
						childUser.setIntParentUid(jsonObject.optInt("parent_uid"));
						childUser.setIntChildSex(jsonObject.optInt("sex"));
						childUser.setStrChildBirthday(jsonObject.optString("birthday"));
						childUser.setIntChildHeadImgId(jsonObject.optInt("aid"));
						childUser.setIntChildUid(jsonObject.optInt("uid"));
						listChilds.add(childUser);
					}

					// The placeholder is added only for a top-level user, matching the position
					// tests in getView and the click handler.
					if (PersonalModel.getInstance().getIntParentUid() == 0) {
						ChildUserModel childUser = new ChildUserModel();
						childUser.setStrChildName("添加身份");
						childUser.setStrChildHeadImgUrl(ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable
								.choose_identity_add_image)));
						childUser.setIntParentUid(0);
						childUser.setIntChildUid(0);
						listChilds.add(childUser);
					}

					// View work is left to the handler; this method only parses and posts.
					handler.sendEmptyMessage(REQUEST_SUCCESS);

					break;
				case 1004:
					handler.sendEmptyMessage(REQUEST_NOTHING);
					break;
				default:
					handler.sendEmptyMessage(REQUEST_FAILED);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(REQUEST_FAILED);
			}
		}

		else if (requestUrl.equals("/user/changeMemberUser")) {
			try {
				int statusCode = Integer.parseInt(response.optString("status"));
				switch (statusCode) {

				case 1:

					// If data is missing, getJSONObject throws, and the catch below reports
					// CHANGE_FAILED.
					JSONObject jsonObject1 = response.getJSONObject("data");

					intSex = jsonObject1.optInt("sex");
					strBirthday = DateHandler.UTC2Local(jsonObject1.optString("birthday"), true);
					strName = jsonObject1.optString("name");
					// optString turns a JSON null into the text "null", which is reset here to "".
					if (strName.equals("null")) {
						strName = "";
					}
					strPhotoUrl = jsonObject1.optString("filename");
					strUserToken = jsonObject1.optString("tokenId");

					intParentUid = jsonObject1.optInt("parent_uid");
					// The string is read only to test whether the key is present. A missing
					// couponData gives "", and the stored coupons are left as they were.
					String couponString = jsonObject1.optString("couponData", "");

					if (!couponString.equals("")) {

						JSONArray jsonArray_coupon = jsonObject1.getJSONArray("couponData");
						int length = jsonArray_coupon.length();
						// Stored coupons are deleted before the new ones are inserted, so the
						// table then holds only this identity's coupons.
						dbMethods.delete_Y_Coupon();
						for (int i = 0; i < length; i++) {
							CouponModel couponModel = new CouponModel();
							couponModel.setIntCouponId(jsonArray_coupon.getJSONObject(i).optInt("coupon_code_id"));
							couponModel.setIntEnoughMoney(jsonArray_coupon.getJSONObject(i).optInt("enough_money"));
							couponModel.setIntReduceMoney(jsonArray_coupon.getJSONObject(i).optInt("face_value"));
							couponModel
									.setIntCouponCategory(jsonArray_coupon.getJSONObject(i).optInt("coupon_category"));
							couponModel.setIntHospitalId(jsonArray_coupon.getJSONObject(i).optInt("corres_clinic"));
							couponModel.setIntValidDays(jsonArray_coupon.getJSONObject(i).optInt("valid_days"));
							couponModel.setIntUsedFlag(jsonArray_coupon.getJSONObject(i).optInt("is_used"));
							couponModel.setIntServiceCategory(jsonArray_coupon.getJSONObject(i).optInt(
									"service_category"));
							couponModel.setIntCouponType(jsonArray_coupon.getJSONObject(i).optInt("coupon_type"));
							couponModel.setStrCouponName(jsonArray_coupon.getJSONObject(i).optString("name"));
							couponModel.setStrHospitalName(jsonArray_coupon.getJSONObject(i).optString("hosName"));
							couponModel.setStrBeginTime(jsonArray_coupon.getJSONObject(i).optString("add_time"));
							String addTime = couponModel.getStrBeginTime();
							int addDays = couponModel.getIntValidDays();
							// The end date comes from add_time and valid_days through
							// DateHandler.addCalendarDay.
							String endTime = DateHandler.addCalendarDay(addTime, addDays);
							couponModel.setStrEndTime(endTime);

							// Once the last second of the end date has passed, the flag is set to
							// 2, whatever is_used said.
							if (DateHandler.isTimePast(endTime + " 23:59:59", "yyyy-MM-dd HH:mm:ss")) {
								couponModel.setIntUsedFlag(2);
							}

							dbMethods.insert_Y_Coupon(couponModel);
						}
					}

					// Posted only after every coupon is stored, so savePersonalInfo counts the new
					// rows.
					handler.sendEmptyMessage(CHANGE_SUCCESS);
					break;

				default:
					handler.sendEmptyMessage(CHANGE_FAILED);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(CHANGE_FAILED);
			}
		} else {
			// A response for any other path shows the failed view.
			handler.sendEmptyMessage(REQUEST_FAILED);
		}
	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		// Failures for other paths post nothing.
		if (requestUrl.equals("/user/showMemberList ")) {
			handler.sendEmptyMessage(REQUEST_FAILED);
		}

		else if (requestUrl.equals("/user/changeMemberUser")) {
			handler.sendEmptyMessage(CHANGE_FAILED);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is fetched again only when AddIdentityActivity returns RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case ADD_MEMBER:
				startLoading();
				queryIdentity();
				break;
			}
		}
	}

	/**
	 * 保存用户信息
	 */
	private void savePersonalInfo() {

		// Copies the fields parsed from the switch response. The user id is intUid from the
		// clicked row.
		PersonalModel.getInstance().setStrUsername(strName);
		PersonalModel.getInstance().setStrToken(strUserToken);
		PersonalModel.getInstance().setStrBirthday(strBirthday);
		PersonalModel.getInstance().setIntSex(intSex);
		PersonalModel.getInstance().setStrHeadImgUrl(strPhotoUrl);
		PersonalModel.getInstance().setIntUserId(intUid);
		PersonalModel.getInstance().setIntParentUid(intParentUid);
		// The usable-coupon count is read from the database after parseData has rewritten the
		// coupon table.
		PersonalModel.getInstance().setIntCouponCount(dbMethods.query_CouponCanUseNumber());

		// 将信息保存到缓存中
		PersonalInfoHandler.savePersonalInfoInCache(getApplicationContext());
	}

	private void showLoadingDialog() {
		// The isShowing checks make repeated show or dismiss calls do nothing.
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

}
