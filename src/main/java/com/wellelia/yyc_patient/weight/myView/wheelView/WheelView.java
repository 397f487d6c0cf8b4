/*
 * A wheel picker that keeps one current index and a pixel offset for the content, then draws the
 * current item in the centre with neighbours above and below. Touch moves and Scroller frames both
 * go through doScroll, which adds to the offset and changes the current item each time the offset
 * passes half a row. When a drag ends, a fast release starts a fling, and otherwise justify
 * animates the remaining offset back to zero. When a fling ends, the runnable calls justify. Every
 * change of index goes through changeCurrentItem, which tells the listeners and then reads the
 * current item from the adapter last.
 */
package com.wellelia.yyc_patient.weight.myView.wheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.wellelia.yyc_patient.api.IWheelChangedListener;

import java.util.ArrayList;

/**
 * 滚轮选择控件: 中间一行是当前项, 上下显示相邻项; 手指拖动或快速滑动切换当前项,
 * 松手后对齐到最近的一项。当前项改变时回调 IWheelChangedListener。
 * 注意: WheelAdapter.getValues() 返回最后一次 getItem 的值, 所以每次都最后取当前项。
 */
public class WheelView extends View {

    /**
     * The length, in milliseconds, of the snap-back animation that brings the offset to zero.
     */
    private static final int JUSTIFY_DURATION = 200; // 对齐动画时长(毫秒)

    private WheelAdapter adapter;
    private int intCurrentItem = 0;
    private int intVisibleItems = 5;
    private boolean booIsCyclic = false;
    private ArrayList<IWheelChangedListener> listChangedListeners = new ArrayList<IWheelChangedListener>();

