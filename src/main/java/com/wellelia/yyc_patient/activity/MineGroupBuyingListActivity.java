/*
 * Shows the signed-in user's group-buying list and lets them share a group to WeChat. onCreate
 * puts a loading view into llContentLayout and asks RequestService for /user/showUserGroupList
 * with the user's uid. The IRequestRespond callbacks pass the reply to parseData, which fills
 * listGroupBuying and posts a code to handler. handler then swaps llContentLayout's one child to
 * the list, the failure view or the empty view. A row's invite button stores its group id in
 * intGroupId and opens the share dialog, whose callbacks send a WeChat webpage link built from
 * that id, and a GROUP_STATUS_CHANGED event runs the same query again.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.wellelia.yyc_patient.api.IShareWay;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.GroupBuyingModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineGroupBuyingListActivity extends BaseActivity implements IRequestRespond,IShareWay {

    // 分享类型
    public static final int SHARE2FRIEND = 0;
    /**
     * Values passed to shareInfo: SHARE2FRIEND (0) selects the WeChat chat-session scene, and any
     * other value selects the timeline.
     */
    public static final int SHARE2CIRCLE = 1;

    private IWXAPI api;
    /**
     * Codes posted by parseData and onFailed to handler; each one maps to one of the three state
     * views llContentLayout can hold.
     */
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAILED = 1;
    private static final int REQUEST_NOTHING = 2;

    private LayoutInflater mLayoutInflater;
    private LinearLayout llContentLayout;
    private LinearLayout llFailedLayout;
    private LinearLayout llNoDataLayout;
    private ListView lvContent;
    private RequestService mRequestService = RequestService.getInstance();
    /**
     * Filled in place by parseData and handed by reference to each new ExchangeListAdapter. It is
     * cleared before each successful parse, so a re-query does not duplicate rows.
     */
    private ArrayList<GroupBuyingModel> listGroupBuying = new ArrayList<>();
    /**
     * Group id of the row whose invite button was tapped last. shareInfo reads it to build the
     * shared URL, so it has to be set before the share dialog is shown.
     */
    private int intGroupId = 0;
    private Dialog dlgShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_list);
        setTitleView();
        initLayout();
        initdlgShare();
        initShareSdk();
        // startLoading needs llContentLayout from initLayout, and the request is sent only after
        // the loading view is in place, so the reply's view swap replaces it.
        startLoading();
        queryMineGroupList();
    }

    @Override
    void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.myGroups));
    }

    private void initShareSdk(){
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
    }

    private void initdlgShare() {
        // The dialog reports taps back through this activity's IShareWay methods; the lines below
        // stretch its window to full width with the height wrapping its content.
        dlgShare = new ShareDialog(this,this);
        android.view.Window dialogWindow = dlgShare.getWindow();
        android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Only llContentLayout comes from the activity layout. The list, failure and empty views are
     * inflated once, detached with a null parent, and are then reused by adding them to and
     * removing them from llContentLayout.
     */
    private void initLayout(){
        mLayoutInflater = LayoutInflater.from(this);
        lvContent = (ListView) mLayoutInflater.inflate(R.layout.mine_group_buying_content,null);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed,null);
        llNoDataLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.mine_group_buying_null,null);
    }

    private void startLoading() {
        // Every state method first removes all children, so the container holds exactly one state
        // view at a time.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void loadFailed(){
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Has the View-argument signature that XML onClick handlers use, and restarts the load the
     * same way onCreate does.
     */
    public void loadingAgain(View view){
        startLoading();
        queryMineGroupList();
    }

    public void noRecords(){
        llContentLayout.removeAllViews();
        llContentLayout.addView(llNoDataLayout, LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public void showContent(){
        llContentLayout.removeAllViews();
        llContentLayout.addView(lvContent, LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT);
        // A new adapter is set on every success, so the ListView rebuilds from the current
        // contents of listGroupBuying.
        lvContent.setAdapter(new ExchangeListAdapter(listGroupBuying));
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    private void queryMineGroupList(){
        HashMap<String,String> map = new HashMap<>();
        // The uid is sent as a string. The reply arrives through onSuccess or onFailed together
        // with this same path, and parseData and onFailed both check for it.
        map.put("uid","" + PersonalModel.getInstance().getIntUserId());
        mRequestService.request(map, "/user/showUserGroupList", this);
    }

    /**
     * Status 1 builds the list from the data array, and 1004 means the user has no groups. Any
     * other status, a JSONException or a reply for another path counts as failure. The views are
     * never touched here; only a message is posted to handler.
     */
    private void parseData(JSONObject response, String requestUrl){
        if (requestUrl.equals("/user/showUserGroupList")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));

                switch (statusCode) {

                    case 1:
                        JSONArray jayGroupBuying = response.getJSONArray("data");
                        listGroupBuying.clear();
                        for (int i = 0; i < jayGroupBuying.length(); i++) {
                            GroupBuyingModel groupBuyingModel = new GroupBuyingModel();
                            // The opt getters return 0 or an empty string for a missing field
                            // instead of throwing.
                            JSONObject jobGroupBuying = jayGroupBuying.optJSONObject(i);
                            groupBuyingModel.setIntGroupId(jobGroupBuying.optInt("gid"));
                            groupBuyingModel.setIntGroupMemberOrderId(jobGroupBuying.optInt("groupinfo_id"));
                            groupBuyingModel.setStrHospitalName(jobGroupBuying.optString("name"));
                            groupBuyingModel.setIntServiceId(jobGroupBuying.optInt("sid"));
                            groupBuyingModel.setStrServiceName(jobGroupBuying.optString("title"));
                            groupBuyingModel.setStrEndTime(jobGroupBuying.optString("end_time"));
                            groupBuyingModel.setIntStatus(jobGroupBuying.optInt("status"));
                            groupBuyingModel.setStrHospitalImage(jobGroupBuying.optString("filename"));
                            listGroupBuying.add(groupBuyingModel);
                        }
                        // View changes are posted to handler instead of being made here, so they
                        // run on the looper handler is bound to.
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
        }else{
            handler.sendEmptyMessage(REQUEST_FAILED);
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity, the main thread, and the view swaps run there.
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

                default:
                    break;
            }
        }
    };

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Only a failure of the group-list request changes the view; a failure on any other path
        // is ignored.
        if (requestUrl.equals("/user/showUserGroupList")) {
            handler.sendEmptyMessage(REQUEST_FAILED);
        }
    }

    class ExchangeListAdapter extends BaseAdapter{

        ArrayList<GroupBuyingModel> listGroupBuying;

        public ExchangeListAdapter(ArrayList<GroupBuyingModel> listGroupBuying){
            this.listGroupBuying = listGroupBuying;
        }

        @Override
        public int getCount() {
            return listGroupBuying.size();
        }

        @Override
        public Object getItem(int position) {
            return listGroupBuying.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its id, since rows carry no separate stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row inflates the layout and caches its child views in a
            // ViewHolder tag, while a recycled convertView reuses the cached views, so every field
            // below must be set again for the new position.
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.mine_group_buying_list_layout,null);
                viewHolder.ivHospitalImage = (ImageView) convertView.findViewById(R.id.iv_hospital_image);
                viewHolder.tvHospitalName = (TextView) convertView.findViewById(R.id.tv_hospital_name);
                viewHolder.tvServiceName = (TextView) convertView.findViewById(R.id.tv_service_name);
                viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                viewHolder.btnCheckDetail = (Button) convertView.findViewById(R.id.btn_check_detail);
                viewHolder.btnInviteFriend = (Button) convertView.findViewById(R.id.btn_invite_friend);
                viewHolder.llGroupDetail = (LinearLayout) convertView.findViewById(R.id.ll_group_detail);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final GroupBuyingModel groupBuyingModel = listGroupBuying.get(position);
            // The hospital image is requested cropped to 70dp converted to pixels, and the
            // loading_thumb_rect drawable is shown until it arrives.
            ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(groupBuyingModel.getStrHospitalImage()
                    , ScreenManager.dp2Px(70))
                    ,viewHolder.ivHospitalImage,ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
            viewHolder.tvHospitalName.setText(groupBuyingModel.getStrHospitalName());
            viewHolder.tvServiceName.setText(groupBuyingModel.getStrServiceName());

            // A group still at status 0 whose end time has passed is shown as failed. The end time
            // is converted from UTC to local and compared using the format yyyy-MM-dd HH:mm:ss.
            // The model itself is set to 2, so the row keeps that status on later redraws until
            // the list is reloaded.
            if (DateHandler.isTimePast(DateHandler.UTC2Local(groupBuyingModel.getStrEndTime(),false),"yyyy-MM-dd HH:mm:ss")
                    && groupBuyingModel.getIntStatus() == 0) {
                        groupBuyingModel.setIntStatus(2);
            }

            // Status 0 shows the group as still forming, 1 as succeeded and waiting for an
            // appointment, and 2 as failed.
            switch (groupBuyingModel.getIntStatus()){
                case 0:
                    viewHolder.tvStatus.setText("拼团中");
                    break;

                case 1:
                    viewHolder.tvStatus.setText("拼团成功,待预约");
                    break;

                case 2:
                    viewHolder.tvStatus.setText("拼团失败");
                    break;

                default:
                    break;
            }

            // groupBuyingModel is final, so each listener captures this position's model.
            // Listeners are set again on every bind, so a recycled row acts on its current item.
            viewHolder.btnInviteFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Kept in an activity field because the share callbacks receive no row.
                    intGroupId = groupBuyingModel.getIntGroupId();
                    showdlgShare();
                }
            });

            viewHolder.btnCheckDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The detail button and the row body below both open GroupBuyingJoinActivity
                    // with the same gid and gmid extras.
                    intent.putExtra("gid",groupBuyingModel.getIntGroupId());
                    intent.putExtra("gmid",groupBuyingModel.getIntGroupMemberOrderId());
                    PageJumpingManager.jumpAnyWay(MineGroupBuyingListActivity.this,GroupBuyingJoinActivity.class,intent);
                }
            });

            viewHolder.llGroupDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("gid",groupBuyingModel.getIntGroupId());
                    intent.putExtra("gmid",groupBuyingModel.getIntGroupMemberOrderId());
                    PageJumpingManager.jumpAnyWay(MineGroupBuyingListActivity.this,GroupBuyingJoinActivity.class,intent);
                }
            });
            return convertView;
        }

        class ViewHolder{
            ImageView ivHospitalImage;
            TextView tvHospitalName;
            TextView tvServiceName;
            TextView tvStatus;
            Button btnCheckDetail;
            Button btnInviteFriend;
            LinearLayout llGroupDetail;
        }
    }

    @Override
    public void share2friends() {
        if (api.isWXAppInstalled()) {
            shareInfo(SHARE2FRIEND);
            PersonalModel.getInstance().setIntShareGetScore(0);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    @Override
    public void share2circle() {
        // Same checks as share2friends, except that the score is reset before the message is sent.
        if (api.isWXAppInstalled()) {
            PersonalModel.getInstance().setIntShareGetScore(0);
            shareInfo(SHARE2CIRCLE);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    /**
     * currentUid selects the scene, not a user: 0 goes to a chat session and anything else to the
     * timeline. The link carries intGroupId; for example, group 42 gives the base URL followed by
     * /wx/spellExcursions?gid=42.
     */
    public void shareInfo(int currentUid) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = Url.getBaseUrl() + "/wx/spellExcursions?" + "gid=" + intGroupId;
        webpageObject.extInfo = "分享拼团测试";
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_wx);
        msg.setThumbImage(bitmap);
        msg.title = "前去查看拼团";
        msg.description = "示例口腔-您身边的口腔护理专家\n前去查看拼团";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "webpage" followed by the current epoch milliseconds, which tells
        // shares apart when they are sent at different milliseconds.
        req.transaction = buildTransaction("webpage");
        req.scene = currentUid == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        req.message = msg;
        api.sendReq(req);
    }

    /**
     * Appends System.currentTimeMillis() to type; a null type gives the digits alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void showdlgShare() {
        // The null and isShowing checks let show and dismiss be called in any state without
        // showing twice or dismissing a hidden dialog.
        if (dlgShare != null && !dlgShare.isShowing()) {
            dlgShare.show();
        }
    }

    private void dismissdlgShare() {
        if (dlgShare != null && dlgShare.isShowing()) {
            dlgShare.dismiss();
        }
    }

    @Override
    public void onEventMainThread(NotifyEvent event) {
        int msg = (int) event.getMsg();
        switch (msg) {
            case EventList.GROUP_STATUS_CHANGED:
                queryMineGroupList();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running flag is set true in onStart and cleared only here, so it stays true while
        // the activity is stopped but not destroyed.
        TaskManager.getInstance().setMineGroupBuyingListActivityRunning(false);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setMineGroupBuyingListActivityRunning(true);
    }
}
