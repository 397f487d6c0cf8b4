/*
 * Shows the detail page of one group-buy service, identified by the "sid" extra. onCreate shows a
 * loading view and posts the sid to "/user/showGrouponInfo". The response reaches parseData
 * through onSuccess, which fills the fields and lists and then posts a message to handler. The
 * handler swaps in the content layout; loadServiceDetail binds views and sets up the submit
 * button, fillData writes values and starts the ad bar, and addComment builds the comment list.
 * Failure shows a retry layout. Scrolling toggles a floating copy of the price bar, and the
 * buttons open order, map, dialer, hospital, comment and image screens.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IViewPagerClickListener;
import com.wellelia.yyc_patient.model.ChildCommentModel;
import com.wellelia.yyc_patient.model.CommentModel;
import com.wellelia.yyc_patient.model.ServiceModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.StringHandler;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.adBar.AdBarController;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团购详情界面
 */
public class GrouponDetailActivity extends BaseActivity implements IRequestRespond, IViewPagerClickListener {
	/**
	 * Message codes posted by parseData and onFailed; handler maps them to showContent and
	 * loadFailed.
	 */
	private final int QUERY_GROUPON_SUCCESS = 0, QUERY_GROUPON_FAILED = 1;

	private LayoutInflater mLayoutInflater;
	/**
	 * rlServiceContainer holds one state view at a time: loading, rlContent or llFailedLayout. The
	 * last two are inflated once and reattached on each switch.
	 */
	private RelativeLayout rlServiceContainer, rlContent;
	private LinearLayout llFailedLayout;
	private ScrollView svScrollView;
	private LinearLayout llServiceInfo, llDoctorInfo, llServiceInfoSp, llCommentLayout;
	private TextView tvGrouponName, tvNowPrice, tvOrgPrice, tvAlreadySold, tvGrouponNameSp, tvNowPriceSp, tvOrgPriceSp,
			tvAlreadySoldSp, tvHosName, tvWorkTime, tvAddress, tvPhoneNumber, tvServiceContent, tvRules, tvValidTime,
			tvDocName, tvDocDes, tvCommentNull, tvCommentCount;
	private Button btnSubmit;
	private ImageView ivDocImage;

	private RequestService mRequestService = RequestService.getInstance();
	/**
	 * intLastY is rewritten on every run of scrollRunnable, which compares against it to tell when
	 * scrolling has stopped. intCommentNum comes from the server's "commentNum" field and is shown
	 * in the title, independent of how many comments are rendered.
	 */
	private int intLastY = 0, intCommentNum = 0; // 滚动条距离顶部的距离,评论数目
	/**
	 * Both lists are appended by parseData and read only by addComment; a child is attached to the
	 * parent whose comment ID equals its parent ID, not by list position.
	 */
	private ArrayList<CommentModel> listParentComment = new ArrayList<CommentModel>(); // 父评论列表
	private ArrayList<ChildCommentModel> listChildComment = new ArrayList<ChildCommentModel>(); // 子评论列表
	/**
	 * Holds the raw filenames from "filenames"; fillData turns them into cropped URLs for the ad
	 * bar, while ad clicks pass these raw names on.
	 */
	private ArrayList<String> listAdPic = new ArrayList<String>(); // 广告图片

	private int intServiceId, intHospitalId = 0, intMaxNumber = 0, intCompleteOffsetNum = 0, intCompleteNumber = 0,
			intOrgPrice = 0, intNowPrice = 0, intPrePayment = 0, intCanUseCoupon = 0, intScore = 0, intOrderNum = 0; // sid,hid,最大人数,售出偏移量,真实售出,原价,现价,预支付价格,是否可用优惠,星级,订单数目

	private int intDoctorId, intCategory; // 医生ID，科目分类信息

	private String strStartTime = "", strEndTime = "", strStartRestTime = "", strEndRestTime = ""; // 开始、结束时间，休息开始、结束时间

	private String strGrouponName = "", strHospitalName = "", strWorkTime = "", strAddress = "", strPhoneNumber = "",
			strDescription = "", strBookingTips = ""; // 服务名称，医院名称，工作时间，地址,联系电话,服务描述，预定提示
	private String strDoctorName = "", strDoctorImageUrl = "", strDoctorDescription = ""; // 医生名称，医生头像链接地址，医生描述
	private final static int FLAG_AVAILABLE = 0, FLAG_TIME_PASSED = 1, FLAG_FULL = 2; // 开放购买,时间已结束，已满员
	/**
	 * Set by parseData before the success message is sent and read by loadServiceDetail to
	 * configure the submit button; it stays FLAG_AVAILABLE until a response is parsed.
	 */
	private int intGrouponFlag = 0;

	// 经纬度
	private double dblLatitude, dblLongitude;

