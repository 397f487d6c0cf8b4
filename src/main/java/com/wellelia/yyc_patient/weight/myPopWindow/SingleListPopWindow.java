/*
 * Builds a full-width popup with one string list shown through a PopWindowListAdapter, with row 0
 * marked selected and the height wrapping the list. The constructor stores the context and data
 * before initWindowProperty and initList, which depend on them. Callers then set a row-click
 * handler and update the adapter via getmAdapter1.
 */
package com.wellelia.yyc_patient.weight.myPopWindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.wellelia.yyc_patient.R;

import java.util.ArrayList;

/**
 * 单个ListView的PopupWindow
 */
public class SingleListPopWindow extends PopupWindow {

    private Context mContext = null;

    private PopWindowListAdapter mAdapter1 = null;
    private ArrayList<String> dataSource1 = null;
    private ListView lv1 = null;

    public SingleListPopWindow(Context context, ArrayList<String> dataSource1) {
        super(context);
        this.mContext = context;
        this.dataSource1 = dataSource1;
        initWindowProperty();
        initList();
    }

    public void initWindowProperty() {
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setWidth(mContext.getResources().getDisplayMetrics().widthPixels);
    }

    private void initList() {
        // 加载视图
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.spinner_list_layout1, null);
        this.setContentView(view);
        this.setFocusable(true);
        // Octal literal zero gives a color with zero alpha, so the popup background is fully
        // transparent.
        ColorDrawable dw = new ColorDrawable(00000000);
        this.setBackgroundDrawable(dw);
        lv1 = (ListView) view.findViewById(R.id.listView1);
        mAdapter1 = new PopWindowListAdapter(mContext, dataSource1);
        mAdapter1.setSelectedPosition(0);
        lv1.setAdapter(mAdapter1);
    }

    /**
     * 第一个ListView的Item点击事件
     */
    public void setOnItemClickListener1(AdapterView.OnItemClickListener itemClickListener1) {
        // Relies on lv1, which the constructor's call to initList has already created.
        lv1.setOnItemClickListener(itemClickListener1);
    }

    public PopWindowListAdapter getmAdapter1() {
        return mAdapter1;
    }

}
