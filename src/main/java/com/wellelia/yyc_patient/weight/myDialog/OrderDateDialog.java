/*
 * Lets the user pick an appointment date and an hourly slot from two wheels, and hands the chosen
 * "date time" text to a confirm listener. onCreate builds up to 14 bookable dates, starting today
 * or tomorrow and stopping early at the last viewable date. It then expands the doctor's rest
 * ranges into hourly slot keys and fills the day wheel and the time wheel for the first date.
 * Turning the day wheel rebuilds the slot list for that date, marking slots in rest time or at the
 * per-slot booking limit. listDate and listDayViewData stay index-aligned, so a wheel position
 * maps straight to a date.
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
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelAdapter;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 选择预约时间Dialog
 */

public class OrderDateDialog extends Dialog implements View.OnClickListener {

    private Button btnSure = null;
    private Button btnCancel = null;
    private WheelView wvTimeView = null;
    private WheelView wvDayView = null;
    /**
     * Static because the constructor passes it to super(), where instance fields cannot yet be
     * read.
     */
    private static int theme = R.style.myDialog;
    private IWheelViewConfirmListener confirmListener;


    private String strTimeData = "";
    private String strDayData = "";
    private WheelAdapter timeWheelAdapter;
    private WheelAdapter dayWheelAdapter;
    private LinearLayout llDateLayout;

    private ArrayList<String> listDate = new ArrayList<>();             //未来14天的日期
    private ArrayList<String> listRestDate = new ArrayList<>();         //无法预约的日期
    private ArrayList<String> listAlreadyOrderTime = new ArrayList<>();     //已经预约的时间
    private int intMaxNum = 0;                                                 //每个时段最多预约数量
    private ArrayList<String> listRestTime = new ArrayList<>();         //医生休息时间安排
    private ArrayList<String> listDayViewData = new ArrayList<>();         //显示的日期数组
    private ArrayList<String> listTimeViewData = new ArrayList<>();        //显示的时间数组
    private String strWorkTime;                                     //出诊时间
    private String strEndTime;                  //可看日期最后一天


    /**
     * strWorkTime is read by fixed character positions as "HH:MM-HH:MM". Each rest entry is read
     * as two "/"-separated strings, each with a date in its first ten characters and an hour at
     * characters 11-12. strEndTime must equal one of the generated date strings exactly for the
     * date list to stop at it.
     */
    public OrderDateDialog(Context context, String strWorkTime, String strEndTime, ArrayList<String> listAlreadyOrderTime, ArrayList<String> listRestTime, int intMaxNum) {
        super(context, theme);
        this.intMaxNum = intMaxNum;
        this.strWorkTime = strWorkTime;
        this.strEndTime = strEndTime;
        this.listAlreadyOrderTime = listAlreadyOrderTime;
        this.listRestTime = listRestTime;
    }

    public void setConfirmListener(IWheelViewConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. The date list must exist before the day wheel and getOrderTime read
        // its first entry, and the rest slots must exist before getOrderTime marks slots. listDate
        // always holds at least one date, since getDateData adds a date before it can break.
        setContentView(R.layout.order_date_dialog);
        getDateData();
        getRestDateArray();

        initView();
        setDayWheelView();
        getOrderTime(listDate.get(0));
        setTimeWheelView();

    }

    private void initView() {
        btnSure = (Button) findViewById(R.id.btn_confirm_btn);
        btnSure.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.btn_cancel_btn);
        btnCancel.setOnClickListener(this);

