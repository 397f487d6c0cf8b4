/*
 * Shows a paged list of comments for one service or hospital, with star ratings, photos and nested
 * replies. The category and id from the launching intent form the query for each page request.
 * Each reply is parsed into staging lists and turned into a message to the handler, which merges
 * the data into the displayed list on the thread that created it. That message also swaps the
 * content area between the loading, list, empty and failed views. A pull-down refresh reloads from
 * page 0, and loading more asks for the next page. Tapping a row opens its detail screen, and
 * tapping a photo opens a viewer over every photo loaded so far.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IPullRefresh;
import com.wellelia.yyc_patient.api.IRefreshListViewItemClick;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.ChildCommentModel;
import com.wellelia.yyc_patient.model.CommentModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.StringHandler;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListActivity extends BaseActivity implements IRequestRespond, IPullRefresh, IRefreshListViewItemClick {

	private LayoutInflater mLayoutInflater;
	private RefreshListView rlvListView;
	private CommonsListAdapter mCommonsListAdapter;
	private LinearLayout llNoDataLayout;
	
	/**
	 * These five codes serve both as the mode remembered for the current request and as the
	 * handler message that mode produces, so a reply is routed back to the right merge step.
	 */
	private final int FIRST_REQUEST = 0;
	private final int REFRESH = 1;
	private final int LOAD_MORE = 2;
	private final int QUERY_COMMENT_NULL = 3;
	private final int QUERY_COMMENT_FAILED = 4;
	
	private LinearLayout llFailedLayout;
	private LinearLayout llContentLayout;
	/**
	 * Backs the adapter, which is built on this same list in showList, so merging into it and
	 * notifying the adapter updates the screen.
	 */
	private ArrayList<CommentModel> listComments = new ArrayList<CommentModel>();
	/**
	 * Staging list that parseData fills from one reply; the handler moves its contents into
	 * listComments and then empties it.
	 */
	private ArrayList<CommentModel> listCommentsTemp = new ArrayList<CommentModel>();
	
	/**
	 * Replies for every loaded comment in one flat list; each row picks out its own replies by
	 * parent id while drawing.
	 */
	private ArrayList<ChildCommentModel> listChildComments = new ArrayList<ChildCommentModel>();
	private RequestService mRequestService = RequestService.getInstance();

	/**
	 * Zero-based page index sent with each request; intLimit is both the page size asked for and
	 * the threshold for deciding whether more pages exist.
	 */
	private int intPage = 0;
	private int intLimit = 8;
	/**
	 * Values a caller may put in the "flag" extra to choose which kind of id "intId" holds.
	 */
	public static final int QUERY_SERVICE_COMMENT = 0;
	public static final int QUERY_HOSPITAL_COMMENT = 1;

	/**
	 * Mode of the request in flight, read by parseData to choose which message to send.
	 */
	private int requestFlag = FIRST_REQUEST;
	private int intQueryId = 0;
	private String strQueryCategory = "";
	/**
	 * 图册图片地址数组
	 */
	private ArrayList<String> listImageArray = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_list);

		setTitleView();
		getBundle();
		initLayout();
		firstRequest();
		startLoading();
	}

	@Override
	public void setTitleView() {
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText("评论列表");
	}

	private void getBundle() {
		Intent intent = getIntent();
		// A missing flag defaults to -1, so only an explicit QUERY_SERVICE_COMMENT queries by
		// "serviceId"; every other value, including none, queries by "hid".
		int flag = intent.getIntExtra("flag", -1);
		intQueryId = intent.getIntExtra("intId", 0);
		if (flag == QUERY_SERVICE_COMMENT) {
			strQueryCategory = "serviceId";
		} else {
			strQueryCategory = "hid";		}
	}

	public void initLayout() {
		mLayoutInflater = LayoutInflater.from(this);
		// The list, failed and empty views are inflated once here and reused, so each state switch
		// only moves them in and out of the content container.
		rlvListView = (RefreshListView) mLayoutInflater.inflate(R.layout.comment_list_content, null);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		llNoDataLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.comment_list_null, null);
	}

	private void judgeHasMoreData() {
		// A short page means the end was reached: with a limit of 8, a page of 5 marks no more
		// data, while a full page of 8 allows another load. An empty load-more result, from status
		// 1004, also lands here with size 0 and stops paging.
		if (listCommentsTemp.size() < intLimit) {
			rlvListView.noMoreData();
			rlvListView.setHasMoreData(false);
		} else {
			rlvListView.setHasMoreData(true);
		}
	}

	// 显示加载中视图
	private void startLoading() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(ViewLoader.getLoadingView(this), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	// 开始加载列表
	public void showList() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(rlvListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Each successful first request installs a new adapter over listComments, so a retry or
		// first load starts from a fresh adapter.
		rlvListView = (RefreshListView) llContentLayout.findViewById(R.id.rlv_listview);
		// 设置下拉刷新
		rlvListView.setOnRefreshListener(this);
		rlvListView.setCallback(this);
		mCommonsListAdapter = new CommonsListAdapter(listComments);
		rlvListView.setAdapter(mCommonsListAdapter);
	}

	// 加载失败
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The retry button reruns the whole first request, which resets the page and the photo
		// gallery.
		llFailedLayout.findViewById(R.id.btn_loadagain).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingAgain();
			}
		});
	}
	
	// 没有数据
	private void noData () {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llNoDataLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private void firstRequest() {
		startLoading();
		// The gallery is cleared together with resetting to page 0, because parseData appends the
		// photos of each page it reads; keeping old entries would duplicate them.
		listImageArray.clear();
		setPage(0);
		queryComment(FIRST_REQUEST);
		queryCommentPic();
	}

	// 重新请求数据
	public void loadingAgain() {
		firstRequest();
	}

	/**
	 * Created on the activity's main thread, so every list change and view swap below runs there,
	 * whichever thread delivered the network reply.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case FIRST_REQUEST:
				// First load and refresh replace the shown list, while load-more appends. Each
				// path then re-checks for more pages using the staged size before clearing it.
				listComments.clear();
				listComments.addAll(listCommentsTemp);
				showList();
				judgeHasMoreData();
				listCommentsTemp.clear();
				break;
			case REFRESH:
				listComments.clear();
				listComments.addAll(listCommentsTemp);
				updateList();
				judgeHasMoreData();
				listCommentsTemp.clear();
				break;
			case LOAD_MORE:
				for (int i = 0; i < listCommentsTemp.size(); i++) {
					listComments.add(listCommentsTemp.get(i));
				}
				updateList();
				judgeHasMoreData();
				listCommentsTemp.clear();
				break;
			case QUERY_COMMENT_FAILED:
				listCommentsTemp.clear();
				loadFailed();
				break;
			// The empty view is shown only when a first load or refresh gets status 1004; a 1004
			// during load-more goes through LOAD_MORE instead.
			case QUERY_COMMENT_NULL:
				noData();
				break;
			default:
				break;
			}
		}
	};

	private void updateList() {
		// Hiding both the header and the footer ends whichever pull gesture, refresh or load-more,
		// started this request.
		mCommonsListAdapter.notifyDataSetChanged();
		rlvListView.hideFooterView();
		rlvListView.hideHeaderView();
	}
	
	/**
	 * 查询评论的接口
	 */
	private void queryComment(int flag) {
		// Remembered before sending so that parseData can turn the reply into the matching handler
		// message.
		requestFlag = flag;
		HashMap<String, String> map = new HashMap<String, String>();
		// The key is "serviceId" or "hid" as chosen in getBundle; type is always sent as "1".
		map.put(strQueryCategory, intQueryId + "");
		map.put("type", "1");
		map.put("limit", intLimit + "");
		map.put("page", intPage + "");
		mRequestService.request(map, "/user/showCommentlist", this);
	}

	/**
	 * 查询评论图片接口
	 */
	private void queryCommentPic() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(strQueryCategory, intQueryId + "");
		mRequestService.request(hashMap, "/user/showCommentPicList", this);
	}
	
	private void parseData (JSONObject response, String requestUrl) {
		// Only the comment-list reply is handled. The picture-list reply is not read, so the
		// gallery is built from each comment's "filenames" field instead.
		if (requestUrl.equals("/user/showCommentlist")) {
			try {
				// Status 1 carries data, 1004 means nothing found, and any other status or a JSON
				// error is treated as a failed load.
				int statusCode = Integer.parseInt(response.getString("status"));
				switch (statusCode) {
				case 1:
					JSONArray jsonArray = response.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						CommentModel comment = new CommentModel();
						comment.setStrCommentContent(jsonArray.getJSONObject(i).optString("content"));
						String userName = jsonArray.getJSONObject(i).optString("name");//用户名
						// Names are masked before storage, so the adapter works only with the
						// already hidden form.
						String strHideName = StringHandler.getHideName(userName);//将用户名隐藏起来
						comment.setStrCommentPeople(strHideName);
						comment.setIntScore(jsonArray.getJSONObject(i).optInt("star") );
						comment.setBooIsExpand(false);// 默认为不展开
						comment.setIntCommentId(jsonArray.getJSONObject(i).optInt("cid"));
						
						String strCreateTime = jsonArray.getJSONObject(i).optString("createTime");
						// The server time is converted to local time once here, and rows show the
						// stored string unchanged.
						String strLocalDate = DateHandler.UTC2Local(strCreateTime, false);
						comment.setStrCommentDate(strLocalDate);
						
						String strHeadImageUrl = jsonArray.getJSONObject(i).optString("headImg");
						
						// An empty headImg leaves the model's own value in place, and the adapter
						// shows the default avatar when it reads an empty string.
						if (strHeadImageUrl != null && !strHeadImageUrl.equals("")) {
							comment.setStrHeadImgUrl(strHeadImageUrl);
						}
						
						String strFileNames = jsonArray.getJSONObject(i).optString("filenames");
						
						// The literal text "null" is also treated as no photos. Otherwise a value
						// such as "a.jpg,b.jpg" splits into two URLs, each added both to this
						// comment and, in page order, to the shared gallery.
						if (strFileNames != null && !strFileNames.equals("") && !strFileNames.equals("null")) {
							String[] strImageArray = strFileNames.split(",");
							for (String strImageUrl : strImageArray) {
								// 添加到图册中
								listImageArray.add(strImageUrl);
								// 添加到评论数据中
								comment.getListFilenames().add(strImageUrl);
							}
						}
						
						listCommentsTemp.add(comment);
					}
					JSONArray jsonCommentArray = response.getJSONArray("childData");
					
					// Load-more keeps the replies of earlier pages because those comments stay on
					// screen; first load and refresh start the reply list over.
					if (requestFlag != LOAD_MORE)
						// 清空子评论列表
						listChildComments.clear();
					
					
					for (int j = 0; j < jsonCommentArray.length(); j++) {
						ChildCommentModel childComtnetModel = new ChildCommentModel();
						childComtnetModel.setStrCommentContent(jsonCommentArray.getJSONObject(j).optString("content"));
						
						String strReplyPeople = jsonCommentArray.getJSONObject(j).optString("replyName");
						String strCommentPeople = jsonCommentArray.getJSONObject(j).optString("name");
				
						// 将接口返回的用户名隐藏起来
						strReplyPeople = StringHandler.getHideName(strReplyPeople);
						strCommentPeople = StringHandler.getHideName(strCommentPeople);
						
						childComtnetModel.setStrReplyPeopleName(strReplyPeople);
						childComtnetModel.setStrCommentPeople(strCommentPeople);
						childComtnetModel.setIntReplyUid(jsonCommentArray.getJSONObject(j).optInt("replyUid"));
						childComtnetModel.setIntParentCid(jsonCommentArray.getJSONObject(j).optInt("parentCid"));
						childComtnetModel.setIntCommentUid(jsonCommentArray.getJSONObject(j).optInt("uid"));
						listChildComments.add(childComtnetModel);
					}
					
				
					
					// Sent only after both arrays are parsed, so the handler sees the staged
					// comments and replies of this page together.
					handler.sendEmptyMessage(requestFlag);
					break;
				case 1004:
					// During load-more an empty page is not an error. The LOAD_MORE path appends
					// nothing and then stops further paging, because the staged size of 0 is below
					// the limit.
					if (requestFlag == LOAD_MORE) {
						handler.sendEmptyMessage(requestFlag);
					} else {
						handler.sendEmptyMessage(QUERY_COMMENT_NULL);
					}
					
					break;
				default:
					handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
					break;
				}
			} catch (JSONException e) {
				handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
			}
		}
	}
	
	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData (response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		// A failed picture-list request is ignored; only the comment list decides whether the
		// failed view appears.
		if (requestUrl.equals("/user/showCommentlist")) {
			handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
		}
	}
	
	@Override
	public void onRefreshListItemClick(int pos) {
		
		Intent intent = new Intent();
		// The clicked position is shifted down by one to index the comments, so position 1 opens
		// the first comment.
		intent.putExtra("cid", listComments.get(pos - 1).getIntCommentId());
		PageJumpingManager.jumpAnyWay(this, CommentDetailActivity.class, intent);
	}

	@Override
	public void onDownPullRefresh() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// All the work is done in onPreExecute, which runs on the UI thread. The
				// background step does nothing.
				listImageArray.clear();
				setPage(0);
				queryComment(REFRESH);
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

	@Override
	public void onLoadingMore() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Advances the page before querying, so each load-more asks for the page after the
				// last one requested.
				setPage(intPage + 1);
				queryComment(LOAD_MORE);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

	public void setLimit(int intLimit) {
		this.intLimit = intLimit;
	}

	public void setPage(int intPage) {
		this.intPage = intPage;
	}
	
	// 改变文本颜色
	private String changeStringColor (String strContent) {
		// Wraps a name in a bold font tag with a fixed teal colour, so it stands out from the
		// reply text after Html.fromHtml.
		strContent = "<font color=#009d91><b>" + strContent + "</b></font>";
		return strContent;
	}
	
	// 转义文本中的HTML字符
	private String escapeHtml (String strText) {
		// Encoding names and content before they are placed inside markup keeps characters such as
		// < or & in user text from being read as HTML tags.
		return strText == null ? null : TextUtils.htmlEncode(strText);
	}
	
	// 添加分割线
	private void addDividerLine(LinearLayout linearLayout) {
		View divider = new View(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		layoutParams.setMargins(0, ScreenManager.dp2Px(5), 0, ScreenManager.dp2Px(5));
		divider.setBackgroundColor(getResources().getColor(R.color.gray_line));
		linearLayout.addView(divider, layoutParams);
	}
	
	// 将数据转换为htmldata
	private Spanned getHtmlText (String strCommentPeople, String strReplyPeople, String strContent, int intReplyUid) {
		Spanned sp = null;
		String strReply = "回复";
		strCommentPeople = escapeHtml(strCommentPeople);
		strReplyPeople = escapeHtml(strReplyPeople);
		strContent = escapeHtml(strContent);
		// A reply uid of 0 means a plain reply, shown as "Name：content"; otherwise it is shown as
		// "Name回复Target：content", with both names coloured.
		if (intReplyUid == 0) {
			sp = Html.fromHtml(changeStringColor(strCommentPeople) + "：" + strContent);
		} else {
			sp = Html.fromHtml(changeStringColor(strCommentPeople) + strReply + changeStringColor(strReplyPeople) + "：" + strContent);
		}
		return sp;
	}

	/*---------- 评论界面的Adapter ----------*/
	class CommonsListAdapter extends BaseAdapter {

		private ArrayList<CommentModel> commons;
		private LayoutInflater layoutInflater;

		public CommonsListAdapter(ArrayList<CommentModel> commons) {
			this.commons = commons;
			layoutInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return commons.size();
		}

		public Object getItem(int position) {
			return commons.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView ivUserImage;
			TextView tvUserName;
			ImageView[] ivArrStars = new ImageView[5];
			TextView tvCommentDate;
			LinearLayout llComment;
			TextView tvCommentContent;
			GridLayout glGridLayout;
			LinearLayout llChildCommentLayout;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// Rows are recycled through the ViewHolder tag, so every field below is set again on
			// each call, and the image grid and reply container are emptied before being refilled.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = layoutInflater.inflate(R.layout.comment_item_layout, null);

				viewHolder.ivUserImage = (ImageView) convertView
						.findViewById(R.id.iv_user_image);
				viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
				viewHolder.tvCommentDate = (TextView) convertView.findViewById(R.id.tv_comment_date);
				viewHolder.llComment = (LinearLayout) convertView.findViewById(R.id.ll_comment);
				viewHolder.tvCommentContent = (TextView) convertView.findViewById(R.id.tv_comment_content);
				viewHolder.glGridLayout = (GridLayout) convertView.findViewById(R.id.gl_image_layout);
				viewHolder.llChildCommentLayout = (LinearLayout) convertView.findViewById(R.id.ll_child_comment_layout);
				
				viewHolder.ivArrStars[0] = (ImageView) convertView.findViewById(R.id.iv_star1);
				viewHolder.ivArrStars[1] = (ImageView) convertView.findViewById(R.id.iv_star2);
				viewHolder.ivArrStars[2] = (ImageView) convertView.findViewById(R.id.iv_star3);
				viewHolder.ivArrStars[3] = (ImageView) convertView.findViewById(R.id.iv_star4);
				viewHolder.ivArrStars[4] = (ImageView) convertView.findViewById(R.id.iv_star5);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// 加载用户的头像
			String strHeadImageUrl = commons.get(position).getStrHeadImgUrl();
			
			if (strHeadImageUrl.equals("")) {
				viewHolder.ivUserImage.setImageResource(R.drawable.mine_pic_default);
			} else {
				String strCircleImageUrl = ImageOperator.getCircleCropImageUrl(strHeadImageUrl, ScreenManager.dp2Px(50));
				ImageLoader.getInstance().displayImage(strCircleImageUrl, viewHolder.ivUserImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
			}
			
			// 加载评论人名
			String userName = commons.get(position).getStrCommentPeople();
			String strHideName = "";
			// Masks the name a second time: two characters keep the first and add "*", longer
			// names keep the first and last with one "*" per middle character ("ABCDE" becomes
			// "A***E"), and names of 0 or 1 characters are shown unchanged.
			if (userName.length() == 2) {
				strHideName = userName.substring(0, 1) + "*";
			} else if (userName.length() > 2) {
				strHideName = userName.substring(0, 1);
				int intCount = userName.length() - 2;
				for (int i = 0; i < intCount; i++) {
					strHideName += "*";
				}
				strHideName += userName.substring(userName.length() - 1, userName.length());
			} else {
				strHideName = userName;
			}
			viewHolder.tvUserName.setText(strHideName);
			
			// 加载评论时间
			viewHolder.tvCommentDate.setText(commons.get(position).getStrCommentDate());
			// 加载评论内容
			viewHolder.tvCommentContent.setText(commons.get(position).getStrCommentContent());
			
			// 动态加载评论图片
			viewHolder.glGridLayout.removeAllViews();
			// Four photos use 2 columns to form a 2×2 block, and any other count uses 3 columns.
			// listComments here is the same list the adapter holds.
			if (listComments.get(position).getListFilenames().size() == 4) {
				viewHolder.glGridLayout.setColumnCount(2);
			} else {
				viewHolder.glGridLayout.setColumnCount(3);			
			}
			addImageIntoContainer(listComments.get(position).getListFilenames(), viewHolder.glGridLayout);
			
			// 体验满意度
			int intScoreCount = commons.get(position).getIntScore();
			// Every star is set on each call because the row may be recycled. A score of 3 shows
			// three red stars and two grey ones, and any score of 5 or more shows all red.
			for (int i = 0; i < 5; i++) {
				if (i < intScoreCount) {
					viewHolder.ivArrStars[i].setImageResource(R.drawable.redstart);
				} else {
					viewHolder.ivArrStars[i].setImageResource(R.drawable.graystar);
				}
			}
			
			viewHolder.llChildCommentLayout.removeAllViews();
			// Scans all loaded replies and adds those whose parent id equals this comment's id, so
			// the cost grows with the total reply count for each row drawn.
			Iterator<ChildCommentModel> iterator = listChildComments.iterator();
			while (iterator.hasNext()) {
				ChildCommentModel childCommentModel = iterator.next();
				if (childCommentModel.getIntParentCid() == commons.get(position).getIntCommentId()) {
					RelativeLayout childCommentLayout = (RelativeLayout) layoutInflater.inflate(R.layout.comment_child_item_layout, null);
					TextView tvChildContent = (TextView) childCommentLayout.findViewById(R.id.tv_content);
					// 加载子评论内容
					String strCommentPeople = childCommentModel.getStrCommentPeople();
					String strReplyPeople = childCommentModel.getStrReplyPeopleName();
					String strContent = childCommentModel.getStrCommentContent();
					
					tvChildContent.setText(getHtmlText(strCommentPeople, strReplyPeople, strContent, childCommentModel.getIntReplyUid()));
					tvChildContent.setPadding(0, ScreenManager.dp2Px(4), 0, ScreenManager.dp2Px(4));
					viewHolder.llChildCommentLayout.addView(childCommentLayout);
				}
			}
			
			return convertView;
			
		}
		
		/**
		 * 添加图片至容器中
		 * @param imageContainer
		 */
		public void addImageIntoContainer (final ArrayList<String> imageUrls, GridLayout imageContainer) {
			// The three-across size is used for every count, including the 2-column case for four
			// photos.
			if (imageUrls.size() != 0) {
				final int intMarginRight = 15;// 右边距
				final int padding = 2;
				for (int i = 0; i < imageUrls.size(); i++) {
					final int count = i;
					ImageView imageView = new ImageView(getApplicationContext());
					imageView.setPadding(padding, padding, padding, padding);
					imageView.setBackgroundResource(R.drawable.pic_bg);
					// Width per photo is the screen width minus a 95dp allowance and three 15px
					// margins, divided by 3. With a width of 1080 and dp2Px(95) returning 285,
					// this gives (1080 − 330) / 3 = 250 pixels square.
					int intImageWidth = (ScreenManager.getScreenWidth() - (ScreenManager.dp2Px(95) + 3 * intMarginRight)) / 3;
					ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(imageUrls.get(i), intImageWidth),
							imageView, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("picArray", listImageArray);
							// The viewer receives the whole gallery plus this photo's index in it.
							// indexOf returns the first match, so if a URL appears twice the
							// viewer opens at its earlier position.
							intent.putExtra("current", listImageArray.indexOf(imageUrls.get(count)));
							PageJumpingManager.jumpAnyWay(CommentListActivity.this, ImageSwitcherActivity.class, intent);
						}
					});
					
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageContainer.addView(imageView);
					// The layout params are read only after addView, because adding the view to
					// the GridLayout is what gives it GridLayout.LayoutParams for this cast.
					GridLayout.LayoutParams lp = (GridLayout.LayoutParams) imageView.getLayoutParams();
					lp.width = intImageWidth;
					lp.height = intImageWidth;
					// Gives each photo a 15px top margin and a 15px right margin, matching the
					// margins counted in the width above.
					lp.setMargins(0, intMarginRight, intMarginRight, 0);
					imageView.setLayoutParams(lp);
					imageContainer.invalidate();
				}
			}
		}
	}
}
