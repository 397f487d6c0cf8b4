/*
 * Holds app-wide constants: length limits for user names and passwords, file names for the update
 * configuration and the downloaded package, key names for first-launch and version flags, a WeChat
 * app id and a storage bucket name.
 */
package com.wellelia.yyc_patient.config;

/**
 * 全局需要存储的变量和常量
 * 
 *
 */

public final class MyAppConfig {

	/**
	 * 长度范围
	 */
	public static final int MIN_PASSWORD_LENGTH = 6;
	public static final int MAX_USER_NAME_LENGTH = 8;
	public static final int MAX_PASSWORD_LENGTH = 15;


	/*
	 * 从更新中心获取最新配置信息
	 */
	public static final String UPDATE_CONFIG_FILENAME = "yycUpdateConfig.json";

	/**
	 * 微信app_id
	 */
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";

	/** 标识是否是新版本第一次登陆此版本新app */
	public static final String UPDATE_FIRST_IN = "newVersionFirstIn";
	/** 标识是否是应用第一次登陆 */
	public static final String IS_FIRST_IN = "app_flag";
	/** 版本号 */
	public static final String VERSION = "version";

	/** 下载文件名称 */
	public static final String DWONLOAD_FILENAME = "yycPatient.apk";

	public static final String BUCKET_NAME = "example-bucket";
}
