/*
 * A vertical index bar that draws 27 labels (A–Z and #) in equal-height slots, with the touched
 * label highlighted. Every touch event is turned into a slot index. While the finger is down, each
 * change of slot is reported to the listener and shown in an optional text view. Lifting or
 * cancelling hides that view and clears the highlight.
 */
package com.wellelia.yyc_patient.weight.myView.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧的A-Z字母索引条, 触摸到的字母通过监听器回调, 并显示在中间的提示TextView上
 */
public class SideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * -1 matches no slot, so no label is highlighted.
     */
    private int intChoose = -1; // 当前触摸的字母序号
    private Paint mPaint = new Paint();
    private TextView tvDialog;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView tvDialog) {
        this.tvDialog = tvDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int intHeight = getHeight();
        int intWidth = getWidth();
        // The height is split evenly among the labels: a 540px bar gives each label a 20px slot.
        float fltItemHeight = (float) intHeight / LETTERS.length;
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == intChoose ? Color.parseColor("#2DB77D") : Color.parseColor("#555555"));
            mPaint.setFakeBoldText(i == intChoose);
            float x = intWidth / 2f - mPaint.measureText(LETTERS[i]) / 2;
            // Subtracting half of descent plus ascent moves the baseline so the text is centred
            // vertically in its slot.
            float y = fltItemHeight * i + fltItemHeight / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch height is mapped straight to a slot. With a height of 540, y = 250 gives 250 /
        // 540 × 27 = 12.5, which truncates to 12, the label "M". A finger above or below the bar
        // gives an index outside 0–26, which the default branch ignores.
        int intIndex = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                intChoose = -1;
                if (tvDialog != null) {
                    tvDialog.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                setBackgroundColor(Color.parseColor("#22000000"));
                // The listener fires only when the slot changes, so moving within one label does
                // not repeat the callback.
                if (intIndex != intChoose && intIndex >= 0 && intIndex < LETTERS.length) {
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[intIndex]);
                    }
                    if (tvDialog != null) {
                        tvDialog.setText(LETTERS[intIndex]);
                        tvDialog.setVisibility(View.VISIBLE);
                    }
                    intChoose = intIndex;
                    invalidate();
                }
                break;
        }
        // Returning true for every event, ACTION_DOWN included, keeps the following move and up
        // events coming to this view.
        return true;
    }
}
