/*
 * Builds an auto-rotating image banner inside a caller's LinearLayout: a FrameLayout holds a
 * ViewPager that fills it and, when there are two or more pages, a row of dots along the bottom
 * edge. The constructor creates every page view up front. The inner adapter only attaches and
 * detaches those views. Rotation runs as a loop on the main thread: startScroll queues a delayed
 * message, the handler moves the pager on, and onPageSelected queues the next message, so each
 * page change starts a fresh delay. stopScroll clears the flag and any pending message, which ends
 * the loop.
 */
package com.wellelia.yyc_patient.weight.adBar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellelia.yyc_patient.api.IViewPagerClickListener;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.ScreenManager;

import java.util.ArrayList;

/**
 * 广告栏控制器: 在传入的容器中放入一个图片ViewPager和底部的指示点,
 * 自动轮播, 点击图片时回调图片在列表中的序号。
 * 容器需要有固定的高度(如200dp), ViewPager 填满容器。
 */
public class AdBarController {

    /**
     * This is the only message code the handler acts on, and stopScroll removes pending messages
     * by this code.
     */
    private static final int SCROLL_NEXT = 0;
    private static final int SCROLL_DELAY = 4000; // 轮播间隔(毫秒)

    private ViewPager vpAdBar;
    /**
     * After the constructor this list holds one view per URL, or a single default-image view when
     * the URL list is empty, so it is never empty. The adapter serves these views as pages and
     * never creates its own.
     */
    private ArrayList<ImageView> listImageViews = new ArrayList<ImageView>();
    /**
     * Dots are parallel to listImageViews by index, but the list is filled only when there is more
     * than one page. With one page it stays empty and setDots has nothing to do.
     */
    private ArrayList<View> listDots = new ArrayList<View>();
    private IViewPagerClickListener mClickListener;
    /**
     * Both the handler and onPageSelected check this flag, so a message that was already queued
     * does nothing once stopScroll has run.
     */
    private boolean booIsScrolling = false;

    /**
     * The handler is bound to the main looper, so the ViewPager is always changed on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SCROLL_NEXT && booIsScrolling) {
                // The modulo wraps the last page back to the first. With 3 pages, page 2 goes to
                // (2 + 1) % 3 = 0, and the smooth scroll then runs backwards across the pages.
                vpAdBar.setCurrentItem((vpAdBar.getCurrentItem() + 1) % listImageViews.size(), true);
                // onPageSelected 会安排下一次滚动
            }
        }
    };

    /**
     * @param context         上下文
     * @param llContainer     放置广告栏的容器, 原有内容会被清除
     * @param listImageUrls   图片地址
     * @param intDefaultImage 加载中、加载失败及没有图片时显示的图片
     */
    public AdBarController(Context context, LinearLayout llContainer, ArrayList<String> listImageUrls, int intDefaultImage) {
        // Removing the old views first means a second controller built on the same container
        // replaces the banner instead of stacking a second one.
        llContainer.removeAllViews();
        FrameLayout flAdBar = new FrameLayout(context);
        vpAdBar = new ViewPager(context);
        flAdBar.addView(vpAdBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The placeholder page gets no click listener, so taps on it never reach mClickListener.
        if (listImageUrls.size() == 0) {
            // 没有图片时显示默认图, 不可点击
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(intDefaultImage);
            listImageViews.add(iv);
        }
        for (int i = 0; i < listImageUrls.size(); i++) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(listImageUrls.get(i), iv,
                    ImageOperator.getDisplayImageOptions(intDefaultImage));
            // The index is copied into a final local so each anonymous listener reports its own
            // page position.
            final int intIndex = i;
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onClick(intIndex);
                    }
                }
            });
            listImageViews.add(iv);
        }

        // 多于一张图时显示指示点
        if (listImageViews.size() > 1) {
            LinearLayout llDots = new LinearLayout(context);
            llDots.setOrientation(LinearLayout.HORIZONTAL);
            // Each dot is 6dp square with 3dp of margin on each side, so dots sit 12dp apart,
            // centre to centre.
            int intDotSize = ScreenManager.dp2Px(6);
            for (int i = 0; i < listImageViews.size(); i++) {
                View vDot = new View(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(intDotSize, intDotSize);
                lp.setMargins(intDotSize / 2, 0, intDotSize / 2, 0);
                llDots.addView(vDot, lp);
                listDots.add(vDot);
            }
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            flp.bottomMargin = ScreenManager.dp2Px(8);
            flAdBar.addView(llDots, flp);
            // The ViewPager starts on page 0 without calling onPageSelected, so the first dot has
            // to be lit here.
            setDots(0);
        }

        vpAdBar.setAdapter(new AdBarPagerAdapter());
        vpAdBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Rescheduling here does two jobs: it keeps the automatic loop going after each
                // handler step, and it restarts the full 4-second wait after a manual swipe, so
                // the next automatic move never follows a swipe too closely.
                setDots(position);
                // 手动翻页后重新计时
                if (booIsScrolling) {
                    handler.removeMessages(SCROLL_NEXT);
                    handler.sendEmptyMessageDelayed(SCROLL_NEXT, SCROLL_DELAY);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The bar matches the container, so the container's own fixed height decides how tall the
        // banner is.
        llContainer.addView(flAdBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPagerClickListener(IViewPagerClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    /**
     * 开始自动轮播, 已在轮播时不重复安排
     */
    public void startScroll() {
        // With fewer than two pages there is nothing to rotate. The flag check stops a second call
        // from queuing a second message chain.
        if (booIsScrolling || listImageViews.size() < 2) {
            return;
        }
        booIsScrolling = true;
        handler.sendEmptyMessageDelayed(SCROLL_NEXT, SCROLL_DELAY);
    }

    public void stopScroll() {
        booIsScrolling = false;
        // The flag is cleared as well as the queue, so a message already being handled also does
        // nothing.
        handler.removeMessages(SCROLL_NEXT);
    }

    /**
     * 释放图片: 位图由ImageLoader的缓存管理, 这里只解除ImageView对它们的引用
     */
    public void destoryBitmaps() {
        for (ImageView iv : listImageViews) {
            // Pending loads are cancelled first so that a load finishing later does not put a
            // bitmap back into a view that was just cleared.
            ImageLoader.getInstance().cancelDisplayTask(iv);
            iv.setImageDrawable(null);
        }
    }

    /**
     * 当前页的点为白色, 其余为半透明
     */
    private void setDots(int intPosition) {
        for (int i = 0; i < listDots.size(); i++) {
            // A new drawable is made for each dot on every call, so no two dots share a drawable
            // and each can get its own colour.
            GradientDrawable gdDot = new GradientDrawable();
            gdDot.setShape(GradientDrawable.OVAL);
            gdDot.setColor(i == intPosition ? 0xFFFFFFFF : 0x80FFFFFF);
            listDots.get(i).setBackground(gdDot);
        }
    }

    /**
     * The page count always equals listImageViews.size(), so each position maps to one fixed,
     * prebuilt view.
     */
    private class AdBarPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return listImageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is attached and then returned as the page key. isViewFromObject
            // compares by identity to match it.
            container.addView(listImageViews.get(position));
            return listImageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
