/*
 * Masks names and phone numbers for display and tests whether a string is null or empty.
 */
package com.wellelia.yyc_patient.util;

public class StringHandler {

	//处理用户名，保留首字和末字，中间用‘*’进行替换（两个字时只保留首字）
	public static final String getHideName(String strOrg){
		String strNew;
		// The 11-character case is checked first and gives first char, three stars, last char, so
		// abcdefghijk becomes a***k, while abcde becomes a*e with one star; null input throws.
		if (strOrg.length() == 11) 
			strNew = strOrg.substring(0, 1)
					+ "***"
					+ strOrg.substring(10, 11);
		else if (strOrg.length() > 2) {
			strNew = strOrg.substring(0, 1) + "*"
					+ strOrg.substring(strOrg.length() - 1 , strOrg.length());
		} else if (strOrg.length() == 2) {
			strNew = strOrg.substring(0, 1) + "*";
		} else
			strNew=strOrg;
		return strNew;
	}
	
	//判空函数
	public static final boolean isStringNull(String string){
		// A string of only spaces counts as not empty.
		if(string==null||string.equals(""))
			return true;
		else
			return false;
	}
	
	//隐藏手机号中间数字，例：138****0000
	public static String hidePhoneNumber(String strPhoneNumber) {
		// Any other length, including empty, yields an empty string; null input throws.
		if (strPhoneNumber.length() != 11)
			return "";
		else
			return strPhoneNumber.substring(0, 3) + "****"
					+ strPhoneNumber.substring(7, 11);
	}
}
