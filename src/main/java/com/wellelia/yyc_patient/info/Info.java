/*
 * Empty class with no fields or methods.
 */
package com.wellelia.yyc_patient.info;

public class Info {
}
