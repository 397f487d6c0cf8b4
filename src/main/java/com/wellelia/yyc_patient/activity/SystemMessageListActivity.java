/*
 * Shows the message list for one message type and lets the user open or delete messages. onCreate
 * reads the type id from the launching Intent, shows a loading view, and requests the list through
 * RequestService. The activity is the request callback, and parseData turns each reply into a
 * Handler message whose code picks one of three views for the shared content container: the list,
 * a failure view or an empty-record view. Tapping a row opens a page chosen by the message's
 * item_id, and long-pressing a row asks for confirmation and then deletes it. After a successful
 * delete the list is requested again.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.model.MessageModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the network callback (onSuccess/onFailed) and the confirm-dialog callback
 * (onPositiveCallBack/onNegativeCallBack), so every request and dialog result comes back through
 * this object.
 */
public class SystemMessageListActivity extends BaseActivity implements IRequestRespond,ISimpleDialogCallBack{

    private LayoutInflater mLayoutInflater;

    private RequestService mRequestService = RequestService.getInstance();

    private ListView lvContent;

    private LinearLayout llContentLayout;

    private LinearLayout llFailedLayout;

    private TextView tvNoRecord;

    /**
     * Filled in place by parseData and shared by reference with the adapter and the row click
     * listeners, which index it by the clicked row's position.
     */
    private ArrayList<MessageModel> listMessage = new ArrayList<>();

    /**
     * Handler message codes: parseData and onFailed send them, and handleMessage maps each to a
     * view change or a toast.
     */
    private static final int REQUEST_SUCCESS = 0;

    private static final int REQUEST_FAILED = 1;

    private static final int REQUEST_NOTHING = 2;

    private static final int DELETE_SUCCESS = 3;

    private static final int DELETE_FAILED = 4;

    /**
     * Sent as type_id with every list request; 0 when the launching Intent carries no
     * "intMessageTypeId" extra.
     */
    private int intMessageTypeId = 0;

    /**
     * Set by a long-press on a row and read later by deleteMessage once the user confirms, so it
     * always holds the last row that was long-pressed.
     */
    private int intDeleteMessageId = 0;

    private Dialog dlgAlert;

