/*
 * Shows one medical record, fetched by the id passed in the starting intent, and lets the user
 * switch between the patient's records. The activity shows a loading view, then sends the id to
 * "/user/showRecordInfo". parseData copies the reply into the string fields and into five lists of
 * tooth-position entries grouped by type code, then posts a message to the handler. The handler
 * swaps the content layout in and fills it, or shows the failure layout. When the reply lists two
 * or more record ids, a row of buttons is built; tapping one stores the new id and repeats the
 * whole load.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.ToothPresenterModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.CheckAllDialog;
import com.wellelia.yyc_patient.weight.myView.CheckOverSizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：查看病例详情页面
 */
public class CasesDetailActivity extends BaseActivity implements IRequestRespond, View.OnClickListener {

    /**
     * Scroll row for the record buttons. The shown code only ever makes it visible, in
     * addCaseNameButton.
     */
    private HorizontalScrollView hsvCaseName;
    private LinearLayout llCaseNameLayout;
    /**
     * Host whose single child is swapped between the loading view, llFailedLayout and llContent;
     * each swap calls removeAllViews first.
     */
    private LinearLayout llContentLayout;
    /**
     * Inflated once and reused for every record, so its views keep their state between loads until
     * fillData overwrites them.
     */
    private LinearLayout llContent;
    private LinearLayout llFailedLayout;

    //各项目内容布局
    private LinearLayout llDiagnoses;
    /**
     * Inner containers that hold one inflated row per tooth-position entry; fillToothPresenterData
     * empties them on every fill.
     */
    private LinearLayout llCheck;
    private LinearLayout llXCheck;
    private LinearLayout llTreat;
    private LinearLayout llTreatPlan;

    /**
     * Outer section wrappers; each one is hidden when its list is empty and shown otherwise.
     */
    private LinearLayout llDiagnosesLayout;
    private LinearLayout llCheckLayout;
    private LinearLayout llTreatLayout;
    private LinearLayout llXCheckLayout;
    private LinearLayout llTreatPlanLayout;

    //显示控件
    private TextView tvPatientName;
    private TextView tvCaseNumber;
    private TextView tvVisitTime;
    private TextView tvPatientAge;
    private TextView tvPatientSex;
    private TextView tvPhoneNumber;
    private TextView tvHistory;
    private TextView tvDescribes;
    private TextView tvPastHistory;
    private TextView tvAllergyHistory;
    private TextView tvMedicalAdvice;

    /**
     * Replaced by a new dialog on every tap of a "more" link, in initCheckDialog.
     */
    private CheckAllDialog dlgCheckAll;//用于查看病例详情页面的全文查看展示框

    private LayoutInflater mLayoutInflater;

    //病例详情
    private String strDescribes;
    private String strHistory;
    private String strPastHistory;
    private String strAllergyHistory;
    private String strPatientName;
    /**
     * Only the value 1 is shown as male; any other value, including the 0 that optInt gives for a
     * missing key, is shown as female.
     */
    private int intPatientSex;
    private String strPhoneNumber;
    private String strVisitDate;
    private String strMedicalAdvice;
    private String strPatientBirthday;

    /**
     * Message codes posted by parseData and onFailed and handled in handler.handleMessage.
     */
    private final int QUERY_CASE_SUCCESS = 2;
    private final int QUERY_CASE_FAILED = 3;

    /**
     * Filled by parseData from the entry types 10, 20, 30, 40 and 50, and read by fillData.
     */
    private List<ToothPresenterModel> listToothPresenterCheck = new ArrayList<>();
    private List<ToothPresenterModel> listToothPresenterXCheck = new ArrayList<>();
    private List<ToothPresenterModel> listToothPresenterTreatPlan = new ArrayList<>();
    private List<ToothPresenterModel> listToothPresenterTreat = new ArrayList<>();
    private List<ToothPresenterModel> listToothPresenterDiagnoses = new ArrayList<>();

    /**
     * Record ids from the reply's "record" array. Button i stands for listCaseId.get(i).
     */
    private List<Integer> listCaseId = new ArrayList<>();//存放病例ID

    /**
     * Kept parallel to listCaseId, so chooseCase can use the same index i in both lists.
     */
    private List<TextView> listCaseBtn = new ArrayList<>();//存放所有病例按钮

    /**
     * Index of the highlighted button in listCaseId; it starts at 0.
     */
    private int intCurrentItem = 0;//当前病例
    /**
     * Id of the record being requested or shown. The response callbacks compare against it to drop
     * replies for a record that is no longer selected.
     */
    private int intCaseId;

