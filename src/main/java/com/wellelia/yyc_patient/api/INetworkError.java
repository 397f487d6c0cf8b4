/*
 * Callback choices after a network failure: retry the connection, or exit.
 */
package com.wellelia.yyc_patient.api;

/**
 * 网络连接失败接口
 * 
 *
 */

public interface INetworkError {

    void reConnect();

    void exitProgram();
}
