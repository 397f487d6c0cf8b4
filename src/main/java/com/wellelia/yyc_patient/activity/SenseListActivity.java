/*
 * Lists dental knowledge articles by category and opens the chosen one in SenseDetailActivity. A
 * row of nine tab TextViews in a HorizontalScrollView and a SenseCategoryPopWindow offer the same
 * categories. A tab click or a popup choice stores the index in intCategory, shows the loading
 * view, requests /user/showArticleList with that index, recolours the tabs and scrolls the row.
 * parseData fills listSense from the reply. The handler then shows the list or the empty view,
 * while errors show the failure view. intCategory serves both as the tab index and as the category
 * value sent to the server.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.ISenseCategoryChoose;
import com.wellelia.yyc_patient.model.SenseModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myPopWindow.SenseCategoryPopWindow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SenseListActivity extends BaseActivity implements
        IRequestRespond, ISenseCategoryChoose {

    /**
     * flContentLayout's single child is swapped among the loading, list, empty and failure views.
     * Its foreground also darkens the content while the popup is open.
     */
    private FrameLayout flContentLayout;
    private LinearLayout llContent, llFailedLayout;
    private ListView lvSense;
    private TextView tvNoRecordLayout;

    private SenseCategoryPopWindow mpwCategory;

    /**
     * parseData refills listSense in place, and each SenseListAdapter uses the same list.
     * listTextView holds the tabs in listSenseCategory order, so a tab's position in it equals its
     * id.
     */
    private ArrayList<SenseModel> listSense = new ArrayList<SenseModel>();
    private ArrayList<String> listSenseCategory = new ArrayList<String>();
    private ArrayList<TextView> listTextView = new ArrayList<TextView>();

    private LayoutInflater mLayoutInflater;
    private LinearLayout llSenseCategory;
    private HorizontalScrollView hsvCategory;
    private ImageView ivArrow;

    private RequestService mRequestService = RequestService.getInstance();

    private final static int NOTHING = 0;
    private final static int SUCCESS = 1;

    /**
     * Read by sendInfoToServer as the category and by changeTextStatus and scrollCategory as the
     * tab index. 0 selects the first tab.
     */
    private int intCategory = 0;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // parseData posts these messages after it fills listSense, so the view swap runs on
            // the handler's thread.
            switch (msg.what) {
                case NOTHING:
                    noRecords();
                    break;
                case SUCCESS:
                    showList();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sense_list);
        setTitleView();
        initLayout();
        // The category names must exist before the popup and the tab row are built from them, so
        // this call comes first.
        initTitleSpinnerData();
        initCategoryPopWindow();
        initSenseCategory();
        // intCategory must be set before the tabs mark it and sendInfoToServer sends it.
        getBundle();
        changeTextStatus(intCategory);
        // The tabs have widths only once laid out, so the scroll waits for that.
        hsvCategory.post(new Runnable() {
            @Override
            public void run() {
                scrollCategory(intCategory);
            }
        });
        sendInfoToServer();
        startLoading();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("牙科知识");
    }

    // Maps the incoming category index to the server's category id
    private void getBundle() {
        // A value outside 1 to 5, including the default 0, leaves intCategory at 0. For example, 4
        // becomes 7 and 5 becomes 8, and the mapped value then also selects tab 7 or tab 8.
        int date = getIntent().getIntExtra("intCategory", 0);
        switch (date) {
            case 1:
                intCategory = 1;
                break;
            case 2:
                intCategory = 2;
                break;
            case 3:
                intCategory = 3;
                break;
            case 4:
                intCategory = 7;
                break;
            case 5:
                intCategory = 8;
                break;
        }
    }

    private void initTitleSpinnerData() {
        // A name's index here is both its tab id and its popup item index. The nine names are
        // distinct, so indexOf in initSenseCategory gives each one its own position.
        listSenseCategory.add("所有");
        listSenseCategory.add("洗牙");
        listSenseCategory.add("种植牙");
        listSenseCategory.add("口腔矫正");
        listSenseCategory.add("口腔日常护理");
        listSenseCategory.add("儿童口腔护理");
        listSenseCategory.add("根管治疗");
        listSenseCategory.add("牙周病");
        listSenseCategory.add("智齿");
    }

    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        flContentLayout = (FrameLayout) findViewById(R.id.fl_content_layout);
        // These are inflated without a parent so they can be moved in and out of flContentLayout.
        llContent = (LinearLayout) mLayoutInflater.inflate(
                R.layout.sense_list_content, null);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
                R.layout.load_failed, null);
        tvNoRecordLayout = (TextView) mLayoutInflater.inflate(
                R.layout.loading_null, null);
    }

    private void initCategoryPopWindow() {
        // The popup gets the same category list and reports the picked index back through
        // onItemChoose.
        mpwCategory = new SenseCategoryPopWindow(this, listSenseCategory);
        mpwCategory.setOnSenseCategoryClickListener(this);
        mpwCategory.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Reverses what showCategoryPopWindow set: the arrow points down again and the
                // dark foreground is removed.
                ivArrow.setImageResource(R.drawable.text_more_arrow_down);
                flContentLayout.setForeground(null);
            }
        });
    }

    private void startLoading() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(ViewLoader.getLoadingView(this), -1, -1);
    }

    public void showList() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llContent, -1, -1);
        // showList builds a new adapter over listSense every time it runs.
        lvSense = (ListView) llContent.findViewById(R.id.lv_sense);
        lvSense.setAdapter(new SenseListAdapter(listSense));
        lvSense.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("title", listSense.get(position).getStrTitle());
                intent.putExtra("senseId",
                        listSense.get(position).getIntSenseId() + "");
                intent.putExtra("time", listSense.get(position)
                        .getStrCreateTime());
                PageJumpingManager.jumpAnyWay(SenseListActivity.this,
                        SenseDetailActivity.class, intent);
            }
        });
    }

    private void initSenseCategory() {
        llSenseCategory = (LinearLayout) findViewById(R.id.ll_sense_category);
        hsvCategory = (HorizontalScrollView) findViewById(R.id.hsv_category);
        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
        ivArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showCategoryPopWindow();
            }
        });
        for (String strCategory : listSenseCategory) {
            TextView tvCategory = new TextView(this);
            tvCategory.setText(strCategory);
            // The padding is 20dp at the sides and 10dp at top and bottom, converted to pixels by
            // ScreenManager.
            tvCategory.setPadding(ScreenManager.dp2Px(20),
                    ScreenManager.dp2Px(10), ScreenManager.dp2Px(20),
                    ScreenManager.dp2Px(10));
            tvCategory.setGravity(Gravity.CENTER);
            tvCategory.setTextColor(getResources().getColor(
                    R.color.black_level2));
            // 14dp is converted to pixels and then to sp, because setTextSize takes sp.
            tvCategory.setTextSize(ScreenManager.px2sp(ScreenManager
                    .dp2Px(14)));
            // The id is the tab's position, 0 to 8. The click listener uses it as both the
            // category and the tab index.
            tvCategory.setId(listSenseCategory.indexOf(strCategory));
            tvCategory.setOnClickListener(ScrollTextClickListener);
            listTextView.add(tvCategory);
            // -2, -2 is WRAP_CONTENT, so each tab is as wide as its padded text. scrollCategory
            // relies on these measured widths.
            llSenseCategory.addView(tvCategory, -2, -2);
        }
    }

    private void changeTextStatus(int chooseIndex) {
        // Only the tab at chooseIndex turns green; every other tab goes back to black_level2.
        for (int i = 0; i < listTextView.size(); i++) {
            if (i == chooseIndex) {
                listTextView.get(i).setTextColor(
                        getResources().getColor(R.color.green));
            } else {
                listTextView.get(i).setTextColor(
                        getResources().getColor(R.color.black_level2));
            }
        }
    }

    View.OnClickListener ScrollTextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Keeps the popup's selection in step with the tab just clicked.
            mpwCategory.setIntLastChooseItem(v.getId());
            // intCategory must be set before sendInfoToServer runs, because that method reads it.
            setCategory(v.getId());
            startLoading();
            sendInfoToServer();
            changeTextStatus(v.getId());
            scrollCategory(v.getId());
        }
    };

    private void loadFailed() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(llFailedLayout, -1, -1);
    }

    /**
     * Retries with category 0, whatever category was requested last. Its View parameter fits the
     * signature of an onClick handler declared in a layout.
     */
    public void loadingAgain(View view) {
        startLoading();
        setCategory(0);
        sendInfoToServer();
    }

    public void noRecords() {
        flContentLayout.removeAllViews();
        flContentLayout.addView(tvNoRecordLayout, -1, -1);
    }

    private void sendInfoToServer() {
        final String TAG = "/user/showArticleList";
        HashMap<String, String> mHashMap = new HashMap<String, String>();
        mHashMap.put("category", intCategory + "");
        // The reply comes back through onSuccess or onFailed carrying this TAG, which parseData
        // checks.
        mRequestService.request(mHashMap, TAG, this);
    }

    private void parseData(JSONObject json, String tag) {
        // A reply with any other tag is ignored and the current view stays as it is.
        if (tag.equals("/user/showArticleList")) {
            try {
                // status is a string in the reply. Only 1 counts as success; any other value shows
                // the failure view.
                int status = Integer.parseInt(json.getString("status"));
                if (status == 1) {
                    JSONArray data = json.getJSONArray("data");
                    // The list is cleared only after a status of 1, so a failed reply leaves the
                    // previous items in listSense.
                    listSense.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        SenseModel mSenseInfo = new SenseModel();
                        // optInt and optString fall back to 0 and "" for missing keys, so an item
                        // with missing fields is still listed.
                        mSenseInfo.setIntSenseId(jsonObject.optInt("senseId"));
                        mSenseInfo.setStrTitle(jsonObject.optString("title"));
                        mSenseInfo.setIntSenseCategory(jsonObject.optInt("category"));
                        mSenseInfo.setStrImageUrl(jsonObject.optString("filename"));
                        mSenseInfo.setStrDescription(jsonObject.optString("description"));
                        mSenseInfo.setStrCreateTime(jsonObject.optString("createTime"));
                        listSense.add(mSenseInfo);
                    }
                    // An empty data array shows the empty view instead of a list with no rows.
                    if (listSense.size() != 0) {
                        handler.sendEmptyMessage(SUCCESS);
                    } else {
                        handler.sendEmptyMessage(NOTHING);
                    }
                } else {
                    // This loadFailed call runs directly in the callback, not through the handler.
                    loadFailed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadFailed();
            }
        }
    }

    @Override
    public void onSuccess(JSONObject json, String tag) {
        parseData(json, tag);
    }

    @Override
    public void onFailed(String tag) {
        loadFailed();
    }

    @Override
    public void onItemChoose(int intItem) {
        // Follows the same steps as a tab click, but does not call setIntLastChooseItem.
        setCategory(intItem);
        startLoading();
        sendInfoToServer();
        changeTextStatus(intItem);
        scrollCategory(intItem);
    }

    // Scrolls so the chosen category tab is centered where possible
    private void scrollCategory(int intItem) {
        // Both lengths are measured from the chosen tab's centre. The visible width is taken as
        // the screen width minus 40dp.
        int intLeftLength = 0, intRightLength = 0;
        int intLayoutWidth = ScreenManager.getScreenWidth()
                - ScreenManager.dp2Px(40);
        // Left length is the sum of the widths of all tabs before intItem plus half of its own
        // width. Right length, computed below, is the sum of all tabs after it plus the same half.
        for (int i = 0; i < intItem; i++) {
            intLeftLength = intLeftLength + listTextView.get(i).getMeasuredWidth();
        }
        intLeftLength = intLeftLength + listTextView.get(intItem).getMeasuredWidth()
                / 2;

        for (int i = (intItem + 1); i < listTextView.size(); i++) {
            intRightLength = intRightLength + listTextView.get(i).getMeasuredWidth();
        }
        intRightLength = intRightLength
                + listTextView.get(intItem).getMeasuredWidth() / 2;

        // Example: visible width 1000 and nine tabs 200 wide each. For tab 3, left is 700 and
        // right is 1100, so the row scrolls to 700 - 500 = 200. For tab 8, left is 1700 and right
        // is 100, which is under 500, so the row scrolls to 1700 + 100 - 1000 = 800, the end of
        // the row.
        if (intLeftLength > (intLayoutWidth / 2)) {
            if (intRightLength >= (intLayoutWidth / 2)) {
                hsvCategory.smoothScrollTo(intLeftLength - intLayoutWidth / 2, 0);
            } else {
                hsvCategory.smoothScrollTo(intLeftLength + intRightLength
                        - intLayoutWidth, 0);
            }
        } else {
            // When a tab's centre lies within half the visible width of the row's start, the row
            // stays at its start. For example, tab 1 at 300 stays at 0.
            hsvCategory.smoothScrollTo(0, 0);
        }
    }

    public void setCategory(int category) {
        this.intCategory = category;
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setIsSenseListActivityRunning(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the running flag that onStart set.
        TaskManager.getInstance().setIsSenseListActivityRunning(false);
    }

    private void showCategoryPopWindow() {
        // Acts only when the popup is not already open. It darkens the content and turns the arrow
        // up, and the dismiss listener undoes both.
        if (!mpwCategory.isShowing()) {
            flContentLayout.setForeground(getResources().getDrawable(
                    R.drawable.foreground_dark));
            ivArrow.setImageResource(R.drawable.text_more_arrow_up);
            // Anchored below the tab row.
            mpwCategory.showAsDropDown(hsvCategory);
        }
    }

    class SenseListAdapter extends BaseAdapter {
        ArrayList<SenseModel> senseInfos;
        LayoutInflater layoutInflater;

        public SenseListAdapter(ArrayList<SenseModel> senseInfos) {
            // The adapter keeps the list it is given, not a copy. Because that list is listSense,
            // getCount follows parseData's refills.
            this.senseInfos = senseInfos;
            layoutInflater = LayoutInflater.from(SenseListActivity.this);
        }

        @Override
        public int getCount() {
            return senseInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return senseInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row only when there is no view to reuse, and caches the row's child views
            // in the tag so rebinding skips findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(
                        R.layout.sense_list_layout, parent, false);
                viewHolder.tvTitle = (TextView) convertView
                        .findViewById(R.id.tv_title);
                viewHolder.tvDescription = (TextView) convertView
                        .findViewById(R.id.tv_description);
                viewHolder.tvTime = (TextView) convertView
                        .findViewById(R.id.tv_time);
                viewHolder.ivSenseImage = (ImageView) convertView
                        .findViewById(R.id.iv_sense_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvTitle.setText(senseInfos.get(position).getStrTitle());
            viewHolder.tvDescription.setText(senseInfos.get(position)
                    .getStrDescription());
            // The time is hidden each time a row is bound, including rows that are reused.
            viewHolder.tvTime.setVisibility(View.GONE);
            // Passes the item's image URL and 50dp in pixels to ImageOperator for the URL to load.
            // loading_thumb_rect is passed into the display options.
            ImageLoader.getInstance().displayImage(ImageOperator
                            .getRectCropImageUrl(senseInfos.get(position)
                                            .getStrImageUrl(), ScreenManager.dp2Px(50)),
                            viewHolder.ivSenseImage,
                            ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
            return convertView;
        }

        class ViewHolder {
            TextView tvTitle;
            TextView tvDescription;
            TextView tvTime;
            ImageView ivSenseImage;
        }
    }
}
