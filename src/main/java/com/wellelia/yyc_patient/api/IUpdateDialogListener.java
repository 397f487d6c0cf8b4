package com.wellelia.yyc_patient.api;

/**
 * 更新中心提示框
 * 
 *
 */

public interface IUpdateDialogListener {
	/**
	 * 确认
	 */
	void onSure();

	/**
	 * 安装
	 */
	void onInstall();

	/**
	 * 取消
	 */
	void onCancel();

	/**
	 * 后台更新
	 */
	void onInterrupt();
}
