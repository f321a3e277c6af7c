/*
 * Checks user fields from requests, returning null when a value passes and otherwise a one-entry
 * JSON object that maps the field name to a readable error message. Most field checks funnel into
 * validateNull and validateLength, which are wrapped by two private helpers that build the error
 * object; others use format rules, regexes or commons-lang helpers. Length limits come from
 * Constants and are counted in GBK bytes, not characters.
 */
package com.eltevel.usersrv.common;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class UserValidateUtils {
	private static final Logger logger = Logger.getLogger(UserValidateUtils.class);
	public static JSONObject validateUserId(String userId){
        JSONObject result = new JSONObject();
        // Checks run in order and the first failure is returned; NumberUtils.isDigits rejects
        // empty strings, signs and spaces before parsing.
        if (userId == null){
            result.put("userId", "userId不可为空");
            return result;
        }
        if (!NumberUtils.isDigits(userId)){
            result.put("userId", "userId=" + userId + " 非法,必须为只包含数字的字符串");
            return result;
        }
        long uid = Long.parseLong(userId);
        // Parsed as long so values just above int range, e.g. 2147483648, are caught here instead
        // of overflowing.
        if (uid > Integer.MAX_VALUE){
            result.put("userId", "userId=" + userId + " 非法,不可以大于" + Integer.MAX_VALUE);
            return result;
        }
        if (uid < 0){
            result.put("userId", "userId=" + userId + "非法，只能为正整数");
            return result;
        }
        return null;
    }
	
	public static JSONObject validateUserIds(String userIds){
        JSONObject result = new JSONObject();
        if (userIds == null){
            result.put("userIds", "userIds不可为空");
            return result;
        }
        // Requires comma-separated digit runs with no spaces or empty items: "12,34" passes,
        // "12,,34", "12," and " 12" fail.
        String regex = "^(\\d+\\,)*\\d+$";
        if (!Pattern.matches(regex, userIds)){
            result.put("userIds", "userIds=" + userIds + " 不合法,必须匹配^(\\d+\\,)*\\d+$");
            return result;
        }
        String[] ids = StringUtils.split(userIds, ',');
        // Each id is matched as digits only, so parseLong yields a non-negative value and only the
        // upper bound needs checking.
        for (String id : ids){
            Long idValue = Long.parseLong(id);
            if (idValue > Integer.MAX_VALUE){
                result.put("userIds", "userIds=" + userIds + " 不合法,userId不可大于" + Integer.MAX_VALUE);
                return result;
            }
        }
        return null;
    }
	
	public static JSONObject validateNickname(String nickname){
	    return getValidateNullAndLengthJSONObject("nickname", nickname, Constants.USER_NICKNAME_MAX_LENGTH);
	}
	
	public static JSONObject validateUsername(String username){
		// The byte limit is checked on the raw value while the pattern below is checked on the
		// trimmed value.
		JSONObject usernameError = getValidateNullAndLengthJSONObject("username", username, Constants.USER_USERNAME_MAX_LENGTH);
		if(usernameError!=null){
			return usernameError;
		}
    	// The pattern needs at least two characters and an alphanumeric first one: "a_" passes,
    	// "a" and "_a" fail.
    	if (!username.trim().matches("^[0-9a-zA-Z][_0-9a-zA-Z-]*[_0-9a-zA-Z-]$")){
    		usernameError = new JSONObject();
    		usernameError.put("username", "username只能使用英文字母、数字、减号或下划线（不能作为开头）组成。");
    		return usernameError;
    	}
    	return null;
    }
	
	public static JSONObject validateEmail(String email){
		return getValidateNullAndLengthJSONObject("email", email, Constants.USER_EMAIL_MAX_LENGTH);
    }
	
	public static JSONObject validateLoginName(String loginName){
	    // Login names share the email byte limit.
	    return getValidateNullAndLengthJSONObject("loginName", loginName, Constants.USER_EMAIL_MAX_LENGTH);
	}
	
	public static JSONObject validatePassword(String password){
    	JSONObject errorjson =getValidateNullAndLengthJSONObject("password", password, Constants.USER_PASSWORD_MAX_LENGTH);
    	// Reaching here with errorjson null means password is non-null and non-empty, so length()
    	// cannot fail; the result is 6 to 32 characters within 32 GBK bytes.
    	if (errorjson==null && password.length() < 6){
    		errorjson = new JSONObject();
    		errorjson.put("password", "password长度不能少于6位");
    	}
    	return errorjson;
    }
	
	private static JSONObject getValidateNullAndLengthJSONObject(String name,String value,int maxLength){
	    String errorInfo = validateNullAndLength(name, value, maxLength);
	    if (errorInfo != null) {
	        JSONObject result = new JSONObject();
	        result.put(name, errorInfo);
	        return result;
	    }
	    return null;
	}
	
	/**
	 * Unlike the helper above it skips the null check, so value must be non-null for
	 * validateLength.
	 */
	private static JSONObject getValidateLengthJSONObject(String name,String value,int maxLength){
        String errorInfo = validateLength(name, value, maxLength);
        if (errorInfo != null) {
            JSONObject result = new JSONObject();
            result.put(name, errorInfo);
            return result;
        }
        return null;
    }
	
	/**
	 * 如果返回非空，返回错误信息
	 * @param name
	 * @param value
	 * @param maxLength
	 * @return
	 */
	public static String validateNullAndLength(String name, String value, int maxLength){
	    // Null or empty input stops here, so validateLength only sees non-null values on this
	    // path.
	    String validateNullResult = validateNull(name, value);
	    if(validateNullResult!=null){
	        return validateNullResult;
	    }
	    String validateLengthResult = validateLength(name, value, maxLength);
        if(validateLengthResult!=null){
            return validateLengthResult;
        }
        return null;
	}
	
	public static String validateNull(String name,String value){
	    if (value == null || value.length() == 0) {
            return name + "不可为空";
        }
        return null;
	}

    public static String validateLength(String name, String value, int maxLength) {
        try {
            // GBK stores a Chinese character in two bytes, so the nickname limit of 100 bytes
            // allows 50 Chinese characters or 100 ASCII ones.
            if (value.getBytes(Constants.DEFAULT_ENCODING).length > maxLength) {
                return name + "=" + value + " 不合法,不可以大于" + maxLength + "个字节";
            }
        } catch (UnsupportedEncodingException e) {
            // If the encoding is unavailable the check falls through and the value is treated as
            // passing.
            logger.error("validateLength(String, String, int)", e);
        }
        return null;
    }
	
	public static JSONObject validateUserpic(String userpic){
        return getValidateLengthJSONObject("userpic", userpic, Constants.USER_USERPIC_MAX_LENGTH);
    }
	
	public static JSONObject validateAreaId(String areaId){
		// StringUtils.isNumeric accepts only Unicode digits, so "-1" and "1.5" fail and null
		// fails; an empty string passes.
		if (!StringUtils.isNumeric(areaId)){
			JSONObject areaError = new JSONObject();
			areaError.put("areaId", "areaId必须为正整数");
			return areaError;
		}
		return null;
	}
	
	public static JSONObject validateMobile(String mobile){
		return getValidateLengthJSONObject("mobile", mobile, Constants.USER_MOBILE_MAX_LENGTH);
    }
	
	public static JSONObject validateMSN(String msn){
		return getValidateLengthJSONObject("msn", msn, Constants.USER_MSN_MAX_LENGTH);
    }
	
	public static JSONObject validateQQ(String qq){
		return getValidateLengthJSONObject("qq", qq, Constants.USER_QQ_MAX_LENGTH);
    }
	
	public static JSONObject validateIP(String ip){
		return getValidateLengthJSONObject("ip", ip, Constants.USER_IP_MAX_LENGTH);
    }
	
	public static JSONObject validateBirthday(String birthday) {
		try {
			// Only ParseException is turned into an error object; other exceptions thrown by
			// DateUtils propagate to the caller.
			DateUtils.parseDate(birthday, new String[]{"yyyy-MM-dd"});
		} catch (ParseException e) {
			JSONObject birthdayError = new JSONObject();
			birthdayError.put("birthday", "birthday=" + birthday + " 错误，必须是yyyy-MM-dd格式的合法日期");
			return birthdayError;
		}
		return null;
    }
	
	public static JSONObject validateDatetime(String name,String value) {
		// UsersrvUtils.parseDate returns null both for null input and for text not matching
		// Constants.DATE_STYLE, so both yield this error.
		if(UsersrvUtils.parseDate(value) == null){
			JSONObject birthdayError = new JSONObject();
			birthdayError.put(name, name + "=" + value + " 错误，必须是yyyy-MM-dd HH:mm:ss格式的合法日期");
			return birthdayError;
		}
		return null;
    }
	
	public static JSONObject validateUsernames(String usernames) {
		// isBlank also rejects whitespace-only input such as "  ".
		if (StringUtils.isBlank(usernames)){
			JSONObject result = new JSONObject();
			result.put("usernames", "usernames不可为空");
			return result;
		}
	   return null;
    }
	
	public static JSONObject validateNicknames(String nicknames) {
		if (StringUtils.isBlank(nicknames)){
			JSONObject result = new JSONObject();
			result.put("nicknames", "nicknames不可为空");
			return result;
		}
	   return null;
    }
	
	public static JSONObject validateEmails(String emails) {
		// Only null is rejected; an empty string passes.
		if (emails == null){
			JSONObject result = new JSONObject();
			result.put("emails", "emails不可为空");
			return result;
		}
	   return null;
    }
	
	
	public static JSONObject validateNicknameHasProhibitWord(String nickname) {
		// StringUtils.contains returns false for null, so a null nickname passes this check.
		if (StringUtils.contains(nickname, "管理员")){
			JSONObject result = new JSONObject();
			result.put("nickname", "nickname不可以包含词汇'管理员'");
			return result;
		}
	   return null;
    }
	
	public static JSONObject validateMemberExpiry(String expire) {
		// NumberUtils.isNumber accepts any Java-style numeric literal, so "-10", "1.5", "1e3" and
		// "0x1F" all pass.
		if (!NumberUtils.isNumber(expire)){
			JSONObject result = new JSONObject();
			result.put("expire", "expire必须为有效的时间");
			return result;
		}
	   return null;
    }
	
	/**
	 * 检查电子邮箱格式是否合法
	 * @param email
	 * @return
	 */
	public static boolean checkEmailFormat(String email) {
		// The domain must end in a dot segment: "a.b@x-y.com" matches, "a@localhost" does not;
		// email must be non-null for Pattern.matches.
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
		// Pattern.matches needs the whole string to match, so exactly 11 digits starting with 1
		// pass and 10 or 12 digits fail.
		String mobileReg = "^[1][\\d]{10}";
		//不符合表达式
		if(!Pattern.matches(mobileReg, mobile)){
			return false;
		}
		return true;
	}
}
