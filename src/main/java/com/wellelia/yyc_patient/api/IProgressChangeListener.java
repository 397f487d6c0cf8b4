package com.wellelia.yyc_patient.api;

/**
 * 进度改变接口
 * 
 *
 */

public interface IProgressChangeListener {

	/**
	 * 更新上传进度
	 * 
	 * @param sumSize
	 * @param sent
	 */
	void onUpdate(long sumSize, long sent);

	/**
	 * 上传成功
	 */
	void onSuccess();

	/**
	 * 上传失败
	 */
	void onFailed();
}
