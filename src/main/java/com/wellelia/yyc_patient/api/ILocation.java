/*
 * Callback that receives a located position as latitude and longitude doubles.
 */
package com.wellelia.yyc_patient.api;

/**
 * 返回经纬度
 * 
 *
 */

public interface ILocation
{
	public void onLocated(double lat, double lon);
}
