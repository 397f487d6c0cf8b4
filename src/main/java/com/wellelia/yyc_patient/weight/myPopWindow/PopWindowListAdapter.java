/*
 * A list adapter for a drop-down pop-up that inflates one text row per string. It colours the row
 * whose position equals the stored selection green and every other row grey. In area mode,
 * unselected rows also get a grey background and the selected row a white one; otherwise every row
 * background is white.
 */
package com.wellelia.yyc_patient.weight.myPopWindow;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;

import java.util.ArrayList;

/**
 * 下拉弹窗中列表的适配器, 选中的一行文字高亮; -1 表示没有选中行。
 * 区域列表(双列表的左侧)底色为灰色, 选中行为白色, 与右侧列表相连。
 */
public class PopWindowListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<String> listData;
    /**
     * -1 can never equal a list position, so no row is highlighted until a selection is set.
     */
    private int intSelectedPosition = -1;
    private boolean booIsAreaChoose = false;

    public PopWindowListAdapter(Context context, ArrayList<String> listData) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.listData = listData;
    }

    /**
     * Only the stored value changes; nothing is redrawn until the list view asks for its rows
     * again.
     */
    public void setSelectedPosition(int intSelectedPosition) {
        this.intSelectedPosition = intSelectedPosition;
    }

    public int getSelectedPosition() {
        return intSelectedPosition;
    }

    public void setIsAreaChoose(boolean booIsAreaChoose) {
        this.booIsAreaChoose = booIsAreaChoose;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled. Because text colour and background are set on every call, in both
        // branches, a reused row never keeps the highlight of the item it showed before.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.pop_window_list_item, parent, false);
        }
        TextView tvItem = (TextView) convertView.findViewById(R.id.tv_pop_item);
        tvItem.setText(listData.get(position));
        boolean booSelected = position == intSelectedPosition;
        tvItem.setTextColor(booSelected ? Color.parseColor("#2DB77D") : Color.parseColor("#555555"));
        if (booIsAreaChoose) {
            convertView.setBackgroundColor(booSelected ? Color.WHITE : Color.parseColor("#F2F2F2"));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }
        return convertView;
    }
}
