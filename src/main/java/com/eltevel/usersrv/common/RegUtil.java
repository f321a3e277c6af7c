package com.eltevel.usersrv.common;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class RegUtil {

	/**
	 * 检查昵称格式是否合法
	 * @param nickname
	 * @return
	 */
	public static boolean checkNickname(String nickname) {
		String nicknameReg = "^[\\w\u4e00-\u9fa5_-]+$";
		return Pattern.matches(nicknameReg, nickname);
	}

	/**
	 * 检查电子邮箱格式是否合法
	 * @param email
	 * @return
	 */
	public static boolean checkEmailFormat(String email) {
		if (StringUtils.isBlank(email)){
			return false;
		}
		String emailReg = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";
		//不符合表达式
		if(!Pattern.matches(emailReg, email)){
			return false;
			
		}
		return true;
	}

	/**
	 * 电话号码格式的校验
	 * @param mobile
	 * @return
	 */
	public static boolean checkMobileFormat(String mobile) {
		// Pattern.matches needs the whole string to match, so the rule is exactly 11 digits
		// starting with 1.
		String mobileReg = "^[1][\\d]{10}";
		//不符合表达式
		if(!Pattern.matches(mobileReg, mobile)){
			return false;
		}
		return true;
	}
	
	/**
	 * 校验密码是否合法
	 * @param password
	 * @return
	 * <br>1 合法
	 * <br>0 密码为空
	 * <br>-2 密码不合法
	 * <br>-4 密码太短
	 */
	public static String validatePassword(String password){
		if (password == null){
			return "0";
		}
		int size = password.length();
		// The length check runs first, so a short non-ASCII password reports -4, not -2.
		if (size < 6){
			return "-4";//密码太短
		}
		// This uses the platform default charset. The lengths are equal only when every character
		// encodes to one byte.
		int byteLength = password.getBytes().length;
		if (size != byteLength){
			return "-2";//密码不合法
		}
		return "1";//合法
	}
}
