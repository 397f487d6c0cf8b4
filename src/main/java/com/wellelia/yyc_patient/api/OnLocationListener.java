/*
 * Callback that delivers one located position as latitude and longitude.
 */
package com.wellelia.yyc_patient.api;

/**
 * location callback
 */
public interface OnLocationListener {

	void onLocated(double latitude, double longitude);
}
