/*
 * Lets the user edit a delivery address (contact name, phone, area and detail) and save it to the
 * server. Starting values come from the launching Intent, where the address arrives as one
 * "area###detail" string that is split across two fields. The area is picked from a bottom-sheet
 * CityChooseDialog, and the chosen text comes back through confirm. Saving validates the form,
 * shows a loading dialog and posts the fields to "/user/updReceiverInfo". The network callbacks
 * hand the outcome to mHandler, which either returns the new values to the caller with RESULT_OK
 * and closes, or shows an error and leaves the form open.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IWheelViewConfirmListener;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.weight.myDialog.CityChooseDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveAddressActivity extends BaseActivity implements IRequestRespond,View.OnClickListener,IWheelViewConfirmListener{

    private EditText tvReceiveAddress;
    private EditText etDetailAddress;
    private EditText etReceivePeople,etPhoneNumber;
    private Dialog loadingDialog;
    private CityChooseDialog cityChooseDialog;
    private String strAddressArea,strAddressDetail,strCity,strPhoneNumber,strReceivePeople;
    /**
     * Message codes sent to mHandler; only these two values are handled there.
     */
    private final int MODIFY_SUCCESS=0,MODIFY_FAILED=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receive_address);
        setTitleView();
        getBundle();
        initView();
        initLoadingDialog();
    }

    @Override
    public void setTitleView() {
        ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.receiveAddress));
        Button rightButton=(Button)findViewById(R.id.btn_title_right);
        rightButton.setVisibility(View.VISIBLE);
        // This right-hand title button is the save action; onClick routes its id to validation and
        // upload.
        rightButton.setText("保存");
        rightButton.setOnClickListener(this);
    }

    /**
     * Reads the starting values from the Intent. The phone, name and split address fields are
     * filled only when a non-empty "strAddress" extra is present; otherwise they stay null.
     * strCity is read either way and limits the area hint and the chooser.
     */
    private void getBundle(){
        Intent mIntent=getIntent();
        String strAddress=mIntent.getStringExtra("strAddress");
        strCity=mIntent.getStringExtra("strCity");
        if(strAddress!=null&&!strAddress.equals("")){
            strPhoneNumber=mIntent.getStringExtra("strPhoneNumber");
            strReceivePeople=mIntent.getStringExtra("strReceivePeople");
            // address is stored as "area###detail"
            strAddressArea=strAddress.split("###")[0];
            strAddressDetail=strAddress.split("###")[1];
        }
    }

    /**
     * Prefills the form only when a contact name was passed in, which happens only in getBundle's
     * non-empty-address branch. The area field's hint names strCity when one was supplied.
     */
    private void initView(){
        findViewById(R.id.rl_receive_address).setOnClickListener(this);
        tvReceiveAddress=(EditText)findViewById(R.id.tv_receive_address);
        etDetailAddress=(EditText)findViewById(R.id.et_detail_address);
        etPhoneNumber=(EditText)findViewById(R.id.et_phone_number);
        etReceivePeople=(EditText)findViewById(R.id.et_receive_people);
        if (strReceivePeople != null&&!strReceivePeople.equals("")) {
            tvReceiveAddress.setText(strAddressArea);
            etDetailAddress.setText(strAddressDetail);
            etPhoneNumber.setText(strPhoneNumber);
            etReceivePeople.setText(strReceivePeople);
        }
        if(strCity!=null&&!strCity.equals("")){
            tvReceiveAddress.setHint("请选择（仅限"+strCity+")");
        }else {
            tvReceiveAddress.setHint("请选择");
        }
        etReceivePeople.requestFocus();
        // show the soft keyboard shortly after the view is laid out
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager =(InputMethodManager) etReceivePeople.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etReceivePeople, 0);
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Builds a fresh chooser on every tap, with strCity passed on when present. It is anchored to
     * the bottom of the screen and animated with the dialogstyle style.
     */
    private void initCityChooseDialog(){
        cityChooseDialog=new CityChooseDialog(this,this);
        if(strCity!=null&&!strCity.equals("")){
            cityChooseDialog.setStrCity(strCity);
        }
        Window window=cityChooseDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle);
        cityChooseDialog.setCancelable(true);
    }

    private void initLoadingDialog(){
        loadingDialog= LoadingDialog.createLoadingDialog(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_receive_address:
                initCityChooseDialog();
                showChooseAddressDialog();
                break;
            case R.id.btn_title_right:
                if(checkInput()){
                    showLoadingDialog();
                    modifyReceiveAddress();
                }
                break;
        }
    }

    /**
     * Checks fields in a fixed order: name, phone present, phone length, area, detail. Only the
     * first failure is toasted, and true is returned only when all pass.
     */
    private boolean checkInput(){
        boolean flag=false;
        if(etReceivePeople.getText().toString().equals("")){
            toastInfo("请输入联系人姓名");
        }else if(etPhoneNumber.getText().toString().equals("")){
            toastInfo("请输入联系人电话");
        }else if(etPhoneNumber.getText().toString().length()!=11){
            toastInfo("请输入正确的手机号");
        }else if(tvReceiveAddress.getText().toString().equals("")){
            toastInfo("请选择收货地址大致区域");
        }else if(etDetailAddress.getText().toString().equals("")){
            toastInfo("请输入具体收货地址");
        }else
            flag=true;
        return flag;
    }

    private void modifyReceiveAddress() {
        HashMap<String,String> map=new HashMap <>();
        map.put("name",etReceivePeople.getText().toString());
        map.put("tel",etPhoneNumber.getText().toString());
        // Rejoins area and detail with "###", the same format getBundle splits and mHandler
        // returns to the caller.
        map.put("address",tvReceiveAddress.getText().toString()+"###"+etDetailAddress.getText().toString());
        RequestService.getInstance().request(map, "/user/updReceiverInfo", this);
    }

    /**
     * Any reply whose status is not 1 ends as MODIFY_FAILED, including 1012 and a missing status
     * key. A reply for another URL also fails.
     */
    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/updReceiverInfo")) {
            try {
                // A non-numeric status makes parseInt throw NumberFormatException, which this
                // catch does not handle.
                switch (Integer.parseInt(response.getString("status"))) {
                    case 1:
                        mHandler.sendEmptyMessage(MODIFY_SUCCESS);
                        break;

                    case 1012:
                        mHandler.sendEmptyMessage(MODIFY_FAILED);
                        break;

                    default:
                        mHandler.sendEmptyMessage(MODIFY_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(MODIFY_FAILED);
            }
        }else{
            mHandler.sendEmptyMessage(MODIFY_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response,requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Failures for other URLs are ignored here and leave the loading dialog showing.
        if(requestUrl.equals("/user/updReceiverInfo"))
        mHandler.sendEmptyMessage(MODIFY_FAILED);
    }

    /**
     * Created when the activity is constructed, so the messages are handled on that thread's
     * Looper. That is where the views are read and the dialog is dismissed.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MODIFY_SUCCESS:
                    // The result Intent uses the same extra keys getBundle reads, so the caller
                    // can pass these values back in the next time it opens this screen.
                    Intent intent=new Intent();
                    intent.putExtra("strAddress",tvReceiveAddress.getText().toString()+"###"+etDetailAddress.getText().toString());
                    intent.putExtra("strReceivePeople",etReceivePeople.getText().toString());
                    intent.putExtra("strPhoneNumber",etPhoneNumber.getText().toString());
                    // The result is set before finish() so the caller receives RESULT_OK with the
                    // new values.
                    setResult(RESULT_OK,intent);
                    dismissLoadingDialog();
                    toastInfo("编辑成功");
                    finish();
                    break;
                case MODIFY_FAILED:
                    dismissLoadingDialog();
                    toastInfo("编辑失败，请重试");
                    break;
            }
        }
    };

    @Override
    public void confirm(String strAddress) {
        tvReceiveAddress.setText(strAddress);
    }

    private void showChooseAddressDialog(){
        if(!cityChooseDialog.isShowing()){
            cityChooseDialog.show();
        }
    }

    private void showLoadingDialog(){
        // The null and isShowing guards keep repeated save taps from calling show again on a
        // dialog that is already open.
        if(loadingDialog!=null&&!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog(){
        // Dismisses only a dialog that is showing, so the success and failure paths can both call
        // this safely.
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

}
