/*
 * A TextView that reports through a listener whether its full text needs more lines than the
 * current line limit. After each layout and draw, it lays out the whole text again at the current
 * content width, counts the lines, and calls the listener only when the answer differs from the
 * last one it reported. displayAll and hide change both the real max lines and the limit used for
 * the check, so the next check reflects the new state. The listener must be set before anything is
 * reported, and setting it forces a fresh report.
 */
package com.wellelia.yyc_patient.weight.myView;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 能判断文字是否超出最大行数的TextView, 可展开全部(displayAll)或收起为指定行数(hide)。
 * 布局和绘制后按当前宽度排版全文, 与当前最大行数比较, 结果变化(或刚设置监听器)时回调。
 * 布局中没有设置maxLines时默认收起为3行。
 */
public class CheckOverSizeTextView extends TextView {

    private static final int DEFAULT_MAX_LINES = 3;

    public interface OnOverSizeChangedListener {
        /**
         * @param isOverSize 文字是否超出当前的最大行数
         */
        void onChanged(boolean isOverSize);
    }

    private OnOverSizeChangedListener overSizeChangedListener;
    private int intMaxLines;
    private Boolean booLastOverSize = null; // 上次回调的结果, null 表示尚未回调

    public CheckOverSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An unset limit can show up as a non-positive value or as Integer.MAX_VALUE, and both
        // fall back to 3 lines.
        intMaxLines = getMaxLines();
        if (intMaxLines <= 0 || intMaxLines == Integer.MAX_VALUE) {
            hide(DEFAULT_MAX_LINES);
        }
    }

    public void setOnOverLineChangedListener(OnOverSizeChangedListener overSizeChangedListener) {
        this.overSizeChangedListener = overSizeChangedListener;
        // Clearing the last result makes the next check report even if the answer has not changed,
        // so a new listener always receives a first value. The invalidate triggers that check
        // through onDraw.
        booLastOverSize = null;
        invalidate();
    }

    /**
     * 显示全部文字
     */
    public void displayAll() {
        // After this the check compares against Integer.MAX_VALUE, so it reports false and the
        // listener can switch its expand control back.
        intMaxLines = Integer.MAX_VALUE;
        setMaxLines(intMaxLines);
    }

    /**
     * 收起为 intLines 行
     */
    public void hide(int intLines) {
        intMaxLines = intLines;
        setMaxLines(intMaxLines);
    }

    /**
     * 文字是否超出当前最大行数(按当前宽度排版全文计算)
     */
    private boolean isOverSize() {
        // Only the text area counts. For example, a 300px-wide view with 10px compound padding on
        // each side is laid out at 280px.
        int intWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (intWidth <= 0 || getText().length() == 0) {
            return false;
        }
        StaticLayout layout = new StaticLayout(getText(), getPaint(), intWidth, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // The check uses the full text, not the clipped layout TextView draws, so it can see lines
        // beyond the limit. With a limit of 3 and text that wraps to 4 lines, it returns true.
        return layout.getLineCount() > intMaxLines;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        checkOverSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 只改文字而高度不变时不会重新布局, 所以绘制时也检查
        checkOverSize();
    }

    private void checkOverSize() {
        // 还没有宽度时无法排版, 等下次布局
        if (overSizeChangedListener == null || getWidth() == 0) {
            return;
        }
        // Unboxing booLastOverSize in the comparison is reached only when it is not null, because
        // the null test comes first.
        boolean booOverSize = isOverSize();
        if (booLastOverSize == null || booLastOverSize != booOverSize) {
            booLastOverSize = booOverSize;
            overSizeChangedListener.onChanged(booOverSize);
        }
    }
}
