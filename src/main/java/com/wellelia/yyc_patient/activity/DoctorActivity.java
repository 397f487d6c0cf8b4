/*
 * Lists the user's doctors, sorted by the first letter of each name's pinyin, with a side letter
 * bar, a text filter and an unread-message dot per doctor. onCreate registers a RongIM user-info
 * provider and shows a loading view, then posts a request to "/user/showDoctorList". parseData
 * builds DoctorModel entries into listDoctors and posts a code to the Handler. On success,
 * showContent attaches the list layout and initViews wires the side bar, list, adapter and search
 * field to that data. Tapping a doctor opens a RongIM private chat and removes that doctor's key
 * from the message map whose keys the adapter uses to show dots.
 */
package com.wellelia.yyc_patient.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.DoctorModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.receiver.MyReceiveMessageListener;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myView.sortlistview.CharacterParser;
import com.wellelia.yyc_patient.weight.myView.sortlistview.PinyinComparator;
import com.wellelia.yyc_patient.weight.myView.sortlistview.SideBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的医生
 */
public class DoctorActivity extends BaseActivity implements IRequestRespond {
    /**
     * Shared request helper; results come back through onSuccess and onFailed on this activity.
     */
    private RequestService mRequestService = RequestService.getInstance();

    // 布局控件
    private LinearLayout llContent;
    private LinearLayout llFailedLayout;
    private LinearLayout llContentLayout;
    private LinearLayout llNoDoctor;
    private LayoutInflater mLayoutInflater;

    // 集合&适配器
    private List<DoctorModel> listDoctors = new ArrayList<>();
    private PatientListAdapter mListAdapter;

    /**
     * Codes the Handler maps to the content, failure and empty-list views.
     */
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAILED = 1;
    private static final int REQUEST_NOTHING = 2;

    // sortListView
    private TextView tvDialog;
    private SideBar mSideBar;
    private ListView lvSortListView;
    private CharacterParser mCharacterParser;
    private PinyinComparator mPinyinComparator;

