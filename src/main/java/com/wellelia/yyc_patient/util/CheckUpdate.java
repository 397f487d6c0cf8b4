/*
 * Checks for and downloads an app update stored in the "youyichi" OSS bucket. The constructor does
 * a blocking existence check on the config object and, if it exists, reads it asynchronously.
 * Every OSS result is turned into a message on one Handler, and the Handler drives the next step.
 * A read config leads to a version comparison, which calls onRemember when the server version is
 * newer. startDownload does a HEAD request for the APK size, then downloads the file chunk by
 * chunk and reports progress, finish or failure. Set both listeners before these events arrive,
 * because the Handler calls them without checking for null.
 */
package com.wellelia.yyc_patient.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.wellelia.yyc_patient.activity.MyApplication;
import com.wellelia.yyc_patient.api.IDownloadListener;
import com.wellelia.yyc_patient.api.IProgressChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查App更新
 */
public class CheckUpdate {
    /**
     * Used only to read the installed version in checkUpdate.
     */
    private Context context;
    private JSONObject jobConfig;
    /**
     * Holds the server version part compared last in checkUpdate.
     */
    private int intServiceVersionValue;
    /**
     * Message codes for handler.what. Each asynchronous OSS outcome maps to one code.
     */
    private final int READ_CONFIG_SUCCESS = 0;
    private final int READ_CONFIG_FAILED = 1;
    private final int GET_LENGTH_SUCCESS = 2;
    private final int GET_LENGTH_FAILED = 3;
    private final int DOWNLOADING_FILE = 4;
    private final int DOWNLOAD_FILE_SUCCESS = 5;
    private final int DOWNLOAD_FILE_FAILED = 6;
    private File savePath;//这个文件的保存路径
    /**
     * Content length from the HEAD request; 0 after a failed HEAD, which the handler treats as an
     * error.
     */
    private long longFileSize = 0;
    /**
     * Running total of bytes written, sent with longFileSize in every progress update.
     */
    private long alreadyDownload = 0;
    private IDownloadListener iDownloadListener;
    private IProgressChangeListener iProgressChangeListener;
    /**
     * Stays empty until checkUpdate has read "description" from the parsed config.
     */
    private String strUpdateDes = "";

    public String getStrUpdateDes() {
        return strUpdateDes;
    }

    public void setiDownloadListener(IDownloadListener iDownloadListener) {
        this.iDownloadListener = iDownloadListener;
    }

    public void setiProgressChangeListener(IProgressChangeListener iProgressChangeListener) {
        this.iProgressChangeListener = iProgressChangeListener;
    }

