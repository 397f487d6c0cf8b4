/*
 * Shows the user's patients, fetched from "/user/showTreatmentList", and swaps one container
 * between a loading view, a failure view, an empty view and the list. The flow runs from onCreate
 * through queryMemberList and RequestService to onSuccess, then parseData fills listPatient and
 * posts a message that the handler turns into the matching view. With intOpe set to OPE_CHOOSE,
 * tapping a row returns the patient's id and name to the caller and finishes. Any other intOpe
 * value opens EditPatientActivity instead. A PATIENT_LIST_CHANGE event re-runs the query, and the
 * adapter reads the same listPatient instance that parseData rebuilds.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.PatientModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientListActivity extends BaseActivity implements IRequestRespond{
    /**
     * Accepted values of the "intOpe" extra; only OPE_CHOOSE is tested, so any other value behaves
     * like manage mode.
     */
    public static final int OPE_MANAGER = 0;
    public static final int OPE_CHOOSE = 1;
    /**
     * Message codes sent by parseData and dispatched by the handler to showContent, loadFailed or
     * noRecords.
     */
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAILED = 1;
    private static final int REQUEST_NOTHING = 2;

    private ListView lvListView;
    private LayoutInflater mLayoutInflater;
    private LinearLayout llContentLayout, llFailedLayout, llNoRecord;
    private final int DELETE_MEMBER = 0;
    /**
     * Request code passed with the title button's jump to AddPatientActivity so a result can be
     * matched to that launch.
     */
    private final int ADD_MEMBER = 1;
    /**
     * Defaults to choose mode until getBundle reads the launching intent.
     */
    private int intOpe = OPE_CHOOSE;
    private RequestService mRequestService = RequestService.getInstance();
    /**
     * The adapter keeps this same reference, so parseData's clear and add calls change what the
     * list shows once the adapter is set again.
     */
    private ArrayList<PatientModel> listPatient = new ArrayList<PatientModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_member);

        // The order matters: initLayout must set llContentLayout before startLoading uses it, and
        // getBundle must set intOpe before any row can be tapped.
        setTitleView();
        initLayout();
        getBundle();
        startLoading();
        queryMemberList();
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string
                .choosePatient));

        Button titleRightButton = (Button) findViewById(R.id
                .btn_title_right);
        titleRightButton.setText("添加");
        titleRightButton.setVisibility(View.VISIBLE);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJumpingManager.jumpAnyWayForResult
                        (PatientListActivity.this,
                                AddPatientActivity.class, ADD_MEMBER);
            }
        });
    }

    private void getBundle() {
        // An intent without "intOpe" keeps choose mode.
        intOpe = getIntent().getIntExtra("intOpe", OPE_CHOOSE);
    }

    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        // These views are inflated without a parent and held so they can be swapped into
        // llContentLayout later without inflating again.
        lvListView = (ListView) mLayoutInflater.inflate(R.layout
                .family_member_content, null);
        llContentLayout = (LinearLayout) findViewById(R.id
                .ll_content_layout);
        llFailedLayout = (LinearLayout) mLayoutInflater
                .inflate(R.layout.load_failed, null);
        llNoRecord = (LinearLayout) mLayoutInflater
                .inflate(R.layout.family_member_null, null);
    }

    private void startLoading() {
        llContentLayout.removeAllViews();
        // Passing -1 for width and height equals MATCH_PARENT, so each state view fills the
        // container; every state method clears the container first so only one view shows.
        llContentLayout.addView(ViewLoader.getLoadingView(this), -1, -1);
    }

    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, -1, -1);
    }

    /**
     * The single View parameter fits the signature of a handler wired from a layout's onClick
     * attribute; it shows the loading view and queries again.
     */
    public void loadingAgain(View view) {
        startLoading();
        queryMemberList();
    }

    /**
     * Sets a new click listener on the empty view's add button on each call. That jump checks
     * login state and asks for no result, unlike the title button.
     */
    public void noRecords() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llNoRecord, -1, -1);

        llNoRecord.findViewById(R.id.btn_add_patient)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PageJumpingManager.jumpByJudgeLoginState
                                (PatientListActivity.this,
                                        AddPatientActivity.class);
                    }
                });
    }

    public void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(lvListView, -1, -1);
        // A new adapter is made on each success, and the item listener looks up rows by position
        // in the same listPatient.
        lvListView.setAdapter(new FamilyMemberListAdapter(listPatient));
        lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // In choose mode the caller gets RESULT_OK with "patientId" and "patientName", and
                // this screen closes.
                if (intOpe == OPE_CHOOSE) {
                    Intent intent = new Intent();
                    intent.putExtra("patientId", listPatient.get(position)
                            .getIntPatientId());
                    intent.putExtra("patientName", listPatient.get
                            (position).getStrPatientName());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Builds the same extras as the row's edit icon in the adapter, so tapping a
                    // row in manage mode and tapping the icon open the same edit screen.
                    Intent intent = new Intent();
                    intent.putExtra("sex", listPatient.get(position).getIntPatientSex());
                    intent.putExtra("type", listPatient.get(position).getIntType());
                    intent.putExtra("id", listPatient.get(position).getIntPatientId());
                    intent.putExtra("birthday", listPatient.get(position).getStrChildBirthday());
                    intent.putExtra("headImg", listPatient.get(position).getStrPatientHeadImgUrl());
                    intent.putExtra("name", listPatient.get(position).getStrPatientName());
                    intent.putExtra("aid", listPatient.get(position).getIntHeadImgId());
                    PageJumpingManager.jumpAnyWay(PatientListActivity.this,EditPatientActivity.class,intent);
                }
            }
        });
    }

    private void queryMemberList() {
        // The request sends no parameters; the result comes back through onSuccess or onFailed,
        // tagged with this path as reqName.
        HashMap<String, String> params = new HashMap<>();
        mRequestService.request(params, "/user/showTreatmentList", this);
    }

    /**
     * Messages are handled on the looper of the thread that built this handler, so whichever
     * thread calls onSuccess, the view swaps run there.
     */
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
                    noRecords();
                    break;
            }
        }
    };

    /**
     * Chooses a screen state from the response's status. For example, status "1" with two entries
     * in "data" rebuilds a two-item list and posts REQUEST_SUCCESS. Status "1004" posts
     * REQUEST_NOTHING. Any other number, or a JSONException from a missing "status" or "data",
     * posts REQUEST_FAILED.
     */
    private void parseData(JSONObject responseJSON, String reqName) {
        if (reqName.equals("/user/showTreatmentList")) {
            try {
                switch (Integer.parseInt(responseJSON.getString("status"))) {
                    case 1:
                        // Clearing first keeps a refresh from appending duplicates. A status of 1
                        // with an empty array still goes to showContent with zero rows, not to the
                        // empty view.
                        listPatient.clear();
                        JSONArray jsonArray = responseJSON.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            PatientModel childUser = new PatientModel();
                            // The opt getters fall back to an empty string or 0 when a key is
                            // absent, so an incomplete entry is still added rather than failing
                            // the whole parse.
                            childUser.setStrPatientName(jsonObject.optString("name"));
                            childUser.setStrPatientHeadImgUrl(jsonObject.optString("headImg"));
                            childUser.setIntPatientId(jsonObject.optInt("treatment_id"));
                            childUser.setIntHeadImgId(jsonObject.optInt("aid"));
                            childUser.setIntPatientSex(jsonObject.optInt("sex"));
                            // The birthday is passed through DateHandler.UTC2Local before it is
                            // stored; the adapter later derives the age from this stored value.
                            childUser.setStrPatientBirthday(DateHandler.UTC2Local(jsonObject.optString("birthday"), true));
                            childUser.setIntType(jsonObject.optInt("type"));
                            listPatient.add(childUser);
                        }
                        handler.sendEmptyMessage(REQUEST_SUCCESS);
                        break;
                    case 1004:
                        handler.sendEmptyMessage(REQUEST_NOTHING);
                        break;
                    default:
                        handler.sendEmptyMessage(REQUEST_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(REQUEST_FAILED);
            }
        } else {
            // A response for any other request path is treated as a failure.
            handler.sendEmptyMessage(REQUEST_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject responseJSON, String reqName) {
        parseData(responseJSON, reqName);
    }

    @Override
    public void onFailed(String reqName) {
        loadFailed();
    }

    @Override
    public void onEventMainThread(NotifyEvent event) {
        // The cast expects the event payload to be an Integer. Codes other than
        // PATIENT_LIST_CHANGE are ignored, and the refresh keeps the current view until the
        // response arrives.
        int intEventCode = (Integer) event.getMsg();
        switch (intEventCode) {
            case EventList.PATIENT_LIST_CHANGE:
                queryMemberList();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from the default EventBus so it no longer receives NotifyEvent
        // once destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Binds each PatientModel to a row showing relation type, name, sex, age and a circular head
     * image; the item id is simply the position.
     */
    class FamilyMemberListAdapter extends BaseAdapter {
        ArrayList<PatientModel> listChildUsers;

        public FamilyMemberListAdapter(ArrayList<PatientModel> listPatient) {
            listChildUsers = listPatient;
        }

        @Override
        public int getCount() {
            return this.listChildUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return this.listChildUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup
                parent) {
            ViewHolder holder;
            // A new row is inflated only when none is recycled, and its child views are cached in
            // a ViewHolder stored as the tag so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout
                        .patient_list_layout, null);

                holder.ivHeadImg = (ImageView) convertView.findViewById(R.id
                        .iv_patient_head_image);
                holder.tvName = (TextView) convertView.findViewById(R.id
                        .tv_patient_name);
                holder.ivEdit = (ImageView) convertView.findViewById(R.id
                        .iv_patient_edit);
                holder.tvAge = (TextView) convertView
                        .findViewById(R.id.tv_patient_age);
                holder.tvSex = (TextView) convertView
                        .findViewById(R.id.tv_patient_sex);
                holder.tvRelative = (TextView) convertView
                        .findViewById(R.id.tv_patient_relative);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Declared final so the edit-icon listener below can capture the patient of this bind.
            final PatientModel patientModel = listChildUsers.get(position);

            holder.tvRelative.setText(PatientModel.getTypeName(patientModel
                    .getIntType()));
            holder.tvName.setText(patientModel.getStrPatientName());
            // The sex name comes from PersonalModel's shared instance, and the age is computed
            // from the stored birthday string.
            holder.tvSex.setText("性别：" + PersonalModel.getInstance().getSexName(patientModel.getIntPatientSex()));
            holder.tvAge.setText("年龄：" + DateHandler.getUserAge(patientModel.getStrChildBirthday()));

            // Requests a circle-cropped image sized at 40dp converted to pixels, with
            // loading_thumb_circle as the display placeholder.
            ImageLoader.getInstance().displayImage
                    (ImageOperator.getCircleCropImageUrl
                                    (patientModel.getStrPatientHeadImgUrl(),
                                            ScreenManager.dp2Px(40)),
                            holder.ivHeadImg,
                            ImageOperator.getDisplayImageOptions(R.drawable
                                    .loading_thumb_circle));
            // The listener is set again on every bind, so a recycled row opens the edit screen for
            // the patient it now shows.
            holder.ivEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("sex", patientModel.getIntPatientSex());
                    intent.putExtra("type", patientModel.getIntType());
                    intent.putExtra("id", patientModel.getIntPatientId());
                    intent.putExtra("birthday", patientModel.getStrChildBirthday());
                    intent.putExtra("headImg", patientModel.getStrPatientHeadImgUrl());
                    intent.putExtra("name", patientModel.getStrPatientName());
                    intent.putExtra("aid", patientModel.getIntHeadImgId());
                    PageJumpingManager.jumpAnyWay(PatientListActivity.this,EditPatientActivity.class,intent);
                }
            });
            return convertView;

        }

        /**
         * Holds the row's child views found once at inflation so later binds reuse them.
         */
        class ViewHolder {

            ImageView ivEdit;
            ImageView ivHeadImg;
            TextView tvName;
            TextView tvAge;
            TextView tvSex;
            TextView tvRelative;
        }

    }
}
