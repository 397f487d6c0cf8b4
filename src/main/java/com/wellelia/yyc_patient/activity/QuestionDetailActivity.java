/*
 * Shows one question's conversation thread and lets the user post a reply to it. Loading sends the
 * question id to /user/showChatList through RequestService. parseData turns the reply into
 * QuestionModel entries in listQuestions and posts a status code to handler. handler then swaps
 * the content area between the spinner, the message list, a failure view and an empty view. A
 * reply goes to /user/addQuestion, and on success it is added to the list locally. A
 * NEW_QUESTION_ANSWER event for this question id triggers a reload, and onStart and onDestroy set
 * and clear a running flag in TaskManager.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.model.QuestionModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题详情页
 * 
 */
public class QuestionDetailActivity extends BaseActivity implements IRequestRespond {
    /*服务*/
    private RequestService mRequestService = RequestService.getInstance();
    /*UI布局*/
    private LinearLayout llContentLayout;
    /**
     * Each of these views is inflated once in initLayout and reused: startLoading, showContent,
     * loadFailed and noRecords each clear llContentLayout and add exactly one of them.
     */
    private ListView lvListView;
    private LinearLayout llFailedLayout;
    private TextView tvNoRecord;
    private LoadingDialog dlgLoading;
    /*变量*/
    private LayoutInflater mLayoutInflater;
    /**
     * Read from the "questionId" intent extra and stays 0 if it is absent. It is sent as qid when
     * loading and as parentQid when replying, and in string form it is matched against the
     * new-answer id list.
     */
    private int intQuestionId = 0;
    /**
     * Both head image URLs are filled only by a successful chat-list load. A reply added before
     * any load succeeds therefore carries an empty asker URL.
     */
    private String strAskImageUrl = "";
    private String strAnswerImageUrl = "";
    /**
     * With a minimum of 1, any text that is not empty passes checkInput, including text that is
     * only spaces.
     */
    private static final int MIN_COUNT = 1;
    /**
     * The adapter keeps this same list reference, so any clear or add done here shows in the list
     * once notifyDataSetChanged runs or a new adapter is set.
     */
    private ArrayList<QuestionModel> listQuestions = new ArrayList<QuestionModel>();
    private QuestionListAdapter mQuestionListAdapter;

