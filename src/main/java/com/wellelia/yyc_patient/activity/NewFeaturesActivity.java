/*
 * Shows the first-run guide as a swipeable pager and leaves for the main screen from its last
 * page. Each drawable in arrPageImages becomes one StartPageContent view, built once in onCreate
 * and kept in listPages. The adapter then only attaches and detaches those same views. Page
 * changes drive the enter button's visibility, and a click on it opens MainActivity and closes
 * this screen.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.weight.StartPageContent;

import java.util.ArrayList;

/**
 * 新特性界面：首次运行或新版本时展示引导页，最后一页进入主界面
 */
public class NewFeaturesActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * The page count comes from this array, so adding a drawable here adds a page and moves the
     * enter button to the new last page.
     */
    private final int[] arrPageImages = {R.drawable.new_features_page1, R.drawable.new_features_page2,
            R.drawable.new_features_page3};
    private ArrayList<View> listPages = new ArrayList<View>();
    private ViewPager vpPages;
    private Button btnEnterMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_features);
        for (int intImage : arrPageImages) {
            listPages.add(new StartPageContent(this, intImage));
        }
        btnEnterMain = (Button) findViewById(R.id.btn_enter_main);
        btnEnterMain.setOnClickListener(this);
        vpPages = (ViewPager) findViewById(R.id.vp_new_features);
        // The adapter's page object is the view itself, so isViewFromObject can compare by
        // identity.
        vpPages.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return listPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(listPages.get(position));
                return listPages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; it stays in listPages and is re-added if the user swipes
                // back.
                container.removeView(listPages.get(position));
            }
        });
        vpPages.setOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        // 最后一页显示进入按钮
        btnEnterMain.setVisibility(position == listPages.size() - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        PageJumpingManager.jumpAnyWay(this, MainActivity.class);
        // Finishing after the jump keeps Back on the main screen from returning to the guide.
        finish();
    }
}
