/*
 * Declares an empty class with no fields or methods.
 */
package com.wellelia.yyc_patient.weight.myDialog;

public class LoadingDialogSwing {
}
