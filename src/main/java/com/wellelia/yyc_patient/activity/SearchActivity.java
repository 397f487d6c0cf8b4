/*
 * Runs a keyword search over hospitals and services and shows the outcome in one container that
 * swaps between a loading view, a result list, a load-failed view and a no-data view. A query
 * starts from the keyboard search action, the search button, any text edit or a retry, and
 * queryInfo sends the cleaned keyword with the user's coordinates to the search endpoint. The
 * reply comes back through this activity's own request callbacks, where parseData fills a staging
 * list and posts a message to a Handler. The Handler copies the staging list into the displayed
 * list and picks the view to show, and InfoListAdapter then draws two row types, highlighting the
 * typed keyword and opening a detail page on tap.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.HospitalModel;
import com.wellelia.yyc_patient.model.Model;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.model.ServiceModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索页面
 */

public class SearchActivity extends BaseActivity implements IRequestRespond {
	
	private LayoutInflater mLayoutInflater;
	/**
	 * llContentLayout is the single host container; the other three views are swapped into it one
	 * at a time.
	 */
	private LinearLayout llContentLayout, llFailedLayout;
	private TextView tvNoDataLayout;
	private ListView lvHosSer;
	private InfoListAdapter mListAdapter;
	private RequestService mRequestService = RequestService.getInstance();
	