        wvTimeView = (WheelView) findViewById(R.id.wv_time);
        wvTimeView.addOnWheelChangeListener(new IWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The chosen text includes any status suffix added in getOrderTime, and confirm
                // passes it on unchanged.
                strTimeData = listTimeViewData.get(newValue);
            }
        });

        wvDayView = (WheelView) findViewById(R.id.wv_day);
        wvDayView.addOnWheelChangeListener(new IWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Day wheel positions index listDate, which runs parallel to the shown labels, so
                // the raw date string is stored rather than the label.
                strDayData = listDate.get(newValue);
                // Rebuilding the slots and resetting the time wheel keeps strTimeData on the first
                // slot of the new date.
                getOrderTime(strDayData);
                setTimeWheelView();

            }
        });


        llDateLayout = (LinearLayout) findViewById(R.id.ll_date_select_layout);
        // The picker area spans the full screen width and a third of the screen height.
        LinearLayout.LayoutParams params_hours = new LinearLayout.LayoutParams(ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight() / 3);
        llDateLayout.setLayoutParams(params_hours);
    }

    /**
     * 设置时间轮数据
     */
    private void setTimeWheelView() {
        // getOrderTime clears and refills listTimeViewData in place, so a new adapter over the
        // same list is set after each rebuild.
        timeWheelAdapter = new WheelAdapter(listTimeViewData);
        wvTimeView.setAdapter(timeWheelAdapter);
        wvTimeView.setCurrentItem(0);
        wvTimeView.setVisibleItems(5);
        wvTimeView.setCyclic(false);
        wvTimeView.invalidate();
        // With no slots, strTimeData keeps its earlier value.
        if (listTimeViewData.size() != 0) {
            strTimeData = listTimeViewData.get(0);
        }
    }

    /**
     * 设置日期轮数据
     */
    private void setDayWheelView() {
        dayWheelAdapter = new WheelAdapter(listDayViewData);
        wvDayView.setAdapter(dayWheelAdapter);
        wvDayView.setCurrentItem(0);
        wvDayView.setVisibleItems(5);
        wvDayView.setCyclic(false);
        strDayData = listDate.get(0);
    }

    private void getDateData() {
        String strToday = DateHandler.getNowDate();

        // Today is skipped if the hour after now reaches the end hour of work: with "09:00-18:00"
        // at 17:20, 17 + 1 >= 18, so the list starts tomorrow. Only the end hour is read here; its
        // minutes are ignored.
        int intCurrentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int intEndHour = Integer.parseInt(strWorkTime.split("-")[1].substring(0, 2));
        int intStartIndex = 0;
        if ((intCurrentHour + 1) >= intEndHour) {
            intStartIndex++;
        }

        for (int i = intStartIndex; i < intStartIndex + 14; i++) {
            String strDate = DateHandler.addCalendarDay(strToday, i);
            listDate.add(strDate);
            // The switch is on the day offset, so offsets 0 and 1 get relative labels and later
            // ones show the date; i - intStartIndex is the index of the date just added.
            switch (i) {
                case 0:
                    listDayViewData.add("(" + DateHandler.getWeekDay(strDate) + ") " + "今天");
                    break;
                case 1:
                    listDayViewData.add("(" + DateHandler.getWeekDay(strDate) + ") " + "明天");
                    break;
                default:
                    listDayViewData.add("(" + DateHandler.getWeekDay(strDate) + ") " + listDate.get(i - intStartIndex));
                    break;
            }
            // The end date is added before the loop stops; without a match the list holds 14
            // dates.
            if (strDate.equals(strEndTime)) {
                break;
            }
        }
    }

    /**
     * 分析医生休息时间，算出无可约时间
     */
    private void getRestDateArray() {
        // Each range becomes one key per blocked hour, in the same date-plus-padded-hour form that
        // getOrderTime checks. The end hour is exclusive: a range from day D 20h to day D+2 10h
        // blocks hours 20-23 on D, every hour on D+1, and hours 0-9 on D+2.
        for (int i = 0; i < listRestTime.size(); i++) {
            String strRest = listRestTime.get(i);
            String strStartDate = strRest.split("/")[0].substring(0, 10);
            String strEndDate = strRest.split("/")[1].substring(0, 10);
            int intStartHour = Integer.parseInt(strRest.split("/")[0].substring(11, 13));
            int intEndHour = Integer.parseInt(strRest.split("/")[1].substring(11, 13));
            if (!strStartDate.equals(strEndDate)) {
                addRestDate(strStartDate, intStartHour, 24);
                String strAddDate = DateHandler.addCalendarDay(strStartDate, 1L);
                // Compares dates as text, which needs a format whose text order matches date
                // order.
                while (strAddDate.compareTo(strEndDate) < 0) {
                    addRestDate(strAddDate, 0, 24);
                    strAddDate = DateHandler.addCalendarDay(strAddDate, 1L);
                }
                addRestDate(strEndDate, 0, intEndHour);
            } else {
                addRestDate(strStartDate, intStartHour, intEndHour);
            }
        }
    }

    private void addRestDate(String strDate, int intStartHour, int intEndHour) {
        for (int j = intStartHour; j < intEndHour; j++) {
            listRestDate.add(strDate + " " + DateHandler.addZero(j + "") + ":00:00");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm_btn:
                // Confirm does not dismiss the dialog. setConfirmListener must be called first,
                // since the listener is used without a check.
                confirmListener.confirm(strDayData + " " + strTimeData);
                break;
            case R.id.btn_cancel_btn:
                dismiss();
                break;
        }
    }

    /**
     * 根据出诊时间算出时间数组
     */
    private void getOrderTime(String strDate) {
        listTimeViewData.clear();
        int intStartHour = Integer.parseInt(strWorkTime.split("-")[0].substring(0, 2));
        int intStartMinute = Integer.parseInt(strWorkTime.split("-")[0].substring(3, 5));
        int intEndHour = Integer.parseInt(strWorkTime.split("-")[1].substring(0, 2));
        int intEndMinute = Integer.parseInt(strWorkTime.split("-")[1].substring(3, 5));
        // Start and end hours round up when their minutes are non-zero: "08:30-17:30" gives start
        // 9 and end 18, so the slots are 09:00 through 17:00.
        if (intStartMinute > 0) {
            intStartHour++;
        }
        if (intEndMinute > 0) {
            intEndHour++;
        }
        int intCurrentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // For today, slots start at the hour after now: at 10:45 the first slot is 11:00.
        if (intStartHour <= intCurrentHour && DateHandler.isToday(strDate)) {
            //今天只能预约当前小时之后的时段
            intStartHour = intCurrentHour + 1;
        }

        for (int i = intStartHour; i < intEndHour; i++) {

            String strFlag = "";
            if (listRestDate.contains(strDate + " " + DateHandler.addZero(i + "") + ":00:00")) {
                strFlag = " (暂不可约)";
            }
            // This check runs after the rest check, so a full slot shows the full label even in
            // rest time; with intMaxNum 0, every slot counts as full. Flagged slots stay in the
            // list and can still be chosen.
            if (getTimeOrderCount(strDate, DateHandler.addZero(i + "") + ":00:00") >= intMaxNum) {
                strFlag = " (已约满)";
            }
            listTimeViewData.add(DateHandler.addZero(i + "") + ":00" + strFlag);
        }
    }

    /**
     * 算出此时间段的预约人数
     */
    private int getTimeOrderCount(String strDate, String strTime) {
        // Counts exact string matches, with each duplicate entry counted, so the entries must use
        // the same format as the key built here.
        String strOrderDate = strDate + " " + strTime;
        int intCount = 0;
        for (String strAlreadyOrderDate : listAlreadyOrderTime) {
            if (strAlreadyOrderDate.equals(strOrderDate)) {
                intCount++;
            }
        }
        return intCount;
    }

}
