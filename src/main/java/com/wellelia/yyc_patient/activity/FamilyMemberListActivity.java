/*
 * Shows the signed-in user's family members. onCreate puts a loading animation into the content
 * container and requests the member list. parseData turns the JSON reply into ChildUserModel
 * entries and posts a status code to the handler, which swaps in the list, empty or failure panel.
 * The title button opens an add screen and tapping a row opens an edit screen; a RESULT_OK return
 * from either clears the view back to loading and queries again. The inner adapter reads the
 * activity's own list, so it shows whatever parseData last stored.
 */
package com.wellelia.yyc_patient.activity;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.ChildUserModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberListActivity extends BaseActivity implements IRequestRespond
{
	private ImageView ivTooth;
	private ImageView ivShadow;
	private Animation animToothAnimation;
	private Animation animShadowAnimation;
	/**
	 * Request codes passed when opening the edit and add screens; onActivityResult gives both the
	 * same reload.
	 */
	private final int DELETE_MEMBER = 0, ADD_MEMBER = 1;//requestCode
	private RequestService mRequestService = RequestService.getInstance();
	private LayoutInflater mLayoutInflater;
	/**
	 * Filled by parseData and handed by reference to each new adapter, so the adapter and the
	 * member limit check read the same entries.
	 */
	private ArrayList<ChildUserModel> listChildUsers = new ArrayList<>();
	/**
	 * Turns the status code posted by parseData into a panel swap; codes without a case are
	 * ignored.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case REQUEST_SUCCESS:
					showContent();
					break;
				case REQUEST_FAILED:
					loadFailed();
					break;
				case REQUEST_NOTHING:
					noRecords();
					break;
				default:
					break;
			}
		}
	};
	private LinearLayout llLoadingLayout;
	private ListView lvListView;
	private LinearLayout llContentLayout;
	private LinearLayout llFailedLayout;
	private LinearLayout llNoRecord;
	/**
	 * Message codes for the handler, unrelated to the request codes above even though both start
	 * at 0.
	 */
	private static final int REQUEST_SUCCESS = 0;
	private static final int REQUEST_FAILED = 1;
	private static final int REQUEST_NOTHING = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_member);
		setTitleView();
		initLayout();//初始化布局
		// The loading panel goes in before the request is sent, so it stays visible until a reply
		// replaces it.
		startLoading();//开始加载布局
		queryMemberList();
	}
	void setTitleView()
	{
		((TextView) findViewById(R.id.titleText)).setText(getString(R.string.familyMember));
		Button titleRightButton = (Button) findViewById(R.id.titleRightButton);
		titleRightButton.setText("添加");
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Caps the family at five by counting the last loaded list; while loading or after
				// a failure the list may be empty or stale.
				if (listChildUsers.size()>=5) {
					toastInfo("您最多可添加5个家庭成员哦");
				} else {
					PageJumpingManager.jumpAnyWayForResult(
							FamilyMemberListActivity.this,
							AddIdentityActivity.class, ADD_MEMBER);
				}
			}
		});
	}
	/**
	 * 初始化布局
	 */
	private void initLayout()
	{
		mLayoutInflater = LayoutInflater.from(this);
		// Each panel is inflated once with no parent and reused, so the swap methods add it with
		// explicit MATCH_PARENT sizes.
		llLoadingLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.loading, null);
		lvListView = (ListView) mLayoutInflater.inflate(R.layout.family_member_content, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
		llNoRecord = (LinearLayout) mLayoutInflater.inflate(R.layout.family_member_null, null);


	}

	/**
	 * 开始加载动画
	 */
	private void startLoading() {
		// Clearing first keeps exactly one panel in the container; the other swap methods do the
		// same.
		llContentLayout.removeAllViews();
		llContentLayout.addView(llLoadingLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		// The animations are loaded again on every call, so each reload restarts them from the
		// beginning.
		ivTooth = (ImageView) llLoadingLayout.findViewById(R.id.iv_tooth);
		ivShadow = (ImageView) llLoadingLayout.findViewById(R.id.iv_shadow);
		animToothAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.loading_animation);
		animShadowAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.translate_animation);
		ivTooth.startAnimation(animToothAnimation);
		ivShadow.startAnimation(animShadowAnimation);
	}

	/**
	 * 加载失败
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 点击重新加载
	 * @param view
     */
	public void loadingAgain(View view)
	{
		// Runs the same steps as onCreate: loading panel first, then the request.
		startLoading();
		queryMemberList();
	}

	/**
	 * 没有记录
	 */
	public void noRecords() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llNoRecord,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 显示内容
	 */
	public void showContent() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(lvListView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		// A new adapter is set on each call, so the list redraws from listChildUsers after every
		// reload.
		lvListView.setAdapter(new FamilyMemberListAdapter(listChildUsers));
		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Passes the tapped member's fields to the edit screen under these extra keys; its
				// result comes back as DELETE_MEMBER.
				Intent intent = new Intent();
				intent.putExtra("headImg", listChildUsers.get(position).getStrChildHeadImgUrl());
				intent.putExtra("uid", listChildUsers.get(position).getIntChildUid());
				intent.putExtra("name", listChildUsers.get(position).getStrChildName());
				intent.putExtra("identity", listChildUsers.get(position).getIntChildMemberType());
				intent.putExtra("birthday", listChildUsers.get(position).getStrChildBirthday());
				intent.putExtra("sex", listChildUsers.get(position).getIntChildSex());
				intent.putExtra("aid", listChildUsers.get(position).getIntChildHeadImgId());
				PageJumpingManager.jumpAnyWayForResult(FamilyMemberListActivity.this, EditFamilyMemberActivity.class,intent,DELETE_MEMBER);
			}
		});
		// showContent runs on every successful reload with the same ListView, so the footer is
		// added only the first time.
		if (lvListView.getFooterViewsCount() ==0)
		{
			TextView tvFooter = new TextView(getApplicationContext());
			tvFooter.setText("创建或添加家庭成员后,彼此信息可以一目了然哦!");
			tvFooter.setTextColor(getResources().getColor(R.color.black_level3));
			tvFooter.setTextSize(12);
			tvFooter.setPadding(ScreenManager.dp2Px(10),ScreenManager.dp2Px(5),0,ScreenManager.dp2Px(5));
			// Null data and false make the footer not selectable, so tapping it does not reach the
			// item click listener.
			lvListView.addFooterView(tvFooter, null, false);
		}
	}

	/**
	 * 查询成员列表
	 */
	private void queryMemberList()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		int parentUid;
		//查询所有成员默认上传parent_uid   没有上级uid时默认把自己的uid当作父uid
		if (PersonalModel.getInstance().getIntParentUid()==0) {
			parentUid = PersonalModel.getInstance().getIntUserId();
		} else {
			parentUid = PersonalModel.getInstance().getIntParentUid();
		}
		map.put("parentUid", parentUid + "");
		//用户uid
		map.put("uid", (PersonalModel.getInstance().getIntUserId()) + "");
		// parseData checks the reply by this exact path string, so both literals must stay
		// identical character for character.
		mRequestService.request(map, "/user/showMemberList ", this);
	}
	private void parseData(final JSONObject json, final String url)
	{
			if (url.equals("/user/showMemberList "))
			{
				try
				{
					// Status 1 means success and 1004 means no members; any other value, or a
					// missing status or data field, leads to the failure panel.
					switch (Integer.parseInt(json
							.getString("status")))
					{
						case 1://控制器返回成功
							// Clearing first keeps a reload from adding the members a second time.
							listChildUsers.clear();
							JSONArray jsonArr = json
									.getJSONArray("data");

							for(int i=0; i < jsonArr.length(); i++){
								JSONObject jsonObj = jsonArr.getJSONObject(i);
								ChildUserModel childUser = new ChildUserModel();
								// The opt getters give "" or 0 for a missing field, so a partial
								// entry still becomes a row instead of failing the whole parse.
								childUser.setStrChildName(jsonObj.optString("name"));
								childUser.setStrChildHeadImgUrl(jsonObj.optString("headImg"));
								childUser.setIntParentUid(jsonObj.optInt("parent_uid"));
								childUser.setIntChildUid(jsonObj.optInt("uid"));
								childUser.setIntChildHeadImgId(jsonObj.optInt("aid"));
								childUser.setIntChildSex(jsonObj.optInt("sex"));
								childUser.setStrChildBirthday(jsonObj.optString("birthday"));
								childUser.setIntChildMemberType(jsonObj.optInt("member_type"));
								listChildUsers.add(childUser);
							}
							handler.sendEmptyMessage(REQUEST_SUCCESS);
							break;
						case 1004://无家庭成员
							handler.sendEmptyMessage(REQUEST_NOTHING);
							break;
						default:
							handler.sendEmptyMessage(REQUEST_FAILED);
							break;
					}

				} catch (JSONException e)
				{
					e.printStackTrace();
					handler.sendEmptyMessage(REQUEST_FAILED);
				}
			} else
			{//错误
				handler.sendEmptyMessage(REQUEST_FAILED);
			}
	}
	@Override
	public void onSuccess(JSONObject json, String url)
	{
		parseData(json, url);
	}

	@Override
	public void onFailed(String url)
	{
		// A transport failure goes straight to the failure panel, whose reload handler starts
		// over.
		loadFailed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result code, such as a back press, keeps the current list without a new
		// request.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case DELETE_MEMBER:
				case ADD_MEMBER:
					startLoading();
					queryMemberList();
					break;
			}
		}
	}
	/**
	 * Draws one row per member from the list passed in, with a photo, a name and a relation label.
	 */
	class FamilyMemberListAdapter extends BaseAdapter
	{
		ArrayList<ChildUserModel> listChildUsers;
		public FamilyMemberListAdapter(ArrayList<ChildUserModel> listChildUsers)
		{
			this.listChildUsers = listChildUsers;
		}
		@Override
		public int getCount()
		{
			return listChildUsers.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listChildUsers.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position is used as the row id; the list has no stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder ;
			// A recycled row keeps its child views in a ViewHolder tag, so findViewById runs only
			// when a row is first inflated.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.family_member_item_layout, null);
				viewHolder.ivHeadImg = (ImageView)convertView.findViewById(R.id.iv_member_head_image);
				viewHolder.tvName = (TextView)convertView.findViewById(R.id.tv_member_name);
				viewHolder.tvRelative = (TextView)convertView.findViewById(R.id.tv_member_relative);
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			ChildUserModel childUser = listChildUsers.get(position);
			String strRelative = "";
			// Member type 1, 2 or 3 selects a label; any other value leaves the label empty.
			switch (childUser.getIntChildMemberType())
			{
				case 1:
					strRelative = "父母";
					break;
				case 2:
					strRelative = "子女";
					break;
				case 3:
					strRelative = "亲属";
					break;
			}
			viewHolder.tvRelative.setText(strRelative);
			viewHolder.tvName.setText(childUser.getStrChildName());
			// Requests a circular crop sized to 40 dp and shows the placeholder circle until the
			// image loads.
			ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(childUser.getStrChildHeadImgUrl(), ScreenManager.dp2Px(40)),
					viewHolder.ivHeadImg, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
			return convertView;
		}
		class ViewHolder
		{
			ImageView ivHeadImg;
			TextView tvName;
			TextView tvRelative;
		}
	}
}
