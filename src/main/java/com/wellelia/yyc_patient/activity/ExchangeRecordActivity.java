/*
 * Shows the user's points exchange records. A loading panel is shown while the request runs, then
 * the list, an empty notice or a failure panel takes its place in the same container.
 * queryScoreRecord asks the points list endpoint for record type 2. parseData turns each entry
 * into a ScoreRecordModel holding the reason, points and creation time, appends it to
 * scoreRecordInfos and posts a message to the handler, which shows the list or the empty notice.
 * The adapter reads the same list and inflates rows with the activity's inflater, so initLayout
 * must run before any row is drawn.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.OnRespondListener;
import com.wellelia.yyc_patient.model.ScoreRecordModel;
import com.wellelia.yyc_patient.requestModel.RequestService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：兑换记录
 */
public class ExchangeRecordActivity extends BaseActivity implements OnRespondListener{
	
	/**
	 * Codes sent to the handler; REQUEST_NOTHING maps to the empty notice.
	 */
	private static final int REQUEST_SUCCESS = 0;
	private static final int REQUEST_FAILED = 1;
	private static final int REQUEST_NOTHING = 2;
	
	private LinearLayout containerLayout;
	private LinearLayout loadingLayout;
	private LinearLayout contentLayout;
	private LinearLayout failedLayout;
	private TextView noRecord;
	private ImageView tooth;
	private ImageView shadow;
	private Animation toothAnimation;
	private Animation shadowAnimation;
	private LayoutInflater layoutInflater;
	
	private RequestService requestService = RequestService.getInstance();
	private ListView listView;
	/**
	 * Filled by parseData and shared with the adapter, which holds this same list object.
	 */
	private ArrayList<ScoreRecordModel> scoreRecordInfos =new ArrayList<ScoreRecordModel>();
	