    private EditText etSearch;
    private ImageView ivClearImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_doctor);

        setTitleView();
        setUserProvider();
        initLayout();
        initPinyinParser();

        startLoading();
        queryDoctor();
    }

    @Override
    public void setTitleView() {
        TextView textView = (TextView) findViewById(R.id.tv_title);
        textView.setText(getString(R.string.myDoctor));

        // The right title button opens RongIM's conversation list, only when a RongIM instance
        // exists.
        Button btnRight = (Button) findViewById(R.id.btn_title_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(getString(R.string.conversationHistory));
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RongIM.getInstance() != null) {
                    RongIM.getInstance().startConversationList(DoctorActivity.this);
                }
            }
        });
    }

    private void setUserProvider() {
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String s) {
                // An id equal to the current user's token gets the user's own name and avatar. Any
                // other id is matched against doctor ids in listDoctors, and an id with no match
                // gets null.
                if (!s.equals("" + PersonalModel.getInstance().getStrToken())) {
                    for (int i = 0; i < listDoctors.size(); i++) {
                        if (s.equals("" + listDoctors.get(i).getIntDoctorId())) {
                            return new UserInfo(s, listDoctors.get(i).getStrDoctorName(), Uri.parse(listDoctors.get(i).getStrHeadImgUrl()));
                        }
                    }
                } else {
                    return new UserInfo("" + PersonalModel.getInstance().getStrToken(), PersonalModel.getInstance().getStrUsername(), Uri.parse(PersonalModel.getInstance().getStrHeadImgUrl()));
                }

                return null;
            }
        }, true);
    }

    private void initPinyinParser() {
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();

    }

    private void initViews() {
        ivClearImage = (ImageView) findViewById(R.id.iv_clear);

        mSideBar = (SideBar) findViewById(R.id.m_sidrbar);
        tvDialog = (TextView) findViewById(R.id.tv_dialog);
        mSideBar.setTextView(tvDialog);

        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The touched letter's char code is used as the section: touching "B" jumps to the
                // first row whose sort letter is 'B', and -1 means no such row, so the list does
                // not move.
                int position = mListAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    lvSortListView.setSelection(position);
                }

            }
        });

        lvSortListView = (ListView) findViewById(R.id.lv_listView);
        lvSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // the clicked position refers to the (possibly filtered) adapter list
                DoctorModel doctor = (DoctorModel) mListAdapter.getItem(i);

                if (RongIM.getInstance() != null) {
                    RongIM.getInstance().startPrivateChat(DoctorActivity.this, "" + doctor.getIntDoctorId(), doctor.getStrDoctorName());
                }

                HashMap<String, Integer> map;
                map = MyReceiveMessageListener.getMsgList();
                // Removing the doctor's id from the message map hides its dot the next time the
                // row is drawn; onResume refreshes the list for that.
                if (map.containsKey("" + doctor.getIntDoctorId())) {
                    map.remove("" + doctor.getIntDoctorId());
                }

            }
        });

        // Rows must be sorted by sort letter before the adapter gets them, because the section
        // lookup returns the first row with a letter and relies on each letter's rows being next
        // to each other.
        Collections.sort(listDoctors, mPinyinComparator);
        mListAdapter = new PatientListAdapter(listDoctors);
        lvSortListView.setAdapter(mListAdapter);

        etSearch = (EditText) findViewById(R.id.et_filter_edit);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * A doctor passes when its name contains the filter text, or when the getSelling result for
     * the name starts with it; both checks are case-sensitive. The result is re-sorted so that
     * section headers stay grouped.
     */
    private void filterData(String filterStr) {
        List<DoctorModel> filterDoctors = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            // An empty filter restores the full list object itself rather than a copy, and hides
            // the clear icon.
            filterDoctors = listDoctors;
            ivClearImage.setVisibility(View.GONE);
        } else {
            ivClearImage.setVisibility(View.VISIBLE);

            filterDoctors.clear();
            for (DoctorModel doctor : listDoctors) {
                String name = doctor.getStrDoctorName();
                if (name.indexOf(filterStr.toString()) != -1 || mCharacterParser.getSelling(name).startsWith(filterStr.toString())) {
                    filterDoctors.add(doctor);
                }
            }
        }
        Collections.sort(filterDoctors, mPinyinComparator);
        mListAdapter.updateListView(filterDoctors);
    }

    /**
     * Each state view is inflated once without a parent and swapped in whole by the state methods
     * below.
     */
    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        llContent = (LinearLayout) mLayoutInflater.inflate(R.layout.mine_doctor_content, null);

        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);

        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);

        llNoDoctor = (LinearLayout) mLayoutInflater.inflate(R.layout.mine_doctor_list_null, null);
    }

    private void startLoading() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws rows on return to the activity so that dots reflect any change made to the
        // message map in the meantime.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Has the View-parameter signature of a layout onClick handler; it shows the spinner again and
     * repeats the doctor query.
     */
    public void loadingAgain(View v) {
        startLoading();
        queryDoctor();
    }

    public void noDatas() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llNoDoctor, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    }

    public void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // The list views live inside llContent, so they can be found and wired only after it is
        // attached here.
        initViews();
    }

    /**
     * 查询医生
     */
    private void queryDoctor() {
        // The list query sends no parameters.
        HashMap<String, String> map = new HashMap<>();

        mRequestService.request(map, "/user/showDoctorList", this);
    }

    private void parseData(JSONObject jobResponse, String url) {
        JSONArray jarResult;
        DoctorModel doctorModel;

        int statusCode;
        String strDocName = "";
        String headUrl = "";
        boolean isSuccess = false;

        // Only a response from the doctor-list endpoint is parsed; any other URL leaves the screen
        // unchanged.
        if (url.equals("/user/showDoctorList")) {
            isSuccess = true;
        }

        try {
            if (isSuccess) {
                statusCode = Integer.parseInt(jobResponse.getString("status"));
                switch (statusCode) {
                    case 1:
                        jarResult = jobResponse.getJSONArray("data");

                        // A successful but empty array shows the no-doctor view instead of an
                        // empty list.
                        if (jarResult.length() == 0) {
                            handler.sendEmptyMessage(REQUEST_NOTHING);
                            break;
                        }

                        for (int i = 0; i < jarResult.length(); i++) {
                            doctorModel = new DoctorModel();
                            doctorModel.setIntDoctorId(jarResult.getJSONObject(i).optInt("did"));// 医生id
                            doctorModel.setStrHospitalName(jarResult.getJSONObject(i).optString("hName"));// 医院名字
                            doctorModel.setStrPhoneNumber(jarResult.getJSONObject(i).optString("mobilePhone"));// 手机号
                            doctorModel.setStrDoctorTitle(jarResult.getJSONObject(i).optString("title"));// 医生称谓
                            doctorModel.setStrPatientName(jarResult.getJSONObject(i).optString("uName"));// 就诊人

                            // 医生昵称
                            strDocName = jarResult.getJSONObject(i).optString("name");
                            // 医生头像
                            headUrl = jarResult.getJSONObject(i).optString("filename", "");
                            // 设置头像
                            if (!headUrl.equals("")) {
                                doctorModel.setStrHeadImgUrl(headUrl);
                            }

                            doctorModel.setStrDoctorName(strDocName);

                            // 汉字转换成拼音
                            String pinyin = mCharacterParser.getSelling(strDocName);
                            // The first pinyin character, upper-cased, is the sort letter: a name
                            // whose pinyin starts with "w" gets "W", and one starting with a digit
                            // or other symbol gets "#".
                            String sortString = pinyin.substring(0, 1).toUpperCase();

                            // 正则表达式，判断首字母是否是英文字母
                            if (sortString.matches("[A-Z]")) {
                                doctorModel.setStrSortLetter(sortString.toUpperCase());
                            } else {
                                doctorModel.setStrSortLetter("#");
                            }

                            listDoctors.add(doctorModel);
                        }
                        handler.sendEmptyMessage(REQUEST_SUCCESS);
                        break;
                    default:
                        // A status other than 1 switches straight to the failure view rather than
                        // posting a message.
                        loadFailed();
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            loadFailed();
        }
    }

    @Override
    public void onSuccess(JSONObject json, String url) {
        parseData(json, url);
    }

    @Override
    public void onFailed(String url) {
        // Any request failure, whatever the URL, shows the failure view.
        loadFailed();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REQUEST_SUCCESS:
                    showContent();

                    break;
                case REQUEST_FAILED:
                    loadFailed();
                    break;
                case REQUEST_NOTHING:
                    noDatas();
                    break;
            }
        }
    };

    /**
     * Adapts a list of doctors to rows and acts as the section index for the side bar. Sections
     * are the char codes of the sort letters, not indexes into getSections.
     */
    class PatientListAdapter extends BaseAdapter implements SectionIndexer {
        private List<DoctorModel> list = null;
        private HashMap<String, Integer> map;

        public PatientListAdapter(List<DoctorModel> list) {
            this.list = list;
            // Keys of this map are doctor ids as strings; a doctor whose id is a key gets the
            // unread dot.
            map = MyReceiveMessageListener.getMsgList();
        }

        /**
         * Swaps in the given list without copying, so later changes to that list show on the next
         * redraw.
         */
        public void updateListView(List<DoctorModel> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, so ids follow the current filtered order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder mHolder;
            if (convertView == null) {
                mHolder = new ViewHolder();

                convertView = mLayoutInflater.inflate(R.layout.mine_doctor_list_layout, null);
                mHolder.tvDoctorName = (TextView) convertView.findViewById(R.id.tv_doctor_name);
                mHolder.tvLetter = (TextView) convertView.findViewById(R.id.tv_catalog);
                mHolder.tvHospitalName = (TextView) convertView.findViewById(R.id.tv_hospital_name);
                mHolder.tvPatientName = (TextView) convertView.findViewById(R.id.tv_patient_name);
                mHolder.ivDocImage = (ImageView) convertView.findViewById(R.id.iv_doctor_image);
                mHolder.ivDot = (ImageView) convertView.findViewById(R.id.iv_dot);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            final DoctorModel docModel = list.get(position);
            // The letter header is shown only on the first row of each letter group: with sorted
            // letters A, A, B, rows 0 and 2 show "A" and "B" and row 1 hides it.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                mHolder.tvLetter.setVisibility(View.VISIBLE);
                mHolder.tvLetter.setText(docModel.getStrSortLetter());
            } else {
                mHolder.tvLetter.setVisibility(View.GONE);
            }

            mHolder.tvDoctorName.setText(docModel.getStrDoctorTitle() + ":" + docModel.getStrDoctorName());

            String patientName = docModel.getStrPatientName();

            if (patientName != null && !patientName.equals("")) {
                mHolder.tvPatientName.setText("就诊人：" + patientName);
            } else {
                mHolder.tvPatientName.setText("");
            }

            mHolder.tvHospitalName.setText(docModel.getStrHospitalName());

            if (map.containsKey("" + docModel.getIntDoctorId())) {
                mHolder.ivDot.setVisibility(View.VISIBLE);
            } else {
                mHolder.ivDot.setVisibility(View.GONE);
            }

            if (docModel.getStrHeadImgUrl().equals("")) {
                mHolder.ivDocImage.setImageResource(R.drawable.default_doctor_image);
            } else {
                // The avatar URL is turned into a circle-cropped URL sized to 60dp in pixels, with
                // a placeholder while it loads.
                ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(docModel.getStrHeadImgUrl(), ScreenManager.dp2Px(60)),
                        mHolder.ivDocImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
            }

            return convertView;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the char code of the row's sort letter, for example 65 for "A", to match
            // what getPositionForSection expects.
            return list.get(position).getStrSortLetter().charAt(0);
        }

        public int getPositionForSection(int section) {
            // A linear scan for the first row whose upper-cased sort letter equals the section
            // char; -1 when no row has that letter.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = list.get(i).getStrSortLetter();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }

            return -1;
        }

        @SuppressWarnings("unused")
        private String getAlpha(String str) {
            // Returns the upper-cased first character after trimming, or "#" when it is not A–Z.
            String sortStr = str.trim().substring(0, 1).toUpperCase();
            if (sortStr.matches("[A-Z]")) {
                return sortStr;
            } else {
                return "#";
            }
        }

        @Override
        public Object[] getSections() {
            // No section objects are supplied; the side bar uses getPositionForSection directly.
            return null;
        }

        class ViewHolder {
            TextView tvDoctorName;// 医生名字
            TextView tvLetter;// 索引字母
            TextView tvHospitalName;// 医院名称
            TextView tvPatientName;// 就诊人
            ImageView ivDocImage;// 圆形头像
            ImageView ivDot;
        }
    }

    /**
     * Clearing the text triggers the TextWatcher, which restores the full list through filterData.
     */
    public void clearText(View v) {
        etSearch.setText("");
        ivClearImage.setVisibility(View.GONE);
    }
}