	/**
	 * Created only in fillData after a successful load, which is why every lifecycle method
	 * null-checks it.
	 */
	private AdBarController mAdBarController;

	/**
	 * The steps run in order: the sid is read before sendInfoToServer builds the request, and
	 * initLayout must run before startLoading uses rlServiceContainer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupon_detail);
		setTitleView();
		getServiceID();
		initLayout();
		startLoading();
		sendInfoToServer();
	}

	@Override
	public void setTitleView() {
		((TextView) findViewById(R.id.tv_title)).setText("团购详情");
	}

	/**
	 * 获取服务ID
	 */
	private void getServiceID() {
		Intent intent = getIntent();
		// Falls back to 0 when the extra is missing, and that 0 is still sent to the server as
		// "0".
		intServiceId = intent.getIntExtra("sid", 0);
	}

	/**
	 * 初始化布局控件
	 */
	public void initLayout() {
		// Both layouts are inflated with a null parent, so each addView supplies MATCH_PARENT
		// sizes itself; retries reuse these same view objects.
		mLayoutInflater = LayoutInflater.from(this);
		rlServiceContainer = (RelativeLayout) findViewById(R.id.ll_content_layout);
		rlContent = (RelativeLayout) mLayoutInflater.inflate(R.layout.groupon_detail_content, null);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
	}

