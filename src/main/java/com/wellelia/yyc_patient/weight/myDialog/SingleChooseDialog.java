/*
 * Shows a bottom-style wheel picker over a list of strings and hands the chosen string to an
 * IWheelViewConfirmListener. initWheel binds the list to the wheel, and the wheel's change
 * listener keeps strValue in step with the selected index. Confirm passes strValue to the listener
 * and dismisses, while cancel only dismisses.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IWheelChangedListener;
import com.wellelia.yyc_patient.api.IWheelViewConfirmListener;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelAdapter;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

import java.util.ArrayList;

public class SingleChooseDialog extends Dialog implements View.OnClickListener {
    /**
     * Shared by every instance and passed to the Dialog constructor as the window style.
     */
    private static int theme = R.style.myDialog;
    private WheelAdapter wheelAdapter;
    private WheelView wheelView = null;
    private IWheelViewConfirmListener confirmListener;
    private LinearLayout date_layout;
    /**
     * Holds the currently selected entry and is read on confirm.
     */
    private String strValue = "";
    private ArrayList<String> sourceData;

    public SingleChooseDialog(Context context, IWheelViewConfirmListener confirmListener, ArrayList<String> sourceData) {
        super(context, theme);
        this.confirmListener = confirmListener;
        this.sourceData = sourceData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_choose_layout);
        initView();
        initWheel();
    }

    private void initView() {
        findViewById(R.id.btn_confirm_btn).setOnClickListener(this);
        findViewById(R.id.btn_cancel_btn).setOnClickListener(this);
        wheelView = (WheelView) findViewById(R.id.date);
        date_layout = (LinearLayout) findViewById(R.id.date_select_layout);
        // Sizes the picker area to the full screen width and one third of the screen height, for
        // example 1080 by 640 on a 1080x1920 screen.
        LinearLayout.LayoutParams params_hours = new LinearLayout.LayoutParams(
                ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight() / 3);
        date_layout.setLayoutParams(params_hours);
    }

    private void initWheel() {
        wheelAdapter = new WheelAdapter(sourceData);
        wheelView.setAdapter(wheelAdapter);
        wheelView.addOnWheelChangeListener(new IWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue is the wheel index, so it indexes straight into sourceData.
                strValue = sourceData.get(newValue);
            }
        });
        wheelView.setCurrentItem(0);
        wheelView.setVisibleItems(5);
        wheelView.setCyclic(false);
        // Seeding strValue here means confirming without scrolling returns the first entry. An
        // empty sourceData makes this get(0) throw IndexOutOfBoundsException.
        strValue = sourceData.get(0);
    }

    @Override
    public void onClick(View v) {
        // Only confirm reports a value, and both buttons close the dialog.
        switch (v.getId()) {
            case R.id.btn_confirm_btn:
                confirmListener.confirm(strValue);
                dismiss();
                break;
            case R.id.btn_cancel_btn:
                dismiss();
                break;
        }
    }
}
