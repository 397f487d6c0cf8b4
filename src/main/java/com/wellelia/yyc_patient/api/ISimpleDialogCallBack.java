package com.wellelia.yyc_patient.api;

/**
 * 简单对话框回调接口
 * 
 *
 */

public interface ISimpleDialogCallBack {

	/**
	 * 点击了确认按钮时回调此方法 在对话框消失之前回调此方法
	 */
	void onPositiveCallBack();

	/**
	 * 点击了取消按钮时回调此方法 在对话框消失之前回调此方法
	 */
	void onNegativeCallBack();
}
