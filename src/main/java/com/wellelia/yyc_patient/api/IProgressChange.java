package com.wellelia.yyc_patient.api;

/**
 * 进度监听接口
 * 
 *
 */

public interface IProgressChange {

    /**
     * 上传失败
     */
    void failed(int index);

    /**
     * 上传成功
     */
    void success(int index);

    /**
     * 更新上传进度
     */
    void upDate(long sumSize, long sent, int index);
}