	/**
	 * The list the adapter shows; showContent passes this same instance to each new adapter, so it
	 * is refilled in place rather than replaced.
	 */
	private ArrayList<Model> listInfo = new ArrayList<Model>();
	/**
	 * Staging list filled by parseData; the Handler copies it into listInfo on success and then
	 * empties it for the next reply.
	 */
	private ArrayList<Model> listInfoTemp = new ArrayList<Model>();
	private EditText etKeyWordEdit;
	private Button btnSearchButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search);
		
		initLayout();
		initView();
	}
	
	@Override
	void setTitleView() {
		
	}

	// 初始化当前页面的view
	private void initView() {
		
		// Wires the three ways a query starts. The keyboard action and the button go through
		// search(), which refuses empty text, while the text watcher queries on every edit.
		etKeyWordEdit = (EditText) findViewById(R.id.et_key_world);
		etKeyWordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // 当点击搜索按钮时执行搜索动作
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        search();
                    }
                    return true;
                }
                return false;
            }
        });
		etKeyWordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// Runs on every change, including when the field is cleared, so an empty keyword
				// is also sent here.
				queryInfo();
				startLoading();
			}
		});
		
		btnSearchButton = (Button) findViewById(R.id.btn_search);
		btnSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}
	
	/**
	 * Shows a prompt instead of querying when the field is empty; otherwise it queries, shows the
	 * loading view and hides the keyboard.
	 */
	private void search() {
		if(etKeyWordEdit.getText().toString().equals("")) {
			toastInfo("请输入关键字");
		}else {
			queryInfo();
			startLoading();
			hideKeyBoard();
		}
	}

	// 初始化四个用来显示内容的布局
	private void initLayout() {
		
		// 布局填充
		mLayoutInflater = LayoutInflater.from(this);
		
		// The failed, no-data and list views are inflated without a parent because they are added
		// to llContentLayout later by the state methods.
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
		
		tvNoDataLayout = (TextView) mLayoutInflater.inflate(R.layout.loading_null, null);
		
		// 渲染完成过后的页面,这个放在Content上面
		lvHosSer = (ListView) mLayoutInflater.inflate(R.layout.search_content, null);
		
	}

	private void startLoading() {
		
		// Clearing first keeps only one state view in the container; each state method follows the
		// same remove-then-add pattern.
		llContentLayout.removeAllViews();
		// 增加加载过程中的动画效果
		llContentLayout.addView(ViewLoader.getLoadingView(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	}

	// 显示医院服务信息
	public void showContent() {
		
		// Builds a new adapter over listInfo on every successful reply and resets the click
		// listener on the reused ListView.
		llContentLayout.removeAllViews();
		llContentLayout.addView(lvHosSer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mListAdapter = new InfoListAdapter(listInfo);
		lvHosSer.setAdapter(mListAdapter);
		lvHosSer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row type picks the cast, so a type 0 item must be a ServiceModel and a type
				// 1 item a HospitalModel; any other type does nothing on tap.
				int type = listInfo.get(position).getIntType();
				switch (type) {
				case 0:
					Intent intent = new Intent();
					ServiceModel serInfo = (ServiceModel) listInfo.get(position);
					int serviceId = serInfo.getIntServiceId();
					intent.putExtra("intServiceId", serviceId);
					PageJumpingManager.jumpAnyWay(SearchActivity.this, ServiceDetailActivity.class, intent);
					break;
					
				case 1:
					Intent intent1 = new Intent();
					HospitalModel hosInfo = (HospitalModel) listInfo.get(position);
					int intHid = hosInfo.getIntHospitalId();
					intent1.putExtra("intHid", intHid);
					PageJumpingManager.jumpAnyWay(SearchActivity.this, HospitalDetailActivity.class, intent1);
					break;

				default:
					break;
				}
			}
		});

	}

	private void loadFailed() {

		llContentLayout.removeAllViews();
		// 增加加载失败却重新加载的布局
		llContentLayout.addView(llFailedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	}

	// 加载失败却重新加载
	public void loadingAgain(View view) {
		// Repeats the last query with the field's current text and shows the loading view; the
		// View parameter is not used.
		queryInfo();
		startLoading();
	}

	private void noData() {
		
		llContentLayout.removeAllViews();
		llContentLayout.addView(tvNoDataLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	}
	
	// 用来去除特殊字符的正则表达式
	private String replaceSpecialChar(String keyWords) {
		// Removes every run of the listed punctuation, so "a#b!" becomes "ab"; other characters,
		// including spaces, pass through.
		String regEx = "[~!/@#$%^&*()\\-_=+\\|[{}];:'\",<.>/?]+"; 
		Pattern p = Pattern.compile(regEx);     
	    java.util.regex.Matcher m = p.matcher(keyWords);   
	    return m.replaceAll(""); 
	}
	
	/**
	 * The keyword is sent cleaned, but the adapter highlights using the raw field text.
	 */
	private void queryInfo() {
		String keyWord = replaceSpecialChar(etKeyWordEdit.getText().toString());
		HashMap<String, String> map = new HashMap<>();
		map.put("lat", "" + PersonalModel.getInstance().getDblLatitude());
		map.put("lng", "" + PersonalModel.getInstance().getDblLongitude());
		map.put("keyword", keyWord);
		// The reply arrives at onSuccess or onFailed, and parseData only accepts replies for this
		// same path.
		mRequestService.request(map, "/user/userSearch", this);
	}
	
	/**
	 * Message codes for the Handler: success shows the list, failed shows the retry view, null
	 * shows the no-data view.
	 */
	private final int QUERY_SUCCESS = 0;
	private final int QUERY_FAILED = 1;
	private final int QUERY_NULL = 2;
	/**
	 * The Handler is created while the activity is constructed, so messages posted from the
	 * request callbacks run on that thread's looper. Because they are queued, a startLoading call
	 * made just after queryInfo still runs before the result view replaces it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			
			case QUERY_SUCCESS:
				// Copying into listInfo before showContent lets the new adapter read the full
				// result; the staging list is cleared only afterwards.
				listInfo.clear();
				listInfo.addAll(listInfoTemp);
				showContent();
				listInfoTemp.clear();
				break;
				
			case QUERY_FAILED:
				loadFailed();
				break;
				
			case QUERY_NULL:
				noData();
				break;
			}
		}
	};
	
	/**
	 * Status 1 appends all hospitals and then all services to the staging list, so hospitals come
	 * first in the shown list. Status 1004 shows the no-data view, any other status shows the
	 * failed view, and so does a reply for another path.
	 */
	private void parseData(JSONObject response, String requestUrl) {
		
		if(requestUrl.equals("/user/userSearch")) {
			try {
				int resultCode = Integer.parseInt(response.getString("status"));
				switch (resultCode) {
				case 1:
					JSONArray jsonArray = response.getJSONArray("hospitalData");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						HospitalModel hosInfo = new HospitalModel();
						hosInfo.setStrHospitalName(jsonObject.optString("name"));
						hosInfo.setIntHospitalId(jsonObject.optInt("hid"));
						// Hospitals store a full image address here, while services store only the
						// raw file name, which the adapter turns into a cropped address when
						// drawing.
						String httpUrl = "http://images.example/" + jsonObject.optString("filename") + "@500h_500w_1c_1e.jpg";
						hosInfo.setStrImageUrl(httpUrl);
						hosInfo.setStrAddress(jsonObject.optString("address"));
						hosInfo.setStrGoodAt(jsonObject.optString("goodAt"));
						hosInfo.setDblDistance(jsonObject.optDouble("juli"));
						hosInfo.setIntHospitalScore(jsonObject.optInt("star"));
						// The first item of each group is flagged so the adapter shows that
						// group's header title only on it.
						if(i == 0) {
							hosInfo.setBooIsFirstOne(true);
						}
						listInfoTemp.add(hosInfo);
					}
					JSONArray sJsonArray = response.getJSONArray("serviceData");
					for (int i = 0; i < sJsonArray.length(); i++) {
						JSONObject jsonObject = sJsonArray.getJSONObject(i);
						ServiceModel serInfo = new ServiceModel();
						serInfo.setStrServiceName(jsonObject.optString("title"));
						serInfo.setIntCurrentPrice(jsonObject.optInt("price"));
						serInfo.setStrAddress(getShortAddress(jsonObject.optString("address")));
						serInfo.setIntHospitalId(jsonObject.optInt("hid"));
						serInfo.setIntServiceId(jsonObject.optInt("sid"));
						serInfo.setIntScore(jsonObject.optInt("star"));
						serInfo.setIntCommentCount(jsonObject.optInt("comnum"));
						serInfo.setStrHospitalName(jsonObject.optString("name"));
						// Unlike the opt calls, getString throws JSONException when "filename" is
						// missing, which sends the whole reply to the catch block as a failure.
						serInfo.setStrHospitalImage(jsonObject.getString("filename"));
						serInfo.setIntOrgPrice(jsonObject.optInt("originalPrice"));
						if(i == 0) {
							serInfo.setBooIsFirstOne(true);
						}
						listInfoTemp.add(serInfo);
					}
					handler.sendEmptyMessage(QUERY_SUCCESS);
					break;
					
				case 1004:
					handler.sendEmptyMessage(QUERY_NULL);
					break;

				default:
					handler.sendEmptyMessage(QUERY_FAILED);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Drops any items already staged from this reply so a partial result is never
				// shown later.
				listInfoTemp.clear();
				handler.sendEmptyMessage(QUERY_FAILED);
			}
		}else {
			handler.sendEmptyMessage(QUERY_FAILED);
		}
	}
	
	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		handler.sendEmptyMessage(QUERY_FAILED);
	}
	
	/**
	 * Wraps the text in a font tag, which Html.fromHtml turns into colored text.
	 */
	private String changeStringColor(String text) {
		return "<font color=#009d91>"+text+"</font>";
	}
	
	@SuppressWarnings("deprecation")
	private Spanned getHtmlText(String string, String keyWorlds) {
		// 关键字按原文切分,不当作正则
		String s[] = string.split(Pattern.quote(keyWorlds), -1);
		// Each gap between split pieces is where the keyword was, and the color tag is put back in
		// each gap. Example: "AB医院AB" with keyword "AB" splits (limit -1 keeps empty ends) into
		// "", "医院", "" and builds color(AB) 医院 color(AB), so both matches are colored.
		Spanned spanned;
		StringBuilder html = new StringBuilder();
		if((s.length == 1) && string.contains(keyWorlds)) {
			html.append(s[0]);
			html.append(changeStringColor(keyWorlds));
			spanned = Html.fromHtml(html.toString());
		}else if((s.length == 0) && string.contains(keyWorlds)){
			html.append(changeStringColor(keyWorlds));
			spanned = Html.fromHtml(html.toString());
		}
		else {
			for(int i = 0; i < s.length; i++) {
				html.append(s[i]);
				if(i != (s.length - 1)) {
					html.append(changeStringColor(keyWorlds));
				}
				html.append("");
			}
			spanned = Html.fromHtml(html.toString());
		}
		
		return spanned;
	}
	
	private String getShortAddress(String string) {
		// An address without '#' is used whole. When it does not end in 区 or 县 and has no '商圈'
		// after that character, the rest after it is kept. Example: "北京市朝阳区三里屯商圈#..." is cut at '#',
		// loses "北京市", and becomes "三里屯".
		int end = string.indexOf("#");
		// The 区 or 县 check uses the first occurrence only. Example: "朝阳区" ends in 区 and is
		// returned whole, while an address with neither character becomes an empty string.
		String str = (end == -1 ? string : string.substring(0, end)).replace("北京市", "");
		if(str.indexOf("区") == str.length() -1 || str.indexOf("县") == str.length() - 1) {
			
		}else {
			if(str.indexOf("区") != -1) {
				int from = str.indexOf("区") + 1;
				int to = str.indexOf("商圈", from);
				str = str.substring(from, to == -1 ? str.length() : to);
				
			}else if(str.indexOf("县") != -1) {
				int from = str.indexOf("县") + 1;
				int to = str.indexOf("商圈", from);
				str = str.substring(from, to == -1 ? str.length() : to);
				
			}else{
				str = "";
			}
		}
		return str;
	}
	
	// Adapter的实现
	class InfoListAdapter extends BaseAdapter{
		
		/**
		 * Holds the list given by showContent, so it shows whatever listInfo holds at draw time.
		 */
		private ArrayList<Model> infos;
		
		public InfoListAdapter(ArrayList<Model> list) {
			infos = list;
		}
		
		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * ListView recycles rows per view type, so getItemViewType must return only 0 or 1 here,
		 * and a recycled convertView always matches the row's type.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return infos.get(position).getIntType();
		}

		/**
		 * Inflates a layout and caches its views in a holder on first use, and later reuses the
		 * holder stored as the view's tag. Every field is set on each call because recycled rows
		 * keep the previous row's values.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ServiceViewHolder serviceViewHolder = null;
			HospitalViewHolder hospitalViewHolder = null;
			
			int type = getItemViewType(position);
			
			if(convertView == null) {
				switch (type) {
				case 0:
					serviceViewHolder = new ServiceViewHolder();
					convertView = mLayoutInflater.inflate(R.layout.service_list_layout, null);
					serviceViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
					serviceViewHolder.ivServiceImage = (ImageView) convertView.findViewById(R.id.iv_ser_image);
					serviceViewHolder.arrStar[0] = (ImageView) convertView.findViewById(R.id.iv_star1);
					serviceViewHolder.arrStar[1] = (ImageView) convertView.findViewById(R.id.iv_star2);
					serviceViewHolder.arrStar[2] = (ImageView) convertView.findViewById(R.id.iv_star3);
					serviceViewHolder.arrStar[3] = (ImageView) convertView.findViewById(R.id.iv_star4);
					serviceViewHolder.arrStar[4] = (ImageView) convertView.findViewById(R.id.iv_star5);
					serviceViewHolder.tvHosName = (TextView) convertView.findViewById(R.id.tv_hos_name);
					serviceViewHolder.tvOrgPrice = (TextView) convertView.findViewById(R.id.tv_org_price);
					serviceViewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
					serviceViewHolder.tvServiceName = (TextView) convertView.findViewById(R.id.tv_service_name);
					serviceViewHolder.tvServicePrice = (TextView) convertView.findViewById(R.id.tv_service_price);
					convertView.setTag(serviceViewHolder);
					break;
	
				case 1:
					hospitalViewHolder = new HospitalViewHolder();
					convertView = mLayoutInflater.inflate(R.layout.hospital_list_layout, null);
					hospitalViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
					hospitalViewHolder.ivHosImage = (ImageView) convertView.findViewById(R.id.iv_hos_image);
					hospitalViewHolder.listStars[0] = (ImageView) convertView.findViewById(R.id.iv_star1);
					hospitalViewHolder.listStars[1] = (ImageView) convertView.findViewById(R.id.iv_star2);
					hospitalViewHolder.listStars[2] = (ImageView) convertView.findViewById(R.id.iv_star3);
					hospitalViewHolder.listStars[3] = (ImageView) convertView.findViewById(R.id.iv_star4);
					hospitalViewHolder.listStars[4] = (ImageView) convertView.findViewById(R.id.iv_star5);
					hospitalViewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
					hospitalViewHolder.tvGoodAt = (TextView) convertView.findViewById(R.id.tv_goodat);
					hospitalViewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
					hospitalViewHolder.tvHosName = (TextView) convertView.findViewById(R.id.tv_hos_name);
					hospitalViewHolder.tvDistanceUnit = (TextView) convertView.findViewById(R.id.tv_distance_unit);
					convertView.setTag(hospitalViewHolder);
					break;
	
				default:
					break;
				}
			}else {
				switch (type) {
				case 0:
					serviceViewHolder = (ServiceViewHolder) convertView.getTag();
					break;
	
				case 1:
					hospitalViewHolder = (HospitalViewHolder) convertView.getTag();
					break;
				}
			}
			switch (type) {
			case 0:
				ServiceModel serInfo = (ServiceModel) infos.get(position);
				if(serInfo.getStrHospitalImage() != null) {
					ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(serInfo.getStrHospitalImage(), 
							ScreenManager.dp2Px(80)), 
							serviceViewHolder.ivServiceImage, 
							ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
				}
				
				int serviceScore = serInfo.getIntScore();
				// Fills the first score stars red and the rest gray: a score of 3 gives three red
				// and two gray, 0 or less gives all gray, and above 5 gives all red.
				for(int i = 0; i < 5; i++) {
					if(i < serviceScore) {
						serviceViewHolder.arrStar[i].setImageResource(R.drawable.redstart);
					}else {
						serviceViewHolder.arrStar[i].setImageResource(R.drawable.graystar);
					}
				}
				serviceViewHolder.tvServiceName.setText(getHtmlText(serInfo.getStrServiceName(), etKeyWordEdit.getText().toString()));
				serviceViewHolder.tvHosName.setText(serInfo.getStrHospitalName());
				serviceViewHolder.tvOrgPrice.setText("" + serInfo.getIntOrgPrice());
				// ORing the flag keeps the paint's other flags, and repeating it on a recycled row
				// changes nothing.
				serviceViewHolder.tvOrgPrice.getPaint().setFlags(serviceViewHolder.tvOrgPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				serviceViewHolder.tvAddress.setText(serInfo.getStrAddress());
				serviceViewHolder.tvServicePrice.setText("" + serInfo.getIntCurrentPrice());
				if(serInfo.isBooIsFirstOne()) {
					serviceViewHolder.tvTitle.setVisibility(View.VISIBLE);
				}else {
					// Set to GONE explicitly because a recycled row may still show the title from
					// a group's first item.
					serviceViewHolder.tvTitle.setVisibility(View.GONE);
				}
				
				break;
			case 1:
				HospitalModel hosInfo = (HospitalModel) infos.get(position);
				ImageLoader.getInstance().displayImage(hosInfo.getStrImageUrl(), 
						hospitalViewHolder.ivHosImage,
						ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
				
				int hospitalScore = hosInfo.getIntHospitalScore();
				for(int i = 0; i < 5; i++) {
					if(i < hospitalScore) {
						hospitalViewHolder.listStars[i].setImageResource(R.drawable.redstart);
					}else {
						hospitalViewHolder.listStars[i].setImageResource(R.drawable.graystar);
					}
				}
				hospitalViewHolder.tvHosName.setText(getHtmlText(hosInfo.getStrHospitalName(), etKeyWordEdit.getText().toString()));
				String strGoodAttest = hosInfo.getStrGoodAt();
				if(strGoodAttest.equals("")) {
					hospitalViewHolder.tvGoodAt.setText("");
				}else {
					// Comma-separated specialties are shown with spaces, so "a,b" becomes "a b ".
					String []goodAt = strGoodAttest.split(",");
					StringBuilder sb = new StringBuilder();
					for(String goodAtt : goodAt) {
						sb.append(goodAtt + " ");
					}
					hospitalViewHolder.tvGoodAt.setText(sb.toString());
				}
				
				hospitalViewHolder.tvAddress.setText(getShortAddress(hosInfo.getStrAddress()));
				// Distances above 5000 blank both the number and the unit; otherwise the value
				// goes through DateHandler.remain2digit and gets the Km label.
				if(hosInfo.getDblDistance() > 5000) {
					hospitalViewHolder.tvDistance.setText("");
					hospitalViewHolder.tvDistanceUnit.setText("");
				}else {
					hospitalViewHolder.tvDistance.setText(DateHandler.remain2digit(hosInfo.getDblDistance()));
					hospitalViewHolder.tvDistanceUnit.setText("Km");
				}
				if(hosInfo.isBooIsFirstOne()) {
					hospitalViewHolder.tvTitle.setVisibility(View.VISIBLE);
				}else {
					hospitalViewHolder.tvTitle.setVisibility(View.GONE);
				}
				
				break;

			default:
				break;
			}
			
			return convertView;
		}
		
		/**
		 * Caches a hospital row's views, with five star slots indexed by star position.
		 */
		private class HospitalViewHolder{
			TextView tvHosName, tvDistance, tvGoodAt, tvAddress, tvDistanceUnit;
			ImageView ivHosImage;
			ImageView []listStars = new ImageView[5];
			TextView tvTitle;
		}
		
		private class ServiceViewHolder{
			ImageView ivServiceImage, arrStar[] =  new ImageView[5];
			TextView tvHosName, tvAddress, tvOrgPrice, tvServiceName, tvServicePrice, tvTitle;
		}
		
	}
	
	/**
	 * Uses the window token of the currently focused view to dismiss the soft keyboard after a
	 * search.
	 */
	private void hideKeyBoard() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(SearchActivity.this.getCurrentFocus().getWindowToken(),2);
		}

}
