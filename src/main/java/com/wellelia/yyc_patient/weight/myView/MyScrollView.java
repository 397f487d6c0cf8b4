/*
 * Turns a horizontal scroll view, whose single child must be a LinearLayout, into a pager that
 * snaps to one child at a time. onMeasure gives every inner child the same width and stores each
 * child's snap offset in arrIndex. intCurrentIndex marks the child currently snapped to. On finger
 * lift, a fast fling steps one child in its direction; otherwise adjustPosition picks the current
 * or a neighbouring offset from how far the drag went. Both paths queue a MOVE message whose
 * handler smooth-scrolls to that offset.
 */
package com.wellelia.yyc_patient.weight.myView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.wellelia.yyc_patient.util.ScreenManager;

import java.util.ArrayList;

public class MyScrollView extends HorizontalScrollView {

    private Handler handler;
    GestureDetector mGestureDetector;
    private final int MOVE = 0;

    private int intChildLength = 0;
    private int intPadding = 0;

    private ArrayList<View> listChildView = new ArrayList<>();
    private int[] arrIndex;
    private int intScrollX = 0;
    /**
     * onFling sets this during the same ACTION_UP so the drag-based snap is skipped. It is cleared
     * after every lift.
     */
    private boolean isFling = false;
    private int intCurrentIndex = 0;

    @SuppressLint("HandlerLeak")
    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MOVE:
                        MyScrollView.this.smoothScrollTo(msg.arg1, 0);
                        break;
                }
            }
        };
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
        intPadding = ScreenManager.dp2Px(5);
        // Children are the screen width less eight paddings. At 1080 pixels with a 15-pixel
        // padding that is 960.
        intChildLength = ScreenManager.getScreenWidth() - intPadding * 8;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LinearLayout linearLayout = (LinearLayout) getChildAt(0);
        int intChildCount = linearLayout.getChildCount();
        if (intChildCount >= 3) {
            arrIndex = new int[intChildCount];
            int temp = 0;
            for (int i = 0; i < arrIndex.length; i++) {
                if (i == 0) {
                    temp = 0;
                } else if (i == 1 || i == arrIndex.length - 1) {
                    // Index 1 centers child 1, and the last index puts the last child flush with
                    // the right edge; middle children are one child width apart. With three
                    // 960-pixel children on a 1080-pixel screen the offsets are 0, 1440 - 540 =
                    // 900, and 1800, which is the content width 2880 minus 1080.
                    temp += (intChildLength * 3 / 2 - ScreenManager.getScreenWidth() / 2);
                } else {
                    temp += intChildLength;
                }
                arrIndex[i] = temp;
            }
        } else if (intChildCount == 2) {
            arrIndex = new int[intChildCount];
            int temp = 0;
            for (int i = 0; i < arrIndex.length; i++) {
                if (i == 0) {
                    temp = 0;
                } else if (i == 1) {
                    // With two children the second offset is both widths plus four paddings minus
                    // the screen: 1920 + 60 - 1080 = 900.
                    temp += (intChildLength * 2 + intPadding * 4 - ScreenManager.getScreenWidth());
                }
                arrIndex[i] = temp;
            }
        } else if (intChildCount == 1) {
            arrIndex = new int[intChildCount];
            arrIndex[0] = 0;
            // A single child takes the full screen width, which also changes what getImageWidth
            // and getIntChildLength return.
            intChildLength = ScreenManager.getScreenWidth();
        }
        // Runs on every measure pass, rewriting each child's width to intChildLength. Each child
        // must use LinearLayout.LayoutParams.
        for (int i = 0; i < intChildCount; i++) {
            View child = linearLayout.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
            layoutParams.width = intChildLength;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            child.setLayoutParams(layoutParams);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector runs first so that onFling, which fires on ACTION_UP, can set isFling
        // before it is checked below.
        mGestureDetector.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            intScrollX = this.getScrollX();
            if (!isFling) {
                adjustPosition(intScrollX);
            }
            isFling = false;
        }
        return super.onTouchEvent(ev);
    }

    private void adjustPosition(int scrollX) {
        int currentScrollX = arrIndex[intCurrentIndex];
        if (scrollX < currentScrollX) {
            // Moving back needs the drag to pass two thirds of the gap toward the previous offset.
            // Between 0 and 900 the threshold is 600, so 500 snaps to 0 and 700 returns to 900.
            int adjustPostion = (arrIndex[intCurrentIndex] - arrIndex[intCurrentIndex - 1]) / 3 * 2 + arrIndex[intCurrentIndex - 1];
            if (scrollX < adjustPostion) {
                Message msg = new Message();
                msg.arg1 = arrIndex[intCurrentIndex - 1];
                msg.what = MOVE;
                intCurrentIndex--;
                // The message is handled later on this looper, after super.onTouchEvent has
                // processed the same ACTION_UP.
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.arg1 = arrIndex[intCurrentIndex];
                msg.what = MOVE;
                handler.sendMessage(msg);
            }
        } else if (scrollX > currentScrollX) {
            // Moving forward needs only one third of the gap. From 0 toward 900 the threshold is
            // 300, so 400 snaps to 900.
            int adjustPostion = (arrIndex[intCurrentIndex + 1] - arrIndex[intCurrentIndex]) / 3 + arrIndex[intCurrentIndex];
            if (scrollX > adjustPostion) {
                Message msg = new Message();
                msg.arg1 = arrIndex[intCurrentIndex + 1];
                msg.what = MOVE;
                intCurrentIndex++;
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.arg1 = arrIndex[intCurrentIndex];
                msg.what = MOVE;
                handler.sendMessage(msg);
            }
        }
    }

    public int getImageWidth() {
        return intChildLength - 2 * intPadding;
    }

    public int getIntChildLength() {
        return intChildLength;
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Only flings faster than 1500 pixels per second in either direction count. A negative
            // velocity means the content is pushed left, so the next child is shown.
            if (velocityX < -1500 || velocityX > 1500) {
                isFling = true;
                if (velocityX < 0 && intCurrentIndex < arrIndex.length - 1) {
                    Message msg = new Message();
                    msg.arg1 = arrIndex[intCurrentIndex + 1];
                    msg.what = MOVE;
                    handler.sendMessage(msg);
                    intCurrentIndex++;
                } else if (velocityX > 0 && intCurrentIndex >= 1) {
                    Message msg = new Message();
                    msg.arg1 = arrIndex[intCurrentIndex - 1];
                    msg.what = MOVE;
                    handler.sendMessage(msg);
                    intCurrentIndex--;
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }
}
