/*
 * Callbacks reporting download results through onFinish, onRemember and onError.
 */
package com.wellelia.yyc_patient.api;

/**
 * 下载状态监听器
 * 
 *
 */

public interface IDownloadListener {
	public void onFinish();
	public void onRemember();
	public void onError();
}