    private Dialog dlgLoadingDialog;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's Looper and
     * runs view changes there, whatever thread delivered the network reply.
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
                case DELETE_SUCCESS:
                    dismissLoadingDialog();
                    toastInfo("删除成功");
                    // Reloads without calling startLoading, so the old list stays visible until
                    // the new reply replaces it.
                    querySystemMessage();
                    break;
                case DELETE_FAILED:
                    dismissLoadingDialog();
                    toastInfo("删除失败");
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLayout must run before startLoading, and getBundle before querySystemMessage,
        // because those steps read the container and the type id that the earlier calls set.
        setContentView(R.layout.system_msg_list);
        setTitleView();
        getBundle();
        initLayout();
        initDeleteDialog();
        initLoadingDialog();
        startLoading();
        querySystemMessage();
        // Clears every notification this app has posted through JPush, because the user is now
        // viewing the messages.
        JPushInterface.clearAllNotifications(getApplicationContext());
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.messageList));
    }

    private void getBundle(){
        Intent intent = getIntent();
        intMessageTypeId = intent.getIntExtra("intMessageTypeId",0);
    }

    private void initLoadingDialog() {
        dlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }


    private void initDeleteDialog(){
        String strTitle = "提示信息";
        String strSuspend = "确定删除此消息?";
        String strPositive = "确定";
        String strNegative ="取消";
        dlgAlert =new ConfirmDialog(this,this,strTitle,strSuspend,strNegative,strPositive);
        dlgAlert.setCanceledOnTouchOutside(false);

    }

    private void initLayout(){
        mLayoutInflater = LayoutInflater.from(this);
        // These views are inflated without a parent and reused each time the state changes; their
        // size comes from the FILL_PARENT params passed to addView.
        lvContent = (ListView) mLayoutInflater.inflate(R.layout.system_msg_list_content,null) ;
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed,null);
        tvNoRecord = (TextView) mLayoutInflater.inflate(R.layout.loading_null,null);
    }

    private void startLoading(){
        // The container is emptied first because a reused view that still has a parent cannot be
        // added again; adding it would throw.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this),LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    }

    private void loadFailed(){
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout,LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    }

    /**
     * The View parameter fits the signature that Android expects for a layout's onClick handler;
     * calling it shows the spinner again and repeats the list request.
     */
    public void loadingAgain(View view){
        startLoading();
        querySystemMessage();
    }

    public void noRecords(){
        llContentLayout.removeAllViews();
        llContentLayout.addView(tvNoRecord,LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        tvNoRecord.setText("您还没有消息内容");
    }

    public void showContent(){
        llContentLayout.removeAllViews();
        llContentLayout.addView(lvContent,LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // A new adapter is attached on every successful load, and it wraps the same listMessage
        // instance that parseData refilled.
        lvContent.setAdapter(new ExchangeListAdapter(listMessage));
        lvContent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                intDeleteMessageId = listMessage.get(position).getIntMessageId();
                showAlertDialog();
                // Returning true consumes the long-press, so the same gesture does not also fire
                // the item click.
                return true;
            }
        });
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                int intMsgSymbol = listMessage.get(position).getIntMessageSymbol();
                int intExtraId = listMessage.get(position).getIntExtraId();
                // The message's symbol_id is passed on under a key that depends on the target page
                // (for example "id", "gmid", "intHid" or "sid"). item_id values with no case, such
                // as 205 or 213, make the tap do nothing. Cases 201 to 206 go through
                // jumpByJudgeLoginState and the others use jumpAnyWay.
                String strLinkUrl = listMessage.get(position).getStrMessageLink();
                // the message's item_id decides which page it opens
                switch (intMsgSymbol){
                    case 201:
                        PageJumpingManager.jumpByJudgeLoginState(SystemMessageListActivity.this,OrderListActivity.class);
                        break;
                    case 202:
                        intent.putExtra("id",intExtraId);
                        PageJumpingManager.jumpByJudgeLoginState(SystemMessageListActivity.this,OrderDetailActivity.class,intent);
                        break;
                    case 203:
                        PageJumpingManager.jumpByJudgeLoginState(SystemMessageListActivity.this,MineGroupBuyingListActivity.class);
                        break;
                    case 204:
                        intent.putExtra("gmid",intExtraId);
                        PageJumpingManager.jumpByJudgeLoginState(SystemMessageListActivity.this,GroupBuyingJoinActivity.class,intent);
                        break;
                    case 206:
                        intent.putExtra("id",intExtraId);
                        PageJumpingManager.jumpByJudgeLoginState(SystemMessageListActivity.this,OrderDetailActivity.class,intent);
                        break;
                    case 207:
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,HospitalListActivity.class);
                        break;
                    case 208:
                        intent.putExtra("intHid",intExtraId);
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,HospitalDetailActivity.class,intent);
                        break;
                    case 209:
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,SenseListActivity.class);
                        break;
                    case 210:
                        // The sense detail page receives its id as a String, unlike the other
                        // targets, which receive an int.
                        intent.putExtra("senseId",intExtraId+"");
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,SenseDetailActivity.class,intent);
                        break;
                    case 211:
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,ServiceListActivity.class);
                        break;
                    case 212:
                        intent.putExtra("intServiceId",intExtraId);
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,ServiceDetailActivity.class,intent);
                        break;
                    case 214:
                        intent.putExtra("commonDiseaseId",intExtraId);
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,CommonDiseaseActivity.class,intent);
                        break;
                    case 215:
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,GroupBuyingListActivity.class);
                        break;
                    case 216:
                        intent.putExtra("sid",intExtraId);
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,GroupBuyingDetailActivity.class,intent);
                        break;
                    case 217:
                        // Case 217 forwards the link together with the share title, description,
                        // image and URL, plus the symbol_id as intSymbolId.
                        intent.putExtra("strWebUrl",strLinkUrl);
                        intent.putExtra("strShareDes",listMessage.get(position).getStrMessageDescription());
                        intent.putExtra("strSharePicUrl",listMessage.get(position).getStrMessageShareImageUrl());
                        intent.putExtra("strShareTitle",listMessage.get(position).getStrMessageName());
                        intent.putExtra("strShareUrl",listMessage.get(position).getStrMessageShareUrl());
                        intent.putExtra("intSymbolId",listMessage.get(position).getIntExtraId());
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,AdDetailActivity.class,intent);
                        break;
                    case 219:
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,GrouponListActivity.class);
                        break;
                    case 220:
                        intent.putExtra("sid",intExtraId);
                        PageJumpingManager.jumpAnyWay(SystemMessageListActivity.this,GrouponDetailActivity.class,intent);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    private void querySystemMessage() {
        HashMap<String,String> map = new HashMap<String,String>();
        // The user id and type id are converted to strings because the request map only holds
        // String values.
        map.put("uid",PersonalModel.getInstance().getIntUserId()+"");
        map.put("type_id",intMessageTypeId+"");
        mRequestService.request(map,"/user/showMessageList",this);
    }

    private void deleteMessage(){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("id",intDeleteMessageId + "");
        mRequestService.request(map,"/user/delMessage",this);
    }

    private void parseData(JSONObject response,String requestUrl) {
        if (requestUrl.equals("/user/showMessageList")) {
            try {
                // A missing "status" key throws JSONException, which the catch below turns into
                // the failure view.
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        // The list is cleared only after a status of 1, so a failed or empty reply
                        // leaves the previous items untouched.
                        listMessage.clear();
                        JSONArray jayMessage = response.getJSONArray("data");
                        for (int i = 0; i < jayMessage.length(); i++) {
                            MessageModel messageModel = new MessageModel();
                            JSONObject jobMessage = jayMessage.optJSONObject(i);
                            messageModel.setStrMessageName(jobMessage.optString("title"));
                            // The server field item_id becomes the navigation symbol, symbol_id
                            // becomes the extra id, and id is the message id later used for
                            // deletion.
                            messageModel.setIntMessageSymbol(jobMessage.optInt("item_id"));
                            messageModel.setIntExtraId(jobMessage.optInt("symbol_id"));
                            messageModel.setIntMessageId(jobMessage.optInt("id"));
                            messageModel.setStrMessageShareUrl(jobMessage.optString("url"));
                            messageModel.setStrMessageShareImageUrl(jobMessage.optString("image"));
                            messageModel.setStrMessageLink(jobMessage.optString("link"));
                            // The creation time is converted by DateHandler.UTC2Local before it is
                            // stored, and the adapter later slices the resulting string at fixed
                            // character positions.
                            messageModel.setStrMessageTime(DateHandler.UTC2Local(jobMessage.optString("create_time"),false));
                            messageModel.setStrMessageDescription(jobMessage.optString("content"));
                            messageModel.setStrMessageImage(jobMessage.optString("filename"));
                            listMessage.add(messageModel);
                        }
                        handler.sendEmptyMessage(REQUEST_SUCCESS);
                        break;
                    case 1004:
                        // A status of 1004 selects the empty-record view, and every other status
                        // apart from 1 selects the failure view.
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
        } else if (requestUrl.equals("/user/delMessage")) {
            try {
                // The delete reply only checks the status: 1 counts as success and anything else,
                // or a reply that cannot be parsed, counts as failure.
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        handler.sendEmptyMessage(DELETE_SUCCESS);
                        break;

                    default:
                        handler.sendEmptyMessage(DELETE_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(DELETE_FAILED);
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        // Both request URLs arrive here, and parseData tells them apart by comparing the URL
        // string with the paths used in querySystemMessage and deleteMessage.
        parseData(response,requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // A failed list request shows the failure view; a failed delete request reports failure.
        if (requestUrl.equals("/user/showMessageList")) {
            handler.sendEmptyMessage(REQUEST_FAILED);
        } else if (requestUrl.equals("/user/delMessage")) {
            handler.sendEmptyMessage(DELETE_FAILED);
        }
    }

    @Override
    public void onPositiveCallBack() {
        // The request is sent before the loading dialog appears, and the Handler's DELETE_SUCCESS
        // and DELETE_FAILED cases dismiss that dialog when the reply arrives.
        deleteMessage();
        showLoadingDialog();
    }

    @Override
    public void onNegativeCallBack() {
        dismissAlertDialog();
    }

    private void showAlertDialog(){
        // Both show helpers check isShowing first, and both dismiss helpers do too, so repeated
        // calls leave each dialog in the same state.
        if(!dlgAlert.isShowing()){
            dlgAlert.show();
        }
    }

    private void dismissAlertDialog(){
        if(dlgAlert.isShowing()){
            dlgAlert.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (!dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.dismiss();
        }
    }

    class ExchangeListAdapter extends BaseAdapter {

        ArrayList<MessageModel> listMessage;

        public ExchangeListAdapter(ArrayList<MessageModel> listMessage){
            this.listMessage = listMessage;
        }
        @Override
        public int getCount() {
            return listMessage.size();

        }

        @Override
        public Object getItem(int position) {
            return listMessage.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id, which matches how the click listeners index
            // listMessage.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are recycled: a fresh row is inflated and its child views cached in a
            // ViewHolder tag, and a reused row only has its fields rebound.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.system_msg_list_layout, null);
                viewHolder.ivMsgImage = (ImageView) convertView.findViewById(R.id.iv_msg_image);
                viewHolder.tvMsgTime = (TextView) convertView.findViewById(R.id.tv_msg_time);
                viewHolder.tvMsgName = (TextView) convertView.findViewById(R.id.tv_msg_name);
                viewHolder.tvMsgDescription = (TextView) convertView.findViewById(R.id.tv_msg_description);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            MessageModel messageModel = listMessage.get(position);
            viewHolder.tvMsgDescription.setText(messageModel.getStrMessageDescription());
            viewHolder.tvMsgName.setText(messageModel.getStrMessageName());
            String strDate = messageModel.getStrMessageTime();
            // A message from today shows characters 11 to 15 of its time string, and an older one
            // shows characters 5 to 9. The string must be at least 16 characters long for the
            // same-day branch and 10 for the other.
            if (DateHandler.isToday (strDate)){
                viewHolder.tvMsgTime.setText(strDate.substring(11,16));
            }else {
                viewHolder.tvMsgTime.setText(strDate.substring(5,10));
            }

            String strImageUrl = messageModel.getStrMessageImage();
            // A null or empty filename hides the image view with GONE, so a recycled row does not
            // keep showing an image from an earlier message.
            if (strImageUrl != null && !strImageUrl.equals("")){
                viewHolder.ivMsgImage.setVisibility(View.VISIBLE);
                // The image URL asks for a crop that is the screen width minus 20dp wide and 150dp
                // high, and the loading_banner_home drawable is used as the placeholder.
                ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(strImageUrl, ScreenManager.getScreenWidth()-ScreenManager.dp2Px(20), ScreenManager.dp2Px(150)),
                        viewHolder.ivMsgImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_banner_home));
            }else{
                viewHolder.ivMsgImage.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {

            ImageView ivMsgImage;

            TextView tvMsgTime;

            TextView tvMsgName;

            TextView tvMsgDescription;
        }
    }
}
