/*
 * Builds a full-width popup that lays category strings out as equal-width text tiles in a
 * three-column GridLayout and highlights one of them. Each tile's view id is its index in
 * listCategory. The shared click listener reports that index to the ISenseCategoryChoose callback,
 * dismisses the window and re-colors the tiles. listTextView holds the tiles in the same order,
 * and chooseItem walks it to paint the chosen tile green and the rest gray. setIntLastChooseItem
 * lets a caller restore an earlier choice after construction.
 */
package com.wellelia.yyc_patient.weight.myPopWindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.ISenseCategoryChoose;
import com.wellelia.yyc_patient.util.ScreenManager;

import java.util.ArrayList;

public class SenseCategoryPopWindow extends PopupWindow {
    private Context mContext;

    private ISenseCategoryChoose onSenseCategoryClickListener;

    /**
     * Index of the highlighted tile. It starts at 0, but no tile is painted green until
     * setIntLastChooseItem or a click calls chooseItem.
     */
    private int intLastChooseItem = 0;

    private ArrayList<TextView> listTextView = new ArrayList<>();
    private ArrayList<String> listCategory;

    public SenseCategoryPopWindow(Context context, ArrayList<String> listCategory) {
        // mContext must be set before initWindowProperty and initView, since both read it.
        mContext = context;
        this.listCategory = listCategory;
        initWindowProperty();
        initView();
    }

    public void setIntLastChooseItem(int intLastChooseItem) {
        this.intLastChooseItem = intLastChooseItem;
        chooseItem(intLastChooseItem);
    }

    public void setOnSenseCategoryClickListener(ISenseCategoryChoose onSenseCategoryClickListener) {
        this.onSenseCategoryClickListener = onSenseCategoryClickListener;
    }

    public void initWindowProperty() {
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setWidth(mContext.getResources().getDisplayMetrics().widthPixels);
        ColorDrawable dw = new ColorDrawable(00000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
    }

    private void initView() {
        // 加载视图
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.sense_list_pop_window, null);
        this.setContentView(view);
        GridLayout glCategory = (GridLayout) view.findViewById(R.id.gl_category_layout);
        // Three tiles share the screen width minus 70dp, and the two 15dp left margins take 30dp
        // of that. For a 1080-pixel screen at 3 pixels per dp: (1080 - 210) / 3 = 290 pixels per
        // tile.
        int intItemWidth = (ScreenManager.getScreenWidth() - ScreenManager.dp2Px(70)) / 3;
        for (int i = 0; i < listCategory.size(); i++) {
            TextView tvCategory = new TextView(mContext);
            tvCategory.setText(listCategory.get(i));
            tvCategory.setPadding(ScreenManager.dp2Px(0), ScreenManager.dp2Px(8), ScreenManager.dp2Px(0), ScreenManager.dp2Px(8));
            tvCategory.setGravity(Gravity.CENTER);
            tvCategory.setBackgroundResource(R.drawable.gray_border_bg);
            tvCategory.setTextColor(mContext.getResources().getColor(R.color.black_level2));
            tvCategory.setTextSize(13);
            // The id doubles as the tile's index, which CategoryTextListener reads back through
            // v.getId().
            tvCategory.setId(i);
            tvCategory.setOnClickListener(CategoryTextListener);
            listTextView.add(tvCategory);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.width = intItemWidth;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Columns 2 and 3 get a left margin, and every row after the first gets a top margin,
            // so gaps appear only between tiles. Index 4 sits in row 2, column 2, and gets both.
            if (i % 3 != 0) {
                layoutParams.leftMargin = ScreenManager.dp2Px(15);

            }
            if (i >= 3) {
                layoutParams.topMargin = ScreenManager.dp2Px(15);
            }
            glCategory.addView(tvCategory, layoutParams);
        }
    }

    View.OnClickListener CategoryTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener the window stays open, but the tile is still highlighted below.
            if (onSenseCategoryClickListener != null) {
                onSenseCategoryClickListener.onItemChoose(v.getId());
                dismiss();
            }
            intLastChooseItem = v.getId();
            chooseItem(intLastChooseItem);
        }
    };

    private void chooseItem(int intItem) {
        // An index outside 0..size-1 matches no tile, leaving every tile gray.
        for (int i = 0; i < listTextView.size(); i++) {
            if (i == intItem) {
                listTextView.get(i).setBackgroundResource(R.drawable.green_border_bg);
                listTextView.get(i).setTextColor(mContext.getResources().getColor(R.color.green));
            } else {
                listTextView.get(i).setBackgroundResource(R.drawable.gray_border_bg);
                listTextView.get(i).setTextColor(mContext.getResources().getColor(R.color.black_level2));
            }
        }
    }
}
