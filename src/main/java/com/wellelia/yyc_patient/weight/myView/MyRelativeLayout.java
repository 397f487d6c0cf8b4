/*
 * A RelativeLayout that tells a listener whether its height grew (toBig) or shrank (toSmall) each
 * time its size changes after the first layout. Changes in width alone are not reported.
 */
package com.wellelia.yyc_patient.weight.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.wellelia.yyc_patient.api.IViewSizeChange;

/**
 * 报告高度变化的RelativeLayout: 软键盘弹出时布局变矮(toSmall), 收起时变高(toBig)
 */
public class MyRelativeLayout extends RelativeLayout {

    private IViewSizeChange sizeChangeListener;

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeChangeListener(IViewSizeChange sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 首次布局(oldh为0)不算变化
        if (sizeChangeListener == null || oldh == 0 || h == oldh) {
            return;
        }
        // For example, a height change from 1000px to 600px calls toSmall, and changing back to
        // 1000px calls toBig.
        if (h > oldh) {
            sizeChangeListener.toBig();
        } else {
            sizeChangeListener.toSmall();
        }
    }
}
