/*
 * Lets a patient rate an order with one to five stars, write a text comment and attach up to six
 * photos before submitting it. Order details arrive as intent extras and are displayed. A grid of
 * image views grows from a trailing add-button view, with file paths and generated names kept in
 * lists aligned with those views. Submitting first uploads any photos through FileUploader with an
 * UploadDialog. Once every upload succeeds, it posts the comment to "/user/addComment"; response
 * callbacks drive the loading dialog and the result through the handler.
 */
package com.wellelia.yyc_patient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IUploadFinish;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.FileUploader;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myDialog.UploadDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the title button and stars, its own request callback for the
 * comment post, and its own upload-finished callback.
 */
public class OrderCommentActivity extends BaseActivity implements View.OnClickListener, IRequestRespond, IUploadFinish {
    /**
     * Picture views fill the front of this list in the order they were picked, and the add-button
     * view, when present, is always the last entry.
     */
    public ArrayList<ImageView> listImageView = new ArrayList<>();
    /**
     * Only the add-button view carries this id; picture views get 0, 1, 2 and onward from
     * intIdDistribute, which is how the delete dialog tells them apart.
     */
    public static final int DEFAULT_ID = -1;
    /**
     * A Universal Image Loader drawable-scheme URI for the publish drawable, so the add button
     * loads through the same ImageLoader path as picked photos.
     */
    private static final String DEFAULT_IMAGE_URL = ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.publish));

    private GridLayout glImageLayout;
    private TextView tvHosName;
    private TextView tvServiceName;
    private TextView tvTime;
    private TextView tvPrice;
    private ImageView ivHosImage;

    private TextView tvRemainCount;                                             /** 显示剩余字数的控件 */
    private ImageView ivStar1;                                                  /** 第一颗星 */
    private ImageView ivStar2;                                                  /** 第二颗星 */
    private ImageView ivStar3;                                                  /** 第三颗星 */
    private ImageView ivStar4;                                                  /** 第四颗星 */
    private ImageView ivStar5;                                                  /** 第五颗星 */
    private ImageView[] listStar;

    private EditText etCommentContent;                                          /** 评论输入控件 */

    private String strHosName;
    private String strSerName;
    private String strImageUrl;
    private String strDate;
    private int intPriceData;
    private int intOrderId;
    private int intServiceId;
    private int intHid;

    private int intIdDistribute = 0;                                            /** 用于分配控件ID */
    private UploadDialog mdlgUploadDialog;
    /**
     * Entry i of this list and of listFileName belongs to the picture view at index i of
     * listImageView; adding and deleting keep all three in step.
     */
    private ArrayList<String> listFilePath=new ArrayList<String>();             /** 图片路径的集合 */
    private ArrayList<String> listFileName=new ArrayList<String>();             /** 图片名称的集合 */
    /**
     * 0 means not yet rated, and submit() refuses to send in that state.
     */
    private int intCommentScore = 0;
    /** 提交评论的接口 */
    private RequestService mRequestService = RequestService.getInstance();

    private Dialog mdlgLoadingDialog;
    /**
     * Set when a comment post starts and cleared only on failure, so repeated taps cannot send the
     * comment twice while a request is pending.
     */
    private boolean booIsRequesting = false;

    /** 提交结束 */
    private static final int SEND_SUCCESSFUL = 1;
    private static final int SEND_FAILED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_comment);
        setTitleView();
        initDialog();
        getBundle();
        initView();
        // Starts the remaining-character counter, which keeps rescheduling itself until onDestroy
        // removes it.
        handler.postDelayed(r_countText, 100);
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title); // 标题
        tvTitle.setText("评价");
        Button btnRight = (Button) findViewById(R.id.btn_title_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText("提交");
        btnRight.setOnClickListener(this);
    }
    /**
     * Must run after getBundle(), because it writes the order fields read from the intent into the
     * views.
     */
    private void initView() {
        glImageLayout = (GridLayout) findViewById(R.id.gl_image_layout);
        /** 加入添加图片的控件和已经选择图片的控件 */
        addImageIntoContainer(DEFAULT_IMAGE_URL);

        tvHosName = (TextView) findViewById(R.id.tv_hos_name);
        tvServiceName = (TextView) findViewById(R.id.tv_service_name);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        ivHosImage = (ImageView) findViewById(R.id.iv_hos_image);
        tvHosName.setText(strHosName);
        tvServiceName.setText(strSerName);
        tvTime.setText(strDate);
        tvPrice.setText("" + intPriceData);
        // Requests a square crop of the order image sized to 80dp in pixels, showing the loading
        // thumbnail until it arrives.
        ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(strImageUrl, ScreenManager.dp2Px(80)), ivHosImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
        tvRemainCount = (TextView) findViewById(R.id.tv_remain_count);
        ivStar1 = (ImageView) findViewById(R.id.iv_star1);
        ivStar2 = (ImageView) findViewById(R.id.iv_star2);
        ivStar3 = (ImageView) findViewById(R.id.iv_star3);
        ivStar4 = (ImageView) findViewById(R.id.iv_star4);
        ivStar5 = (ImageView) findViewById(R.id.iv_star5);
        // Index i of this array is star i+1, which getScore relies on when colouring.
        listStar = new ImageView[]{ivStar1, ivStar2, ivStar3, ivStar4, ivStar5};
        for (int i = 0; i < listStar.length; i++) {
            listStar[i].setOnClickListener(this);
        }

        etCommentContent = (EditText) findViewById(R.id.et_comment_content);
    }

    private void initDialog() {
        mdlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * Missing numeric extras fall back to 0, and those zeros would then be sent as-is in the
     * comment request.
     */
    private void getBundle() {
        Intent i = getIntent();
        strHosName = i.getStringExtra("hName");
        strSerName = i.getStringExtra("sName");
        intPriceData = i.getIntExtra("price", 0);
        intOrderId = i.getIntExtra("orderId", 0);
        strImageUrl = i.getStringExtra("image");
        strDate = i.getStringExtra("date");
        // Keeps only the first 10 characters, so a 19-character timestamp is shown as its leading
        // 10.
        if (strDate.length() > 10) {
            strDate = strDate.substring(0, 10);
        }
        intServiceId = i.getIntExtra("sid", 0);
        intHid = i.getIntExtra("hid", 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_right: {
                // The submit button starts with the photo upload path, not with submit(), so that
                // pictures are stored before the comment refers to them.
                updatePicture();
            }
            break;
            case R.id.iv_star1: {
                getScore(1);
            }
            break;
            case R.id.iv_star2: {
                getScore(2);
            }
            break;
            case R.id.iv_star3: {
                getScore(3);
            }
            break;
            case R.id.iv_star4: {
                getScore(4);
            }
            break;
            case R.id.iv_star5: {
                getScore(5);
            }
            break;
        }
    }

    /**
     * Colours stars 1..intStart red and the rest gray; for 3, indexes 0 to 2 turn red and 3 to 4
     * gray. Values outside 0 to 5 are ignored and leave the score unchanged.
     */
    private void getScore(int intStart) {
        if (intStart >= 0 && intStart <= 5) {
            intCommentScore = intStart;
            for (int i = 0; i < 5; i++) {
                if (i <= (intStart - 1)) {
                    listStar[i].setImageResource(R.drawable.redstart);
                } else {
                    listStar[i].setImageResource(R.drawable.graystar);
                }
            }
        }
    }


    /**
     * Checks the score before the text, so only the first missing item is reported.
     */
    public void submit() {

        if (intCommentScore == 0) {
            toastInfo("您还没有评分呢");
        } else if (etCommentContent.getText().toString().equals("")) {
            toastInfo("还是说两句吧~~");
        } else {
            if (!booIsRequesting) {
                booIsRequesting = true;
                // The loading dialog is shown through the handler, and the request is sent right
                // after the guard flag is set.
                handler.sendEmptyMessage(SHOW_DIALOG);
                sendCommentInfo();
            }
        }
    }
    private void dismissDialog() {
        if (mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.dismiss();
        }
    }

    private void showDialog() {
        if (!mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.show();
        }
    }
    /**
     * Created as an activity field, so it runs its messages on the main thread. All dialog, toast
     * and finish work from the request callbacks is routed through it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                /** 显示耗时加载框 */
                case SHOW_DIALOG:
                    showDialog();
                    break;
                /** 关闭耗时加载框 */
                case DISMISS_DIALOG:
                    dismissDialog();
                    break;
                /** 评论成功后返回上一个页面 */
                case SEND_SUCCESSFUL: {
                    toastInfo("评论成功");
                    // Returns RESULT_OK to the caller before closing, so the previous screen can
                    // react to the new comment.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
                /** 发送失败 */
                case SEND_FAILED: {
                    toastInfo("发送失败");
                    // Only failure clears the guard; after success the activity finishes, so no
                    // second send is possible.
                    booIsRequesting = false;
                }
                break;
                default:
                    break;
            }
        }

    };

    /**
     * 统计已输入字数,显示剩余字数
     */
    Runnable r_countText = new Runnable() {

        @Override
        public void run() {
            // Counts against a 300-character limit; with 12 characters typed, the label reads
            // 剩288字.
            int cnt = 300 - etCommentContent.getText().length();
            tvRemainCount.setText("剩" + cnt + "字");
            // 每50ms刷新一次剩余字数
            handler.postDelayed(this, 50);
        }

    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the self-reposting runnable would keep touching the views of a
        // destroyed activity.
        handler.removeCallbacks(r_countText);
    }

    private static final int SHOW_DIALOG = 2;
    private static final int DISMISS_DIALOG = 3;
    /**
     * 评论
     */
    private void sendCommentInfo() {
        // Sends the order, service and hid ids, the star score, type "1", the joined file names
        // and the text as string form fields.
        HashMap<String, String> infoMap = new HashMap<>();
        infoMap.put("serviceId", "" + intServiceId);
        infoMap.put("hid", "" + intHid);
        infoMap.put("oid", "" + intOrderId);
        infoMap.put("star", "" + intCommentScore);
        infoMap.put("type","1");

        // Joins the generated names with "###", so names a, b and c become "a###b###c", and no
        // pictures gives an empty string. The separator is skipped after the last name.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < listFilePath.size(); i++) {
            builder.append(listFileName.get(i));
            if(i!=listFileName.size()-1){
                builder.append("###");
            }
        }
        infoMap.put("files",builder.toString());
        infoMap.put("content", etCommentContent.getText().toString());
        // The response comes back through onSuccess or onFailed with this same path, which
        // parseData checks before acting.
        mRequestService.request(infoMap, "/user/addComment", this);

    }

    /**
     * 解析返回的Json数据
     */
    private void parseData(JSONObject jobj, String strUrl) {
        // Responses for any other path are ignored here.
        if (strUrl.equals("/user/addComment")) { // 评价
            handler.sendEmptyMessage(DISMISS_DIALOG);
            int status = 0;
            try {
                // The status field is read as a string and parsed; only 1 counts as success, and
                // any other value or a missing field ends in SEND_FAILED.
                status = Integer.parseInt(jobj.getString("status"));
                if (status == 1) {
                    handler.sendEmptyMessage(SEND_SUCCESSFUL);
                } else {
                    handler.sendEmptyMessage(SEND_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(SEND_FAILED);
            }

        }
    }


    @Override
    public void onSuccess(JSONObject jobj, String strUrl) {
        parseData(jobj, strUrl);
    }

    @Override
    public void onFailed(String strUrl) {
        // A network failure takes the same route as a failed status: the dialog closes and the
        // guard is cleared so the user can retry.
        handler.sendEmptyMessage(DISMISS_DIALOG);
        handler.sendEmptyMessage(SEND_FAILED);
    }
    /**
     * 将图片加入到容器中
     */
    public void addImageIntoContainer(String bitmapUrl) {
        /**
         * 要判断当前添加到及时如果是1/2 则表名已经选中了两张图片 再加一张没有选中的图标
         */
        // 如果当前数组中已经有了一个图片控件了，则说明需要在添加的图片的右边
        // 加入图片或加号
        if (listImageView.size() > 0) {
            // Turns the current last view, the add button, into a picture view: the path, a
            // generated name, a fresh id and a long-press delete dialog are attached, and the file
            // is loaded into it.
            listFilePath.add(bitmapUrl);
            listFileName.add(getPhotoFileName(listFileName.size()));
            ImageView iv = listImageView.get(listImageView.size() - 1);
            iv.setOnClickListener(null);
            iv.setContentDescription(bitmapUrl);
            // Ids grow by one per picture and are never reused, so a view re-added after a delete
            // also gets a new id.
            iv.setId(intIdDistribute);
            intIdDistribute++;
            iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    createDialog(view.getId());// 显示删除或者修改到对话框
                    // Returning false leaves the long press unconsumed by this listener.
                    return false;
                }
            });
            ImageLoader.getInstance().displayImage(getFileUrl(bitmapUrl), iv, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));

            // With six views, all of them pictures, no new add button is appended, which caps the
            // grid at six.
            if (listImageView.size() == 6) {
                return;
            }
        }


        // 在容器的最后添加加号
        ImageView iv = new ImageView(getApplicationContext());
        // Builds a fresh add button; on the first call, from initView, the list is empty, so only
        // this part runs.
        iv.setPadding(2, 2, 2, 2);
        iv.setBackgroundResource(R.drawable.pic_bg);
        ImageLoader.getInstance().displayImage(DEFAULT_IMAGE_URL, iv, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setId(DEFAULT_ID);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fewer than six views means at most four pictures plus the button, so picking is
                // allowed. Size minus one, the number of pictures already chosen, is passed to the
                // picker.
                if (listImageView.size() < 6) {
                    Intent intent = new Intent(OrderCommentActivity.this, PhotoWallActivity.class);
                    intent.putExtra("count", listImageView.size() - 1);// 传递已选图片数量给下一个页面
                    startActivityForResult(intent, 0);//为了多选图回传使用
                } else {
                    toastInfo("您已经选择了5张图片了，如需替换请长按删除后再次添加~");
                }

            }
        });
        glImageLayout.addView(iv);
        listImageView.add(iv);
        int intMargin = 15;
        GridLayout.LayoutParams params = (GridLayout.LayoutParams) iv.getLayoutParams();
        // Each cell is a square one sixth of the screen width, so a 1080-pixel-wide screen gives
        // 180-pixel cells with 15-pixel margins.
        params.width = getResources().getDisplayMetrics().widthPixels / 6;
        params.height = params.width;
        params.setMargins(intMargin, intMargin, intMargin, intMargin);
        iv.setLayoutParams(params);
        glImageLayout.invalidate();
    }

    /**
     * 获取图片的Uri
     */
    public String getFileUrl(String path) {
        // Turns a local path into a file-scheme URI that ImageLoader can load.
        return ImageDownloader.Scheme.FILE.wrap(path);
    }


    /**
     * 弹出对话框
     */
    public void createDialog(final int intViewId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("修改");
        builder.setTitle("提示");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removes the same index from the view list and both file lists, which keeps them
                // aligned.
                for (int i = 0; i < listImageView.size(); i++) {
                    if (listImageView.get(i).getId() == intViewId) {
                        listImageView.remove(i);
                        listFileName.remove(i);
                        listFilePath.remove(i);
                    }
                }
                // 删除GridLayout中的图片
                glImageLayout.removeView(findViewById(intViewId));

                // Five views whose last is a picture means the grid had six pictures and no add
                // button. The last picture is passed back through addImageIntoContainer, which
                // re-binds it with a new id and appends a button.
                if (listImageView.size() == 5) { // 按钮消失，重新添加进容器
                    if (listImageView.get(4).getId() != DEFAULT_ID) { // 最后一个控件是图片，重新加入添加按钮
                        addImageIntoContainer(listImageView.get(4).getContentDescription().toString());
                        // That re-binding also appended a duplicate path and name, so the trailing
                        // entries are dropped; with six pictures, one deleted, the lists go 5 → 6
                        // → 5 while the views go to 5 pictures plus a button.
                        listFilePath.remove(listFilePath.size() - 1);
                        listFileName.remove(listFileName.size() - 1);
                    }
                }

                // 显示GridLayout
                glImageLayout.invalidate();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any OK result carrying a "data" list is treated as
        // picked photos.
        if (resultCode == RESULT_OK)//是否返回正确的图片地址值
        {
            // Each returned path goes through addImageIntoContainer in order, each turning the
            // current add button into a picture.
            ArrayList<String> urlList = data.getStringArrayListExtra("data");
            for (String url : urlList) {
                addImageIntoContainer(url);//将回传的图添加到容器中
            }
        }
    }
    /**
     * 上传多张图片
     */
    private void updatePicture(){
        // Without pictures, or without a score or text, the comment goes straight to submit(),
        // which checks both; otherwise it is sent only from finish() once the upload reports back.
        if(listFilePath.size()==0 || intCommentScore==0 || etCommentContent.getText().toString().equals("")){//没有图片直接提交
            submit();
        }else if(!booIsRequesting){//先将图片上传
            initUploadDialog();
            showUploadDialog();
            // Uploading starts only when not already posting. The comment is sent later from
            // finish(int, int), after the upload reports its counts.
            FileUploader.uploadFiles(listFileName,listFilePath,mdlgUploadDialog);
        }
    }

    private void initUploadDialog(){
        // The dialog is built fresh for each upload with the current file count, then stretched to
        // full width.
        mdlgUploadDialog = new UploadDialog(this,this,listFileName.size());
        Window dialogWindow =mdlgUploadDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);
    }
    private void showUploadDialog(){
        if(!mdlgUploadDialog.isShowing())mdlgUploadDialog.show();
    }

    /**
     * 获取图片文件名
     */
    private String getPhotoFileName(int count) {
        // Adding the current list size to the clock value keeps names picked in one batch apart;
        // with a clock value of 1000, the third photo (count 2) becomes comment-1002.jpg.
        String  filename = "comment-" + (count+System.currentTimeMillis()) + ".jpg";
        return filename;
    }
    @Override
    public void finish(int successCount,int failedCount) {
        // Only a full set of successful uploads leads to submit(); any failure just asks the user
        // to retry, and the next tap uploads every file again.
        if(successCount==listFileName.size()){
            toastInfo("上传成功");
            submit();
        }else{
            toastInfo("上传出错,请重试");
        }
    }
}