    private EditText etReplyContent;
    private Button btnReply;
    /*状态码*/
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAILED = 1;
    private static final int REQUEST_NULL = 2;
    private static final int SUBMIT_SUCCESS = 3;
    private static final int SUBMIT_FAILED = 4;
    /*回调*/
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
            case REQUEST_NULL:
                noRecords();
                break;
            // addQuestionIntoList reads the text from etReplyContent, so it must run before
            // setText("") clears the field, or the appended reply would be empty.
            case SUBMIT_SUCCESS:
                dismissLoadingDialog();
                addQuestionIntoList();
                etReplyContent.setText("");
                toastInfo("提交成功");
                break;
            case SUBMIT_FAILED:
                dismissLoadingDialog();
                toastInfo("提交失败，请重试");
                break;
            default:
                break;
            }
        }
    };

    /**
     * getBundle must set the question id before the query runs, and initLayout must find
     * llContentLayout before startLoading uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_detail);
        setTitleView();
        getBundle();
        initLayout();
        initLoadingDialog();
        startLoading();
        queryQuestionDetail();
    }

    /**
     * Hands RESULT_OK back to the calling activity before closing.
     */
    @Override
    public void finish(View view) {
        setResult(Activity.RESULT_OK);
        this.finish();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.questionDetail));
    }

    private void getBundle() {
        intQuestionId = getIntent().getIntExtra("questionId", 0);
    }

    private void initLoadingDialog() {
        dlgLoading = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * The swap-in views are inflated with no parent, so they get their layout params only when
     * they are added to llContentLayout.
     */
    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        lvListView = (ListView) mLayoutInflater.inflate(R.layout.question_detail_content, null);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
        tvNoRecord = (TextView) mLayoutInflater.inflate(R.layout.loading_null, null);
        etReplyContent = (EditText) findViewById(R.id.et_reply_content);
        btnReply = (Button) findViewById(R.id.btn_reply);
        btnReply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The loading dialog opens before the request and is dismissed by the
                // SUBMIT_SUCCESS or SUBMIT_FAILED path.
                if (checkInput()) {
                    showLoadingDialog();
                    submitQuestion();
                } else {
                    toastInfo("请输入内容后发送");
                }
            }
        });
    }

    private void startLoading() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * A new adapter is built on every successful load, including a reload triggered by an event,
     * always over the same shared list.
     */
    public void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(lvListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mQuestionListAdapter = new QuestionListAdapter(listQuestions);
        lvListView.setAdapter(mQuestionListAdapter);
        lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Scrolls to the newest message. For example, with 5 messages, position 4 is selected.
        lvListView.setSelection(listQuestions.size() - 1);
    }

    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toastInfo("请求失败，请重试");
    }

    public void noRecords() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(tvNoRecord, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The empty view's text is set each time it is shown.
        tvNoRecord.setText("暂无病历数据");
    }

    /**
     * Repeats the start sequence from onCreate: it shows the spinner, then requests the thread
     * again.
     */
    public void loadingAgain(View view) {
        startLoading();
        queryQuestionDetail();
    }

    /**
     * Builds the new entry from whatever is in the input field at that moment, always with the
     * ASKER role. No id or time is set on it.
     */
    private void addQuestionIntoList() {
        QuestionModel questionModel = new QuestionModel();
        questionModel.setStrQuestionContent(etReplyContent.getText().toString());
        questionModel.setStrAskerImageUrl(strAskImageUrl);
        questionModel.setIntRole(QuestionListAdapter.ASKER);
        listQuestions.add(questionModel);
        // 列表尚未加载成功时没有适配器
        if (mQuestionListAdapter != null) {
            mQuestionListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The result arrives asynchronously in onSuccess or onFailed with this same path string, and
     * parseData branches on that string.
     */
    private void queryQuestionDetail() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("qid", intQuestionId + "");
        mRequestService.request(map, "/user/showChatList", this);
    }

    /**
     * The path string here must match the checks in parseData and onFailed, or the result is
     * routed to the wrong branch.
     */
    private void submitQuestion() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", PersonalModel.getInstance().getIntUserId() + "");
        map.put("parentQid", intQuestionId + "");
        map.put("content", etReplyContent.getText().toString());
        mRequestService.request(map, "/user/addQuestion", this);
    }

    /**
     * Routes a successful HTTP response by request path and turns the "status" field into one of
     * the handler codes.
     */
    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/showChatList")) {
            try {
                // getString throws JSONException when "status" is missing, and the catch below
                // turns that into REQUEST_FAILED.
                int resultCode = Integer.parseInt(response.getString("status"));
                switch (resultCode) {
                // default is written first, but a Java switch still matches case 1004 and case 1
                // before it falls back here.
                default:
                    // 业务处理出错
                    handler.sendEmptyMessage(REQUEST_FAILED);
                    break;
                case 1004:
                    // 无数据
                    handler.sendEmptyMessage(REQUEST_NULL);
                    break;
                case 1:

                    JSONArray jsonArray = (JSONArray) response.optJSONArray("data");
                    strAskImageUrl = response.optString("userHeadImg");
                    strAnswerImageUrl = response.optString("answerHeadImg");
                    // Clearing first makes a reload replace the thread instead of adding the
                    // messages a second time.
                    listQuestions.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.optJSONObject(i);
                        QuestionModel questionModel = new QuestionModel();
                        questionModel.setIntQuestionId(jsonObject.optInt("qid"));
                        int intAnswerUid = jsonObject.optInt("uid");
                        // A message whose uid equals the logged-in user's id is shown as the
                        // user's own, with the user's head image. For example, with user id 12, a
                        // message with uid 12 gets the ASKER layout, and a message with uid 7 gets
                        // ANSWER and the answerer's image.
                        if (intAnswerUid == PersonalModel.getInstance().getIntUserId()) {
                            questionModel.setIntRole(QuestionListAdapter.ASKER);
                            questionModel.setStrAskerImageUrl(strAskImageUrl);
                        } else {
                            questionModel.setStrAskerImageUrl(strAnswerImageUrl);
                            questionModel.setIntRole(QuestionListAdapter.ANSWER);
                        }
                        questionModel.setStrQuestionContent(jsonObject.optString("content"));
                        // The createTime value goes through DateHandler.UTC2Local before it is
                        // stored as the display time.
                        questionModel.setStrAskTime(DateHandler.UTC2Local(jsonObject.optString("createTime"), false));
                        listQuestions.add(questionModel);
                    }
                    handler.sendEmptyMessage(REQUEST_SUCCESS);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(REQUEST_FAILED);
            }
        } else if (requestUrl.equals("/user/addQuestion")) {
            // The dialog is also dismissed in the SUBMIT handlers. dismissLoadingDialog checks
            // isShowing, so the second call does nothing.
            dismissLoadingDialog();
            try {
                // optString returns "" when the field is missing, so parseInt throws. The broad
                // catch turns that into SUBMIT_FAILED.
                int resultCode = Integer.parseInt(response.optString("status"));
                switch (resultCode) {
                case 1:
                    handler.sendEmptyMessage(SUBMIT_SUCCESS);
                    break;
                default:
                    handler.sendEmptyMessage(SUBMIT_FAILED);
                    break;
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(SUBMIT_FAILED);
                e.printStackTrace();
            }
        } else {
            // A response for any other path is reported as a failed load.
            handler.sendEmptyMessage(REQUEST_FAILED);
        }

    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    /**
     * A failure for any path other than these two produces no message.
     */
    @Override
    public void onFailed(String requestUrl) {
        if (requestUrl.equals("/user/showChatList")) {
            handler.sendEmptyMessage(REQUEST_FAILED);
        } else if (requestUrl.equals("/user/addQuestion")) {
            handler.sendEmptyMessage(SUBMIT_FAILED);
        }
    }

    private boolean checkInput() {
        return etReplyContent.getText().toString().length() >= MIN_COUNT;
    }

    /**
     * Both dialog helpers check the current showing state, so calling them repeatedly is harmless.
     */
    private void dismissLoadingDialog() {
        if (dlgLoading != null && dlgLoading.isShowing()) {
            dlgLoading.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (dlgLoading != null && !dlgLoading.isShowing()) {
            dlgLoading.show();
        }
    }

    /**
     * Renders two row layouts, chosen by each model's role: ASKER rows use the "mine" layout and
     * ANSWER rows use the "doctor" layout.
     */
    class QuestionListAdapter extends BaseAdapter {

        ArrayList<QuestionModel> listQuestions;

        /**
         * These role values double as view types, so they must stay within 0 to getViewTypeCount()
         * minus 1.
         */
        public static final int ASKER = 0;
        public static final int ANSWER = 1;

        public QuestionListAdapter(ArrayList<QuestionModel> listQuestions) {
            super();
            this.listQuestions = listQuestions;
        }

        @Override
        public int getCount() {
            return listQuestions.size();
        }

        @Override
        public Object getItem(int position) {
            return listQuestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * ListView only hands back a convertView of the same view type, so the holder cast in the
         * recycle branch always matches the role.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AskerViewHolder mAskerViewHolder = null;
            AnswerViewHolder mAnswerViewHolder = null;
            int role = getItemViewType(position);
            if (convertView == null) {
                if (role == ASKER) {
                    mAskerViewHolder = new AskerViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.question_detail_list_layout_mine, null);
                    mAskerViewHolder.ivHeadImage = (ImageView) convertView.findViewById(R.id.iv_head_img);
                    mAskerViewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                    mAskerViewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    convertView.setTag(mAskerViewHolder);
                } else {
                    mAnswerViewHolder = new AnswerViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.question_detail_list_layout_doctor, null);
                    mAnswerViewHolder.ivHeadImage = (ImageView) convertView.findViewById(R.id.iv_head_img);
                    mAnswerViewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                    mAnswerViewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    convertView.setTag(mAnswerViewHolder);
                }
            } else {
                if (role == ASKER) {
                    mAskerViewHolder = (AskerViewHolder) convertView.getTag();
                } else {
                    mAnswerViewHolder = (AnswerViewHolder) convertView.getTag();
                }
            }

            QuestionModel mQuestion = listQuestions.get(position);
            if (role == ASKER) {
                mAskerViewHolder.tvContent.setText(mQuestion.getStrQuestionContent());
                mAskerViewHolder.tvTime.setText(mQuestion.getStrAskTime());
                String strImageUrl = mQuestion.getStrAskerImageUrl();
                // The head image is requested as a circle crop sized to 50dp in pixels, with a
                // circular placeholder shown while it loads.
                ImageLoader.getInstance().displayImage(
                        ImageOperator.getCircleCropImageUrl(strImageUrl, ScreenManager.dp2Px(50)),
                        mAskerViewHolder.ivHeadImage,
                        ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
            } else {
                mAnswerViewHolder.tvContent.setText(mQuestion.getStrQuestionContent());
                mAnswerViewHolder.tvTime.setText(mQuestion.getStrAskTime());
                String strImageUrl = mQuestion.getStrAskerImageUrl();
                ImageLoader.getInstance().displayImage(
                        ImageOperator.getCircleCropImageUrl(strImageUrl, ScreenManager.dp2Px(50)),
                        mAnswerViewHolder.ivHeadImage,
                        ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the stored role as it is, so every model in the list must have a role of 0
            // or 1.
            return listQuestions.get(position).getIntRole();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        private class AskerViewHolder {
            ImageView ivHeadImage;
            TextView tvContent;
            TextView tvTime;
        }

        private class AnswerViewHolder {
            ImageView ivHeadImage;
            TextView tvContent;
            TextView tvTime;
        }
    }

    /**
     * The flag is cleared in onDestroy rather than onStop, so it stays true while the activity is
     * in the background.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setIsQuestionDetailRunning(true);
    }

    @Override
    public void onEventMainThread(NotifyEvent event) {
        // The event payload is unboxed as an Integer and compared with the EventList constants.
        int msg = (Integer) event.getMsg();
        switch (msg) {
        case EventList.NEW_QUESTION_ANSWER:
            ArrayList<String> listQid = QuestionModel.getNewQuestionIdList();
            // Ids in the new-answer list are strings, so the int id is converted to a string
            // before matching. The id is removed before the reload so the same notice is not
            // handled twice.
            if (listQid.contains(intQuestionId + "")) {
                // 当前界面有新的回复
                QuestionModel.removeNewQuestionId(intQuestionId + "");
                queryQuestionDetail();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Clears the running flag and unregisters from the default EventBus, so no more events reach
     * this activity after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskManager.getInstance().setIsQuestionDetailRunning(false);
        EventBus.getDefault().unregister(this);
    }
}
