/*
 * Shows upload progress for up to six files, each in a fixed row of the layout holding a name, a
 * percentage text and a progress bar. The constructor takes upLoadCount, and setVisibleItem shows
 * only that many rows. The IProgressChange methods post Messages carrying a row position, and the
 * Handler updates that row on the looper thread that built the dialog. The Handler also counts
 * successes and failures. Once the two counts together equal upLoadCount the confirm button
 * appears, and tapping it reports both counts to IUploadFinish and dismisses.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IProgressChange;
import com.wellelia.yyc_patient.api.IUploadFinish;

import java.util.ArrayList;

public class UploadDialog extends Dialog implements IProgressChange {

    /**
     * The numbered row fields only serve to fill the lists below, which are indexed by upload
     * position 0 to 5.
     */
    private RelativeLayout progress1;
    private RelativeLayout progress2;
    private RelativeLayout progress3;
    private RelativeLayout progress4;
    private RelativeLayout progress5;
    private RelativeLayout progress6;
    private TextView fileName1;
    private TextView fileName2;
    private TextView fileName3;
    private TextView fileName4;
    private TextView fileName5;
    private TextView fileName6;
    private TextView percent1;
    private TextView percent2;
    private TextView percent3;
    private TextView percent4;
    private TextView percent5;
    private TextView percent6;
    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private ProgressBar progressBar4;
    private ProgressBar progressBar5;
    private ProgressBar progressBar6;


    private ArrayList<RelativeLayout> progresses = new ArrayList<>();
    private ArrayList<TextView> fileNames = new ArrayList<>();
    private ArrayList<TextView> percents = new ArrayList<>();
    private Button sureButton;
    /**
     * finishCount and errorCount are bumped once per success or failure message, so a repeated
     * message for the same position is counted again.
     */
    private int finishCount = 0;
    private int errorCount = 0;
    private int upLoadCount = 0;

    private ArrayList<ProgressBar> progressBars = new ArrayList<>();
    private IUploadFinish onUploadFinish;

    public UploadDialog(Context context, IUploadFinish onUploadFinish, int upLoadCount) {
        super(context, R.style.dialog);
        this.onUploadFinish = onUploadFinish;
        setCanceledOnTouchOutside(false);
        this.upLoadCount = upLoadCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_dialog);
        initView();
        setVisibleItem();
    }

    private void initView() {
        progress1 = (RelativeLayout) findViewById(R.id.progress1);
        progress2 = (RelativeLayout) findViewById(R.id.progress2);
        progress3 = (RelativeLayout) findViewById(R.id.progress3);
        progress4 = (RelativeLayout) findViewById(R.id.progress4);
        progress5 = (RelativeLayout) findViewById(R.id.progress5);
        progress6 = (RelativeLayout) findViewById(R.id.progress6);

        // Each row reuses the same child ids, so lookups are scoped to the row view rather than to
        // the whole dialog.
        fileName1 = (TextView) progress1.findViewById(R.id.fileName);
        percent1 = (TextView) progress1.findViewById(R.id.percent);
        progressBar1 = (ProgressBar) progress1.findViewById(R.id.progressBar);

        fileName2 = (TextView) progress2.findViewById(R.id.fileName);
        percent2 = (TextView) progress2.findViewById(R.id.percent);
        progressBar2 = (ProgressBar) progress2.findViewById(R.id.progressBar);

        fileName3 = (TextView) progress3.findViewById(R.id.fileName);
        percent3 = (TextView) progress3.findViewById(R.id.percent);
        progressBar3 = (ProgressBar) progress3.findViewById(R.id.progressBar);

        fileName4 = (TextView) progress4.findViewById(R.id.fileName);
        percent4 = (TextView) progress4.findViewById(R.id.percent);
        progressBar4 = (ProgressBar) progress4.findViewById(R.id.progressBar);

        fileName5 = (TextView) progress5.findViewById(R.id.fileName);
        percent5 = (TextView) progress5.findViewById(R.id.percent);
        progressBar5 = (ProgressBar) progress5.findViewById(R.id.progressBar);

        fileName6 = (TextView) progress6.findViewById(R.id.fileName);
        percent6 = (TextView) progress6.findViewById(R.id.percent);
        progressBar6 = (ProgressBar) progress6.findViewById(R.id.progressBar);

        progresses.add(progress1);
        progresses.add(progress2);
        progresses.add(progress3);
        progresses.add(progress4);
        progresses.add(progress5);
        progresses.add(progress6);

        fileNames.add(fileName1);
        fileNames.add(fileName2);
        fileNames.add(fileName3);
        fileNames.add(fileName4);
        fileNames.add(fileName5);
        fileNames.add(fileName6);

        for (int i = 0; i < fileNames.size(); i++) {
            // Labels use the zero-based index, so the first row reads with 0 appended.
            fileNames.get(i).setText("图片" + i);
        }

        percents.add(percent1);
        percents.add(percent2);
        percents.add(percent3);
        percents.add(percent4);
        percents.add(percent5);
        percents.add(percent6);

        progressBars.add(progressBar1);
        progressBars.add(progressBar2);
        progressBars.add(progressBar3);
        progressBars.add(progressBar4);
        progressBars.add(progressBar5);
        progressBars.add(progressBar6);

        sureButton = (Button) findViewById(R.id.ensure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports how many uploads succeeded and failed, then closes the dialog.
                onUploadFinish.finish(finishCount, errorCount);
                dismiss();
            }
        });
    }


    @Override
    public void upDate(long total, long current, int position) {
        Message msg = new Message();
        // Progress messages carry the position in what, which cannot clash with the 100 and -1
        // codes while positions stay within 0 to 5.
        msg.what = position;
        msg.arg1 = (int) total;
        msg.arg2 = (int) current;
        handler.sendMessage(msg);
    }

    @Override
    public void success(int position) {
        Message msg = new Message();
        // Success and failure carry the position in arg1 instead, because what holds the status
        // code.
        msg.what = 100;
        msg.arg1 = position;
        handler.sendMessage(msg);
    }

    @Override
    public void failed(int position) {
        Message msg = new Message();
        msg.what = -1;
        msg.arg1 = position;
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    int position3 = msg.arg1;
                    percents.get(position3).setText("上传完成");
                    finishCount++;
                    break;
                case -1:
                    int position2 = msg.arg1;
                    percents.get(position2).setText("上传错误");
                    errorCount++;
                    break;
                default:
                    // A position outside the six rows makes the list get throw
                    // IndexOutOfBoundsException.
                    int position1 = msg.what;
                    int total = msg.arg1;
                    int current = msg.arg2;
                    // The long multiplication avoids int overflow. For example, total 800 and
                    // current 200 give 25%, and a total of 0 throws ArithmeticException.
                    int per = (int) (current * 100L / total);
                    percents.get(position1).setText(per + "%");
                    // The bar's maximum is set to the raw total on each update, so the bar tracks
                    // bytes rather than percent.
                    progressBars.get(position1).setMax(total);
                    progressBars.get(position1).setProgress(current);
                    break;
            }
            // The equality check runs only after a handled message, so with upLoadCount 0 nothing
            // here reveals the button. Once revealed, the button is never hidden again.
            if (finishCount + errorCount == upLoadCount) {
                sureButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * This reads progresses, so it must run after initView. For example, an upLoadCount of 3 shows
     * rows 0 to 2 and hides rows 3 to 5, and any count above 6 shows all six.
     */
    public void setVisibleItem() {
        for (int i = 0; i < progresses.size(); i++) {
            if (i < upLoadCount) {
                progresses.get(i).setVisibility(View.VISIBLE);
            } else
                progresses.get(i).setVisibility(View.GONE);
        }
    }
}
