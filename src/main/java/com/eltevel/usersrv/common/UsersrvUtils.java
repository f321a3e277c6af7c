/*
 * Shared helpers for the user service: splitting id lists, parsing dates in Constants.DATE_STYLE,
 * turning User and UserSimpleInfo objects into JSON, parsing JSON text, building cache keys and
 * converting User to and from bytes. The JSON converters format dates with the same DATE_STYLE
 * that parseDate reads, and the byte converters share one runtime schema for User.
 */
package com.eltevel.usersrv.common;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtobufIOUtil;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;
import com.eltevel.usersrv.model.User;
import com.eltevel.usersrv.model.UserSimpleInfo;

import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.ThrowableInformation;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class UsersrvUtils {
	private static final Logger logger = Logger.getLogger(UsersrvUtils.class);
	
	/**
	 * Built once from the User class and shared by every serialize and merge call below.
	 */
	private static Schema<User> userSchema = RuntimeSchema.getSchema(User.class);

	public static List<Integer> splitIds(String ids) {
		if (StringUtils.isBlank(ids)){
			return new ArrayList<Integer>();
		}
		// StringUtils.split drops empty items, so ",3,,7," yields only "3" and "7".
		String [] tmp = StringUtils.split(ids, ",");
		List<Integer> result = new ArrayList<Integer>();
		for(String value : tmp){
			// Non-numeric items become 0 and are dropped with real zeros: "3,abc,0,7" gives [3,
			// 7]; negative numbers are kept.
			int id = NumberUtils.toInt(value, 0);
			if (id != 0){
				result.add(id);
			}
		}
		return result;
	}
	
	public static Date parseDate(String dateValue){
        try{
            if (dateValue == null){
                return null;
            }
            // A null input returns null above; text not matching the pattern is logged and also
            // returns null, so callers test for null rather than catch.
            return DateUtils.parseDate(dateValue, new String[]{Constants.DATE_STYLE});
        }catch(ParseException e){
            logger.error("parseDate " + dateValue + " error", e);
            return null;
        }
    }
	
	public static JSONArray users2JSON(List<User> users){
        JSONArray results = new JSONArray();
        // A null element becomes a null entry because user2JSON returns null for it; the list
        // itself must be non-null.
        for (User user : users){
            results.add(user2JSON(user));
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    public static JSONObject user2JSON(User user){
        if (user == null){
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("userId", user.getUserId());
        result.put("username", user.getUsername());
        result.put("nickname", user.getNickname());
        result.put("password", user.getPassword());
        result.put("sex", user.getSex());
        result.put("email", user.getEmail());
        result.put("userpic", user.getUserpic());

        result.put("msn", user.getMsn());
        result.put("qq", user.getQq());
        result.put("showMSN", user.isShowMSN());
        result.put("showQQ", user.isShowQQ());

        result.put("mobile", user.getMobile());
        result.put("aboutMyself", user.getAboutMyself());
        result.put("areaId", user.getAreaId());
        result.put("birthday", user.getBirthday());
        result.put("director", user.isDirector());
        // Null dates stay null in the JSON, while set ones become strings such as DATE_STYLE text
        // instead of Date objects.
        String tmpRegDate = null;
        if(user.getRegdate() != null){
        	tmpRegDate = DateFormatUtils.format(user.getRegdate(), Constants.DATE_STYLE);
        }
        String tmpLastLoginTime =  null;
        if(user.getLastLoginTime() != null){
        	tmpLastLoginTime = DateFormatUtils.format(user.getLastLoginTime(), Constants.DATE_STYLE);
        }
        
        result.put("regdate", tmpRegDate);
        result.put("lastLoginTime", tmpLastLoginTime);
        result.put("ip", user.getIp());
        result.put("isLandlord", user.isLandlord());
        result.put("isVUser", user.isVUser());
        
        String tempMemberExpiry =  null;
        if(user.getMemberExpiry() != null){
        	tempMemberExpiry = DateFormatUtils.format(user.getMemberExpiry(), Constants.DATE_STYLE);
        }
        result.put("memberExpiry", tempMemberExpiry);
        result.put("verifyType", user.getVerifyType());

        return result;
    }

	@SuppressWarnings("unchecked")
	public static JSONObject userSimpleInfo2JSON(UserSimpleInfo user) {
		 if (user == null){
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("userId", user.getUserId());
        result.put("username", user.getUsername());
        result.put("nickname", user.getNickname());
        result.put("director", user.isDirector());
        result.put("userpic", user.getUserpic());

        return result;
	}
	
	public static JSONArray userSimpleInfos2JSON(List<UserSimpleInfo> users) {
       JSONArray results = new JSONArray();
        for (UserSimpleInfo user : users){
            results.add(userSimpleInfo2JSON(user));
        }
        return results;
	}
	/**
	 * 将异常信息转换成字符串
	 * @param e
	 * @return
	 */
    public static String getExceptionDetail(Exception e){
        // getThrowableStrRep gives the exception and stack trace as one string per line; joining
        // with spaces puts the whole trace on one line.
        String [] exceptionInfos = new ThrowableInformation(e).getThrowableStrRep();
        return StringUtils.join(exceptionInfos, " ");
    }
    
  
   public static JSONObject parse2JSONObject(String jsonValue){
    	try {
    		if (StringUtils.isBlank(jsonValue)){
    			return null;
    		}
			JSONParser parser = new JSONParser();
			// Text whose top level is an array fails this cast; the ClassCastException is wrapped
			// like a parse error in an IllegalArgumentException.
			return (JSONObject) parser.parse(new StringReader(jsonValue));
		} catch (Exception e) {
			throw new IllegalArgumentException("转换字符串" + jsonValue + "成json对象异常" , e);
		}
    }
    
    public static JSONArray parse2JSONArray(String jsonValue){
		try {
			// Blank input returns null; malformed text or a top-level object throws
			// IllegalArgumentException.
			if (StringUtils.isBlank(jsonValue)){
    			return null;
    		}
			JSONParser parser = new JSONParser();
			return (JSONArray) parser.parse(new StringReader(jsonValue));
		} catch (Exception e) {
			throw new IllegalArgumentException("转换字符串" + jsonValue + "成json对象异常" , e);
		}
	}
    /***
     * 把,分割的结果转换成 prefix+str(i) 的格式
     * @param prefix
     * @param value
     * @return
     */
    public static String[] getMemKeys(String prefix,String value){
    	// Example: prefix "user_" and value "5,9" give ["user_5", "user_9"]; value must be
    	// non-null since a null split result has no length.
    	String[] tmp = StringUtils.split(value, ",");
    	String[] result = new String[tmp.length];
    	for (int i = 0,size = result.length; i < size; i++ ){
    		result[i] = prefix + tmp[i];
    	}
    	return result;
    }
    
    
     /**
     * User schema for byte array.
     * 
     * @return the schema
     */
    public static Schema<User> getUserSchema() {
		return userSchema;
	}
    
    /**
     * 合并User的byte[]成对象
     * @param cache
     * @return
     */
    public static User mergeUserFromCache(Object cache){
    	// cache must be a byte array or the cast throws ClassCastException; its fields are merged
    	// into a fresh User.
    	if(cache == null){
    		return null;
    	}
      	User result = new User();
        ProtobufIOUtil.mergeFrom((byte[]) cache, result, getUserSchema());
        return result;
    }
    
    /**
     * 将User对象转换成byte[]
     * @param user
     * @return
     */
    public static byte[] userToByteArray(User user) {
    	// A new buffer is allocated on each call, so calls from different threads share no buffer.
    	return ProtostuffIOUtil.toByteArray(user, getUserSchema(),
        LinkedBuffer.allocate(512));
    }
}