    private RequestService mRequestService = RequestService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLayout must run before startLoading, because startLoading uses llContentLayout,
        // which initLayout looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.case_detail);
        setTitleView();
        getCaseID();
        initLayout();
        startLoading();
        queryCaseDetail();

    }

    @Override
    public void setTitleView() {
        ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.caseDetail));
    }

    /**
     * 得到选择的病历ID
     */
    private void getCaseID() {
        // If the extra is absent, 0 is used and sent as the record id.
        intCaseId = getIntent().getIntExtra("intCaseId",0);
    }

    /**
     * 初始化
     */
    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        // Both are inflated with no parent so they can later be attached to llContentLayout as its
        // only child.
        llContent = (LinearLayout)mLayoutInflater.inflate(R.layout.case_detail_content,null);
        llFailedLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.load_failed,null);

        llCaseNameLayout = (LinearLayout) findViewById(R.id.ll_case_name_layout);
        hsvCaseName = (HorizontalScrollView) findViewById(R.id.hsv_case_name);
    }

    /**
     * 开始加载进度条
     */
    private void startLoading() {
        // Clears whichever view was there before (content, failure or an earlier loading view).
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this),LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载失败
     */
    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * 重新加载
     * @param view
     */
    public void loadingAgain(View view) {
        // Retries with the current intCaseId.
        startLoading();
        queryCaseDetail();

    }

    /**
     * 进入病历详情页
     */
    private void initView() {
        // removeAllViews detaches llContent if it is already attached, so adding it again does not
        // give it two parents. initView must run before fillData, which uses the views looked up
        // here.
        llContentLayout.removeAllViews();
        llContentLayout.addView(llContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tvPatientName = (TextView)llContent.findViewById(R.id.tv_patient_name);
        tvCaseNumber = (TextView)llContent.findViewById(R.id.tv_case_number);
        tvVisitTime = (TextView)llContent.findViewById(R.id.tv_visit_time);
        tvPatientAge = (TextView)llContent.findViewById(R.id.tv_patient_age);
        tvPatientSex  = (TextView)llContent.findViewById(R.id.tv_patient_sex);
        tvPhoneNumber = (TextView)llContent.findViewById(R.id.tv_phone_number);
        tvHistory = (TextView)llContent.findViewById(R.id.tv_history);
        tvDescribes = (TextView)llContent.findViewById(R.id.tv_describes);
        tvPastHistory = (TextView)llContent.findViewById(R.id.tv_pastHistory);
        tvAllergyHistory = (TextView)llContent.findViewById(R.id.tv_allergyHistory);
        tvMedicalAdvice = (TextView)llContent.findViewById(R.id.tv_medicalAdvice);
        llDiagnoses = (LinearLayout) llContent.findViewById(R.id.ll_diagnoses_content);
        llCheck = (LinearLayout) llContent.findViewById(R.id.ll_check_content);
        llTreat = (LinearLayout) llContent.findViewById(R.id.ll_treat_content);
        llXCheck = (LinearLayout) llContent.findViewById(R.id.ll_Xcheck_content);
        llTreatPlan = (LinearLayout) llContent.findViewById(R.id.ll_treat_plan_content);
        llDiagnosesLayout = (LinearLayout) llContent.findViewById(R.id.ll_diagnoses_layout);
        llCheckLayout = (LinearLayout) llContent.findViewById(R.id.ll_check_layout);
        llTreatLayout = (LinearLayout) llContent.findViewById(R.id.ll_treat_layout);
        llXCheckLayout = (LinearLayout) llContent.findViewById(R.id.ll_Xcheck_layout);
        llTreatPlanLayout = (LinearLayout) llContent.findViewById(R.id.ll_treat_plan_layout);
    }

    /**
     * 加入病例按钮
     */
    private void addCaseNameButton(){

        // With fewer than two ids nothing here changes, and the row keeps whatever buttons it
        // already had.
        if(listCaseId.size()>=2){//只有两个或者更多时才显示病例按钮

            hsvCaseName.setVisibility(View.VISIBLE);
            // Rebuilt from scratch on each fill so the number of buttons matches the current
            // listCaseId.
            llCaseNameLayout.removeAllViews();
            listCaseBtn.clear();
            for(int i = 0;i<listCaseId.size();i++){
                TextView tvCaseName = new TextView(this);
                tvCaseName.setText("病历 "+(i+1));
                tvCaseName.setTextSize(14);
                tvCaseName.setGravity(Gravity.CENTER);
                // The view id is the button's index, which onClick passes straight to chooseCase.
                tvCaseName.setId(i);
                tvCaseName.setPadding(ScreenManager.dp2Px(10),ScreenManager.dp2Px(5),ScreenManager.dp2Px(10),ScreenManager.dp2Px(5));
                if(i==intCurrentItem){
                    tvCaseName.setBackgroundResource(R.drawable.case_name_bg_enable);
                    tvCaseName.setTextColor(getResources().getColor(R.color.white));
                }else{
                    tvCaseName.setBackgroundResource(R.drawable.case_name_bg_disable);
                    tvCaseName.setTextColor(getResources().getColor(R.color.black_level2));
                }
                //按钮宽为屏幕宽减去四个margin后的1/3
                int margin = ScreenManager.dp2Px(15);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.
                        LayoutParams((ScreenManager.getScreenWidth()-margin*4)/3,LinearLayout.LayoutParams.WRAP_CONTENT);
                if(i==0){//第一个前后都加margin,其他后面+margin
                    layoutParams.setMargins(margin, 0, margin, 0);
                }else{
                    layoutParams.setMargins(0, 0, margin, 0);
                }
                llCaseNameLayout.addView(tvCaseName,layoutParams);
                listCaseBtn.add(tvCaseName);
                tvCaseName.setOnClickListener(this);
            }
            hsvCaseName.invalidate();
        }
    }

    /**
     * 选择病例（继续加载）
     * @param index
     */
    private void chooseCase(int index) {
        // Tapping the button already selected does nothing and triggers no reload.
        if(index!=intCurrentItem){
            intCurrentItem = index;
            for(int i = 0; i< listCaseId.size(); i++){
                TextView tvCaseBtn = listCaseBtn.get(i);
                if(i==intCurrentItem){
                    tvCaseBtn.setBackgroundResource(R.drawable.case_name_bg_enable);
                    tvCaseBtn.setTextColor(getResources().getColor(R.color.white));
                }else{
                    tvCaseBtn.setBackgroundResource(R.drawable.case_name_bg_disable);
                    tvCaseBtn.setTextColor(getResources().getColor(R.color.black_level2));
                }
            }
            // intCaseId is updated before the request, so any reply still pending for the previous
            // id fails the check in queryCaseDetail and is ignored.
            intCaseId = listCaseId.get(intCurrentItem);
            startLoading();
            queryCaseDetail();
        }

    }

    /**
     * 填充数据
     */
    private void fillData() {
        // Needs initView to have run for this load; the handler calls the two methods in that
        // order.
        addCaseNameButton();
        tvPatientName.setText(strPatientName);
        // The record number shown is the record id itself.
        tvCaseNumber.setText(intCaseId + "");
        tvVisitTime.setText(strVisitDate);
        // Age comes from DateHandler applied to the raw birthday string from the reply.
        tvPatientAge.setText(DateHandler.getUserAge(strPatientBirthday) + "岁");
        tvPatientSex.setText(intPatientSex==1?"男":"女");
        tvPhoneNumber.setText(strPhoneNumber);
        tvHistory.setText(strHistory);
        tvDescribes.setText(strDescribes);
        tvPastHistory.setText(strPastHistory);
        tvAllergyHistory.setText(strAllergyHistory);
        tvMedicalAdvice.setText(strMedicalAdvice);

        // Each section hides or fills itself independently from its own list.
        fillToothPresenterData(llCheckLayout,llCheck,listToothPresenterCheck);
        fillToothPresenterData(llDiagnosesLayout,llDiagnoses,listToothPresenterDiagnoses);
        fillToothPresenterData(llTreatLayout,llTreat,listToothPresenterTreat);
        fillToothPresenterData(llTreatPlanLayout,llTreatPlan,listToothPresenterTreatPlan);
        fillToothPresenterData(llXCheckLayout,llXCheck,listToothPresenterXCheck);
    }

    /**
     * 填充牙位图数据
     * @param layout
     * @param contentLayout
     * @param toothPresenterModels
     */
    private void fillToothPresenterData(LinearLayout layout,LinearLayout contentLayout,List<ToothPresenterModel> toothPresenterModels){
        // Clearing first stops the rows of the previous record from piling up under the new ones.
        contentLayout.removeAllViews();
        if(toothPresenterModels.size()==0){//没有该项目，则隐藏该项目
            layout.setVisibility(View.GONE);
        }else{
            // a section hidden for the case shown before comes back for a case that has it
            layout.setVisibility(View.VISIBLE);

            //牙位图主体
            for(ToothPresenterModel toothPresenterModel:toothPresenterModels){
            // A fresh row is inflated for each entry, with no parent, so it can be added to
            // contentLayout.
            LinearLayout llToothPresentLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.case_pic_text_content, null);
                ((TextView)llToothPresentLayout.findViewById(R.id.tv_space1)).setText(toothPresenterModel.getStrSpace1());
                ((TextView)llToothPresentLayout.findViewById(R.id.tv_space2)).setText(toothPresenterModel.getStrSpace2());
                ((TextView)llToothPresentLayout.findViewById(R.id.tv_space3)).setText(toothPresenterModel.getStrSpace3());
                ((TextView)llToothPresentLayout.findViewById(R.id.tv_space4)).setText(toothPresenterModel.getStrSpace4());
                final TextView tvCheckMore = (TextView) llToothPresentLayout.findViewById(R.id.tv_check_more);
                final CheckOverSizeTextView checkOverSizeTextView = (CheckOverSizeTextView) llToothPresentLayout.findViewById(R.id.tv_description);

                checkOverSizeTextView.setText(toothPresenterModel.getStrDescription());
                // The custom view reports whether its text exceeds the space shown. The "more"
                // link is visible only while that is true.
                checkOverSizeTextView.setOnOverLineChangedListener(new CheckOverSizeTextView.OnOverSizeChangedListener() {
                    @Override
                    public void onChanged(boolean isOverSize) {
                        if (isOverSize) {
                            tvCheckMore.setVisibility(View.VISIBLE);
                        } else {
                            tvCheckMore.setVisibility(View.GONE);
                        }
                    }
                });

                tvCheckMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The full text is read back from the view, which holds the entry's
                        // description set above.
                        String strDescription = (String)checkOverSizeTextView.getText();
                        initCheckDialog(strDescription);
                        showCheckDialog();
                    }
                });
                // Every row, including the last, is followed by a divider.
                contentLayout.addView(llToothPresentLayout,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                //加入分割线
                addDividerLine(contentLayout);
            }
        }
    }

    /**
     * 加入分割线
     */
    private void addDividerLine(LinearLayout layout){
        View view = new View(this);
        view.setBackgroundColor(getResources().getColor(R.color.gray_line));
        // The divider is 1 px high, as the height argument is in pixels.
        layout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT,1);
    }
    /**
     * 初始化查看全文Dialog
     * @param strContent 要显示的内容
     */
    private void initCheckDialog(String strContent){
        // The width is two thirds of the screen, and the division happens first. For example, 1080
        // gives 360 * 2 = 720, while 1000 gives 333 * 2 = 666.
        dlgCheckAll = new CheckAllDialog(this,strContent);
        Window dialogWindow = dlgCheckAll.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ScreenManager.getScreenWidth()/3*2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * 显示查看全文Dialog
     */
    private void showCheckDialog(){
        // The check keeps a dialog that is already showing from being shown again.
        if (!dlgCheckAll.isShowing()) {
            dlgCheckAll.show();
        }
    }

    /**
     * 取消查看全文Dialog
     */
    private void dismissCheckDialog(){
        // Assumes initCheckDialog has created dlgCheckAll.
        if (dlgCheckAll.isShowing()) {
            dlgCheckAll.dismiss();
        }
    }

    /**
     * 查看病例详情
     */
    private void queryCaseDetail(){

        // The record id is sent as a decimal string under the key "id".
        HashMap<String,String > map = new HashMap<>();
        map.put("id", intCaseId + "");
        // A snapshot of the id at request time, which the callbacks compare with the current
        // intCaseId.
        final int requestCaseId = intCaseId;
        // Only the answer for the case currently selected is handled; answers for cases chosen
        // earlier are dropped.
        mRequestService.request(map,"/user/showRecordInfo",new IRequestRespond() {
            @Override
            public void onSuccess(JSONObject response, String requestUrl) {
                if(requestCaseId==intCaseId){
                    CasesDetailActivity.this.onSuccess(response,requestUrl);
                }
            }

            @Override
            public void onFailed(String requestUrl) {
                if(requestCaseId==intCaseId){
                    CasesDetailActivity.this.onFailed(requestUrl);
                }
            }
        });
    }

    private void parseData(JSONObject response,String requestUrl){
        // Replies for any other URL are ignored, and no message is posted for them.
        boolean bRequestCaseDetail = requestUrl.equals("/user/showRecordInfo");
        try {
            if(bRequestCaseDetail){
                // The status arrives as a string and is parsed to an int; only 1 counts as
                // success, and any other value leads to the failure view.
                int status = Integer.parseInt(response.getString("status"));
                switch (status){
                    case 1:
                        JSONObject jobCase = response.optJSONObject("data");
                        strDescribes = jobCase.optString("describes");
                        strHistory = jobCase.optString("history");
                        strPastHistory = jobCase.optString("pastHistory");
                        strMedicalAdvice = jobCase.optString("medicalAdvice");
                        strAllergyHistory = jobCase.optString("allergy");
                        strPatientName = jobCase.optString("name");
                        intPatientSex = jobCase.optInt("sex");
                        strPhoneNumber = jobCase.optString("tel");
                        // createTime is converted from UTC to local time by DateHandler before it
                        // is shown.
                        strVisitDate = DateHandler.UTC2Local(jobCase.optString("createTime"), false);
                        strPatientBirthday = jobCase.optString("birthday");
                        // All five lists are emptied before refilling, so entries from the
                        // previous record drop out.
                        listToothPresenterCheck.clear();
                        listToothPresenterDiagnoses.clear();
                        listToothPresenterTreat.clear();
                        listToothPresenterTreatPlan.clear();
                        listToothPresenterXCheck.clear();

                        JSONArray jayToothPresenter = jobCase.optJSONArray("data");
                        // If the "data" array is missing, every list stays empty and fillData
                        // hides all five sections.
                        for(int i = 0;jayToothPresenter!=null&&i<jayToothPresenter.length();i++){
                            JSONObject jobToothPresenter = jayToothPresenter.optJSONObject(i);
                            ToothPresenterModel toothPresenterModel = new ToothPresenterModel();
                            int intType = jobToothPresenter.optInt("type");
                            toothPresenterModel.setIntType(intType);
                            toothPresenterModel.setStrDescription(jobToothPresenter.optString("description"));
                            String toothSpace1 = jobToothPresenter.optString("coordinate_a");
                            String toothSpace2 = jobToothPresenter.optString("coordinate_b");
                            String toothSpace3 = jobToothPresenter.optString("coordinate_c");
                            String toothSpace4 = jobToothPresenter.optString("coordinate_d");

                            //坐标为"0"时不显示
                            toothPresenterModel.setStrSpace1(toothSpace1.equals("0")?"":toothSpace1);
                            toothPresenterModel.setStrSpace2(toothSpace2.equals("0") ? "" : toothSpace2);
                            toothPresenterModel.setStrSpace3(toothSpace3.equals("0") ? "" : toothSpace3);
                            toothPresenterModel.setStrSpace4(toothSpace4.equals("0") ? "" : toothSpace4);

                            // Entries whose type is not one of the five known codes are parsed but
                            // then discarded.
                            switch (intType){
                                case 10://检查
                                    listToothPresenterCheck.add(toothPresenterModel);
                                    break;
                                case 20://X线检查
                                    listToothPresenterXCheck.add(toothPresenterModel);
                                    break;
                                case 30://诊断
                                    listToothPresenterDiagnoses.add(toothPresenterModel);
                                    break;
                                case 40://治疗计划
                                    listToothPresenterTreatPlan.add(toothPresenterModel);
                                    break;
                                case 50://治疗
                                    listToothPresenterTreat.add(toothPresenterModel);
                                    break;
                            }
                        }

                        JSONArray jayCaseId = jobCase.optJSONArray("record");
                        // Replaced on each successful reply. The order of the "record" array sets
                        // the button labels "病历 1", "病历 2" and so on.
                        listCaseId.clear();
                        for(int i = 0;jayCaseId!=null&&i< jayCaseId.length();i++){
                            listCaseId.add(jayCaseId.optInt(i));
                        }

                        // View changes are not made here but posted to the handler, which updates
                        // the views on the thread that created the activity.
                        handler.sendEmptyMessage(QUERY_CASE_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_CASE_FAILED);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply shows the failure layout, from which loadingAgain can retry.
            handler.sendEmptyMessage(QUERY_CASE_FAILED);
        }
    }
    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        // Reached only through the wrapper in queryCaseDetail, after the check that the reply
        // matches the selected record.
        parseData(response,requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Any failed request shows the failure layout.
        handler.sendEmptyMessage(QUERY_CASE_FAILED);
    }

    @Override
    public void onClick(View v) {
        // The id of the tapped button is its index in listCaseId, which addCaseNameButton set.
        chooseCase(v.getId());
    }

    /**
     * Created without an explicit Looper, so it uses the looper of the thread that constructs the
     * activity.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes other than the two defined ones are ignored.
            switch (msg.what){
                case QUERY_CASE_SUCCESS:
                    // initView has to come before fillData, because fillData writes to the views
                    // that initView looks up.
                    initView();
                    fillData();
                    break;
                case QUERY_CASE_FAILED:
                    loadFailed();
                    break;
            }
        }
    };

}
