/*
 * Builds a full-width popup holding two string lists, each shown through its own
 * PopWindowListAdapter with row 0 marked selected. The constructor stores the context and both
 * lists before calling initWindowProperty and then initList, because both methods read mContext
 * and initList binds the lists. Callers attach row-click handlers with the two setters. They reach
 * each adapter through its getter to change data or selection after a click.
 */
package com.wellelia.yyc_patient.weight.myPopWindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.wellelia.yyc_patient.R;

import java.util.ArrayList;

/**
 * 含有两个listView的Pop
 */
public class DoubleListPopWindow extends PopupWindow {

    private Context mContext = null;

    private PopWindowListAdapter mAdapter1 = null;
    private PopWindowListAdapter mAdapter2 = null;
    private ArrayList<String> dataSource1 = null;
    private ArrayList<String> dataSource2 = null;
    private ListView lv1 = null;
    private ListView lv2 = null;


    public DoubleListPopWindow(Context context, ArrayList<String> dataSource1,
                               ArrayList<String> dataSource2) {
        super(context);
        this.mContext = context;
        this.dataSource1 = dataSource1;
        this.dataSource2 = dataSource2;
        initWindowProperty();
        initList();
    }

    public void initWindowProperty() {
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        // Height is 60% of the screen height, truncated to int. On a 1920-pixel-tall display that
        // is 1152 pixels.
        this.setHeight((int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.6));
        this.setWidth(mContext.getResources().getDisplayMetrics().widthPixels);
    }

    public void initList() {
        // 加载视图
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.spinner_list_layout2, null);
        this.setContentView(view);
        //ListView获取焦点
        this.setFocusable(true);
        // The literal 00000000 is an octal zero, so the color has zero alpha and the popup
        // background is fully transparent.
        ColorDrawable dw = new ColorDrawable(00000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        //第一个列表，用于区域选择，传入的数组是其数据源
        lv1 = (ListView) view.findViewById(R.id.spinner_listview1);
        mAdapter1 = new PopWindowListAdapter(mContext, dataSource1);
        // Only the first list's adapter gets the area-choose flag. Both adapters start with row 0
        // selected.
        mAdapter1.setIsAreaChoose(true);
        mAdapter1.setSelectedPosition(0);
        lv1.setAdapter(mAdapter1);
        //第二个列表，传入的数组是其数据源
        lv2 = (ListView) view.findViewById(R.id.spinner_listview2);
        mAdapter2 = new PopWindowListAdapter(mContext, dataSource2);
        mAdapter2.setSelectedPosition(0);
        lv2.setAdapter(mAdapter2);
    }

    /**
     * 第一个ListView的Item点击事件
     */
    public void setOnItemClickListener1(AdapterView.OnItemClickListener itemClickListener1) {
        // Works only once initList has created lv1, which the constructor already does; the same
        // holds for lv2 below.
        lv1.setOnItemClickListener(itemClickListener1);
    }

    /**
     * 第二个ListView的item点击事件
     */
    public void setOnItemClickListener2(AdapterView.OnItemClickListener itemClickListener2) {
        lv2.setOnItemClickListener(itemClickListener2);
    }

    public PopWindowListAdapter getAdapter2() {
        return mAdapter2;
    }

    public PopWindowListAdapter getAdapter1() {
        return mAdapter1;
    }
}