    /**
     * Blocks the calling thread on a network check, and reports false when either OSS exception
     * occurs.
     */
    public static boolean isFileExsit(String filename) {
        boolean result = false;
        try {
            result = MyApplication.getOssInstance().doesObjectExist("youyichi", filename);
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When the config object is missing or the check fails, no read starts and no listener is ever
     * called for the check.
     */
    public CheckUpdate(Context context) {
        this.context = context;
        if (isFileExsit("yycUpdateConfig.json"))
            readConfigFile();
    }

    public void getPackageSize() {
        HeadObjectRequest head = new HeadObjectRequest("youyichi", "yycPatient.apk");
        MyApplication.getOssInstance().asyncHeadObject(head, new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
            @Override
            public void onSuccess(HeadObjectRequest headObjectRequest, HeadObjectResult headObjectResult) {
                // The size is stored before the message is sent, so the handler reads the new
                // value.
                longFileSize = headObjectResult.getMetadata().getContentLength();
                handler.sendEmptyMessage(GET_LENGTH_SUCCESS);
            }

            @Override
            public void onFailure(HeadObjectRequest headObjectRequest, ClientException e, ServiceException e1) {
                longFileSize = 0;
                handler.sendEmptyMessage(GET_LENGTH_FAILED);
            }
        });
    }

    /**
     * Loads the whole config object into memory, parses it as JSON, and signals success or failure
     * to the handler.
     */
    private void readConfigFile() {
        GetObjectRequest get = new GetObjectRequest("youyichi", "yycUpdateConfig.json");
        MyApplication.getOssInstance().asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
                InputStream inputStream = getObjectResult.getObjectContent();
                byte[] buffer = new byte[2048];
                int len;
                StringBuilder stringBuilder = new StringBuilder();
                // Bytes are collected before decoding, so a UTF-8 character split across two
                // 2048-byte reads still decodes correctly.
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                try {
                    while ((len = inputStream.read(buffer)) != -1) {
                        //处理下载的数据
                        byteStream.write(buffer, 0, len);
                    }
                    stringBuilder.append(byteStream.toString("utf-8"));
                    LogInfo.test(stringBuilder.toString());
                    // Malformed JSON sends READ_CONFIG_FAILED, which the handler ignores, so no
                    // update prompt appears.
                    jobConfig = new JSONObject(stringBuilder.toString());
                    handler.sendEmptyMessage(READ_CONFIG_SUCCESS);
                } catch (IOException e) {
                    handler.sendEmptyMessage(READ_CONFIG_FAILED);
                    e.printStackTrace();
                } catch (JSONException e) {
                    handler.sendEmptyMessage(READ_CONFIG_FAILED);
                    e.printStackTrace();
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
                handler.sendEmptyMessage(READ_CONFIG_FAILED);
            }

        });
    }

    /**
     * Streams the APK into SDCard.DB_DIR, sending one progress message per chunk and a final
     * success or failure message.
     */
    private void downloadApk() {
        GetObjectRequest get = new GetObjectRequest("youyichi", "yycPatient.apk");
        MyApplication.getOssInstance().asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
                // 请求成功
                InputStream inputStream = getObjectResult.getObjectContent();
                byte[] buffer = new byte[2048];
                int len;
                FileOutputStream outputStream = null;
                try {
                    // Writing to the same file name overwrites any APK left by an earlier
                    // download.
                    savePath = new File(SDCard.DB_DIR, "yycPatient.apk");
                    // 创建写入流对象
                    outputStream = new FileOutputStream(savePath);
                    /*将数据写进指定文件中*/
                    while ((len = inputStream.read(buffer)) != -1 && !isCancelStrongly) {
                        outputStream.write(buffer, 0, len);
                        alreadyDownload += len;
                        handler.sendEmptyMessage(DOWNLOADING_FILE);
                    }
                    // A cancelled download ends as a failure even though part of the file was
                    // written.
                    if (!isCancelStrongly)
                        handler.sendEmptyMessage(DOWNLOAD_FILE_SUCCESS);
                    else
                        handler.sendEmptyMessage(DOWNLOAD_FILE_FAILED);
                } catch (IOException e) {
                    handler.sendEmptyMessage(DOWNLOAD_FILE_FAILED);
                    e.printStackTrace();
                } finally {
                    try {
                        if (outputStream != null)
                            outputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
                handler.sendEmptyMessage(DOWNLOAD_FILE_FAILED);
            }

        });
    }

    /**
     * Built with the no-argument constructor, the Handler uses the looper of the thread that
     * creates this object. Listener calls therefore run there, not on OSS callback threads.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case READ_CONFIG_SUCCESS:
                    checkUpdate();
                    break;
                case READ_CONFIG_FAILED:
                    break;
                case GET_LENGTH_SUCCESS:
                    // A zero size, whether reported or left from a failed HEAD, ends in onError
                    // without starting the download.
                    if (longFileSize != 0)
                        downloadApk();
                    else
                        iDownloadListener.onError();
                    break;
                case GET_LENGTH_FAILED:
                    iDownloadListener.onError();
                    break;
                case DOWNLOADING_FILE:
                    // Passes the total size first and the bytes done second.
                    iProgressChangeListener.onUpdate(longFileSize, alreadyDownload);
                    break;
                case DOWNLOAD_FILE_SUCCESS:
                    iDownloadListener.onFinish();
                    iProgressChangeListener.onSuccess();
                    break;
                case DOWNLOAD_FILE_FAILED:
                    iProgressChangeListener.onFailed();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Compares the installed version with the config's "version". For example, installed "1.2"
     * against server "1.10" matches on 1, then finds 2 < 10 and calls onRemember. Equal versions,
     * or a newer installed version, call nothing.
     */
    private void checkUpdate() {
        String currentVersion = VersionManager.getVersion(context);
        String serviceVersion = this.jobConfig.optString("version");
        strUpdateDes = jobConfig.optString("description");
        // Compared part by part from the left, a missing part counting as 0, so 1.1 is newer than
        // 1.0.1.
        String[] currentParts = currentVersion.split("\\.");
        String[] serviceParts = serviceVersion.split("\\.");
        for (int i = 0; i < Math.max(currentParts.length, serviceParts.length); i++) {
            int intCurrentVersionValue = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            intServiceVersionValue = i < serviceParts.length ? Integer.parseInt(serviceParts[i]) : 0;
            if (intCurrentVersionValue != intServiceVersionValue) {
                if (intCurrentVersionValue < intServiceVersionValue)
                    iDownloadListener.onRemember();
                return;
            }
        }
    }

    public void startDownload() {
        getPackageSize();
    }

    /**
     * Read by the download loop between chunks.
     */
    private boolean isCancelStrongly = false;

    /**
     * Stops the copy loop at its next check, after which the download reports failure.
     */
    public void stopDownloadStrongly() {
        isCancelStrongly = true;
    }
}