	/**
	 * 开始加载动画
	 */
	private void startLoading() {
		// Clearing first keeps exactly one state view in the container.
		rlServiceContainer.removeAllViews();
		rlServiceContainer.addView(ViewLoader.getLoadingView(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * 显示内容
	 */
	private void showContent() {
		// rlContent is attached before loadServiceDetail runs, so its activity-level findViewById
		// calls (doctor block, scroll view, comment views, submit button) can reach views inside
		// the content layout; fillData and addComment rely on the views bound there.
		rlServiceContainer.removeAllViews();
		rlServiceContainer.addView(rlContent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		loadServiceDetail();
		fillData();
		addComment();
	}

	/**
	 * 加载服务详情
	 */
	private void loadServiceDetail() {
		// The main bar and the floating bar reuse the same child IDs, so each lookup is scoped to
		// its own LinearLayout to keep the two copies apart.
		LinearLayout linearLayout = (LinearLayout) rlContent.findViewById(R.id.ll_service_info);
		tvGrouponName = (TextView) linearLayout.findViewById(R.id.tv_service_name);
		tvNowPrice = (TextView) linearLayout.findViewById(R.id.tv_now_price);
		tvOrgPrice = (TextView) linearLayout.findViewById(R.id.tv_org_price);
		// Strike-through is added to the paint's existing flags.
		tvOrgPrice.getPaint().setFlags(tvOrgPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		tvAlreadySold = (TextView) linearLayout.findViewById(R.id.tv_already_sold);

		LinearLayout linearLayoutSp = (LinearLayout) rlContent.findViewById(R.id.ll_service_suspend);
		tvGrouponNameSp = (TextView) linearLayoutSp.findViewById(R.id.tv_service_name);
		tvNowPriceSp = (TextView) linearLayoutSp.findViewById(R.id.tv_now_price);
		tvOrgPriceSp = (TextView) linearLayoutSp.findViewById(R.id.tv_org_price);
		tvOrgPriceSp.getPaint().setFlags(tvOrgPriceSp.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		tvAlreadySoldSp = (TextView) linearLayoutSp.findViewById(R.id.tv_already_sold);

		tvHosName = (TextView) rlContent.findViewById(R.id.tv_hos_name);
		tvWorkTime = (TextView) rlContent.findViewById(R.id.tv_work_time);
		tvAddress = (TextView) rlContent.findViewById(R.id.tv_address);
		tvPhoneNumber = (TextView) rlContent.findViewById(R.id.tv_phone_number);
		tvServiceContent = (TextView) rlContent.findViewById(R.id.tv_service_content);
		tvRules = (TextView) rlContent.findViewById(R.id.tv_rules);
		tvValidTime = (TextView) rlContent.findViewById(R.id.tv_valid_time);

		llDoctorInfo = (LinearLayout) findViewById(R.id.ll_doctor_info); // 医生信息
		tvDocName = (TextView) rlContent.findViewById(R.id.tv_doctor_name);
		tvDocDes = (TextView) rlContent.findViewById(R.id.tv_doctor_description);
		ivDocImage = (ImageView) rlContent.findViewById(R.id.iv_doc_photo);

		llServiceInfo = (LinearLayout) rlContent.findViewById(R.id.ll_service_info);
		llServiceInfoSp = (LinearLayout) rlContent.findViewById(R.id.ll_service_suspend);
		// The floating copy starts hidden; only scrollRunnable makes it visible.
		llServiceInfoSp.setVisibility(View.GONE);
		svScrollView = (ScrollView) findViewById(R.id.sv_content_layout);
		// The touch listener only starts scrollRunnable; the ScrollView still handles the scroll
		// itself.
		svScrollView.setOnTouchListener(touchListener);

		llCommentLayout = (LinearLayout) rlContent.findViewById(R.id.ll_comment_layout);
		tvCommentNull = (TextView) findViewById(R.id.tv_comment_null);
		tvCommentCount = (TextView) findViewById(R.id.tv_comment_count);

		// 底部按钮
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		// Only FLAG_AVAILABLE attaches a click listener that starts grouponOrder; the full and
		// expired cases just restyle and relabel the button.
		switch (intGrouponFlag) {
			case FLAG_AVAILABLE:
				btnSubmit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						grouponOrder();
					}

				});
				break;
			case FLAG_TIME_PASSED:
				btnSubmit.setBackgroundResource(R.drawable.button_disabled);
				btnSubmit.setText("已结束");
				break;
			case FLAG_FULL:
				btnSubmit.setBackgroundResource(R.drawable.button_disabled);
				btnSubmit.setText("名额已满");
				break;
			default:
				break;
		}
	}

	/**
	 * 加载失败，显示失败布局
	 */
	private void loadFailed() {
		rlServiceContainer.removeAllViews();
		rlServiceContainer.addView(llFailedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * 再次加载
	 * 
	 * @param view
	 */
	public void loadingAgain(View view) {
		// Retry runs the same two steps as onCreate: show the loading view, then request again.
		startLoading();
		sendInfoToServer();
	}

	/**
	 * 初始化广告条
	 */
	private void initAdBar(ArrayList<String> listAdImage) {
		// The placeholder drawable is passed with the URL list, and scrolling starts at once;
		// onPause and onResume stop and restart it.
		mAdBarController = new AdBarController(this, (LinearLayout) findViewById(R.id.ll_groupon_detail_ad_bar),
				listAdImage, R.drawable.loading_banner_hospital);
		mAdBarController.setViewPagerClickListener(this);
		mAdBarController.startScroll();
	}

	/**
	 * 填充数据到相应的控件中
	 */
	private void fillData() {
		// Each ad filename becomes a crop URL sized to the full screen width by 200dp.
		ArrayList<String> listAdFullUrl = new ArrayList<String>();
		for (String filename : listAdPic) {
			listAdFullUrl.add(ImageOperator.getRectCropImageUrl(filename, ScreenManager.getScreenWidth(),
					ScreenManager.dp2Px(200)));
		}
		initAdBar(listAdFullUrl);

		tvGrouponName.setText(strGrouponName);
		tvNowPrice.setText(intNowPrice + ""); // 现价
		tvOrgPrice.setText(intOrgPrice + ""); // 原价
		// The shown count adds the server's offset to the real completed count, e.g. completedNum
		// 7 and appointNum 30 show "已售 37"; the floating bar shows the same sum.
		tvAlreadySold.setText("已售 " + (intCompleteNumber + intCompleteOffsetNum));
		tvGrouponNameSp.setText(strGrouponName);
		tvNowPriceSp.setText(intNowPrice + ""); // 现价
		tvOrgPriceSp.setText(intOrgPrice + ""); // 原价
		tvAlreadySoldSp.setText("已售 " + (intCompleteNumber + intCompleteOffsetNum));
		tvHosName.setText(strHospitalName);
		// '#' is removed only from the displayed text; strAddress keeps it for locationHos.
		tvAddress.setText(strAddress.replace("#", ""));
		tvPhoneNumber.setText(strPhoneNumber);
		tvWorkTime.setText(strWorkTime);
		tvServiceContent.setText(strDescription);
		// Only the first ten characters of each converted start and end time are shown, joined by
		// "至".
		tvValidTime.setText(strStartTime.substring(0, 10) + "至" + strEndTime.substring(0, 10));
		tvRules.setText(strBookingTips); // 使用规则

		// 医生信息
		if (!strDoctorName.equals("")) { // 存在指定医生
			tvDocName.setText(strDoctorName);
			tvDocDes.setText(strDoctorDescription);
			// The literal text "null" is treated like an empty URL, since optString can return it
			// for a JSON null value.
			if (strDoctorImageUrl.equals("null") || strDoctorImageUrl.equals("")) { // 用户未上传图片
				ivDocImage.setImageResource(R.drawable.default_doctor_image);
			} else {
				ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(strDoctorImageUrl, ScreenManager.dp2Px(100)), ivDocImage,
						ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
			}
		} else
			llDoctorInfo.setVisibility(View.GONE);

	}

	/**
	 * 加入评价
	 */
	private void addComment() {
		// Shows the server-side comment count, not the size of listParentComment.
		tvCommentCount.setText("评价" + "(" + intCommentNum + ")");

		// Tapping the comment title opens the full comment list for this service ID with flag 0.
		rlContent.findViewById(R.id.rl_comment_title).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(); // 传递服务的ID到评论界面
				intent.putExtra("intId", intServiceId);
				intent.putExtra("flag", 0);
				PageJumpingManager.jumpAnyWay(GrouponDetailActivity.this, CommentListActivity.class, intent);
			}
		});

		// With no parent comments, only the empty-state text is shown and nothing is added to
		// llCommentLayout.
		if (listParentComment.size() == 0) {
			tvCommentNull.setVisibility(View.VISIBLE);
		} else {
			// Each parent comment gets its own inflated item, filled in and appended to
			// llCommentLayout followed by a divider.
			for (final CommentModel comment : listParentComment) {
				// 加载评论的view
				final RelativeLayout relativeLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.comment_item_layout,
						null);
				final ImageView userImage = (ImageView) relativeLayout.findViewById(R.id.iv_user_image); // 用户头像
				final TextView userName = (TextView) relativeLayout.findViewById(R.id.tv_username), // 用户名
						commentDate = (TextView) relativeLayout.findViewById(R.id.tv_comment_date); // 日期

				LinearLayout commentButton = (LinearLayout) relativeLayout.findViewById(R.id.ll_comment); // 回复按钮
				commentButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("cid", comment.getIntCommentId());
						PageJumpingManager.jumpAnyWay(GrouponDetailActivity.this, CommentDetailActivity.class, intent);
					}
				});

				LinearLayout childCommentLayout = (LinearLayout) relativeLayout.findViewById(R.id.ll_child_comment_layout);
				TextView commentContent = (TextView) relativeLayout.findViewById(R.id.tv_comment_content); // 评论内容
				final GridLayout gridLayout = (GridLayout) relativeLayout.findViewById(R.id.gl_image_layout);
				ImageView[] stars = new ImageView[5]; // 星级布局
				stars[0] = (ImageView) relativeLayout.findViewById(R.id.iv_star1);
				stars[1] = (ImageView) relativeLayout.findViewById(R.id.iv_star2);
				stars[2] = (ImageView) relativeLayout.findViewById(R.id.iv_star3);
				stars[3] = (ImageView) relativeLayout.findViewById(R.id.iv_star4);
				stars[4] = (ImageView) relativeLayout.findViewById(R.id.iv_star5);

				String userImageUrl = comment.getStrHeadImgUrl(); // 评论人头像

				if (userImageUrl.equals(""))
					userImage.setImageResource(R.drawable.mine_pic_default);
				else
					ImageLoader.getInstance().displayImage(
							ImageOperator.getCircleCropImageUrl(userImageUrl, ScreenManager.dp2Px(50)), userImage,
							ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));

