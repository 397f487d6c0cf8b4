/*
 * Single-method contract: implementers supply show, which takes no arguments and returns nothing.
 */
package com.wellelia.yyc_patient.api;

public interface LocationServiceInterface {
    public void show();
}
