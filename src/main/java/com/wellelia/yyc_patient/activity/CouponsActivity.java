/*
 * Lists the user's coupons and, when opened with the flag extra "chooseCoupon", lets the user pick
 * one to hand back to the caller. onCreate reads the flag and inflates four detached panels
 * (loading, content, failed, empty), then swaps one at a time into a single container, starting
 * with the loading animation. The request reply arrives through onSuccess or onFailed. parseData
 * fills couponInfos, marks overdue unused coupons as expired, sorts them by status and posts a
 * message so the handler shows the list or the empty panel. The adapter holds the same list object
 * as the activity, so the list is complete before showContent attaches it.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.OnRespondListener;
import com.wellelia.yyc_patient.info.CouponInfo;
import com.wellelia.yyc_patient.requestModel.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：优惠劵
 */
public class CouponsActivity extends BaseActivity implements OnRespondListener {
	
	/**
	 * Message codes the handler maps to a panel; REQUEST_NOTHING shows the empty panel.
	 */
	private static final int REQUEST_SUCCESS = 0;
	private static final int REQUEST_FAILED = 1;
	private static final int REQUEST_NOTHING = 2;
	
	private LinearLayout containerLayout;
	private LinearLayout loadingLayout;
	private View contentLayout;
	private LinearLayout failedLayout;
	private TextView noCouponLayout;
	
	private ImageView tooth;
	private ImageView shadow;
	private Animation toothAnimation;
	private Animation shadowAnimation;
	private LayoutInflater layoutInflater;
	
	private RequestService requestService = RequestService.getInstance();
	/**
	 * Filled by parseData and read by both the adapter and the click listener; parseData only
	 * appends, so loadingAgain clears it before asking again.
	 */
	private ArrayList<CouponInfo> couponInfos = new ArrayList<CouponInfo>();
	private ListView listView;
	/**
	 * Stays empty unless the launching intent carries a "flag" extra; only the value
	 * "chooseCoupon" makes rows selectable.
	 */
	private String flag = "";
	
	/**
	 * Created with no Looper argument while the activity is built, so its messages run on the UI
	 * thread, where the panels can be swapped.
	 */
	private Handler handler = new Handler(){
	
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
				noCoupons();
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_coupons);
		
