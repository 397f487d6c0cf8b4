/*
 * Keeps app-wide navigation state. A single instance from getInstance() carries boolean flags that
 * screens set and read to mark whether a given activity is running. Static members hold a registry
 * of activities that returnHomepage finishes in one pass, the class PageJumpingManager records
 * before sending the user to login, and two checks on the task list from ActivityManager. None of
 * this state is persisted or synchronized; flags start false and ctxNext starts null.
 */
package com.wellelia.yyc_patient.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {
	//单例，创建全局唯一实例
	private TaskManager(){}
	/**
	 * Created eagerly when the class loads, and the private constructor keeps it the only
	 * instance.
	 */
	private static final TaskManager taskManager=new TaskManager();
	public static TaskManager getInstance(){
		return taskManager;
	}
	
	/**
	 * 判断某个活动是否正在运行
	 */
	private boolean isOrderDetailActivityRunning=false;
	private boolean isOrderListActivityRunning = false;
	private boolean isSenseDetailActivityRunning=false;
	private boolean isMineGroupBuyingListActivityRunning=false;
	private boolean isGroupBuyingJoinActivityRunning=false;
	private boolean isHospitalListActivityRunning=false;
	private boolean isServiceListActivityRunning=false;
	private boolean isHospitalDetailActivityRunning=false;
	private boolean isSenseListActivityRunning=false;
	private boolean isQuestionDetailRunning=false;
	private boolean isQuestionListRunning=false;
	private boolean isServiceDetailActivityRunning=false;
	private boolean isCommonDiseaseActivityRunning=false;
	private boolean isGroupBuyingListActivityRunning=false;
	private boolean isGroupBuyingDetailActivityRunning=false;
	private boolean isAdDetailActivityRunning=false;
	private boolean isGrouponListActivityRunning=false;
	private boolean isGrouponDetailActivityRunning=false;



	
	/**
	 * Returns the live list rather than a copy, so adding or removing through it changes the
	 * shared registry.
	 */
	public static ArrayList<Activity>getListRunningContenx(){
		return listRunningContenx;
	}
	public boolean isOrderDetailActivityRunning() {
		return isOrderDetailActivityRunning;
	}
	public void setIsOrderDetailActivityRunning(
			boolean isOrderProductDetailActivityRunning) {
		this.isOrderDetailActivityRunning = isOrderProductDetailActivityRunning;
	}
	/**
	 * 判断程序是否正在运行
	 * @return 运行时返回true,否则返回false
	 */
	public static boolean isAppRunning(Context context){
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Up to 100 tasks are requested; the app counts as running if any task has a top or base
		// activity from the package string below.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		boolean isAppRunning = false;
		// A fixed string, whereas isApplicationBroughtToBackground asks the context for its
		// package name, so the two checks can disagree if the package name changes.
		final String MY_PKG_NAME = "com.wellelia.yyc_patient";
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(MY_PKG_NAME)
					|| info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
				// The first match ends the loop; an empty task list leaves the result false.
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}


	public boolean isSenseDetailActivityRunning() {
		return isSenseDetailActivityRunning;
	}


	public void setIsSenseDetailActivityRunning(
			boolean isSenseDetailActivityRunning) {
		this.isSenseDetailActivityRunning = isSenseDetailActivityRunning;
	}


	public boolean isSenseListActivityRunning() {
		return isSenseListActivityRunning;
	}


	public void setIsSenseListActivityRunning(boolean isSenseListActivityRunning) {
		this.isSenseListActivityRunning = isSenseListActivityRunning;
	}


	public boolean isQuestionDetailRunning() {
		return isQuestionDetailRunning;
	}


	public void setIsQuestionDetailRunning(boolean isQuestionDetailRunning) {
		this.isQuestionDetailRunning = isQuestionDetailRunning;
	}


	public boolean isQuestionListRunning() {
		return isQuestionListRunning;
	}


	public void setIsQuestionListRunning(boolean isQuestionListRunning) {
		this.isQuestionListRunning = isQuestionListRunning;
	}




	@SuppressWarnings("deprecation")
	public static boolean isApplicationBroughtToBackground(
			final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the frontmost task is inspected; if its top activity belongs to another package the
		// app is treated as backgrounded.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		// An empty task list, or one of the app's own activities on top, both give false.
		return false;
	}
	
	
	 //维护当前的上下文
	private static ArrayList<Activity> listRunningContenx=new ArrayList<Activity>();
	
	/**
	 * 注册一个上下文
	 */
	public static  void registerContext(final Activity activity){
		// The contains check keeps each activity in the list at most once; the list holds strong
		// references, so an activity stays reachable until it is unregistered.
		if(!getListRunningContenx().contains(activity))
			getListRunningContenx().add(activity);
		
	}
	
	/**
	 * 注销本上下文
	 */
	public static void unRegisterContext(final Activity activity){
		// Unregistering an activity that is not in the list does nothing.
		if(getListRunningContenx().contains(activity))
			getListRunningContenx().remove(activity);
	}
	
	/**
	 * 判断本上下文是否已被注册
	 */
	public static boolean isContextRegister(final Activity activity){
		return getListRunningContenx().contains(activity);
	}
	
	/**
	 * 返回主页面
	 */
	public static void returnHomepage(){
		// finish() only requests the close and the list is not cleared here, so entries leave only
		// through unRegisterContext; activities that never registered stay open.
		for(final Activity activity:TaskManager.getListRunningContenx()){
			activity.finish();
		}
	}
	
	
	/**
	 * Stays set after it is read, and only another setCtxNext call changes it; null means no
	 * destination is pending.
	 */
	private static Class ctxNext=null;
	
	
	/**
	 * 设置下一个要跳转的上下文 
	 */
	public static void setCtxNext(Class Class){
		ctxNext=Class;		
	}
	
	/**
	 * 获取要跳转的上下文
	 */
	public static Class getCtxNext(){
		return ctxNext;
	}


	public boolean isOrderListActivityRunning() {
		return isOrderListActivityRunning;
	}

	/**
	 * Setters from here on drop the Is prefix used by the earlier ones, for example
	 * setOrderListActivityRunning versus setIsQuestionListRunning.
	 */
	public void setOrderListActivityRunning(boolean orderListActivityRunning) {
		isOrderListActivityRunning = orderListActivityRunning;
	}

	public boolean isMineGroupBuyingListActivityRunning() {
		return isMineGroupBuyingListActivityRunning;
	}

	public void setMineGroupBuyingListActivityRunning(boolean mineGroupBuyingListActivityRunning) {
		isMineGroupBuyingListActivityRunning = mineGroupBuyingListActivityRunning;
	}

	public boolean isGroupBuyingJoinActivityRunning() {
		return isGroupBuyingJoinActivityRunning;
	}

	public void setGroupBuyingJoinActivityRunning(boolean groupBuyingJoinActivityRunning) {
		isGroupBuyingJoinActivityRunning = groupBuyingJoinActivityRunning;
	}

	public boolean isHospitalListActivityRunning() {
		return isHospitalListActivityRunning;
	}

	public void setHospitalListActivityRunning(boolean hospitalListActivityRunning) {
		isHospitalListActivityRunning = hospitalListActivityRunning;
	}

	public boolean isHospitalDetailActivityRunning() {
		return isHospitalDetailActivityRunning;
	}

	public void setHospitalDetailActivityRunning(boolean hospitalDetailActivityRunning) {
		isHospitalDetailActivityRunning = hospitalDetailActivityRunning;
	}

	public boolean isServiceListActivityRunning() {
		return isServiceListActivityRunning;
	}

	public void setServiceListActivityRunning(boolean serviceListActivityRunning) {
		isServiceListActivityRunning = serviceListActivityRunning;
	}

	public boolean isServiceDetailActivityRunning() {
		return isServiceDetailActivityRunning;
	}

	public void setServiceDetailActivityRunning(boolean serviceDetailActivityRunning) {
		isServiceDetailActivityRunning = serviceDetailActivityRunning;
	}

	public boolean isCommonDiseaseActivityRunning() {
		return isCommonDiseaseActivityRunning;
	}

	public void setCommonDiseaseActivityRunning(boolean commonDiseaseActivityRunning) {
		isCommonDiseaseActivityRunning = commonDiseaseActivityRunning;
	}

	public boolean isGroupBuyingListActivityRunning() {
		return isGroupBuyingListActivityRunning;
	}

	public void setGroupBuyingListActivityRunning(boolean groupBuyingListActivityRunning) {
		isGroupBuyingListActivityRunning = groupBuyingListActivityRunning;
	}

	public boolean isGroupBuyingDetailActivityRunning() {
		return isGroupBuyingDetailActivityRunning;
	}

	public void setGroupBuyingDetailActivityRunning(boolean groupBuyingDetailActivityRunning) {
		isGroupBuyingDetailActivityRunning = groupBuyingDetailActivityRunning;
	}

	public boolean isAdDetailActivityRunning() {
		return isAdDetailActivityRunning;
	}

	public void setAdDetailActivityRunning(boolean adDetailActivityRunning) {
		isAdDetailActivityRunning = adDetailActivityRunning;
	}

	public boolean isGrouponListActivityRunning() {
		return isGrouponListActivityRunning;
	}

	public void setGrouponListActivityRunning(boolean grouponListActivityRunning) {
		isGrouponListActivityRunning = grouponListActivityRunning;
	}

	public boolean isGrouponDetailActivityRunning() {
		return isGrouponDetailActivityRunning;
	}

	public void setGrouponDetailActivityRunning(boolean grouponDetailActivityRunning) {
		isGrouponDetailActivityRunning = grouponDetailActivityRunning;
	}

}
