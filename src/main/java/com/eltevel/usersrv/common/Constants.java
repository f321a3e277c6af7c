package com.eltevel.usersrv.common;

/**
 * Shared constants, used by name or inherited by implementing classes. The *_MAX_LENGTH limits are
 * counted by UserValidateUtils.validateLength in bytes of DEFAULT_ENCODING, not in characters, so
 * a Chinese character in GBK uses 2 of them.
 */
public interface Constants {
	/********************* 系统变量 **************************/
	
	//批处理默认的一次时间
	public static final int BEFORE_MINUTES = 35;
	
	//批处理默认取一次的最多数量
	public static final int MAX_PROGRESS_COUNT = 250;
	
	//等待时间
	public static final int WAIT_TIME = 10000;
	
	

    /*************************** 模板变量 *********************/
    //日期格式化标识
    public static final String DATE_STYLE = "yyyy-MM-dd HH:mm:ss";  
    //默认编码格式
    public static final String DEFAULT_ENCODING = "GBK";  
	//系统标识
	public static final String SYSTEM = "system";
	//结果标识
	public static final String RESULT = "result";
	//错误信息标识
	public static final String ERROR = "error";
	//异常标识  
	public static final String EXCEPTION = "exception";
	
	//验证结果表示正确
	public static final int RIGHT_FLAG = 1;
	//验证结果表示错误，但不抛异常
	public static final int ERROR_FLAG = 0;
	//验证结果表示错误，并且抛异常
	public static final int EXCEPTION_FLAG = -1;
	

    /*************************** 数据库变量 *********************/
    //user nickname max length
    public static final int USER_NICKNAME_MAX_LENGTH = 100;
    //user username max length
    public static final int USER_USERNAME_MAX_LENGTH = 20;
    //user email max length
    public static final int USER_EMAIL_MAX_LENGTH = 200;
    //user password max length
    public static final int USER_PASSWORD_MAX_LENGTH = 32;
    //userpic max length
    public static final int USER_USERPIC_MAX_LENGTH = 255;
    //mobile max length
    public static final int USER_MOBILE_MAX_LENGTH = 11; 
    //ip max length
    public static final int USER_IP_MAX_LENGTH = 15; 
    //loginCode max length
    public static final int USER_LOGIN_CODE_MAX_LENGTH = 32; 
    //msn max length
    public static final int USER_MSN_MAX_LENGTH = 200; 
    //qq max length
    public static final int USER_QQ_MAX_LENGTH = 200; 
    
    // 默认头像的地址
	public static final String IMG_URL = "http://static.example/images/global/face";
    
    /*************************** 时间变量 *********************/
    public static final long MILLIS_PER_WEEK = 7L*24L*60L*60L*1000L;
    /**
     * 7*24*60*60 = 604800, which fits in an int.
     */
    public static final int SECONDS_PER_WEEK = 7*24*60*60;
    /**
     * A month is taken as 30 days: 2,592,000,000 ms, above Integer.MAX_VALUE, so the long literals
     * keep the product in long.
     */
    public static final long MILLIS_PER_MONTH = 30L*24L*60L*60L*1000L;


	// 毫秒数  两小时
	public static final long MILLS_TWO_HOUR = 2 * 60 * 60 * 1000;
    /*************************** 缓存KEY变量 *********************/
    public static final String USER_BYTES_KEY = "user_bytes_";
    /**
     * Cache key prefixes. A key is the prefix followed by a value, as UsersrvUtils.getMemKeys
     * builds it: "user_v_" and "12" give "user_v_12".
     */
    public static final String USER_LANDLORD_KEY = "user_landlord_";
    public static final String USER_V_KEY = "user_v_";
    public static final String USER_SIMPLEINFO_KEY = "user_";
    public static final String USER_AREA_CODE_KEY = "user_areacode_";
    public static final String USER_PICS_KEY = "user_pics_";
    public static final String USER_VERIFY_TYPE_KEY = "user_verify_";
    
    /************************ PASSPORT 接口调用变量 ********************/
    
    public static final String PASSPORT_REGISTER = "register";
    /**
     * Operation names for PASSPORT calls, one string per kind of change.
     */
    public static final String PASSPORT_UPDATE_PASSWORD = "update_password"; 
    public static final String PASSPORT_UPDATE_MOBILE = "update_mobile";
    public static final String PASSPORT_UPDATE_NAME = "update_name";
    public static final String PASSPORT_UPDATE_EMAIL = "update_email";
    public static final String PASSPORT_UPDATE_EMAIL_STATUS = "update_email_status";
    public static final String PASSPORT_UPDATE_STATUS = "update_status";
    
    //nickname is not in use
    public static final int NICKNAME_NOT_EXIST = 0;
    //nickname is in use
    public static final int NICKNAME_IN_USE = 1;
	//nickname reserved
    public static final int NICKNAME_RESERVED = 2;
    
    //username is not exist
    public static final int USERNAME_NOT_EXIST = 0;
    //username is in use
    public static final int USERNAME_IN_USE = 1;
	//username reserved
    public static final int USERNAME_RESERVED = 2;
}
