/*
 * Callback that receives the confirmed wheel selection as a String.
 */
package com.wellelia.yyc_patient.api;

/**
 * 滚轮确认
 * 
 *
 */

public interface IWheelViewConfirmListener {

	void confirm(String info);
}
