/*
 * Copies the user's fields between the PersonalModel singleton and a private SharedPreferences
 * file named after the package. Reading fills the model from stored keys with defaults, saving
 * writes the model back, and deleting overwrites the keys with default values. Read and save must
 * agree on each key's type, because getInt on a key stored as a string throws ClassCastException.
 */
package com.wellelia.yyc_patient.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellelia.yyc_patient.model.PersonalModel;

public class PersonalInfoHandler {
	// 从缓存中读取数据，初始为初始值
	public static void readPersonalInfoFormCache(Context context) {
		// Defaults apply only when a key is missing: empty strings, zero for numbers, and -1 for
		// uid, the same value deletePersonalInfoInCache writes.
		SharedPreferences sp = (SharedPreferences) context
				.getSharedPreferences(context.getPackageName(),
						Context.MODE_PRIVATE);
		PersonalModel pm = PersonalModel.getInstance();
		// 0:代表缺省
		pm.setStrUsername(sp.getString("personName", ""));
		pm.setStrPassword(sp.getString("password", ""));
		pm.setStrPhoneNumber(sp.getString("phoneNumber", ""));
		pm.setStrRongToken(sp.getString("rongToken", ""));
		pm.setStrToken(sp.getString("token", ""));
		pm.setStrBirthday (sp.getString("birthday", ""));
		pm.setStrHeadImgUrl(sp.getString("photo", ""));
		// Coordinates are stored as strings and parsed back, so a stored value that is not a
		// number makes parseDouble throw NumberFormatException.
		pm.setDblLatitude(Double.parseDouble(sp.getString("latitude", "0")));
		pm.setDblLongitude(Double.parseDouble(sp.getString("longitude", "0")));
		pm.setStrLastSignDate(sp.getString("lastSignDate", ""));
		pm.setIntSignDay(sp.getInt("signDays", 0));
		pm.setIntCouponCount(sp.getInt("counum", 0));
		pm.setIntSex(sp.getInt("sex", 0));
		pm.setIntScore(sp.getInt("score", 0));
		pm.setIntUserId(sp.getInt("uid", -1));
	}

	// 将用户个人信息保存至本地
	public static void savePersonalInfoInCache(Context context) {
		SharedPreferences sp = (SharedPreferences) context
				.getSharedPreferences(context.getPackageName(),
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("personName", PersonalModel.getInstance()
				.getStrUsername());
		editor.putString("phoneNumber", PersonalModel.getInstance()
				.getStrPhoneNumber());
		editor.putString("password", PersonalModel.getInstance()
				.getStrPassword());
		editor.putInt("sex", PersonalModel.getInstance()
				.getIntSex());
		editor.putString("birthday", PersonalModel.getInstance()
				.getStrBirthday());
		editor.putString("photo", PersonalModel.getInstance()
				.getStrHeadImgUrl());
		editor.putInt("counum", PersonalModel.getInstance()
				.getIntCouponCount());
		editor.putInt("score", PersonalModel.getInstance()
				.getIntScore());
		// Concatenating with "" uses Double.toString, so 116.4 becomes "116.4", which parseDouble
		// reads back to the same double.
		editor.putString("longitude", PersonalModel.getInstance()
				.getDblLongitude()+"");
		editor.putString("latitude", PersonalModel.getInstance()
				.getDblLatitude()+"");
		editor.putString("lastSignDate", PersonalModel.getInstance()
				.getStrLastSignDate());
		editor.putInt("signDays", PersonalModel.getInstance()
				.getIntSignDay());
		editor.putString("rongToken", PersonalModel.getInstance()
				.getStrRongToken());
		editor.putString("token", PersonalModel.getInstance()
				.getStrToken());
		editor.putInt("uid", PersonalModel.getInstance()
				.getIntUserId());

		// commit writes synchronously on the calling thread and returns a success flag that is not
		// checked here.
		editor.commit();
	}

	// 删除缓存中的个人数据
	public static void deletePersonalInfoInCache(Context context) {
		SharedPreferences sp = (SharedPreferences) context
				.getSharedPreferences(context.getPackageName(),
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Keys are overwritten with default values rather than removed, so a later read yields
		// those same defaults.
		editor.putString("personName", "");
		editor.putString("phoneNumber", "");
		editor.putString("password", "");
		editor.putInt("sex", 0);
		editor.putString("birthday", "");
		editor.putString("photo", "");
		// id, newMessageDate, parentUid and level are not used by the read or save methods here.
		editor.putInt("id", -1);
		editor.putString("newMessageDate", "");
		editor.putInt("score", 0);
		editor.putInt("counum", 0);
		editor.putInt("parentUid", 0);
		editor.putInt("level", 0);
		editor.putInt("signDays", 0);
		editor.putString("lastSignDate", "");
		editor.putString("token", "");
		editor.putString("rongToken", "");
		// -1 matches the read default for uid; latitude and longitude are not written, so they
		// keep their last saved values.
		editor.putInt("uid", -1);
		editor.commit();
	}
}