    /**
     * This offset stays within about half a row of zero, because doScroll swaps items whenever it
     * goes past that point.
     */
    private float fltScrollOffset = 0; // 内容相对于当前项的偏移(像素), 向下为正
    private float fltLastTouchY;
    /**
     * The Scroller position used on the previous frame. Frames pass only the difference from it to
     * doScroll.
     */
    private int intLastScrollerY;
    /**
     * Tells scrollRunnable whether a finished Scroller was the snap-back, which ends the motion,
     * or a fling, which still needs a snap-back.
     */
    private boolean booJustifying = false;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int intMinFlingVelocity;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fltTextSize;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        intMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        fltTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17,
                getResources().getDisplayMetrics());
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Any running fling or snap-back is stopped so it cannot move the new data by a stale
        // offset.
        mScroller.forceFinished(true);
        fltScrollOffset = 0;
        invalidate();
    }

    public void addOnWheelChangeListener(IWheelChangedListener listener) {
        listChangedListeners.add(listener);
    }

    /**
     * 设置当前项, 改变时通知监听器。超出范围时: 循环模式下取模, 否则忽略
     */
    public void setCurrentItem(int index) {
        // Stopping the Scroller and clearing the offset first means the item lands exactly in the
        // centre, with no animation finishing on top of it.
        mScroller.forceFinished(true);
        fltScrollOffset = 0;
        changeCurrentItem(index);
    }

    public void setVisibleItems(int intCount) {
        intVisibleItems = intCount;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean booIsCyclic) {
        this.booIsCyclic = booIsCyclic;
        invalidate();
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getItemHeight() {
        if (getHeight() > 0) {
            // Each row is an equal share of the view's height. A 340px view with 5 visible items
            // has 68px rows. Before layout, the height is estimated as two text sizes.
            return getHeight() / intVisibleItems;
        }
        return (int) (fltTextSize * 2);
    }

    private void changeCurrentItem(int index) {
        int intCount = getItemsCount();
        if (intCount == 0) {
            return;
        }
        if (index < 0 || index >= intCount) {
            if (!booIsCyclic) {
                return;
            }
            // Normalises negative values too. With 12 items, -1 becomes (-1 % 12 + 12) % 12 = 11,
            // and 12 becomes 0.
            index = (index % intCount + intCount) % intCount;
        }
        if (index != intCurrentItem) {
            int intOld = intCurrentItem;
            intCurrentItem = index;
            // The loop runs over a copy of the list, so a listener that adds another listener
            // during the callback does not break the iteration.
            for (IWheelChangedListener listener : new ArrayList<IWheelChangedListener>(listChangedListeners)) {
                listener.onChanged(this, intOld, intCurrentItem);
            }
        }
        // This runs even when the index is unchanged, so the adapter's last-read item always ends
        // up being the current one.
        adapter.getItem(intCurrentItem);
        invalidate();
    }

    /**
     * 内容移动 fltDy 像素, 移过半行就换到相邻项
     */
    private void doScroll(float fltDy) {
        int intCount = getItemsCount();
        if (intCount == 0) {
            return;
        }
        int intItemHeight = getItemHeight();
        fltScrollOffset += fltDy;
        // With 40px rows, an offset that reaches +25 is past the 20px midpoint. It drops to -15
        // and the previous item becomes current. A large step can loop several times.
        while (fltScrollOffset > intItemHeight / 2f && (booIsCyclic || intCurrentItem > 0)) {
            fltScrollOffset -= intItemHeight;
            changeCurrentItem(intCurrentItem - 1);
        }
        while (fltScrollOffset < -intItemHeight / 2f && (booIsCyclic || intCurrentItem < intCount - 1)) {
            fltScrollOffset += intItemHeight;
            changeCurrentItem(intCurrentItem + 1);
        }
        // 不循环时到了两端不能再拉
        if (!booIsCyclic && ((intCurrentItem == 0 && fltScrollOffset > 0)
                || (intCurrentItem >= intCount - 1 && fltScrollOffset < 0))) {
            // At a non-cyclic end, the drag stops at zero offset, and any fling is stopped too,
            // which sends scrollRunnable on to justify.
            fltScrollOffset = 0;
            mScroller.forceFinished(true);
        }
        invalidate();
    }

    /**
     * 对齐到当前项
     */
    private void justify() {
        // An offset under half a pixel is simply cleared, and no animation is started.
        if (Math.round(fltScrollOffset) == 0) {
            fltScrollOffset = 0;
            booJustifying = false;
            invalidate();
            return;
        }
        booJustifying = true;
        intLastScrollerY = 0;
        // The Scroller runs from 0 to minus the offset. For an offset of -15, it moves 15px down
        // over 200ms, and each frame passes its change to doScroll.
        mScroller.startScroll(0, 0, 0, Math.round(-fltScrollOffset), JUSTIFY_DURATION);
        // Removing the callback first stops two copies of the runnable from sharing one Scroller.
        removeCallbacks(scrollRunnable);
        postOnAnimation(scrollRunnable);
    }

    /**
     * 滑动和对齐动画: 每帧按Scroller的位置移动内容
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns false once the Scroller has already been stopped, so a
            // runnable left over from an interrupted motion does nothing.
            if (!mScroller.computeScrollOffset()) {
                return;
            }
            int intY = mScroller.getCurrY();
            doScroll(intY - intLastScrollerY);
            intLastScrollerY = intY;
            if (!mScroller.isFinished()) {
                postOnAnimation(this);
            } else if (booJustifying) {
                // The snap-back can stop a fraction of a pixel short because of rounding, so the
                // offset is set to exactly zero here.
                fltScrollOffset = 0;
                booJustifying = false;
                invalidate();
            } else {
                // The fling has ended, or doScroll stopped it at an end, so now snap to the
                // nearest item.
                justify();
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is still consumed when there are no items, so the parent does not receive a
        // gesture that started here.
        if (getItemsCount() == 0) {
            return true;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                // A new touch stops any fling or snap-back in progress, and the finger takes over
                // from wherever the content was.
                booJustifying = false;
                fltLastTouchY = event.getY();
                if (getParent() != null) {
                    // Asking the parent not to intercept keeps a scrolling parent from taking over
                    // vertical drags on the wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                doScroll(event.getY() - fltLastTouchY);
                fltLastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 1000 gives the velocity in pixels per second, the same unit as the system
                // minimum fling velocity it is compared with.
                mVelocityTracker.computeCurrentVelocity(1000);
                int intVelocityY = (int) mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (Math.abs(intVelocityY) > intMinFlingVelocity) {
                    booJustifying = false;
                    intLastScrollerY = 0;
                    // The ±1000000 limits leave the fling effectively unbounded. Ends are handled
                    // by the clamp in doScroll, not by the Scroller.
                    mScroller.fling(0, 0, 0, intVelocityY, 0, 0, -1000000, 1000000);
                    removeCallbacks(scrollRunnable);
                    postOnAnimation(scrollRunnable);
                } else {
                    justify();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is six text sizes wide and two text sizes per visible row tall. At a
        // 34px text size with 5 rows, that is 204 × 340px, unless the parent's constraints decide
        // otherwise.
        int intDefaultWidth = (int) (fltTextSize * 6);
        int intDefaultHeight = (int) (fltTextSize * 2) * intVisibleItems;
        setMeasuredDimension(resolveSize(intDefaultWidth, widthMeasureSpec),
                resolveSize(intDefaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getItemsCount() == 0) {
            return;
        }
        int intItemHeight = getItemHeight();
        float fltCenterY = getHeight() / 2f;
        // 选中区域的上下两条线
        mPaint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawLine(0, fltCenterY - intItemHeight / 2f, getWidth(), fltCenterY - intItemHeight / 2f, mPaint);
        canvas.drawLine(0, fltCenterY + intItemHeight / 2f, getWidth(), fltCenterY + intItemHeight / 2f, mPaint);

        // One extra row is drawn beyond the visible half on each side, so items coming in from the
        // edge already show during a scroll. With 5 visible items, k runs from -3 to 3.
        int intHalf = intVisibleItems / 2 + 1;
        for (int k = -intHalf; k <= intHalf; k++) {
            if (k != 0) {
                drawItem(canvas, k, fltCenterY, intItemHeight);
            }
        }
        // 当前项最后画(最后一次 getItem)
        drawItem(canvas, 0, fltCenterY, intItemHeight);
    }

    private void drawItem(Canvas canvas, int k, float fltCenterY, int intItemHeight) {
        int intCount = getItemsCount();
        // In non-cyclic mode, the index can fall below 0 or past the end. It is passed to the
        // adapter as it is, and a null item draws nothing.
        int index = intCurrentItem + k;
        if (booIsCyclic) {
            index = (index % intCount + intCount) % intCount;
        }
        String strItem = adapter.getItem(index);
        if (strItem == null) {
            return;
        }
        mPaint.setColor(Color.parseColor(k == 0 ? "#222222" : "#999999"));
        mPaint.setTextSize(fltTextSize);
        // 文字太长时缩小到一行放得下
        float fltTextWidth = mPaint.measureText(strItem);
        if (fltTextWidth > getWidth() && fltTextWidth > 0) {
            // Text wider than the view is scaled down to fit. A 250px label in a 200px view is
            // drawn at 0.8 of the normal size.
            mPaint.setTextSize(fltTextSize * getWidth() / fltTextWidth);
        }
        // Each neighbour sits k whole rows from the centre, and all rows shift together by the
        // current offset.
        float fltY = fltCenterY + k * intItemHeight + fltScrollOffset;
        canvas.drawText(strItem, getWidth() / 2f, fltY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
