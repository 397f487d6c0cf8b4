/*
 * Builds request-log entries and appends them to remote storage objects through FileUploader.
 * createLogFileName picks a per-user, per-timestamp object name and records it in a shared index
 * object. splitResult turns one request and its response into a text entry. appendFile adds that
 * text at the end of the named object. The chosen name lives in static state, so createLogFileName
 * must run before getFilename returns anything but the empty string.
 */
package com.wellelia.yyc_patient.util;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.model.PersonalModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LogFile {
	private static ArrayList<String> excludeUrlList = new ArrayList<>();
	private static String filename = "";
	/**
	 * Index object; each call to createLogFileName appends one line naming a new log object.
	 */
	private static String treeFileName = "Req-Tree-Patient.txt";

	public LogFile() {
		// 构造方法，添加需要过滤的url
		addExcludeUrl();
	}

	/**
	 * 生成请求日志的文件名
	 */
	public static void createLogFileName() {
		// Name takes the form Req-Patient(userId)-timestamp.json, so a user who logs in again
		// later gets a separate object.
		LogFile.setFilename("Req-Patient(" + PersonalModel.getInstance().getIntUserId() + ")-"
				+ DateHandler.getString(Calendar.getInstance(), false) + ".json");
		LogFile.appendFile(treeFileName, LogFile.getFilename() + "\n");
	}
	
	/**
	 * 拆分请求结果
	 */
	public static String splitResult(HashMap<String, String> sendData, String requestUrl, String jsonResult) {
		StringBuilder stringBuilder = new StringBuilder();
		// Entries are hand-built strings, and each value is wrapped in quotes as given.
		stringBuilder.append("{\"time\":\"" + DateHandler.getString(Calendar.getInstance(), false) + "\"");
		stringBuilder.append(",\"opeSystem\":\"Android\"");
		stringBuilder.append(",\"address\":\"" + Url.getBaseUrl() + "\"");
		stringBuilder.append(",\"url\":\"" + requestUrl + "\"");
		stringBuilder.append(",\"userId\":\"" + PersonalModel.getInstance().getIntUserId() + "\"");
		stringBuilder.append(",\"userName\":\"" + PersonalModel.getInstance().getStrUsername() + "\"");
		stringBuilder.append(",\"sendData\":{");
		// A null or empty map yields "sendData":{}. For the map {a=1, b=2} the loop writes
		// "a":"1","b":"2", in the map's own iteration order.
		if (sendData != null) {
			Set<String> keySet = sendData.keySet();
			Iterator<String> key = keySet.iterator();
			while(key.hasNext()) {
				String keyValue = key.next();
				stringBuilder.append("\"" + keyValue + "\":\"" + sendData.get(keyValue) + "\"");
				// Writes a comma only when another key follows, so no comma trails the last pair.
				if (key.hasNext()) {
					stringBuilder.append(",");
				}
			}
		}

		stringBuilder.append("}");
		// jsonResult goes in raw without quotes, so it should already be JSON. A null becomes the
		// text null. "#####" ends each entry so entries appended to one object can be split apart
		// later.
		stringBuilder.append(",\"receiveData\":" + jsonResult + "}#####");
		return stringBuilder.toString();
	}

	/**
	 * 向日志文件中追加数据
	 */
	public static void appendFile(final String filename, final String strContent) {
		// An append into an existing object needs its current length as the position, so that
		// length is fetched first.
		if (FileUploader.isObjectExsit(filename)) {
			FileUploader.getFileHeadInfo(filename, new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
				@Override
				public void onSuccess(HeadObjectRequest headObjectRequest, HeadObjectResult headObjectResult) {
					// Runs asynchronously once the head request returns. On failure the callback
					// below does nothing and the content is dropped.
					FileUploader.appendFile(filename, strContent, headObjectResult.getMetadata().getContentLength());
				}

				@Override
				public void onFailure(HeadObjectRequest headObjectRequest, ClientException e, ServiceException e1) {}
			});
		} else {
			// A new object starts at position 0.
			FileUploader.appendFile(filename, strContent, 0L);
		}
	}

	private void addExcludeUrl() {}


	public static String getFilename() {
		return filename;
	}

	public static void setFilename(String filename) {
		LogFile.filename = filename;
	}
}
