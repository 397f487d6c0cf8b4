/*
 * Shows the signed-in user's latest message per category and lets the user open the full list for
 * one category. A request built from the user's id goes to /user/showNewMessage, with this
 * activity as the callback. parseData turns a successful response into MessageModel objects in
 * listMessage. It then posts one of three codes to the handler, which swaps a loading, failed,
 * empty or content view into llContentLayout on the handler's thread. showContent reads
 * listMessage and fills up to three fixed rows, one per message type, each opening
 * SystemMessageListActivity for its type.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.MessageModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ViewLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity implements IRequestRespond {
    private LayoutInflater mLayoutInflater;

    /**
     * One shared request service, obtained once when the activity is built.
     */
    private RequestService mRequestService = RequestService.getInstance();

    private LinearLayout llContentLayout;
    /**
     * Inflated once in initLayout and reused; each state method swaps one of these into
     * llContentLayout.
     */
    private ScrollView svContent;//成功是内容
    private RelativeLayout rlMsgOrder;//系统消息
    private RelativeLayout rlMsgActivity;//精选活动
    private RelativeLayout rlMsgRecommend;//为您推荐

    private TextView tvNoRecord;//没有消息是显示的布局
    private LinearLayout llFailedLayout;//加载失败是显示的布局


    /**
     * Codes posted from parseData and onFailed to the handler, which maps each code to a state
     * view.
     */
    private static final int REQUEST_SUCCESS = 0;//成功
    private static final int REQUEST_FAILED = 1;//失败
    private static final int REQUEST_NOTHING = 2;//没有消息

    /**
     * Written only by parseData on status 1 and read by showContent, so a failed or empty response
     * leaves the previous messages in place.
     */
    private ArrayList<MessageModel> listMessage = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list);

        setTitleView();
        initLayout();
        // The loading view must be in place before the request, so the result view replaces it.
        startLoading();
        queryNewMessage();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.messageList));
    }

    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        // Inflated without a parent so the view can be added to llContentLayout later with
        // explicit MATCH_PARENT sizes.
        svContent = (ScrollView) mLayoutInflater.inflate(R.layout.message_list_content, null);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);

        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
        tvNoRecord = (TextView) mLayoutInflater.inflate(R.layout.loading_null,null);

    }

    /**
     * @method startLoading
     * @description 开始加载数据(显示加载动画)
     */
    private void startLoading() {
        // Clearing first keeps exactly one state view in llContentLayout at a time; the same
        // pattern repeats in loadFailed, noRecords and showContent.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * @method loadFailed
     * @description 加载失败
     */
    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * @method loadingAgain
     * @description 重新加载
     * @param: [v]
     * @return: void
     */
    public void loadingAgain(View v) {
        startLoading();
        queryNewMessage();
    }

    /**
     * @method noRecords
     * @description 没有消息
     */
    public void noRecords() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(tvNoRecord, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The empty view is reused, so its text is set each time it is shown.
        tvNoRecord.setText("您还没有消息内容");
    }

    /**
     * @method showContent
     * @description 显示并填充数据
     */
    public void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(svContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Rows are looked up inside svContent on each call, because that layout is not attached
        // until the line above.
        rlMsgOrder = (RelativeLayout) svContent.findViewById(R.id.rl_msg_order_layout);
        rlMsgActivity = (RelativeLayout) svContent.findViewById(R.id.rl_msg_activity_layout);
        rlMsgRecommend = (RelativeLayout) svContent.findViewById(R.id.rl_msg_recommend_layout);
        //将三个layout先隐藏
        rlMsgRecommend.setVisibility(View.GONE);
        // All rows start hidden so that a category with no message in this response stays hidden
        // after a refresh.
        rlMsgActivity.setVisibility(View.GONE);
        rlMsgOrder.setVisibility(View.GONE);

        for (int i = 0; i < listMessage.size(); i++) {
            final MessageModel messageModel = listMessage.get(i);
            RelativeLayout rlMsgLayout = null;
            switch (messageModel.getIntMessageType()) {
                case 101:
                    rlMsgLayout = rlMsgOrder;
                    rlMsgLayout.setVisibility(View.VISIBLE);
                    break;
                case 102:
                    rlMsgLayout = rlMsgActivity;
                    rlMsgLayout.setVisibility(View.VISIBLE);
                    break;
                case 103:
                    rlMsgLayout = rlMsgRecommend;
                    rlMsgLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    continue;
            }
            // Only types 101, 102 and 103 assign rlMsgLayout; messages of any other type are
            // skipped. Several messages of the same type fill the same row, and the
            // last one in the list wins.
            ImageView ivMessageType = (ImageView) rlMsgLayout.findViewById(R.id.iv_message_type);
            TextView tvMessageDescription = (TextView) rlMsgLayout.findViewById(R.id.tv_message_description);
            TextView tvMessageName = (TextView) rlMsgLayout.findViewById(R.id.tv_message_name);
            TextView tvMessageRemember = (TextView) rlMsgLayout.findViewById(R.id.tv_message_remember);
            TextView tvMessageTime = (TextView) rlMsgLayout.findViewById(R.id.tv_message_time);
            //设置记忆标志
            switch (messageModel.getIntReadFlag()) {
                case 0:
                    tvMessageRemember.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    tvMessageRemember.setVisibility(View.GONE);
                    break;
            }
            //设置信息的图片及标题
            switch (messageModel.getIntMessageType()) {
                case 101:
                    ivMessageType.setImageResource(R.drawable.message_list_order);
                    tvMessageName.setText("系统消息");
                    break;
                case 102:
                    ivMessageType.setImageResource(R.drawable.message_list_activity);
                    tvMessageName.setText("精选活动");
                    break;
                case 103:
                    ivMessageType.setImageResource(R.drawable.message_list_recommend);
                    tvMessageName.setText("为您推荐");
                    break;
            }
            //设置标题
            tvMessageDescription.setText(messageModel.getStrMessageName());
            //获取时间
            String strDate = messageModel.getStrMessageTime();
            // The indices assume a string shaped like yyyy-MM-dd HH:mm: characters 11 to 15 are
            // HH:mm and characters 5 to 9 are MM-dd.
            if (DateHandler.isToday(strDate)) {//如果是今天则显示时分
                tvMessageTime.setText(strDate.substring(11, 16));
            } else {//否则显示月日
                tvMessageTime.setText(strDate.substring(5, 10));
            }

            // Setting a listener again on the same row replaces the earlier one, and each message
            // in a row shares the same type, so the passed type is the row's category.
            rlMsgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("intMessageTypeId", messageModel.getIntMessageType());//将消息类型传递过去
                    // Hands the intent with the type extra to PageJumpingManager instead of
                    // starting the activity directly.
                    PageJumpingManager.jumpByJudgeLoginState(MessageListActivity.this,SystemMessageListActivity.class,intent);
                }
            });
        }
    }
    private void queryNewMessage() {
        HashMap<String, String> mapParams = new HashMap<>();
        // The user id is sent as a decimal string under the key uid.
        mapParams.put("uid", "" + PersonalModel.getInstance().getIntUserId());
        // The path doubles as the typeName that onSuccess and onFailed receive back, which is how
        // parseData recognises this request.
        mRequestService.request(mapParams, "/user/showNewMessage", this);
    }

    /**
     * @method parseData
     * @description 解析消息数据
     * @param: [response, typeName]
     * @return: void
     */
    private void parseData(JSONObject response, String typeName) {
        // Any response for a different path is reported as a failure.
        if(typeName.equals("/user/showNewMessage")){
            int status;
            try {
                // The status comes as a string and is converted to int before the switch.
                status = Integer.parseInt(response.getString("status"));
                switch (status) {
                    case 1://成功
                        // Clearing before the refill keeps an earlier load's messages from mixing
                        // with this one.
                        listMessage.clear();
                        JSONArray jayMessage = response.getJSONArray("data");
                        for (int i = 0; i < jayMessage.length(); i++) {
                            JSONObject jobMessage = jayMessage.optJSONObject(i);
                            MessageModel messageModel = new MessageModel();
                            // The opt getters yield 0 or an empty string for missing keys, so an
                            // unknown type becomes 0 and is later skipped by showContent.
                            messageModel.setIntMessageType(jobMessage.optInt("type_id"));
                            messageModel.setStrMessageDescription(jobMessage.optString("content"));
                            messageModel.setStrMessageName(jobMessage.optString("title"));
                            messageModel.setIntReadFlag(jobMessage.optInt("is_read"));
                            // The time is converted from UTC to local before storing, so
                            // showContent's today check and substrings work on local time.
                            messageModel.setStrMessageTime(DateHandler.UTC2Local(jobMessage.optString("create_time"),false));
                            listMessage.add(messageModel);
                        }
                        // Status 1 with an empty data array is treated like status 1004 and shows
                        // the empty view.
                        if (listMessage.size() == 0) {
                            handler.sendEmptyMessage(REQUEST_NOTHING);
                        } else {
                            handler.sendEmptyMessage(REQUEST_SUCCESS);
                        }
                        break;
                    case 1004://暂无消息
                        handler.sendEmptyMessage(REQUEST_NOTHING);
                        break;
                    default://失败
                        handler.sendEmptyMessage(REQUEST_FAILED);
                        break;
                }
            } catch (JSONException e) {
                // A missing status or data key lands here and shows the failed view.
                e.printStackTrace();
                handler.sendEmptyMessage(REQUEST_FAILED);
            }
        }else{
            handler.sendEmptyMessage(REQUEST_FAILED);
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so the
     * view swaps in handleMessage run there, whichever thread delivers the callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REQUEST_SUCCESS://成功
                    showContent();
                    break;
                case REQUEST_FAILED://失败
                    loadFailed();
                    break;
                case REQUEST_NOTHING://数据为空
                    noRecords();
                    break;
            }
        }
    };

    @Override
    public void onSuccess(JSONObject respond, String typeName) {
        parseData(respond, typeName);
    }

    @Override
    public void onFailed(String typeName) {
        // Failures for other request paths are ignored here.
        if (typeName.equals("/user/showNewMessage")) {//消息列表数据
            handler.sendEmptyMessage(REQUEST_FAILED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so the list is requested again on first launch and
        // each time the screen returns to the foreground; the new result replaces the current
        // view.
        queryNewMessage();
    }
}
