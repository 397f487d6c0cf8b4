/*
 * Callback contract whose implementer receives a time, passed as a String, through confirm.
 */
package com.wellelia.yyc_patient.api;

public interface ConfirmDateListener {
    public void confirm(String time);
}
