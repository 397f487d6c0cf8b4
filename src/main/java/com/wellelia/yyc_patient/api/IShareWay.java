package com.wellelia.yyc_patient.api;

/**
 * 分享方式接口
 * 
 *
 */

public interface IShareWay {

	/**
	 * 选择微信好友
	 */
	void share2friends();

	/**
	 * 选择微信朋友圈
	 */
	void share2circle();
}
