package com.wellelia.yyc_patient.api;

/**
 * 选择支付方式接口
 */

public interface IPayDialog {

	/**
	 * 选择支付方式
	 * 
	 * @param payWay
	 */
	public void payBy(int payWay);
}