		// Order matters: getBundle sets flag before any showContent, and initLayout must run
		// before startLoading, which needs containerLayout.
		setTitleView();
		getBundle();
		initLayout();
		startLoading();
		queryCoupons();
	}
	
	void setTitleView(){
		((TextView)findViewById(R.id.titleText)).setText(getString(R.string.coupon));
	}
	
	private void getBundle(){
		Intent intent = getIntent();
		if(intent.getStringExtra("flag") != null){
			flag = intent.getStringExtra("flag");
		}
	}
	
	/**
	 * 启动加载动画
	 */
	private void startLoading(){
		// Each panel replaces whatever the container held, so only one of loading, content, failed
		// or empty is visible at a time.
		containerLayout.removeAllViews();
		containerLayout.addView(loadingLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The views are looked up and the animations loaded again on every call, so a retry
		// restarts the animation from its beginning.
		tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
		shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
		
		toothAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.loading_animation);
		shadowAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.translate_animation);

		tooth.startAnimation(toothAnimation);
		shadow.startAnimation(shadowAnimation);
	}
	
	/**
	 * 网络请求失败处理
	 */
	private void loadFailed(){
		containerLayout.removeAllViews();
		containerLayout.addView(failedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * 重新加载
	 * @param view
	 */
	public void loadingAgain(View view){
		couponInfos.clear();
		startLoading();
		queryCoupons();
	}
	
	/**
	 * 使用返回数据加载layout中的组件
	 */
	public void showContent(){
		containerLayout.removeAllViews();
		containerLayout.addView(contentLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The list view lives in contentLayout, which is detached until the addView above, so this
		// activity-wide lookup finds it only after that step.
		listView = (ListView)findViewById(R.id.mine_coupons_listView);
		listView.setAdapter(new CouponsListAdapter(couponInfos));
		
		// Without the flag no listener is set, and tapping a row does nothing.
		if(flag.equals("chooseCoupon")){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only status 0 (not used, not expired) can be picked; rows with status 1 or 2 ignore
			// the tap. The chosen coupon's secret, id, price and category go back with result -1,
			// which is Activity.RESULT_OK.
			if(couponInfos.get(position).getStatus() == 0){
				int  cid = couponInfos.get(position).getCid(); //优惠券ID
				int price = couponInfos.get(position).getPrice();
				String secret = couponInfos.get(position).getSecret();
				int category = couponInfos.get(position).getCategory();
				Intent intent = new Intent();
				intent.putExtra("secret", secret);
				intent.putExtra("id",cid);
				intent.putExtra("price", price);
				intent.putExtra("category", category);//优惠券类型
				setResult(-1, intent);
				finish();
			  }
			}
		  });
		}
	}
	
	/**
	 * 没有优惠券
	 */
	public void noCoupons(){
		containerLayout.removeAllViews();
		containerLayout.addView(noCouponLayout,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * 实例化view.
	 */
	private void initLayout(){
		layoutInflater = LayoutInflater.from(this);
		// Inflated with a null parent so each panel stays detached and can be added to and removed
		// from containerLayout as needed.
		loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);
		contentLayout = layoutInflater.inflate(R.layout.mine_coupon_content, null);
		containerLayout = (LinearLayout) findViewById(R.id.coupons_content);
		failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
		noCouponLayout = (TextView) layoutInflater.inflate(R.layout.loading_null, null);
	}
	
	/**
	 * 获取优惠券信息
	 */
	private void queryCoupons(){
		HashMap<String, String> params = new HashMap<String, String>();
		// No parameters are sent; the reply comes back through onSuccess or onFailed with this
		// path as serviceKey.
		requestService.request(params, "/user/showCoupon", this);
	}

	private void parseData(JSONObject data, String serviceKey){
		String status = "";
		// Replies for any other service key are ignored.
		if (serviceKey.equals("/user/showCoupon")) {
			try {
				status = data.getString("status");
				// Server status 1 means a data array follows, 1004 means the user has no coupons,
				// and any other value shows the failed panel.
				switch (Integer.parseInt(status)) {
				case 1:
				JSONArray array = data.getJSONArray("data");
				int len = array.length();
				for(int i = 0; i < len; ++i){
					CouponInfo couponInfo = new CouponInfo();
					couponInfo.setCategory(array.getJSONObject(i).optInt("category"));
					couponInfo.setPrice(array.getJSONObject(i).optInt("price"));
					// optInt returns 0 for a missing key, so a coupon without a status counts as
					// unused.
					int status_t = array.getJSONObject(i).optInt("status");
					couponInfo.setStatus(status_t);
					couponInfo.setSecret(array.getJSONObject(i).optString("secret"));
					couponInfo.setCid(array.getJSONObject(i).optInt("couponId"));
					String mCurrentTime = "";
					mCurrentTime = array.getJSONObject(i).optString("expireTime");
					couponInfo.setExpireTime(mCurrentTime);
					
					//过期时间与当前时间比较
					if(DateHandler.isTimePast(mCurrentTime,"yyyy-MM-dd hh:mm:ss") && status_t == 0){
						couponInfo.setStatus(2);//过期状态
					}
					couponInfos.add(couponInfo);
				}
				
				// SortByAge orders by status ascending: usable rows (0) come first, then used (1),
				// then expired (2). Collections.sort is stable, so coupons of equal status keep
				// the server's order. Example: statuses 2,0,1,0 become 0,0,1,2.
				Collections.sort(couponInfos, new SortByAge());//自定义排序
				handler.sendEmptyMessage(REQUEST_SUCCESS);
				break;
					
				case 1004:
					handler.sendEmptyMessage(REQUEST_NOTHING);
					break;
				default:
					loadFailed();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loadFailed();
			}
		}
	
	}
	
	
	@Override
	public void onSuccess(JSONObject data, String serviceKey) {
		parseData(data, serviceKey);
	}

	@Override
	public void onFailed(String serviceKey) {
		loadFailed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	class CouponsListAdapter extends BaseAdapter{
		
		private ArrayList<CouponInfo> coupons;
		private LayoutInflater layoutInflater;
		
		/**
		 * Keeps the activity's list object rather than a copy.
		 */
		public CouponsListAdapter(ArrayList<CouponInfo> couponInfos) {
			this.coupons = couponInfos;
			layoutInflater = LayoutInflater.from(CouponsActivity.this);
		}
		
		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return coupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.mine_coupons_list_layout, null);
				viewHolder.price = (TextView) convertView.findViewById(R.id.price);
				viewHolder.category = (TextView) convertView.findViewById(R.id.category);
				viewHolder.expireTime = (TextView) convertView.findViewById(R.id.validTime);
				viewHolder.secret = (TextView) convertView.findViewById(R.id.secret);
				viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.mine_coupons_list_layout);
				viewHolder.button = (TextView) convertView.findViewById(R.id.button);
				// The row's original background, text colour and text are captured once per
				// inflated view, so a recycled row can be reset to them.
				viewHolder.defaultBackground = viewHolder.layout.getBackground();
				viewHolder.defaultColor = viewHolder.button.getTextColors();
				viewHolder.defaultText = viewHolder.button.getText();
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Joining with "" turns the int into text; passing the bare int would call
			// TextView.setText(int), which treats the number as a resource id.
			viewHolder.price.setText(""+coupons.get(position).getPrice());
			viewHolder.secret.setText(coupons.get(position).getSecret());
			// Restore the defaults first. convertView may come from a used or expired row, and
			// without this reset a usable coupon would keep that row's grey look and label.
			viewHolder.layout.setBackgroundDrawable(viewHolder.defaultBackground);
			viewHolder.button.setTextColor(viewHolder.defaultColor);
			viewHolder.button.setText(viewHolder.defaultText);
			// Status 2 shows the expired label and status 1 the used label, both on the disabled
			// background; status 0 keeps the defaults.
			if(coupons.get(position).getStatus() == 2){
				viewHolder.layout.setBackgroundResource(R.drawable.coupon_disabled);
			    viewHolder.button.setTextColor(getResources().getColor(R.color.black_level3));
				viewHolder.button.setText("已过期");
			}
			if(coupons.get(position).getStatus() == 1){
				viewHolder.layout.setBackgroundResource(R.drawable.coupon_disabled);
				viewHolder.button.setTextColor(getResources().getColor(R.color.black_level3));
				viewHolder.button.setText("已使用");
			}
			
			// Only categories 1 and 2 have a label; any other value clears the category text.
			switch (coupons.get(position).getCategory()) {
			case 1:
				viewHolder.category.setText("抵扣券");
				break;
				
			case 2:
				viewHolder.category.setText("折扣券");
				break;

			default:
				viewHolder.category.setText("");
				break;
			}
			viewHolder.expireTime.setText(coupons.get(position).getExpireTime());
			return convertView;
		}
		
		class ViewHolder{
			
			TextView category;
			TextView price;
			TextView expireTime;
			TextView secret;
			TextView button;
			LinearLayout layout;
			Drawable defaultBackground;
			ColorStateList defaultColor;
			CharSequence defaultText;
		}	
	}
	@Override
	public void finish(View v) {
		setResult(-1);
		finish();
	}
	
	/**
	 * Compares two CouponInfo objects by status only, returning 1, -1 or 0.
	 */
	class SortByAge implements Comparator{

		@Override
		public int compare(Object o1, Object o2) {
			CouponInfo s1 = (CouponInfo) o1;
			CouponInfo s2 = (CouponInfo) o2;
			return s1.getStatus() > s2.getStatus() ? 1 : (s1.getStatus() < s2.getStatus() ? -1 : 0);
		}
		
	}
}
