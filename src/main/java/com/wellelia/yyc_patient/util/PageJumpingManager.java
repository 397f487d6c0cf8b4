/*
 * Starts activities for callers, choosing between the requested screen and the login screen from
 * PersonalModel.isUserLogin(). When the user is not logged in, the plain-start variants store the
 * requested class with TaskManager.setCtxNext so the login flow can read it back through
 * getCtxNext. The for-result variants instead open login under the caller's requestCode and store
 * nothing. Plain starts set FLAG_ACTIVITY_NEW_TASK so a non-Activity Context works, while
 * for-result starts need an Activity and set no flags.
 */
package com.wellelia.yyc_patient.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.wellelia.yyc_patient.activity.LoginActivity;
import com.wellelia.yyc_patient.model.PersonalModel;

public class PageJumpingManager {	
	
	/**
	 * Destination used whenever a user who is not logged in is redirected.
	 */
	public final static  Class loginClass=LoginActivity.class;//登陆界面类定义
	
	/**
	 * 根据时候已经登录而判断是否要跳转至登录界面并且设置下个要跳转的页面mClass
	 */
	public static void jumpByJudgeLoginState(Context mContext,Class mClass){
		Intent mintent=new Intent();
		mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(PersonalModel.isUserLogin()){
			mintent.setClass(mContext, mClass);
		}
		else {
			// Stored before login starts so the requested screen can be opened once login
			// succeeds.
			TaskManager.setCtxNext(mClass);
			Toast.makeText(mContext, "您还没有登录", Toast.LENGTH_SHORT).show();
			mintent.setClass(mContext, loginClass);
		}
		mContext.startActivity(mintent);
	}
	
	/**
	 * 无条件跳转
	 */
	public static void jumpAnyWay(Context mContext,Class mClass){
		Intent mintent=new Intent(mContext, mClass);
		mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mintent);
	}
	
	//使用传入的Intent跳转
	public static void jumpAnyWay(Context mContext,Class mClass,Intent mIntent){
		mIntent.setClass(mContext, mClass);
		// setFlags replaces any flags the caller already put on mIntent rather than adding to
		// them; the same holds in the login-checking Intent variant.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mIntent);
	}
	
	/**
	 * 带返回值的无条件跳转
	 */
	public static void jumpAnyWayForResult(Activity mContext,Class mClass,int requestCode){
		Intent mintent=new Intent(mContext, mClass);
		mContext.startActivityForResult(mintent,requestCode);
	}
	
	//使用传入的Intent跳转
	public static void jumpAnyWayForResult(Activity mContext,Class mClass,Intent mIntent,int requestCode){
		mIntent.setClass(mContext, mClass);
		mContext.startActivityForResult(mIntent,requestCode);
	}
	
	
	/**
	 * 根据登录状态判断是否能够跳转
	 */
	public static void jumpByJudgeLoginState(Context mContext,Class mClass,Intent mIntent){
		// Unlike the two-argument version, no toast is shown, and when redirected the caller's
		// extras travel to the login screen instead of mClass.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(PersonalModel.isUserLogin()){
			mIntent.setClass(mContext, mClass);
		}else {
			mIntent.setClass(mContext, loginClass);
			TaskManager.setCtxNext(mClass);
		}
		mContext.startActivity(mIntent);
	}
	
	/**
	 * 带返回值的跳转，若未登录，则跳转至登录界面
	 */
	public static void jumpForResultByLoginState(Activity mContext,Class mClass,int requestCode){
		if(PersonalModel.isUserLogin()){
			jumpAnyWayForResult(mContext, mClass, requestCode);
		}
		else {
			Toast.makeText(mContext, "您还没有登录", Toast.LENGTH_SHORT).show();
			// Login is started under the caller's requestCode, so onActivityResult receives that
			// code back from login, not from mClass.
			Intent mIntent=new Intent(mContext, loginClass);
			mContext.startActivityForResult(mIntent , requestCode);
		}
	}
	
	/**
	 * 使用传入Intent的带返回值跳转，若未登录，则跳转至登录界面
	 */
	public static void jumpForResultByLoginState(Activity mContext,Class mClass,int requestCode,Intent intent){
		if(PersonalModel.isUserLogin())
			jumpAnyWayForResult(mContext, mClass, intent, requestCode);
		else {
			Toast.makeText(mContext, "您还没有登录", Toast.LENGTH_SHORT).show();
			// The caller's intent and its extras are not used on this path; a new bare intent
			// opens login.
			mContext.startActivityForResult(new Intent(mContext, loginClass), requestCode);
		}
	}
	
	
	/**
	 * 调用电话进行拨号
	 * @param telNo 拨打的电话号码
	 */
	public static void jumpToDialing(Context mContext,String telNo){
		Intent mIntent;
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call;
		// telNo is concatenated as is, so null becomes the text null.
		mIntent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+telNo));
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mIntent);
	}
}