	/**
	 * Built while the activity is created, so its messages run on the UI thread, where the panels
	 * can be swapped.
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
				noRecords();
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_record);
		
		// initLayout must come before startLoading, which adds loadingLayout to containerLayout.
		setTitleView();
		initLayout();
		startLoading();
		queryScoreRecord();
	}
	
	void setTitleView(){
		((TextView)findViewById(R.id.titleText)).setText(getString(R.string.exchangeRecord));
	}
	/**
	 * 实例化view.
	 */
	private void initLayout(){
		layoutInflater = LayoutInflater.from(this);
		loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);
		contentLayout = (LinearLayout) layoutInflater.inflate(R.layout.exchange_record_content, null);
		// containerLayout comes from the content view set in onCreate; the other panels are
		// inflated with a null parent so they can be swapped into it.
		containerLayout = (LinearLayout) findViewById(R.id.contentLayout);
		failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
		noRecord = (TextView) layoutInflater.inflate(R.layout.loading_null, null);
	}
	
	/**
	 * 启动加载动画
	 */
	private void startLoading(){
		containerLayout.removeAllViews();
		containerLayout.addView(loadingLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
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
		startLoading();
		queryScoreRecord();
	}
	/**
	 * 没有兑换记录
	 */
	public void noRecords(){
		containerLayout.removeAllViews();
		containerLayout.addView(noRecord,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * 使用返回数据加载layout中的组件
	 */
	public void showContent(){
		containerLayout.removeAllViews();
		containerLayout.addView(contentLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The list view is found only because contentLayout was just attached to the activity's
		// view hierarchy.
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(new ScoreDetailListAdapter(scoreRecordInfos));
	}
	
	private void queryScoreRecord(){
		HashMap<String, String> params = new HashMap<String, String>();
		// Record type 2 selects exchange records from the points list endpoint; no other parameter
		// is sent.
		params.put("recordType", "2");//请求兑换记录
		requestService.request(params, "/user/listIntegral", this);
	}
	
	private void parseData(JSONObject data,String serviceKey)
	{
		String status = "";
		
		try {
			status = data.getString("status");
			// The service key is not checked here. Status 1 carries a data array, 1004 means there
			// are no records, and any other value shows the failed panel.
			switch (Integer.parseInt(status)) {
			case 1:
				JSONArray array = data.getJSONArray("data");
				int len = array.length();
				for(int i = 0; i < len; ++i){
					ScoreRecordModel scoreRecordInfo = new ScoreRecordModel();
					// optString and optInt return an empty string and 0 for a missing field, so a
					// partial entry still makes a row.
					scoreRecordInfo.setStrReason(array.getJSONObject(i).optString("changeReason"));
                    scoreRecordInfo.setIntScore(array.getJSONObject(i).optInt("integral"));
                    // The creation time is shown exactly as the server sent it.
                    String mCurrentTime = array.getJSONObject(i).optString("createTime");
    				scoreRecordInfo.setStrTime(mCurrentTime);
    				scoreRecordInfos.add(scoreRecordInfo);
				}
				// Posting to the handler rather than calling showContent directly builds the list
				// panel on the handler's thread.
				handler.sendEmptyMessage(REQUEST_SUCCESS);
				
				break;
			case 1004:
				handler.sendEmptyMessage(REQUEST_NOTHING);
				break;
			default:
				loadFailed();
				break;
			}
		}catch (JSONException e) {
			e.printStackTrace();
			loadFailed();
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
	
	/**
	 * 将UTC时间转化成正常的时间格式
	 */
	public String dateTracslate(String ts){
        String tsStr = "";
        Calendar c ;
        try {
            System.out.println("ts = " + ts);
            String tsReformat = ts.replace("Z"," UTC");
            System.out.println("ts = " + tsReformat);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
            sdf.parse(tsReformat);
            c = sdf.getCalendar();
            tsStr = getString(c);
        }catch(Exception pe) {
            System.out.println("Error offset");
            pe.printStackTrace();
        }
        return tsStr;
    }
	
	/**
	 * Builds year-month-day hour:minute:second with no zero padding; Calendar.MONTH is zero-based,
	 * hence the +1. Example: month index 2, day 5 and time 8:07:09 give year-3-5 8:7:9.
	 */
	public static String getString(Calendar c){
	    StringBuffer result = new StringBuffer();
	    result.append(c.get(Calendar.YEAR)).append("-");
	    result.append(c.get(Calendar.MONTH)+1).append("-");
	    result.append(c.get(Calendar.DATE)).append(" ");
        
	    result.append(c.get(Calendar.HOUR_OF_DAY)).append(":");
	    result.append(c.get(Calendar.MINUTE)).append(":");
	    result.append(c.get(Calendar.SECOND));
	    return result.toString();
	}
	
	class ScoreDetailListAdapter extends BaseAdapter{

		ArrayList<ScoreRecordModel> scoreRecordInfos;
		
		/**
		 * Keeps the caller's list object rather than a copy.
		 */
		public ScoreDetailListAdapter( ArrayList<ScoreRecordModel> scoreRecordInfos) {
			this.scoreRecordInfos = scoreRecordInfos;
		}
		
		@Override
		public int getCount() {
			return scoreRecordInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return scoreRecordInfos.get(position);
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
				// Uses the activity's layoutInflater field, which initLayout sets.
				convertView = layoutInflater.inflate(R.layout.exchange_record_list_layout, null);
				viewHolder.reason = (TextView) convertView.findViewById(R.id.reason);
				viewHolder.score = (TextView) convertView.findViewById(R.id.score);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.reason.setText(scoreRecordInfos.get(position).getStrReason());
			// The "" prefix makes the points value text; setText with a bare int would be read as
			// a resource id.
			viewHolder.score.setText(""+scoreRecordInfos.get(position).getIntScore());
			viewHolder.time.setText(scoreRecordInfos.get(position).getStrTime());
			return convertView;
		}
		
		/**
		 * Caches the row's three text views in the view's tag, so a recycled row skips
		 * findViewById.
		 */
		class ViewHolder{
			
			TextView reason;
			TextView score;
			TextView time;
		}
		
	}
}