				// Masks the name already processed in parseData: two characters keep the first,
				// e.g. "AB" becomes "A*"; longer names keep the first and last with one '*' per
				// inner character, e.g. "ABCD" becomes "A**D"; one character or empty stays as is.
				String name = comment.getStrCommentPeople(), tempName = "";
				if (name.length() == 2) {
					tempName = name.substring(0, 1) + "*";
				} else if (name.length() > 2) {
					tempName = name.substring(0, 1);
					for (int i = 0; i < name.length() - 2; i++) {
						tempName += "*";
					}

					tempName += name.substring(name.length() - 1, name.length());
				} else
					tempName = name;

				userName.setText(tempName); // 设置用户名
				commentDate.setText(comment.getStrCommentDate()); // 评论的时间
				commentContent.setText(comment.getStrCommentContent()); // 评论内容
				gridLayout.removeAllViews();

				// Exactly four images are laid out two per row as a 2×2 square; any other count
				// uses three columns.
				if (comment.getListFilenames().size() == 4) {
					gridLayout.setColumnCount(2);
				} else {
					gridLayout.setColumnCount(3);
				}

				// 添加评论中的图片
				addImageIntoContainer(comment.getListFilenames(), gridLayout);

				// The first score stars are red and the rest gray, e.g. score 3 lights stars 0 to
				// 2 and grays 3 and 4; a score of 0 or below is all gray, and 5 or more is all
				// red.
				int score = comment.getIntScore();
				for (int i = 0; i < 5; i++) { // 评论中的星级
					if (i < score)
						stars[i].setImageResource(R.drawable.redstart);
					else
						stars[i].setImageResource(R.drawable.graystar);
				}

