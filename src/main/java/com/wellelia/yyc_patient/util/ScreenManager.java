/*
 * Converts between dp, sp and pixels using the display metrics returned by
 * MyApplication.getDisplayMetrics().
 */
package com.wellelia.yyc_patient.util;

import com.wellelia.yyc_patient.activity.MyApplication;

public class ScreenManager {

	// 屏幕密度
	public static int getDensityDpi() {
		return MyApplication.getDisplayMetrics().densityDpi;
	}
	
	// 屏幕宽度(px)
	public static int getScreenWidth() {
		return MyApplication.getDisplayMetrics().widthPixels;
	}

	// 屏幕高度(px)
	public static int getScreenHeight() {
		return MyApplication.getDisplayMetrics().heightPixels;
	}

	// 将dp转为px 
	public static int dp2Px(int dpValue) {
		// Multiplying before dividing keeps integer precision: 10 dp at 480 dpi gives 4800/160 =
		// 30, and any remainder is truncated rather than rounded.
		return getDensityDpi() * dpValue / 160;
	}

	// 将px转为dp 
	public static int px2Dp(int pxValue) {
		return pxValue * 160 / getDensityDpi();
	}
	
	/**
	 * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
	 */
	public static int sp2px(float spValue) {
	    final float scale = MyApplication.getDisplayMetrics().scaledDensity;
	    // Adding 0.5 before the cast rounds positive values to the nearest integer: 15 sp at scale
	    // 2.75 gives 41.25 + 0.5 = 41.75, cast to 41.
	    return (int) (spValue * scale + 0.5f);
	}
	
	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
	 */
	public static int px2sp(float pxValue) {
	    final float scale = MyApplication.getDisplayMetrics().scaledDensity;
	    return (int) (pxValue / scale + 0.5f);
	}

}
