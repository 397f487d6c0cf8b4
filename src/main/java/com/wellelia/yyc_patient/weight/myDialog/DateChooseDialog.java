/*
 * Presents year, month and day wheels and sends the chosen date as a year-month-day string to an
 * IWheelViewConfirmListener supplied through setConfirmListener. onCreate fills the three string
 * lists, binds each to a wheel and records the first item of each as the current value. Each
 * wheel's change listener parses the selected string into its int field. A month change also
 * rebuilds the day list for that month and year and resets the day wheel to its first day. The
 * confirm button reads the three int fields, not the wheels.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IWheelChangedListener;
import com.wellelia.yyc_patient.api.IWheelViewConfirmListener;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelAdapter;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

import java.util.ArrayList;

public class DateChooseDialog extends Dialog implements View.OnClickListener {


    // 定义选择按钮
    private Button btnSure = null;
    private Button btnCancel = null;
    private WheelView wvYearView = null;
    private WheelAdapter yearWheelAdapter;
    private ArrayList<String> listYear = new ArrayList<String>();
    /**
     * intYearData, intMonthData and intDayData hold the parsed selection that confirm sends, and
     * the change listeners keep them in step.
     */
    private int intYearData = 0;
    private WheelView wvMonthView = null;
    private WheelAdapter monthWheelAdapter;
    private ArrayList<String> listMonth = new ArrayList<String>();
    private int intMonthData = 0;
    private WheelView wvDayView = null;
    private WheelAdapter dayWheelAdapter;
    private ArrayList<String> listDay = new ArrayList<String>();
    private int intDayData = 0;
    private LinearLayout llDateLayout;
    private IWheelViewConfirmListener confirmListener;


    private static int theme = R.style.myDialog;

    public DateChooseDialog(Context context) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_choose_dialog);
        // 初始化控件
        initView();
        initDateData();
        initWheelView();

    }

    /**
     * Must be called before the confirm button is pressed, since onClick calls the listener
     * without a null check.
     */
    public void setConfirmListener(IWheelViewConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    private void initView() {
        btnSure = (Button) findViewById(R.id.btn_confirm_btn);
        btnSure.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btn_cancel_btn);
        btnCancel.setOnClickListener(this);
        wvYearView = (WheelView) findViewById(R.id.wv_year);
        wvMonthView = (WheelView) findViewById(R.id.wv_month);
        wvDayView = (WheelView) findViewById(R.id.wv_day);
        llDateLayout = (LinearLayout) findViewById(R.id.ll_date_select_layout);
        // Sized to the full screen width and a third of the screen height.
        LinearLayout.LayoutParams params_hours = new LinearLayout.LayoutParams(
				ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight()/3);
        llDateLayout.setLayoutParams(params_hours);
    }

    /**
     * 初始化滚轮
     */
    private void initWheelView() {
        // 初始化年滚轮
        yearWheelAdapter = new WheelAdapter(listYear);
        wvYearView.setAdapter(yearWheelAdapter);
        wvYearView.addOnWheelChangeListener(new IWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // A year change stores the new year and moves the month wheel back to its first
                // item; the day list itself is rebuilt only when the month wheel reports a change.
                intYearData = Integer.parseInt(listYear.get(newValue));
                wvMonthView.setCurrentItem(0);
            }

        });
        wvYearView.setCurrentItem(0);
        wvYearView.setVisibleItems(5);
        wvYearView.setCyclic(false);
        intYearData = Integer.parseInt(listYear.get(0));

        // 初始化月滚轮
        monthWheelAdapter = new WheelAdapter(listMonth);
        wvMonthView.setAdapter(monthWheelAdapter);
        wvMonthView.addOnWheelChangeListener(new IWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The day list is recomputed from the stored year and the new month, so February
                // uses whichever year was last selected.
                intMonthData = Integer.parseInt(listMonth.get(newValue));
                resetDayValue(intYearData, intMonthData);
                reInitDayWheelView();

            }

        });
        wvMonthView.setCurrentItem(0);
        wvMonthView.setVisibleItems(5);
        wvMonthView.setCyclic(false);
        intMonthData = Integer.parseInt(listMonth.get(0));
              /*
         * 初始化日滚轮
		 */
        dayWheelAdapter = new WheelAdapter(listDay);
        wvDayView.setAdapter(dayWheelAdapter);
        wvDayView.addOnWheelChangeListener(new IWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                intDayData = Integer.parseInt(listDay.get(newValue));
            }

        });
        wvDayView.setCurrentItem(0);
        wvDayView.setVisibleItems(5);
        wvDayView.setCyclic(false);
        intDayData = Integer.parseInt(listDay.get(0));
    }

    /**
     * 重新初始化天滚轮
     */
    private void reInitDayWheelView() {

        dayWheelAdapter = new WheelAdapter(listDay);
        wvDayView.setAdapter(dayWheelAdapter);
        wvDayView.setCurrentItem(0);
        wvDayView.setVisibleItems(5);
        wvDayView.setCyclic(false);
        wvDayView.invalidate();
        // After the day list shrinks or grows, the selection resets to its first entry, 1, so
        // intDayData names a day that exists in the new list.
        intDayData = Integer.parseInt(listDay.get(0));
    }

    /**
     * 对日期初始化赋值操作
     */
    private void initDateData() {

        // Years run newest first, 70 entries from the loop's start down to one above its bound;
        // months run 1 to 12; days start at 31 to match month 1, the first month shown.
        for (int i = 2015; i > 1945; i--) {
            listYear.add(i + "");
        }
        for (int i = 1; i <= 12; i++) {
            listMonth.add(i + "");
        }
        for (int i = 1; i <= 31; i++) {
            listDay.add(i + "");
        }
    }

    private void resetDayValue(int intYear, int intMonth) {
        listDay.clear();
        // February has 29 days in a leap year, which is divisible by 4 but not by 100, or
        // divisible by 400; for example 2000 and 2012 give 29, while 1900 and 2015 give 28. Months
        // 1, 3, 5, 7, 8, 10 and 12 get 31 days and the rest get 30.
        if (intMonth == 2) {
            // 判断是否闰年
            if ((intYear % 4 == 0 && intYear % 100 != 0) || intYear % 400 == 0) {

                for (int i = 1; i <= 29; i++) {
                    listDay.add(i + "");
                }

            } else {
                for (int i = 1; i <= 28; i++) {
                    listDay.add(i + "");
                }
            }
        } else if (intMonth == 1 || intMonth == 3 || intMonth == 5
                || intMonth == 7 || intMonth == 8 || intMonth == 10
                || intMonth == 12) {
            for (int i = 1; i <= 31; i++) {
                listDay.add(i + "");
            }
        } else {
            for (int i = 1; i <= 30; i++) {
                listDay.add(i + "");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel only dismisses; the listener is not called.
            case R.id.btn_cancel_btn:
                dismiss();
                break;

            case R.id.btn_confirm_btn:

                // The values are joined without zero padding, for example year 1990, month 2 and
                // day 5 give 1990-2-5.
                confirmListener.confirm(intYearData + "-" + intMonthData + "-" + intDayData);
                dismiss();
                break;

            default:
                break;
        }
    }


}