				// Scans every child comment for each parent, adding those whose parent ID matches
				// this comment's ID, in list order.
				for (ChildCommentModel childComment : listChildComment) {
					if (childComment.getIntParentCid() == comment.getIntCommentId()) { // 添加这条父评论对应的子评论
						final RelativeLayout childLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.comment_child_item_layout,
								null);
						TextView textView = (TextView) childLayout.findViewById(R.id.tv_content);

						String commentPeople = childComment.getStrCommentPeople();
						String replyPeople = childComment.getStrReplyPeopleName();
						String content = childComment.getStrCommentContent(); // 用HTML标签编辑起来

						textView.setText(getHtmlText(commentPeople, replyPeople, content, childComment.getIntReplyUid()));
						textView.setPadding(0, ScreenManager.dp2Px(4), 0, ScreenManager.dp2Px(4));
						childCommentLayout.addView(childLayout);
					}
				}

				// Tapping anywhere on the item opens the same comment detail screen as the reply
				// button.
				relativeLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("cid", comment.getIntCommentId());
						PageJumpingManager.jumpAnyWay(GrouponDetailActivity.this, CommentDetailActivity.class, intent);
					}
				});

				llCommentLayout.addView(relativeLayout); // 加入到List中
				// A divider follows every item, including the last one.
				addDividerLine(llCommentLayout);
			}

			llCommentLayout.invalidate();
		}
	}

	/**
	 * 增加分割线
	 * 
	 * @param layout
	 *            父布局
	 */
	private void addDividerLine(LinearLayout layout) {
		View view = new View(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		layoutParams.setMargins(0, ScreenManager.dp2Px(5), 0, ScreenManager.dp2Px(5));
		view.setBackgroundColor(getResources().getColor(R.color.gray_line));
		layout.addView(view, layoutParams);
	}

	/**
	 * 对回复内容进行HTML编辑
	 * 
	 * @param strInfo
	 *            信息内容
	 * @return String
	 */
	private String changeStringColor(String strInfo) {
		StringBuilder builder = new StringBuilder();
		// Wraps the text in a bold, coloured font tag; callers HTML-encode names before passing
		// them in, so the text cannot break the tag.
		builder.append("<font color=#009d91><b>").append(strInfo).append("</b></font>");

		return builder.toString();
	}

	/**
	 * 获取HTML编辑后的文字
	 * 
	 * @param commentPeople
	 * @param replyPeople
	 * @param content
	 * @param replyUid
	 * @return Spanned
	 */
	private Spanned getHtmlText(String commentPeople, String replyPeople, String content, int replyUid) {
		String strAnswer = "回复";

		// replyUid 0 renders "name：content"; any other value renders "name回复reply：content", with
		// both names coloured. Every user string is htmlEncoded first, so characters like '<' show
		// as text instead of becoming markup.
		if (replyUid == 0) // 回复uid为0，对父评论进行回复
			return Html.fromHtml(changeStringColor(TextUtils.htmlEncode(commentPeople)) + "：" + TextUtils.htmlEncode(content));
		else
			return Html.fromHtml(changeStringColor(TextUtils.htmlEncode(commentPeople)) + strAnswer + changeStringColor(TextUtils.htmlEncode(replyPeople)) + "：" + TextUtils.htmlEncode(content));
	}

	/**
	 * 向图片容器中加入图片
	 * 
	 * @param listPath
	 *            List<String>
	 * @param imageContainer
	 *            GridLayout
	 */
	public void addImageIntoContainer(final ArrayList<String> listPath, GridLayout imageContainer) {
		// Each image gets its own click listener that opens the viewer at its index; count is a
		// final copy of i so the listener can capture it.
		if (listPath.size() != 0) {
			for (int i = 0; i < listPath.size(); i++) {
				final int count = i;
				int margin = 15, padding = 2;

				// The application context is used, so the image views are not tied to this
				// activity as their context.
				ImageView imageView = new ImageView(getApplicationContext());
				imageView.setPadding(padding, padding, padding, padding);
				imageView.setBackgroundResource(R.drawable.pic_bg);
				// The width is a third of what remains after 95dp plus three 15 pixel gaps, e.g. a
				// 1080 pixel screen with dp2Px(95) returning 285 gives (1080 - 330) / 3 = 250
				// pixels.
				int picWidth = (ScreenManager.getScreenWidth() - (ScreenManager.dp2Px(95) + 15 * 3)) / 3;
				ImageLoader.getInstance().displayImage(ImageOperator.getRectZoomImageUrl(listPath.get(i), picWidth, picWidth), imageView,
						ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(); // 图片点击事件
						intent.putExtra("picArray", listPath);
						intent.putExtra("current", count);
						PageJumpingManager.jumpAnyWay(GrouponDetailActivity.this, ImageSwitcherActivity.class, intent);
					}

				});
				imageView.setScaleType(ScaleType.FIT_CENTER);
				imageContainer.addView(imageView);

				// GridLayout assigns its own LayoutParams during addView, so they are read back
				// only after the view is added.
				GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) imageView.getLayoutParams();
				layoutParams.width = picWidth;
				layoutParams.height = picWidth;
				// Only the top and right margins are set, which spaces images from the row above
				// and from the next column.
				layoutParams.setMargins(0, margin, margin, 0);
				imageView.setLayoutParams(layoutParams);

				imageContainer.invalidate();
			}
		}
	}

	/**
	 * 滑动时启动滚动任务，控制悬浮的服务信息栏
	 */
	View.OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every move event posts another run, so several polling chains can be active during
			// one drag; returning false lets the ScrollView still receive the touch.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				handler.post(scrollRunnable);
			}
			return false;
		}
	};

	/**
	 * 滚动任务，不断获取svScrollView距离顶部的位置，直到滚动停止
	 */
	Runnable scrollRunnable = new Runnable() {

		@Override
		public void run() {
			// The floating bar appears once the scroll offset passes the top of the main service
			// bar, and hides again when scrolled back above it.
			if (svScrollView.getScrollY() > llServiceInfo.getY()) {
				llServiceInfoSp.setVisibility(View.VISIBLE);
			} else {
				llServiceInfoSp.setVisibility(View.GONE);
			}

			// The task re-posts itself every 20 ms while the offset keeps changing, so fling
			// scrolling after the finger lifts is still tracked; two equal readings in a row end
			// the chain.
			if (svScrollView.getScrollY() != intLastY) {
				handler.postDelayed(scrollRunnable, 20);
			}

			// Stored after the comparison so the next run compares against this reading.
			intLastY = svScrollView.getScrollY();
		}
	};

	@Override
	public void onPause() {
		super.onPause();

		// Ad scrolling is paused while the activity is not in the foreground.
		if (mAdBarController != null)
			mAdBarController.stopScroll();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Scrolling is resumed only if a load has already created the ad bar.
		if (mAdBarController != null)
			mAdBarController.startScroll();
	}

	/**
	 * 拨打电话
	 */
	public void dialing(View view) {
		// Dials the text shown in the view, which fillData set to strPhoneNumber.
		PageJumpingManager.jumpToDialing(this, tvPhoneNumber.getText().toString());
	}

	/**
	 * 定位医院
	 * 
	 * @param view
	 *            View
	 */
	public void locationHos(View view) {
		// An empty address does nothing. Otherwise, e.g. "ABCDEF" sends city "ABC" and address
		// "DEF", along with the hospital name and coordinates.
		if (!strAddress.equals("")) { // 先判断地址是否为空
			Intent intent = new Intent();
			// The first three characters are taken as the city and the rest as the street address,
			// so an address shorter than three characters is passed as the city alone.
			int intCityEnd = Math.min(3, strAddress.length());
			intent.putExtra("city", strAddress.subSequence(0, intCityEnd));
			intent.putExtra("address", strAddress.subSequence(intCityEnd, strAddress.length())); // 前3位为城市，其余为地址
			intent.putExtra("strHospitalName", strHospitalName);
			intent.putExtra("dblLongitude", dblLongitude);
			intent.putExtra("dblLatitude", dblLatitude);
			PageJumpingManager.jumpAnyWay(this, MapActivity.class, intent);
		}
	}

	/**
	 * 团购订购操作
	 */
	private void grouponOrder() {
		Intent intent = new Intent();
		intent.putExtra("price", intNowPrice); // 现价
		intent.putExtra("name", tvGrouponName.getText().toString());
		intent.putExtra("hid", intHospitalId);
		intent.putExtra("sid", intServiceId);
		intent.putExtra("hName", tvHosName.getText().toString());
		// Turns the numeric "isCoupon" value into a boolean by comparing it with
		// ServiceModel.CAN_USE_COUPON.
		intent.putExtra("canUseCoupon", intCanUseCoupon == ServiceModel.CAN_USE_COUPON ? true : false);
		intent.putExtra("prepayment", intPrePayment); // 定金
		intent.putExtra("startTime", strStartTime);
		intent.putExtra("startRestTime", strStartRestTime);
		intent.putExtra("endRestTime", strEndRestTime);
		intent.putExtra("endTime", strEndTime);
		intent.putExtra("category", intCategory);
		intent.putExtra("type", 1);
		// Unlike the other navigation here, this goes through jumpByJudgeLoginState and not
		// jumpAnyWay.
		PageJumpingManager.jumpByJudgeLoginState(this, SubmitOrderActivity.class, intent);
	}

	/**
	 * 向服务器发送请求
	 */
	private void sendInfoToServer() {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		// The only parameter is the service ID as a string; the reply comes back through onSuccess
		// or onFailed.
		paramsMap.put("sid", intServiceId + "");
		mRequestService.request(paramsMap, "/user/showGrouponInfo", this);
	}

	/**
	 * 解析数据
	 * 
	 * @param json
	 */
	private void parseData(JSONObject json, String requestUrl) {
		if (requestUrl.equals("/user/showGrouponInfo")) {
			try {
				// Only status 1 is treated as success; any other value posts the failure message.
				int intResult = Integer.parseInt(json.getString("status"));
				switch (intResult) {
					case 1: // 正常响应
						JSONObject jobData = json.optJSONObject("data");
						// Missing numeric fields become 0 through optInt, so a missing "hid"
						// leaves intHospitalId 0, which hosDetailInfo treats as unavailable.
						intHospitalId = jobData.optInt("hid");
						intNowPrice = jobData.optInt("price");
						intOrgPrice = jobData.optInt("originalPrice");
						intPrePayment = jobData.optInt("prepayment");
						intCanUseCoupon = jobData.optInt("isCoupon"); // 是否可用给优惠券
						intCategory = jobData.optInt("category");
						intScore = jobData.optInt("star");
						intMaxNumber = jobData.optInt("maxNum");
						intCompleteOffsetNum = jobData.optInt("appointNum"); // 完成数目偏移量
						intCompleteNumber = jobData.optInt("completedNum"); // 真实完成数目
						intOrderNum = jobData.optInt("orderNum"); // 订单数目
						intCommentNum = jobData.optInt("commentNum");
						intDoctorId = jobData.optInt("mdid");
						// org.json's optDouble yields NaN for a missing coordinate, and that NaN
						// is passed on to the map screen unchanged.
						dblLatitude = jobData.optDouble("latitude"); // 纬度
						dblLongitude = jobData.optDouble("longitude"); // 经度
						strGrouponName = jobData.optString("title");
						strStartTime = DateHandler.UTC2Local(jobData.optString("beginTime"), false);
						strEndTime = DateHandler.UTC2Local(jobData.optString("endTime"), false);
						strStartRestTime = DateHandler.UTC2Local(jobData.optString("beginclosed_time"), false);
						strEndRestTime = DateHandler.UTC2Local(jobData.optString("endclosed_time"), false);
						strHospitalName = jobData.optString("name");
						strWorkTime = jobData.optString("worktime");
						strAddress = jobData.optString("address");
						strPhoneNumber = jobData.optString("tel");
						strDescription = jobData.optString("description");
						strBookingTips = jobData.optString("bookingTips");

						// 设置服务状态标志
						if ((intMaxNumber - intCompleteNumber) <= 0) {
							intGrouponFlag = FLAG_FULL;
						} else if (DateHandler.isTimePast(strEndTime, "yyyy-MM-dd")) {
							intGrouponFlag = FLAG_TIME_PASSED;
						} else {
							intGrouponFlag = FLAG_AVAILABLE;
						}

						// 获取医生信息
						JSONObject jobDoctorInfo = jobData.optJSONObject("doctorInfo"); // 医生信息
						// The doctor name drives whether fillData shows the doctor block at all.
						strDoctorName = jobDoctorInfo.optString("name"); // 医生姓名
						strDoctorDescription = jobDoctorInfo.optString("description"); // 医生描述
						strDoctorImageUrl = jobDoctorInfo.optString("filename"); // 医生头像地址

						// 获取广告链接信息
						String strAdPic = jobData.optString("filenames");
						// String.split on an empty string returns one empty element, which the
						// loop below skips.
						String[] adPicArray = strAdPic.split(",");

						// Blank pieces are skipped, so "a.jpg,,b.jpg" yields two ad images.
						for (String strFilename : adPicArray) {
							if (!strFilename.equals(""))
								listAdPic.add(strFilename);
						}

						// 解析获取父评论的json数据
						JSONArray jayParentComment = jobData.optJSONArray("commentList");
						// A missing "commentList" gives a null array, and the loop condition then
						// runs zero times.
						for (int i = 0; jayParentComment != null && i < jayParentComment.length(); i++) {
							CommentModel comment = new CommentModel();
							comment.setStrCommentContent(jayParentComment.getJSONObject(i).optString("content")); // 评论内容
							String userName = jayParentComment.getJSONObject(i).optString("name");
							userName = StringHandler.getHideName(userName); // 对用户名称隐藏处理
							comment.setStrCommentPeople(userName); // 评论人
							comment.setIntScore(jayParentComment.getJSONObject(i).optInt("star")); // 评论星级
							comment.setBooIsExpand(false);
							comment.setIntCommentId(jayParentComment.getJSONObject(i).optInt("cid")); // 评论ID
							comment.setStrCommentDate(DateHandler.UTC2Local(jayParentComment.getJSONObject(i).optString("createTime"), false));
							String userImage = jayParentComment.getJSONObject(i).optString("headImg");
							// The head image is set only when non-empty; otherwise the model's own
							// default is left unchanged.
							if (userImage != null && !userImage.equals("")) {
								comment.setStrHeadImgUrl(userImage);
							}

							String filenames = jayParentComment.getJSONObject(i).optString("filenames");
							// The comment's image list is skipped when the field is empty or the
							// text "null"; otherwise every comma-separated piece is added,
							// including blank ones.
							if (filenames != null && !filenames.equals("") && !filenames.equals("null")) {
								String[] images = filenames.split(",");
								for (String filename : images) {
									comment.getListFilenames().add(filename);
								}
							}

							listParentComment.add(comment);
						}

						// 获取子评论的数据
						JSONArray jayChildComment = jobData.optJSONArray("commentChildList");
						// Child comments are stored flat; addComment groups them under parents by
						// parent ID.
						for (int i = 0; jayChildComment != null && i < jayChildComment.length(); i++) {
							ChildCommentModel childComment = new ChildCommentModel();
							childComment.setStrCommentContent(jayChildComment.getJSONObject(i).optString("content")); // 回复评论内容

							// 对用户名称隐藏处理
							String replyName = jayChildComment.getJSONObject(i).optString("replyName");
							replyName = StringHandler.getHideName(replyName);
							String commentPeople = jayChildComment.getJSONObject(i).optString("name");
							commentPeople = StringHandler.getHideName(commentPeople);
							childComment.setStrReplyPeopleName(replyName); // 被评论人
							childComment.setStrCommentPeople(commentPeople); // 评论人
							childComment.setIntReplyUid(jayChildComment.getJSONObject(i).optInt("replyUid"));
							childComment.setIntParentCid(jayChildComment.getJSONObject(i).optInt("parentCid"));
							childComment.setIntCommentUid(jayChildComment.getJSONObject(i).optInt("uid"));

							listChildComment.add(childComment);
						}

						// The success message is sent only after every field and list is filled,
						// because showContent reads them all.
						handler.sendEmptyMessage(QUERY_GROUPON_SUCCESS);
						break;
					default:
						handler.sendEmptyMessage(QUERY_GROUPON_FAILED);
						break;

				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(QUERY_GROUPON_FAILED);
			}
		} else {
			// A response for any other URL is treated as a failure of this screen's load.
			handler.sendEmptyMessage(QUERY_GROUPON_FAILED);
		}
	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		// Every response, whatever its URL, goes through parseData, which checks the URL itself.
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		// Failures of other URLs are ignored here.
		if (requestUrl.equals("/user/showGrouponInfo"))
			handler.sendEmptyMessage(QUERY_GROUPON_FAILED);
	}

	/**
	 * 处理接收的信息
	 */
	private Handler handler = new Handler() {
		// The handler is created with the activity, so its messages run on the looper of that
		// thread; this lets parseData post from whichever thread the callbacks use while the view
		// swaps run on the activity's thread.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case QUERY_GROUPON_SUCCESS:
					showContent(); // 获取服务数据成功
					break;
				case QUERY_GROUPON_FAILED:
					loadFailed(); // 服务数据获取失败
					break;
			}
		};
	};

	/**
	 * 当广告图片被点击
	 */
	@Override
	public void onClick(int item) {
		// Passes the raw ad filenames and the tapped index, while the ad bar itself was given the
		// cropped URLs.
		Intent intent = new Intent();
		intent.putExtra("picArray", listAdPic);
		intent.putExtra("current", item);

		PageJumpingManager.jumpAnyWay(this, ImageSwitcherActivity.class, intent);
	}

	/**
	 * 医院详细信息
	 * 
	 * @param view
	 *            View
	 */
	public void hosDetailInfo(View view) {
		// A hospital ID of 0, whether from a missing field or no load yet, shows a toast instead
		// of navigating.
		if (intHospitalId != 0) {
			Intent intent = new Intent();
			intent.putExtra("intHid", intHospitalId);
			PageJumpingManager.jumpAnyWay(this, HospitalDetailActivity.class, intent);
		} else {
			toastInfo("未获取到医院详情信息");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the running flag that onStart sets, so TaskManager reports this screen as running
		// only between onStart and onDestroy.
		TaskManager.getInstance().setGrouponDetailActivityRunning(false);

		if (mAdBarController != null) {
			mAdBarController.stopScroll();
			// Scrolling is stopped before the ad bar's bitmaps are released.
			mAdBarController.destoryBitmaps();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Marks this screen as running in TaskManager on every start; onDestroy clears the flag.
		TaskManager.getInstance().setGrouponDetailActivityRunning(true);
	}
}
