/*
 * Drives an app-update prompt through its stages: offer, download with progress, then install. Two
 * state fields decide what each button does: intOperateSure picks between starting the download
 * and installing, and intOperateCancel picks between declining and interrupting. Download progress
 * arrives through the IProgressChangeListener methods, which only post Messages. The Handler,
 * bound to the looper of the thread that built the dialog, then updates the views on that thread.
 * No button dismisses the dialog, so the IUpdateDialogListener must do that.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IProgressChangeListener;
import com.wellelia.yyc_patient.api.IUpdateDialogListener;

public class UpdateDialog extends Dialog implements IProgressChangeListener {
    /**
     * Button states: REMEMBER and DOWNLOADING select the cancel action, and BEFORE_DOWNLOAD and
     * AFTER_DOWNLOAD select the confirm action.
     */
    private final int REMEMBER = 0;
    private final int DOWNLOADING = 1;
    private final int BEFORE_DOWNLOAD = 2;
    private final int AFTER_DOWNLOAD = 3;
    private IUpdateDialogListener iUpdateDialogListener;
    private EditText tvDescription;
    private TextView tvPercent;
    private Button btnCancel;
    private Button btnConfirm;
    private RelativeLayout rlProcess;
    private ProgressBar proProcess;
    private int intOperateCancel = REMEMBER;
    private int intOperateSure = BEFORE_DOWNLOAD;
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_confirm:
                    switch (intOperateSure) {
                        // Starting the download switches cancel to interrupt mode, reveals the
                        // progress row and hides confirm until the handler shows it again on
                        // success.
                        case BEFORE_DOWNLOAD:
                            intOperateCancel = DOWNLOADING;
                            rlProcess.setVisibility(View.VISIBLE);
                            btnConfirm.setVisibility(View.GONE);
                            btnCancel.setText("取消下载");
                            iUpdateDialogListener.onSure();
                            break;
                        case AFTER_DOWNLOAD:
                            iUpdateDialogListener.onInstall();
                            break;
                    }
                    break;
                case R.id.btn_cancel:
                    // After a success intOperateCancel stays DOWNLOADING, so the cancel button
                    // still routes to onInterrupt.
                    switch (intOperateCancel) {
                        case REMEMBER:
                            iUpdateDialogListener.onCancel();
                            break;
                        case DOWNLOADING:
                            iUpdateDialogListener.onInterrupt();
                            break;
                    }
                    break;
            }
        }
    };
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Message codes: 100 is success and -1 is failure. Anything else, including the
            // default what of 0 sent by onUpdate, is treated as progress.
            switch (msg.what) {
                case 100:
                    intOperateSure = AFTER_DOWNLOAD;
                    tvPercent.setText("下载成功");
                    btnConfirm.setText("立即安装");
                    btnCancel.setText("取消安装");
                    btnConfirm.setVisibility(View.VISIBLE);
                    break;
                case -1:
                    tvPercent.setText("下载错误");
                    break;
                default:
                    int total = msg.arg1;
                    int current = msg.arg2;
                    // The 100L literal promotes the multiplication to long so that current*100
                    // cannot overflow int. For example, total 2000000 and current 500000 give 25.
                    // A total of 0 throws ArithmeticException.
                    int per = (int) (current * 100L / total);
                    tvPercent.setText(per + "%");
                    proProcess.setProgress(per);
                    break;
            }
        }
    };

    public UpdateDialog(Context context, IUpdateDialogListener iUpdateDialogListener) {
        super(context, R.style.dialog);
        this.iUpdateDialogListener = iUpdateDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        // Touches outside the dialog are ignored, so the update flow can only be left through the
        // buttons.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        tvDescription = (EditText) findViewById(R.id.et_description);
        tvPercent = (TextView) findViewById(R.id.tv_percent);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        rlProcess = (RelativeLayout) findViewById(R.id.rl_process);
        proProcess = (ProgressBar) findViewById(R.id.pro_process);
        // With the maximum at 100, the handler can pass the percentage straight to setProgress.
        proProcess.setMax(100);
        btnConfirm.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);
    }

    public void setDescriptionText(String strDescription) {
        tvDescription.setText(strDescription);
    }

    @Override
    public void onUpdate(long total, long current) {
        Message msg = new Message();
        // The byte counts are narrowed to int here, so sizes beyond Integer.MAX_VALUE wrap before
        // the percentage is computed.
        msg.arg1 = (int) total;
        msg.arg2 = (int) current;
        handler.sendMessage(msg);
    }

    @Override
    public void onSuccess() {
        handler.sendEmptyMessage(100);
    }

    @Override
    public void onFailed() {
        handler.sendEmptyMessage(-1);
    }
}
