/*
 * Reports the end of an upload batch with success and failure counts.
 */
package com.wellelia.yyc_patient.api;

/**
 * 上传结束接口
 * 
 *
 */

public interface IUploadFinish {

	void finish(int success, int failed);
}
