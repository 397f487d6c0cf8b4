/*
 * Shows the pictures passed in the Intent in a ViewPager that loops from the last picture back to
 * the first. When there are several pictures, a copy of the first is added as the final page.
 * Every touch goes to a gesture detector, whose flings queue page changes on the dealUIThread
 * handler. The page listener updates the "n/total" counter and jumps between that copy and page 0.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 图片轮换展示
 * 
 */
public class ImageSwitcherActivity extends BaseActivity {

	// 本地信息
	private ArrayList<String> listPicArray;
	private TextView tvCount;
	/**
	 * Holds the zero-based start index from the Intent; after each page change it holds the
	 * one-based number shown in the counter.
	 */
	private int intCurrentItem = 0;

	// 程序控件及相关初始化
	private ViewPager vpViewPager;
	private AdBarViewPagerAdapter mPagerAdapter;
	/**
	 * With more than one picture this has one more view than there are pictures, and its last view
	 * shows picture 0 again.
	 */
	private ArrayList<ImageView> listImage;

	private GestureDetector mGestureDetector;
	/**
	 * Sent in Message.arg1: JUMP changes page without animation, SCROLL with a smooth scroll.
	 */
	private static final int JUMP = 0;
	private static final int SCROLL = 1;

	// ViewPager 的触摸事件交给手势检测处理
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			// Returning true consumes every event, so the pager never swipes on its own and only
			// the fling handling changes pages.
			return true;
		}
	};

	/**
	 * 手势
	 */
	class MyGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			ImageSwitcherActivity.this.finish();
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A negative horizontal velocity is a leftward fling, which moves to the next page.
			if (velocityX < 0) {// 向左
				if (vpViewPager.getCurrentItem() != listImage.size() - 1) {
					sendMsg(vpViewPager.getCurrentItem() + 1, SCROLL, 0);
				} else {
					// The last page repeats picture 0, so a silent jump to page 0 looks the same;
					// 20 ms later the pager scrolls to page 1.
					sendMsg(0, JUMP, 0);
					sendMsg(1, SCROLL, 20);
				}
			} else {// 向右
				if (vpViewPager.getCurrentItem() != 0) {
					sendMsg(vpViewPager.getCurrentItem() - 1, SCROLL, 0);
				} else {
					// This jumps silently to the trailing copy of picture 0, then scrolls to the
					// last real picture; with 3 pictures it jumps to page 3 and scrolls to page 2.
					sendMsg(listImage.size() - 1, JUMP, 0);
					sendMsg(listImage.size() - 2, SCROLL, 20);
				}
			}

			return false;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_switcher);

		tvCount = (TextView) findViewById(R.id.tv_count);
		// Must run after tvCount is found, because it sets the starting counter text.
		getBundle();

		// 图片数组为空,直接返回
		if (listPicArray == null || listPicArray.size() == 0) {
			return;
		}

		mGestureDetector = new GestureDetector(getApplicationContext(),
				new MyGestureListener());
		vpViewPager = (ViewPager) findViewById(R.id.vp_view_pager);
		vpViewPager.setOnTouchListener(touchListener);
		vpViewPager.setOnPageChangeListener(new PageChangeListener());
		initAdPlayer();
	}

	@Override
	void setTitleView() {

	}

	/**
	 * 获取上页传递进来的Bundle信息
	 */
	private void getBundle() {
		Intent i = this.getIntent();
		listPicArray = i.getStringArrayListExtra("picArray");
		intCurrentItem = i.getIntExtra("current", 0);
		if (listPicArray != null) {
			// The counter is one-based: start index 0 with 5 pictures shows "1/5".
			tvCount.setText((intCurrentItem + 1) + "/" + listPicArray.size());
		}
	}

	/**
	 * 初始化图片轮换控件,多张图片时在末尾追加第一张以便循环
	 */
	private void initAdPlayer() {

		listImage = new ArrayList<ImageView>();
		for (int i = 0; i < listPicArray.size(); i++) {
			ImageView iv = new ImageView(getApplicationContext());
			iv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			ImageLoader.getInstance().displayImage(
					ImageOperator.getOrgImageUrl(listPicArray.get(i)),
					iv,
					ImageOperator
							.getDisplayImageOptions(R.drawable.loading_thumb_rect_big));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			listImage.add(iv);
		}
		if (listPicArray.size() > 1) {
			ImageView iv_last = new ImageView(this);
			iv_last.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			ImageLoader.getInstance().displayImage(
					ImageOperator.getOrgImageUrl(listPicArray.get(0)),
					iv_last,
					ImageOperator
							.getDisplayImageOptions(R.drawable.loading_thumb_rect_big));
			iv_last.setScaleType(ImageView.ScaleType.FIT_CENTER);
			listImage.add(iv_last);
		}

		mPagerAdapter = new AdBarViewPagerAdapter(listImage);
		vpViewPager.setAdapter(mPagerAdapter);
		// The real pictures keep positions 0 to n-1, ahead of the copy, so the start index maps to
		// them directly.
		vpViewPager.setCurrentItem(intCurrentItem);
	}

	protected class PageChangeListener implements ViewPager.OnPageChangeListener {
		private int intPreItem = 1;

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageSelected(int position) {
			// Reaching the copy from any page but 0 schedules a silent jump to page 0. Reaching
			// page 0 from any page but the copy schedules a jump to the copy. Checking the
			// previous page stops each jump from setting off the other.
			if ((position == listImage.size() - 1) && (intPreItem != 0)) {
				sendMsg(0, JUMP, 100);
			} else if ((position == 0)
					&& (intPreItem != listImage.size() - 1)) {
				sendMsg(listImage.size() - 1, JUMP, 100);
			}
			intPreItem = position;
			// The copy at index n counts as picture 1, and any other page i counts as i+1; with 3
			// pictures, page 3 shows "1/3".
			intCurrentItem = (vpViewPager.getCurrentItem() != listPicArray
					.size()) ? vpViewPager.getCurrentItem() + 1 : 1;
			tvCount.setText(intCurrentItem + "/" + listPicArray.size());
		}
	}

	/**
	 * Serves the prebuilt views by position, adding each one when the pager asks for it and
	 * removing it when it is destroyed; each view is its own key object.
	 */
	public class AdBarViewPagerAdapter extends PagerAdapter {
		ArrayList<ImageView> adArray = null;

		public AdBarViewPagerAdapter(ArrayList<ImageView> adArray) {
			this.adArray = adArray;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(adArray.get(position));
		}

		@Override
		public int getCount() {
			return adArray.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(adArray.get(position), 0);
			return adArray.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * The page goes in what and the mode in arg1; the delays make a jump run before its follow-up
	 * scroll.
	 */
	private void sendMsg(int item, int way, int delay) {
		Message msg = new Message();
		msg.arg1 = way;
		msg.what = item;
		dealUIThread.sendMessageDelayed(msg, delay);
	}

	/**
	 * 处理线程
	 */
	private Handler dealUIThread = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.arg1) {
			case JUMP:
				vpViewPager.setCurrentItem(msg.what, false);
				break;
			case SCROLL:
				vpViewPager.setCurrentItem(msg.what, true);
				break;
			}
		}

	};

}
