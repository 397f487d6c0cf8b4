/*
 * Wraps the app-wide OSS client for the "youyichi" bucket. It offers batch and single uploads,
 * appends at a given position, a blocking existence check and an asynchronous metadata lookup. A
 * batch upload starts each put at once and reports progress, success and failure to one listener,
 * identifying each file by its index in the batch.
 */
package com.wellelia.yyc_patient.util;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.wellelia.yyc_patient.activity.MyApplication;
import com.wellelia.yyc_patient.api.IProgressChange;

import java.util.ArrayList;

public class FileUploader {
    /**
     * 批量上传文件
     *
     * @param filenameList   在OSS中的文件名列表
     * @param filepathList   在本地设备的文件路径列表
     * @param changeListener 上传进度改变时的回调
     */
    public static void uploadFiles(ArrayList<String> filenameList, ArrayList<String> filepathList, final IProgressChange changeListener) {
        final ArrayList<PutObjectRequest> requests = new ArrayList<>();
        for (int i = 0; i < filenameList.size(); i++) {
            PutObjectRequest put = new PutObjectRequest("youyichi", filenameList.get(i), filepathList.get(i));
            // Each request is added before its upload starts, so indexOf in the callbacks can
            // always find it and report its batch index.
            requests.add(put);
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // A null listener is allowed; uploads still run but report nothing.
                    if (changeListener != null){
                        changeListener.upDate(totalSize, currentSize, requests.indexOf(request));
                    }
                }
            });//进度设置
            MyApplication.getOssInstance().asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    if (changeListener != null) changeListener.success(requests.indexOf(request));
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    if (changeListener != null) changeListener.failed(requests.indexOf(request));
                    // 请求异常
                    if (clientExcepion != null) {
                        // 本地异常如网络异常等
                        clientExcepion.printStackTrace();
                    }
                }
            });//文件上传
        }
    }

    /**
     * 上传文件
     *
     * @param filename 在OSS中的文件名
     * @param filepath 在本地设备的文件路径
     * @param completedCallback OSS回调
     */
    public static void uploadFile(String filename, String filepath, final OSSCompletedCallback completedCallback) {
        PutObjectRequest put = new PutObjectRequest("youyichi", filename, filepath);
        // The caller's callback receives the raw OSS result, with no handling here.
        MyApplication.getOssInstance().asyncPutObject(put, completedCallback);
    }

    /**
     * 续传文件
     * @param filename
     * @param appendContent
     * @param position
     */
    public static void appendFile(String filename, String appendContent, long position) {
        // The content is encoded with the platform default charset before upload.
        AppendObjectRequest appendObjectRequest = new AppendObjectRequest("youyichi", filename, appendContent.getBytes());
        // 设置文件的ContentType,如果不设置，默认是 application/octet-stream
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("application/octet-stream");
        appendObjectRequest.setMetadata(metadata);
        //属性设置
        appendObjectRequest.setPosition(position);
        //异步接口调用
        MyApplication.getOssInstance().asyncAppendObject(appendObjectRequest, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
            @Override
            public void onSuccess(AppendObjectRequest appendObjectRequest, AppendObjectResult appendObjectResult) {
            }

            @Override
            public void onFailure(AppendObjectRequest appendObjectRequest, ClientException e, ServiceException e1) {
            }
        });
    }

    /**
     * 根据文件名，查询是否存在
     * @param oName 文件名
     * @return true为存在，false为不存在
     */
    public static boolean isObjectExsit(String oName) {
        // Either OSS exception is printed and reported as false, the same as a missing object.
        boolean isExsit = false;
        try {
            if (MyApplication.getOssInstance().doesObjectExist("youyichi", oName)) isExsit = true;
            else isExsit = false;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return isExsit;
    }

    /**
     * 获取文件在OSS中的信息
     * @param filename 文件在OSS中的文件名
     * @param completedCallback OSS回调
     */
    public static void getFileHeadInfo(String filename, final OSSCompletedCallback completedCallback) {
        HeadObjectRequest head = new HeadObjectRequest("youyichi", filename);
        // The callback receives the object's metadata asynchronously.
        MyApplication.getOssInstance().asyncHeadObject(head, completedCallback);
    }
}
