/*
 * Client for a remote user service reached over HTTP, with memcached as a read-through layer for
 * user records, for id lookups by username, nickname and email, for picture URLs and for area
 * codes. Read methods build cache keys such as user_bytes_<id>, fetch them, and send only the
 * misses to the service through execHTTPGet or execHTTPPost; parseResult then unwraps the JSON
 * reply or turns it into an exception. Write methods validate a User with validateUser and post
 * its fields, and some also write or delete keys in the second cache client. A background task
 * started in the constructor reads the shared failNum and succNum counters every 500 ms and flips
 * the volatile available flag, which getUserById and getUserpicUrls check before doing any work.
 * setApp must be called before any service call, because each request builder rejects a blank app.
 */
package com.eltevel.usersrv.client;

import com.danga.MemCached.MemCachedClient;
import com.eltevel.usersrv.common.Constants;
import com.eltevel.usersrv.common.UserValidateUtils;
import com.eltevel.usersrv.common.UsersrvUtils;
import com.eltevel.usersrv.model.User;
import com.eltevel.usersrv.model.UserBehavior;
import com.eltevel.usersrv.model.VerifyType;
import com.eltevel.utils.client.BaseClient;
import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.client.MemcachedClientAdapter;
import com.eltevel.utils.lang.PasswordUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * UserService的Java客户端实现类
 * 入口方法有:
 * <ul>
 * <li>{@link #getUserById(int)}</li>
 * <li>{@link #getUsersByIds(Collection)}</li>
 * <li>{@link #getUserLastLoginTime(Integer)}</li>
 * <li>{@link #getUserByLoginNameAndPassword(String, String)}</li>
 * <li>{@link #getUsersByUsernamesForMap(Collection)}</li>
 * <li>{@link #getUserByUsername(String)}</li>
 * <li>{@link #getUsersByNicknamesForMap(Collection)}</li>
 * <li>{@link #getUserByNickname(String)}</li>
 * <li>{@link #getUsersByEmailsForMap(Collection)}</li>
 * <li>{@link #getUserByEmail(String)}</li>
 * <li>{@link #isNicknameExist(String)}</li>
 * <li>{@link #isUsernameExist(String)}</li>
 * <li>{@link #isEmailExist(String)}</li>
 * <li>{@link #checkPassword(String, String)}</li>
 * <li>{@link #getUserIdByLoginNameAndPassword(String, String)}</li>
 * <li>{@link #addUser(User)}</li>
 * <li>{@link #addUserProfile(User)}</li>
 * <li>{@link #updateUserProfile(User)}</li>
 * <li>{@link #updatePassword(int, String, boolean, String)}</li>
 * <li>{@link #getUserpicUrls(int)}</li>
 * <li>{@link #updateUser(User)}</li>
 * <li>{@link #updateUserLastLoginTime(int, Date)}</li>
 * </ul>
 *
 */
public class UserServiceClient extends BaseClient {
	private final static Logger logger = Logger
			.getLogger(UserServiceClient.class);

	private int timeout;

	/**
	 * Base URL read from the "server" property; action names such as userAction.srv are appended
	 * to it with no separator added.
	 */
	private String serverURL;

	/**
	 * Caller tag sent as the app parameter on every request; the three request builders throw
	 * IllegalArgumentException while it is blank, and the health probe sends it too.
	 */
	private String app;

	/**
	 * Action path for the user operations; USER_BEHAVIOR_ACTION below serves the area-code
	 * methods.
	 */
	private final static String USER_ACTION = "userAction.srv";// 对应于UserService
    private final static String USER_BEHAVIOR_ACTION = "userBehaviorAction.srv";

	/**
	 * Cache obtained under the usersrv config name; it holds the user_bytes_, username_,
	 * nickname_, email_, user_pics_ and user_areacode_ keys read here.
	 */
	private MemcachedClientAdapter memCachedClient;
	
	/**
	 * Second cache obtained under the landLord config name; it holds the user_landlord_ and
	 * user_v_ flags, which are read here without any service call.
	 */
	private MemCachedClient landLordMemCachedClient;

	/**
	 * failNum must exceed this between two ticks of the monitor, that is at least 11 counted
	 * failures within about 500 ms, before the client is marked unavailable.
	 */
	private final static int DEGRADATION_THRESHOLD = 10;// 降级前允许的失败次数
	
	/**
	 * Consecutive successful probes needed to mark the client available again; at one probe per
	 * 500 ms tick this takes about 5 seconds.
	 */
	private final static int RECOVERY_THRESHOLD = 10;// 恢复成功数
	
	/**
	 * Failures counted by getUserById and getUserpicUrls; it is written from caller threads and
	 * from the monitor thread, hence atomic.
	 */
	private AtomicInteger failNum=new AtomicInteger(0);
	
	/**
	 * Length of the current run of successful probes while unavailable; any failed probe resets it
	 * to 0.
	 */
	private AtomicInteger succNum=new AtomicInteger(0);
	
	/**
	 * Read by getUserById and getUserpicUrls without locking; volatile so that writes from the
	 * monitor thread become visible to caller threads.
	 */
	private volatile boolean available=true;

	/**
	 * 公共 构造函数
	 */
	public UserServiceClient(String confURL) {
		// BaseClient loads the configuration from confURL; the property and cache clients below
		// are taken from it.
		super(confURL);
		this.timeout = 5000;
		// A failure in this block is only logged, so construction still succeeds; any field not
		// yet assigned stays unset, and the monitor is not started.
		try {
			this.serverURL = getPropValue("server");
			this.memCachedClient = getMemCacheClientAdapter("usersrv");
			this.landLordMemCachedClient = getMemCacheClient("landLord");
			
			// Availability monitor on its own single thread: first run after 1000 ms, then every
			// 500 ms.
			Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
				public void run() {
					// Degrade when more than DEGRADATION_THRESHOLD failures have built up since
					// the last tick; both counts restart.
					if(failNum.get()>DEGRADATION_THRESHOLD){
						available=false;
						failNum.set(0);
						succNum.set(0);
					}
					// While unavailable, each tick sends one probe; a success extends the run, and
					// a failure or an exception restarts it.
					if(!available){
						try {
							if(isServiceAvailable()){
								succNum.incrementAndGet();
							}else{
								succNum.set(0);
							}
						} catch (Exception e) {
							succNum.set(0);
						}
						// After 10 consecutive good probes the flag is restored; the next tick
						// clears the counters through the else branch.
						if(succNum.get()>=RECOVERY_THRESHOLD){
							available=true;
						}
					}else{
						// While available, counts are cleared on every tick, so failures must pile
						// up within a single 500 ms window to trigger degradation.
						failNum.set(0);
						succNum.set(0);
					}
					
				}
			 }, 1000, 500, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			logger.error(" userServiceClient init error", e);
		}
	}

	/**
	 * 该库打标记，访问参数，必设参数
	 * 
	 * @param app
	 */
	public void setApp(String app) {
		this.app = app;
	}

	/**
	 * 设置超时时间
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 通过用户的ID进行查找
	 * 
	 * @param userId
	 * @return 返回null时表用户不存在
	 */
	public User getUserById(int userId) {
		// While degraded, this returns null without touching the cache or the service; callers
		// cannot tell that apart from a missing user.
		if(!available){
			return null;
		}
		// Negative ids return null at once; id 0 is still looked up.
		if (userId < 0) {
			return null;
		}

		try{
			// Cache key user_bytes_<id>, e.g. user_bytes_42; on a hit,
			// UsersrvUtils.mergeUserFromCache rebuilds the user and no service call is made.
			Object tmpCache = memCachedClient.get(new StringBuilder(
					"user_bytes_").append(userId).toString());
			if (tmpCache != null) {
				return UsersrvUtils.mergeUserFromCache(tmpCache);
			}else{
				// 从数据库取数据
				String jsonResult = execHTTPGet(USER_ACTION, new NameValuePair(
						"method", "getUserById"), new NameValuePair("userId",
						userId + ""));

				// parseResult throws for system codes 0 and -1; parse2User turns a null or empty
				// JSON object into null.
				return parse2User(UsersrvUtils.parse2JSONObject(parseResult(jsonResult)));
			}
		}catch(IllegalArgumentException e){
			throw e;
		} catch(ServiceInvokeException e){
			throw e;
		} catch (Exception e) {
			// Any other failure, such as the RuntimeException that execHTTPGet wraps around an I/O
			// error, adds one to failNum and yields null.
			failNum.incrementAndGet();
			logger.error("getUserById error");
		}
		return null;
	}
	
	/**
	 * 根据id批量获取用户信息列表
	 * 
	 * @param userIds
	 * @return 均为有效用户
	 */
	public Map<Integer,User> getUsersByIdsForMap(Collection<Integer> userIds) {
		// Null or empty input gives an immutable empty map.
		if (CollectionUtils.isEmpty(userIds)) {
			return Collections.emptyMap();
		}
		Map<Integer,User> resultMap =null;
		//判断userIds数目是否超过上限值50
		if(userIds.size() > 50){
			resultMap = new HashMap<Integer, User>();
			Collection<Integer> tmpUserIds = new LinkedList<Integer>();
			for(Integer uid : userIds){
				tmpUserIds.add(uid);
				if(tmpUserIds.size() == 50){
					Map<Integer,User> batchResultMap = getUsersByIdsForMapBatch(tmpUserIds);
					if(batchResultMap != null && batchResultMap.size() > 0){
						resultMap.putAll(batchResultMap);
					}
					// Starts a new slice once a full batch of 50 has been fetched.
					tmpUserIds = new LinkedList<Integer>();
				}
			}
			// Sends the remainder that did not fill a last batch of 50.
			if(tmpUserIds.size() > 0){
				Map<Integer,User> batchResultMap = getUsersByIdsForMapBatch(tmpUserIds);
				if(batchResultMap != null && batchResultMap.size() > 0){
					resultMap.putAll(batchResultMap);
				}
			}
		}else{
			// Up to 50 ids go straight through as a single batch.
			resultMap = getUsersByIdsForMapBatch(userIds);
		}

		return resultMap;
	}
	
	/**
	 * 根据id批量获取用户信息列表(一次最多请求50条数据)
	 * 
	 * @param userIds
	 * @return 均为有效用户
	 */
	private Map<Integer,User> getUsersByIdsForMapBatch(Collection<Integer> userIds) {
		if (CollectionUtils.isEmpty(userIds)) {
			return Collections.emptyMap();
		}
		// Users are keyed by their own userId; ids found in neither the cache nor the service are
		// absent from the map.
		Map<Integer, User> result = new HashMap<Integer, User>(userIds.size());
		// 逐个读取缓存和MC
		int length = userIds.size();
		// One key per input id, in iteration order, so that a single getMulti round trip covers
		// the whole batch.
		String[] keys = new String[length];
		int i = 0;
		for (Integer userId : userIds) {
			keys[i++] = new StringBuilder("user_bytes_")
					.append(userId).toString();
		}

		Map<String, Object> caches = memCachedClient.getMulti(keys);
		// 把miss的放在一起，再查数据库
		List<Integer> nullUserIds = new ArrayList<Integer>();
		for (Integer userId : userIds) {
			Object cache = caches.get(new StringBuilder(
					"user_bytes_").append(userId).toString());
			// The merge runs before the null check; only hits are stored, under the id read from
			// the cached record.
			User tmpUser = UsersrvUtils.mergeUserFromCache(cache);
			if (cache == null) {
				// Misses are collected so that the service is called once for all of them.
				nullUserIds.add(userId);
			} else {
				result.put(tmpUser.getUserId(), tmpUser);
			}
		}

		// 从数据库取数据
		if (nullUserIds.size() > 0) {
			// POST with the ids joined by commas, e.g. [3, 7] becomes "3,7".
			String jsonResult = execHTTPPost(USER_ACTION, new NameValuePair(
					"method", "getUsersByIds"), new NameValuePair("userIds",
					StringUtils.join(nullUserIds.iterator(), ",")));
			JSONArray jsonArray = UsersrvUtils
					.parse2JSONArray(parseResult(jsonResult));
			if(jsonArray != null){	
				Iterator<JSONObject> iter = jsonArray.iterator();
				List<User> nullUsers = new ArrayList<User>();		
				while (iter.hasNext()) {
					nullUsers.add(parse2User(iter.next()));
				}
				for (User user : nullUsers) {
					// parse2User returns null for empty entries, and those entries are skipped.
					if(user != null){
						result.put(user.getUserId(), user);
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * 根据id批量获取用户信息列表
	 * 
	 * @param userIds
	 * @return 与userIds顺序对应，未找到的用户为null
	 */
	public List<User> getUsersByIds(Collection<Integer> userIds) {

		// Null or empty input gives an immutable empty list.
		if (CollectionUtils.isEmpty(userIds)) {
			return Collections.emptyList();
		}
		List<User> result = new LinkedList<User>();
		Map<Integer,User> users = getUsersByIdsForMap(userIds);
		// Walks the input, so the list matches its order and size; an id that is not found gives
		// null, and a repeated id gives the same user twice.
		for (Integer userId : userIds) {
			result.add(users.get(userId));
		}

		return result;
	}

	/**
	 * 获取用户上次登录时间
	 * 
	 * @param userId
	 * @return 返回null时表用户不存在
	 */
	public Date getUserLastLoginTime(Integer userId) {
		// Negative ids return null before any call; this method reads from the service only, never
		// from the cache.
		if (userId < 0)
			return null;
		String date = parseResult(execHTTPGet(USER_ACTION, new NameValuePair(
				"method", "getUserLastLoginTime"), new NameValuePair("userId",
				userId + "")));
		// A blank result means no login time is recorded.
		if (StringUtils.isBlank(date)) {
			return null;
		} else {
			try {
				// A value not in yyyy-MM-dd HH:mm:ss form is logged and reported as null.
				return DateUtils.parseDate(date, new String[] {
						"yyyy-MM-dd HH:mm:ss" });
			} catch (ParseException e) {
				logger.error(e.getMessage(), e);
				return null;
			}
		}
	}

	/**
	 * 使用登录名和密码获取用户信息，若登录名和密码错误，则返回null
	 * 查询之前，对密码进行MD5加密
	 * @param loginName
	 *            可能是用户名或者是邮箱
	 * @param password
	 * @return
	 */
	public User getUserByLoginNameAndPassword(final String loginName,
			final String password) {
		// Both fields must be non-blank; the password is posted as given, and no needMD5 parameter
		// is sent, unlike in the WithoutMD5 variant below.
		if (StringUtils.isBlank(loginName) || StringUtils.isBlank(password)) {
			throw new IllegalArgumentException("loginName和password不可为空");
		}
		String jsonResult = execHTTPPost(USER_ACTION, new NameValuePair(
				"method", "getUserByLoginNameAndPassword"), new NameValuePair(
				"loginName", loginName), new NameValuePair("password", password
				));
		return parse2User(UsersrvUtils
				.parse2JSONObject(parseResult(jsonResult)));
	}
	
	/**
	 * 使用登录名和密码获取用户信息，若登录名和密码错误，则返回null
	 * 查询之前，对密码不进行MD5加密
	 * @param loginName
	 *            可能是用户名或者是邮箱
	 * @param password
	 * @return
	 */
	public User getUserByLoginNameAndPasswordWithoutMD5(final String loginName,
			final String password) {
		if (StringUtils.isBlank(loginName) || StringUtils.isBlank(password)) {
			throw new IllegalArgumentException("loginName和password不可为空");
		}
		// Same request as above with needMD5=false added.
		String jsonResult = execHTTPPost(USER_ACTION, new NameValuePair(
				"method", "getUserByLoginNameAndPassword"), new NameValuePair(
				"loginName", loginName), new NameValuePair("password", password),
				new NameValuePair("needMD5", "false"));
		return parse2User(UsersrvUtils
				.parse2JSONObject(parseResult(jsonResult)));
	}

	/**
	 * 根据用户名批量获取用户信息
	 * 
	 * @param usernames
	 * @return 返回的Map中的key为username
	 */
	public Map<String, User> getUsersByUsernamesForMap(
			final Collection<String> usernames) {
		if (CollectionUtils.isEmpty(usernames)) {
			return Collections.emptyMap();
		}
		// The result is keyed by the username stored in each returned record.
		Map<String, User> result = new HashMap<String, User>(usernames.size());
		// 逐个读取缓存和MC
		List<Integer> userIds = new LinkedList<Integer>();
		List<String> nullUsernames = new LinkedList<String>();
		for (String username : usernames) {
			//假如username为空，则跳过
			if (StringUtils.isBlank(username)) {
				continue;
			}
			String key = new StringBuilder("username_")
					.append(username).toString();
			// The key username_<name> maps to a user id; only a positive id counts as a hit, and
			// anything else goes to the service lookup.
			Integer userId = (Integer) memCachedClient.get(key);

			if (userId != null && userId > 0) {
				userIds.add(userId);
			} else {
				nullUsernames.add(username);
			}
		}

		// Cached ids are resolved through getUsersByIdsForMap, so they go through the user_bytes_
		// cache and 50-id batching.
		Map<Integer, User> userMap = getUsersByIdsForMap(userIds);
		for (Integer userId : userIds){
			User user = userMap.get(userId);
			// Ids whose user cannot be loaded are dropped from the result.
			if (null != user)
				result.put(user.getUsername(), user);
		}

		// 从数据库取数据
		if (nullUsernames.size() > 0) {
			// All uncached names are joined by commas and sent in one POST.
			String jsonResult = execHTTPPost(USER_ACTION, new NameValuePair(
					"method", "getUsersByUsernames"), new NameValuePair(
					"usernames", StringUtils.join(nullUsernames.iterator(), ",")));
			JSONArray jsonArray = UsersrvUtils
					.parse2JSONArray(parseResult(jsonResult));
			if(jsonArray != null){	
				Iterator<JSONObject> iter = jsonArray.iterator();
				List<User> nullUsers = new ArrayList<User>();		
				while (iter.hasNext()) {
					nullUsers.add(parse2User(iter.next()));
				}
				for (User user : nullUsers) {
					if(user != null){
						result.put(user.getUsername(), user);
					}
				}
			}
		}

		return result;

	}

	/**
	 * 通过姓名获取用户信息
	 * 
	 * @param username
	 * @return
	 */
	public User getUserByUsername(final String username) {
		if (StringUtils.isBlank(username)) {
			return null;
		}
		List<String> usernames = new ArrayList<String>();
		usernames.add(username);
		// The map is read with the exact input string, so the user is found only when the stored
		// username is equal to it.
		Map<String, User> userMap = getUsersByUsernamesForMap(usernames);
		return userMap.get(username);
	}

	/**
	 * 根据nickname批量获取用户信息
	 * 
	 * @param nicknames
	 * @return 返回的Map中的key为nickname
	 */
	public Map<String, User> getUsersByNicknamesForMap(Collection<String> nicknames) {
		if (CollectionUtils.isEmpty(nicknames)) {
			return Collections.emptyMap();
		}
		Map<String, User> result = new HashMap<String, User>(nicknames.size());
		// 逐个读取缓存和MC
		List<Integer> userIds = new LinkedList<Integer>();
		List<String> nullNicknames = new LinkedList<String>();
		for (Iterator<String> iter = nicknames.iterator(); iter.hasNext();) {
			String nickname = iter.next();
			//nickname超过30个字节的直接跳过
			try {
				if (StringUtils.isBlank(nickname) || nickname.getBytes("GBK").length > 30) {
					continue;
				}
			} catch (UnsupportedEncodingException e) {}			
			String key = new StringBuilder("nickname_").append(nickname).toString();
			// The key nickname_<name> maps to a user id and is handled like the username path.
			Integer userId = (Integer) memCachedClient.get(key);

			if (userId != null && userId > 0) {
				userIds.add(userId);
			} else {
				nullNicknames.add(nickname);
			}
		}

		Map<Integer,User> userMap = getUsersByIdsForMap(userIds);
		for (Iterator<Integer> iter = userIds.iterator(); iter.hasNext();) {
			Integer userId = iter.next();
			User user = userMap.get(userId);
			// Keyed by the nickname stored in the returned record.
			if (null != user)
				result.put(user.getNickname(), user);
		}

		// 从数据库取数据
		if (CollectionUtils.isNotEmpty(nullNicknames)) {
			// All uncached nicknames are joined by commas and sent in one POST.
			String jsonResult = execHTTPPost(USER_ACTION, new NameValuePair(
					"method", "getUsersByNicknames"), new NameValuePair(
					"nicknames", StringUtils.join(nullNicknames.iterator(), ",")));
			JSONArray jsonArray = UsersrvUtils
					.parse2JSONArray(parseResult(jsonResult));
			if(jsonArray != null){	
				Iterator<JSONObject> iter = jsonArray.iterator();
				List<User> nullUsers = new ArrayList<User>();		
				while (iter.hasNext()) {
					nullUsers.add(parse2User(iter.next()));
				}
				for (User user : nullUsers) {
					if(user != null){
						result.put(user.getNickname(), user);
					}
				}
			}
		}

		return result;
	}

	/**
	 * 通过昵称获取用户信息
	 * 
	 * @param nickname
	 * @return
	 */
	public User getUserByNickname(final String nickname) {
		//nickname超过30个字节的直接返回空
		try {
			// Applies the same blank check and 30-byte GBK limit before delegating, and returns
			// null early when either fails.
			if (StringUtils.isBlank(nickname) || nickname.getBytes("GBK").length > 30) {
				return null;
			}
		} catch (UnsupportedEncodingException e) {}	
		List<String> nicknames = new ArrayList<String>();
		nicknames.add(nickname);
		Map<String, User> userMap = getUsersByNicknamesForMap(nicknames);
		return userMap.get(nickname);
	}

	/**
	 * 根据Email批量获取用户信息，先按小写email查缓存，未命中再按原样email查缓存
	 * 
	 * @param emails
	 * @return 返回的Map中的key为小写的email
	 */
	public Map<String,User> getUsersByEmailsForMap(Collection<String> emails) {
		if (CollectionUtils.isEmpty(emails)) {
			return Collections.emptyMap();
		}
		Map<String, User> result = new HashMap<String, User>(emails.size());
		// 逐个读取缓存和MC
		List<Integer> userIds = new LinkedList<Integer>();
		List<String> nullEmails = new LinkedList<String>();
		for (String email : emails) {
			if(StringUtils.isBlank(email)){
				continue;
			}
			String lowerCaseEmail = StringUtils.lowerCase(email);
			String key = new StringBuilder("email_").append(lowerCaseEmail).toString();
			Integer userId = (Integer) memCachedClient.get(key);

			if (userId != null && userId > 0) {
				userIds.add(userId);
			} else {
				// The second lookup is skipped when the address is already lower case, because the
				// key would be the same.
				if(!email.equals(lowerCaseEmail)){
					// 尝试未转化小写的
					key = new StringBuilder("email_").append(email).toString();
					userId = (Integer) memCachedClient.get(key);
					if (userId != null && userId > 0) {
						userIds.add(userId);
					} else {
						// Misses are sent to the service in the caller's original case.
						nullEmails.add(email);
					}
				}else{
					nullEmails.add(email);
				}
			}
		}

		Map<Integer,User> userMap = getUsersByIdsForMap(userIds);
		for (Iterator<Integer> iter = userIds.iterator(); iter.hasNext();) {
			Integer userId = iter.next();
			User user = userMap.get(userId);
			// Keys are lower-cased from the stored email, so a caller must lower-case its own
			// address to find the entry, as getUserByEmail does.
			if (null != user)
				result.put(StringUtils.lowerCase(user.getEmail()), user);
		}

		// 从数据库取数据
		if (CollectionUtils.isNotEmpty(nullEmails)) {
			String jsonResult = execHTTPPost(USER_ACTION, new NameValuePair(
					"method", "getUsersByEmails"), new NameValuePair("emails",
					StringUtils.join(nullEmails.iterator(), ",")));
			JSONArray jsonArray = UsersrvUtils
					.parse2JSONArray(parseResult(jsonResult));
			if(jsonArray != null){	
				Iterator<JSONObject> iter = jsonArray.iterator();
				List<User> nullUsers = new LinkedList<User>();		
				while (iter.hasNext()) {
					nullUsers.add(parse2User(iter.next()));
				}
				for (User user : nullUsers) {
					if(user != null){
						result.put(StringUtils.lowerCase(user.getEmail()), user);
					}
				}
			}
		}

		return result;

	}

	/**
	 * 通过Email获取用户信息
	 * 
	 * @param email
	 * @see #getUsersByEmailsForMap(Collection)
	 */
	public User getUserByEmail(final String email) {
		if (StringUtils.isBlank(email)) {
			return null;
		}
		List<String> emails = new LinkedList<String>();
		emails.add(email);
		Map<String, User> userMap = getUsersByEmailsForMap(emails);
		// Lower-cases the input to match the keys of the map.
		return userMap.get(StringUtils.lowerCase(email));
	}

	/**
	 * 判断昵称是否存在，key为nickname
	 * 
	 * @param nickname
	 * @return
	 */
	public boolean isNicknameExist(final String nickname) {
		// The input is trimmed, and a blank value becomes null, before isColumnExist checks it
		// against the nickname length limit.
		return isColumnExist("isNicknameExist", "nickname",
				StringUtils.trimToNull(nickname), Constants.USER_NICKNAME_MAX_LENGTH);
	}

	/**
	 * 判断用户名是否存在
	 * 
	 * @param username
	 * @return
	 */
	public boolean isUsernameExist(final String username) {
		return isColumnExist("isUsernameExist", "username",
				StringUtils.trimToNull(username), Constants.USER_USERNAME_MAX_LENGTH);
	}

	/**
	 * 判断电子邮箱是否存在
	 * 
	 * @param email
	 * @return
	 */
	public boolean isEmailExist(final String email) {
		return isColumnExist("isEmailExist", "email",
				StringUtils.trimToNull(email), Constants.USER_EMAIL_MAX_LENGTH);
	}
	
	/**
	 * 判断字段是否存在
	 * @param method 调用方法名
	 * @param columnName 字段名
	 * @param columnValue 字段值
	 * @param columnMaxLength 字段值 maxLength长度
	 * @return
	 */
	private boolean isColumnExist(String method, String columnName, String columnValue, int columnMaxLength){
		// A non-null message from the validator aborts with IllegalArgumentException before any
		// request is sent.
		String errorInfo = UserValidateUtils.validateNullAndLength(columnName, columnValue, columnMaxLength);	
		if(errorInfo != null){
			throw new IllegalArgumentException(errorInfo);
		}		
		// Sends, for example, method=isEmailExist&email=<value> as a GET; the column name also
		// serves as the parameter name.
		String result = execHTTPGet(USER_ACTION, new NameValuePair("method",
				method), new NameValuePair(columnName, columnValue));
		// Boolean.parseBoolean yields true only for "true", ignoring case, so a null or empty
		// result reads as false.
		return Boolean.parseBoolean(parseResult(result));
	}

	/**
	 * 验证登录名和密码是否正确
	 * 
	 * @param loginName
	 *            可能是用户名或者是邮箱
	 * @param password
	 * @see {@link #getUserByLoginNameAndPassword(String, String)}
	 */
	public boolean checkPassword(final String loginName, final String password) {
		// The login name is bounded by the email length limit, because it may be an email address.
		String loginNameErrorInfo = UserValidateUtils.validateNullAndLength("loginName", loginName, Constants.USER_EMAIL_MAX_LENGTH);
		if(loginNameErrorInfo != null){
			throw new IllegalArgumentException(loginNameErrorInfo);
		}			
		String passwordErrorInfo = UserValidateUtils.validateNullAndLength("password", password, Constants.USER_PASSWORD_MAX_LENGTH);
		if(passwordErrorInfo != null){
			throw new IllegalArgumentException(passwordErrorInfo);
		}			
		
		// Sent as a POST, so the password travels in the request body rather than in the query
		// string.
		String result = execHTTPPost(USER_ACTION, new NameValuePair("method",
				"checkPassword"), new NameValuePair("loginName", loginName),
				new NameValuePair("password", password));
		return Boolean.parseBoolean(parseResult(result));
	}

	/**
	 * 获取登录名和密码对应的用户ID
	 * 
	 * @param loginName
	 *            可能是用户名或者是邮箱
	 * @param password
	 * @see {@link #getUserByLoginNameAndPassword(String, String)}
	 */
	public int getUserIdByLoginNameAndPassword(final String loginName,
			final String password) {
		String loginNameErrorInfo = UserValidateUtils.validateNullAndLength("loginName", loginName, Constants.USER_EMAIL_MAX_LENGTH);
		if(loginNameErrorInfo != null){
			throw new IllegalArgumentException(loginNameErrorInfo);
		}			
		String passwordErrorInfo = UserValidateUtils.validateNullAndLength("password", password, Constants.USER_PASSWORD_MAX_LENGTH);
		if(passwordErrorInfo != null){
			throw new IllegalArgumentException(passwordErrorInfo);
		}			
		String result = execHTTPPost(USER_ACTION, new NameValuePair("method",
				"getUserIdByLoginNameAndPassword"), new NameValuePair(
				"loginName", loginName), new NameValuePair("password", password));
		// NumberUtils.toInt returns 0 for a null or non-numeric result.
		return NumberUtils.toInt(parseResult(result));
	}

	/**
	 * 创建用户
	 * 
	 * @param user
	 *            username/password/nickname/email不能为空
	 * @return userId
	 */
	public int addUser(User user) {
		// Create mode: username, password, nickname and email are all checked.
		validateUser(user, false);
		// Sends needMD5=true; the reply must be a numeric id, otherwise Integer.parseInt throws
		// NumberFormatException.
		String result = parseResult(execHTTPPost(USER_ACTION, "addUser", user, true));
		return Integer.parseInt(result);
	}

	/**
	 * 创建用户
	 * 不对密码进行MD5加密
	 * @param user
	 *            username/password/nickname/email不能为空
	 * @return userId
	 */
	public int addUserWithoutMD5(User user) {
		validateUser(user, false);
		String result = parseResult(execHTTPPost(USER_ACTION, "addUser", user, false));
		return Integer.parseInt(result);
	}
	
	/**
	 * 注册用户
	 * @param user password/nickname/email不能为空
	 * @return userId
	 */
	public int register(User user){
		// Overwrites any username the caller set with 20 random letters and digits before
		// validation, so the username check runs against this generated value.
		user.setUsername(RandomStringUtils.randomAlphanumeric(20)); //取随机用户名
		validateUser(user, false);
		String result = parseResult(execHTTPPost(USER_ACTION, "register", user, true));
		return Integer.parseInt(result);
	}
	
	/**
	 * 注册用户
	 * 不对密码进行MD5加密
	 * @param user password/nickname/email不能为空
	 * @return userId
	 */
	public int registerWithoutMD5(User user){
		user.setUsername(RandomStringUtils.randomAlphanumeric(20)); //取随机用户名
		validateUser(user, false);
		String result = parseResult(execHTTPPost(USER_ACTION, "register", user, false));
		return Integer.parseInt(result);
	}

	/**
	 * 创建用户相关的Profile数据
	 * 
	 * @param user
	 *            userId为有效的ID，已存在有效用户
	 * @return 是否添加成功
	 */
	public boolean addUserProfile(User user) {
		validateUser(user, false);
		// Profile creation uses the full create-mode validation and sends needMD5=false.
		String result = parseResult(execHTTPPost(USER_ACTION, "addUserProfile", user, false));
		return Boolean.valueOf(result);
	}

	/**
	 * 修改用户相关的Profile数据
	 * 
	 * @param user
	 *            userId为有效的ID，已存在有效用户，nickname如有则不可为空，其它属性可选
	 * @return 是否更新成功
	 * @see #getUserById(int)
	 */
	public boolean updateUserProfile(User user) {
		// validator
		if (user.getUserId() == 0) {
			throw new IllegalArgumentException("userId can not be null");
		}
		// Update mode validates only the fields that are non-null.
		validateUser(user, true);
		// A service-side exception (system code -1) becomes false; validation errors from the
		// service still propagate.
		try{
			String result =  parseResult(execHTTPPost(USER_ACTION, "updateUserProfile", user, false));
			return Boolean.valueOf(result).booleanValue();
		}catch(ServiceInvokeException e){
			return false;
		}
	}

	/**
	 * 重设密码
	 * 
	 * @param userId
	 * @param newPassword
	 * @param needMd5
	 *            如果needMd5=false,表示需要自己生成密码摘要
	 * @param userIp
	 * @return
	 */
	public boolean updatePassword(int userId, String newPassword,
			boolean needMd5, String userIp) {
		// Ids of 0 or below and blank passwords are rejected first.
		if (userId <= 0 || StringUtils.isBlank(newPassword)) {
			throw new IllegalArgumentException("参数错误");
		}
		// With needMd5 set, PasswordUtils.md5 computes the digest here; otherwise the caller's
		// value is sent unchanged.
		String passwordMd5 = needMd5 ? PasswordUtils.md5(newPassword)
				: newPassword;
		// Only the id, password and ip are set, so update-mode validation checks just the password
		// and the ip.
		User user = new User();
		user.setUserId(userId);
		user.setPassword(passwordMd5);
		user.setIp(userIp);
		validateUser(user, true);
		// Sends needMD5=false in both cases, because any hashing has already been done above.
		String result = parseResult(execHTTPPost(USER_ACTION, "updatePassword", user,false));
		return Boolean.valueOf(result).booleanValue();
	}
	
	/**
	 * 根据用户ID获取用户的各类头像信息
	 * 
	 * @param userId
	 * @return 出错或服务不可用时返回空Map
	 */
	public Map<String, String> getUserpicUrls(int userId) {
		// While degraded, this returns an empty map rather than null.
		if(!available){
			return new HashMap<String, String>();
		}
		if (userId < 0) {
			return new HashMap<String, String>(0);
		}
		
		try{
			// The key user_pics_<id> holds the map as JSON text; on a hit the text is parsed and
			// no service call is made.
			String cache = (String) memCachedClient
					.get(new StringBuilder("user_pics_").append(
							userId).toString());
			if (null != cache) {	
				return UsersrvUtils.parse2JSONObject(cache);
			}else{
				String jsonResult = execHTTPGet(USER_ACTION, 
						new NameValuePair("method","getUserpicUrls"), new NameValuePair("userId",
								userId + ""));
				return UsersrvUtils.parse2JSONObject(parseResult(jsonResult));
			}
		} catch(IllegalArgumentException e){
			throw e;
		} catch(ServiceInvokeException e){
			throw e;
		} catch (Exception e) {
			// Counts toward degradation in the same way as in getUserById.
			failNum.incrementAndGet();
			logger.error("getUserpicUrls error");
		}
		return new HashMap<String, String>();
	}
	
	/**
	 * Posts the numeric value of the VerifyType as vtype; ids of 0 or below are rejected.
	 */
	public boolean updateUserVerify(int userId,VerifyType vt){
		if(userId<=0){
			throw new IllegalArgumentException("用户ID错误");
		}
		String jsonResult = execHTTPPost(USER_ACTION, new NameValuePair(
				"method", "updateUserVerify"), new NameValuePair("userId", userId+""), 
				new NameValuePair("vtype", vt.getVtypeValue()+""));
		String result = parseResult(jsonResult);
		return Boolean.parseBoolean(result);
	}
	
	/**
	 * Posts cancelUserVerify for a positive id; the reply is read with Boolean.parseBoolean, so an
	 * empty or null result gives false.
	 */
	public boolean cancelUserVerify(int userId) {
		if(userId<=0){
			throw new IllegalArgumentException("用户ID错误");
		}
		String jsonResult = execHTTPPost(USER_ACTION, new NameValuePair(
				"method", "cancelUserVerify"), new NameValuePair("userId", userId+""));
		String result = parseResult(jsonResult);
		return Boolean.parseBoolean(result);
	}

	/**
	 * Throws IllegalArgumentException carrying the validator's message for the first field that
	 * fails. In create mode, username, password, nickname and email are checked unconditionally;
	 * in update mode, each of them is checked only when non-null. The remaining fields are checked
	 * in both modes whenever they are present.
	 */
	private void validateUser(User user, boolean isUpdate) {
		if (isUpdate == false) {
			// username/password/nickname/email不能为空
			JSONObject usernameError = UserValidateUtils.validateUsername(user
					.getUsername());
			if (usernameError != null) {
				// Each validator returns null when the value is valid, or a JSONObject whose entry
				// under the field name holds the message.
				throw new IllegalArgumentException(usernameError.get("username")
						.toString());
			}

			JSONObject passwordError = UserValidateUtils.validatePassword(user
					.getPassword());
			if (passwordError != null) {
				throw new IllegalArgumentException(passwordError.get("password")
						.toString());
			}
			JSONObject nicknameError = UserValidateUtils.validateNickname(user
					.getNickname());
			if (nicknameError != null) {
				throw new IllegalArgumentException(nicknameError.get("nickname")
						.toString());
			}
			JSONObject emailError = UserValidateUtils.validateEmail(user
					.getEmail());
			if (emailError != null) {
				throw new IllegalArgumentException(emailError.get("email")
						.toString());
			}
		} else {
			if(user.getUsername() != null){//如果用户名存在
				JSONObject usernameError = UserValidateUtils.validateUsername(user
						.getUsername());
				if (usernameError != null) {
					throw new IllegalArgumentException(usernameError
							.get("username").toString());
				}
			}
			if (user.getPassword() != null ){//如果密码存在
				JSONObject passwordError = UserValidateUtils.validatePassword(user
						.getPassword());
				if (passwordError != null) {
					throw new IllegalArgumentException(passwordError
							.get("password").toString());
				}			
			}
			if (user.getNickname() != null) {//同上
				JSONObject nicknameError = UserValidateUtils.validateNickname(user
						.getNickname());
				if (nicknameError != null) {
					throw new IllegalArgumentException(nicknameError
							.get("nickname").toString());
				}
			}
			if (user.getEmail() != null) {//同上
				JSONObject emailError = UserValidateUtils.validateEmail(user
						.getEmail());
				if (emailError != null) {
					throw new IllegalArgumentException(
							emailError.get("email").toString());
				}
			}
		}
		// userpic is only checked for length.
		if (user.getUserpic() != null) { // userpic 注意长度限制
			String userpicErrorInfo = UserValidateUtils.validateLength(
					"userpic", user.getUserpic(), Constants.USER_USERPIC_MAX_LENGTH);
			if(userpicErrorInfo != null){
				throw new IllegalArgumentException(userpicErrorInfo);
			}
		}
		// A null or blank mobile skips the length check.
		String mobile = StringUtils.trimToNull(user.getMobile()); // mobile的验证
		if (mobile != null) {
			String mobileErrorInfo = UserValidateUtils.validateLength("mobile",
					user.getMobile(), Constants.USER_MOBILE_MAX_LENGTH);
			if(mobileErrorInfo != null){
				throw new IllegalArgumentException(mobileErrorInfo);
			}
		}
		
		// birthday is trimmed before it is validated, and a blank value is skipped.
		String birthday = StringUtils.trimToNull(user.getBirthday()); // birthday的验证
		if (birthday != null) {
			JSONObject birthdayError = UserValidateUtils.validateBirthday(birthday);		
			if(birthdayError != null){
				throw new IllegalArgumentException(birthdayError.get("birthday")
						.toString());
			}
		}		
		
		// ip, msn and qq are checked whenever they are non-null, even when blank.
		String ip = user.getIp(); 
		if (ip != null) {
			JSONObject ipError = UserValidateUtils.validateIP(ip);		
			if(ipError != null){
				throw new IllegalArgumentException(ipError.get("ip").toString());
			}
		}		
		
		String msn = user.getMsn(); 
		if (msn != null) {
			JSONObject msnError = UserValidateUtils.validateMSN(msn);		
			if(msnError != null){
				throw new IllegalArgumentException(msnError.get("msn").toString());
			}
		}				
		
		String qq = user.getQq(); 
		if (qq != null) {
			JSONObject qqError = UserValidateUtils.validateQQ(qq);		
			if(qqError != null){
				throw new IllegalArgumentException(qqError.get("qq").toString());
			}
		}		
		
	}

	/**
	 * 修改用户
	 * 
	 * @param user
	 *            userId为有效ID，已存在有效用户 userId不能为空
	 * @return 是否更新成功
	 * @see #getUserById(int)
	 */
	public boolean updateUser(User user) {
		// validator
		if (user.getUserId() == 0) {
			throw new IllegalArgumentException("userId can not be null");
		}

		validateUser(user, true);

		// Sends needMD5=true; updateUserWithoutMD5 below sends the same request with false.
		String result = parseResult(execHTTPPost(USER_ACTION, "updateUser", user, true));

		return Boolean.valueOf(result).booleanValue();
	}

	/**
	 * 更新用户最后登录时间
	 * 
	 * @param userId
	 * @param lastLoginTime
	 * @return
	 */
	public boolean updateUserLastLoginTime(int userId, Date lastLoginTime) {
		// Only id 0 is rejected; the time is sent formatted as yyyy-MM-dd HH:mm:ss.
		if (userId == 0) {
			throw new IllegalArgumentException("userId can not be null");
		}

		String result = parseResult(execHTTPPost(USER_ACTION, new NameValuePair(
				"method", "updateUserLastLoginTime"),
				new NameValuePair("userId", userId + ""),
				new NameValuePair("lastLoginTime", DateFormatUtils.format(
						lastLoginTime, "yyyy-MM-dd HH:mm:ss"))));

		return Boolean.valueOf(result).booleanValue();
	}
	
	/**
	 * 修改用户
	 * 密码不进行MD5加密
	 * @param user
	 *            userId为有效ID，已存在有效用户 userId不能为空
	 * @return 是否更新成功
	 * @see #getUserById(int)
	 */
	public boolean updateUserWithoutMD5(User user) {
		// validator
		if (user.getUserId() == 0) {
			throw new IllegalArgumentException("userId can not be null");
		}

		validateUser(user, true);

		String result = parseResult(execHTTPPost(USER_ACTION, "updateUser", user, false));

		return Boolean.valueOf(result).booleanValue();
	}
	
	/**
	 * Returns the user's area code wrapped in a UserBehavior, cached under user_areacode_<id>; ids
	 * of 0 or below give null. Unlike getUserById, this method ignores the available flag, and its
	 * failures are logged without being counted.
	 */
	public UserBehavior getUserBehaviorByUid(int userId){
		if(userId <= 0){
			return null;
		}
		try{
			String cacheAreaCode = (String)this.memCachedClient.get((new StringBuilder("user_areacode_").append(userId)).toString());
			if(cacheAreaCode != null){
				UserBehavior vo = new UserBehavior();
				vo.setUserId(userId);		
				vo.setAreaCode(cacheAreaCode);
				return vo;
			}
			
			String jsonResult = execHTTPGet(USER_BEHAVIOR_ACTION, new NameValuePair(
					"method", "getUserBehaviorByUid"), new NameValuePair("userId",
					userId + ""));
			
			JSONObject jsonObj = UsersrvUtils
				.parse2JSONObject(parseResult(jsonResult));
			if(jsonObj == null){
				return null;
			}
			UserBehavior vo = new UserBehavior();
			vo.setUserId(userId);		
			vo.setAreaCode((String)jsonObj.get("areaCode"));		
			return vo;
		} catch(IllegalArgumentException e){
			throw e;
		} catch(ServiceInvokeException e){
			throw e;
		} catch (Exception e) {
			logger.error("getUserBehaviorByUid error");
		}
		return null;
	}
	
	/**
	 * 获取多个用户的行为
	 * @param uidList 用户ID列表
	 * @return
	 */
	public Map<Integer,UserBehavior> getMultiUserBehaviorByUids(List<Integer> uidList){
		// Empty input gives a new mutable map.
		if(CollectionUtils.isEmpty(uidList)){
			return new HashMap<Integer,UserBehavior>();
		}
		String[] keys = new String[uidList.size()];
		int i = 0;
		for (Integer uid : uidList) {
			keys[i++] = new StringBuilder("user_areacode_").append(uid).toString();
		}
		
		Map<Integer,UserBehavior> resultMap = new HashMap<Integer,UserBehavior>();
		Map<String, Object> cacheMap = this.memCachedClient.getMulti(keys);
		List<Integer> missUidList = new LinkedList<Integer>();
		for(Integer uid:uidList){
			// Ids of 0 or below are left out of both the result and the service call.
			if(uid <= 0){
				continue;
			}
			String key = new StringBuilder("user_areacode_").append(uid).toString();
			String cacheAreaCode = (String)cacheMap.get(key);
			if(cacheAreaCode != null){
				UserBehavior vo = new UserBehavior();
				vo.setUserId(uid);
				vo.setAreaCode(cacheAreaCode);
				resultMap.put(uid, vo);
			}else{
				missUidList.add(uid);
			}
		}
		if(missUidList.size() > 0){
			// The reply is a JSON object keyed by the id as text, each value holding areaCode; ids
			// absent from the reply are left out of the result.
			String jsonResult = execHTTPPost(USER_BEHAVIOR_ACTION, new NameValuePair(
					"method", "getMultiUserBehaviorByUids"), new NameValuePair("userIds",
					StringUtils.join(missUidList.iterator(), ",")));
			
			JSONObject jsonObj = UsersrvUtils
				.parse2JSONObject(parseResult(jsonResult));
			if(jsonObj != null){	
				for(Integer missUid:missUidList){
					JSONObject jo = (JSONObject)jsonObj.get(missUid.toString());
					if(jo == null){
						continue;
					}
					UserBehavior vo = new UserBehavior();
					vo.setUserId(missUid);		
					vo.setAreaCode((String)jo.get("areaCode"));
					resultMap.put(missUid, vo);
				}
			}
		}
		
		return resultMap;
	}
	
	/**
	 * Both a positive id and a non-blank code are required before areaCode is posted.
	 */
	public boolean updateCustAreaCode(int userId, String custAreaCode){
		if(userId <= 0){
			throw new IllegalArgumentException("userId is invalid");
		}
		if(StringUtils.isBlank(custAreaCode)){
			throw new IllegalArgumentException("custAreaCode can not be null");
		}
		
		String result = parseResult(execHTTPPost(USER_BEHAVIOR_ACTION, new NameValuePair(
				"method", "updateCustAreaCode"), 
				new NameValuePair("userId", userId+""),
				new NameValuePair("areaCode", custAreaCode)
				));
		return Boolean.valueOf(result).booleanValue();
	}
	
	/**
	 * Posts clearCustAreaCode for a positive id and returns the parsed boolean.
	 */
	public boolean clearCustAreaCode(int userId){
		if(userId <= 0){
			throw new IllegalArgumentException("userId is invalid");
		}

		String result = parseResult(execHTTPPost(USER_BEHAVIOR_ACTION, new NameValuePair(
				"method", "clearCustAreaCode"), 
				new NameValuePair("userId", userId+"")
				));
		return Boolean.valueOf(result).booleanValue();
	}
	
	/**
	 * Same shape as updateCustAreaCode, but posts updateCalcAreaCode.
	 */
	public boolean updateCalcAreaCode(int userId, String calcAreaCode){
		if(userId <= 0){
			throw new IllegalArgumentException("userId is invalid");
		}
		if(StringUtils.isBlank(calcAreaCode)){
			throw new IllegalArgumentException("custAreaCode can not be null");
		}
		
		String result = parseResult(execHTTPPost(USER_BEHAVIOR_ACTION, new NameValuePair(
				"method", "updateCalcAreaCode"), 
				new NameValuePair("userId", userId+""),
				new NameValuePair("areaCode", calcAreaCode)
				));
		return Boolean.valueOf(result).booleanValue();
	}
	
	/**
	 * 检查用户是否地主（调用地主库的memcached）
	 * @param userId
	 * @return
	 */
	public boolean isUserLandlord(int userId) {
		// Reads only the landLord cache; a missing key or any value other than "1" gives false,
		// and the id is not checked.
		String isLandlord = (String)this.landLordMemCachedClient.get((new StringBuilder("user_landlord_").append(userId)).toString());
		return "1".equals(isLandlord);
	}
	
	/**
	 * 检测用户是否v用户（调用memcached）
	 * @param userId
	 * @return
	 */
	public boolean isVUser(int userId) {
		// Same check as isUserLandlord, on the user_v_ key.
		String isVUser = (String)this.landLordMemCachedClient.get((new StringBuilder("user_v_").append(userId)).toString());
		return "1".equals(isVUser);
	}
	/**
	 * 升级为地主
	 * @param userId
	 */
	public void upgradeUserToLandlord(int userId) {
		if(userId <= 0){
			throw new IllegalArgumentException("用户ID错误");
		}
		// Writes the flag to the cache first, then drops the cached user_bytes_ record so that the
		// next getUserById fetches a fresh one; the reply is not parsed, so system-code errors are
		// not raised here.
		this.landLordMemCachedClient.set(new StringBuilder("user_landlord_").append(userId).toString(), "1");
		this.memCachedClient.delete((new StringBuilder("user_bytes_").append(userId).toString()));
		execHTTPPost(USER_ACTION, new NameValuePair("method",
		"upgradeUserToLandlord"), new NameValuePair("userId", userId+""));
	}
	
	public void cancelUserLandlord(int userId) {
		if(userId <= 0){
			throw new IllegalArgumentException("用户ID错误");
		}
		// Undoes upgradeUserToLandlord in the same order: remove the flag, drop the cached user
		// record, then notify the service.
		this.landLordMemCachedClient.delete((new StringBuilder("user_landlord_").append(userId).toString()));
		this.memCachedClient.delete((new StringBuilder("user_bytes_").append(userId).toString()));
		execHTTPPost(USER_ACTION, new NameValuePair("method",
		"cancelUserLandlord"), new NameValuePair("userId", userId+""));
	}
	
	/**
	 * 升级为V用户
	 * @param userId
	 */
	public void upgradeVUser(int userId) {
		if(userId <= 0){
			throw new IllegalArgumentException("用户ID错误");
		}
		// Same sequence as upgradeUserToLandlord, using the user_v_ key.
		this.landLordMemCachedClient.set(new StringBuilder("user_v_").append(userId).toString(), "1");
		this.memCachedClient.delete((new StringBuilder("user_bytes_").append(userId).toString()));
		execHTTPPost(USER_ACTION, new NameValuePair("method",
		"upgradeVUser"), new NameValuePair("userId", userId+""));
	}
	
	/**
	 * 取消v用户
	 * @param userId
	 */
	public void cancelVUser(int userId) {
		if(userId <= 0){
			throw new IllegalArgumentException("用户ID错误");
		}
		// Same sequence as cancelUserLandlord, using the user_v_ key.
		this.landLordMemCachedClient.delete((new StringBuilder("user_v_").append(userId).toString()));
		this.memCachedClient.delete((new StringBuilder("user_bytes_").append(userId).toString()));
		execHTTPPost(USER_ACTION, new NameValuePair("method",
		"cancelVUser"), new NameValuePair("userId", userId+""));
	}
	
	/**
	 * Sends a User as a form POST to actionName?method=methodName, with every field as a
	 * parameter, null fields included, plus app, javaClient=true and needMD5. Dates are formatted
	 * as yyyy-MM-dd HH:mm:ss and Booleans as text. HTTP and I/O errors are logged and rethrown
	 * wrapped in RuntimeException, and the connection is released in the finally block.
	 */
	private String execHTTPPost(String actionName, String methodName, User user, boolean needMD5){
		if(StringUtils.isBlank(this.app)){
			throw new IllegalArgumentException("app参数不可为空");
		}
		 NameValuePair[] parameters = {
				 new NameValuePair("app",this.app),
				 new NameValuePair("javaClient","true"),
				 new NameValuePair("userId",user.getUserId()+"" ),
				 new NameValuePair("username", user.getUsername()),
				 new NameValuePair("password", user.getPassword()),
				 new NameValuePair("nickname", user.getNickname()),
				 new NameValuePair("email", user.getEmail()),
				 new NameValuePair("sex", user.getSex()),	
				 new NameValuePair("userpic", user.getUserpic()),	
				 new NameValuePair("msn", user.getMsn()),	
				 new NameValuePair("qq", user.getQq()),	
				 new NameValuePair("showMSN", user.isShowMSN() == null ? null : user.isShowMSN().toString()),	
				 new NameValuePair("showQQ", user.isShowQQ() == null ? null : user.isShowQQ().toString()),	
				 new NameValuePair("mobile", user.getMobile()),							 
				 new NameValuePair("aboutMyself", user.getAboutMyself()),	
				 new NameValuePair("areaId", user.getAreaId() == null? null : user.getAreaId().toString()),							 
				 new NameValuePair("birthday", user.getBirthday()),	
				 new NameValuePair("director", user.isDirector() == null? null : user.isDirector().toString()),	
				 new NameValuePair("regdate", user.getRegdate() == null ? null : DateFormatUtils.format(user.getRegdate(), "yyyy-MM-dd HH:mm:ss")),							 
				 new NameValuePair("lastLoginTime", user.getLastLoginTime() == null ? null : DateFormatUtils.format(user.getLastLoginTime(), "yyyy-MM-dd HH:mm:ss")),							 
				 new NameValuePair("ip",user.getIp()),	
				 new NameValuePair("needMD5", String.valueOf(needMD5))
		 };
		// Unlike the varargs overloads, this puts the method name in the query string and gives a
		// 404 status no special handling.
		PostMethod method = (PostMethod) createHttpMethod(this.serverURL
				+ actionName + "?method=" + methodName, "GBK", false);
		method.addParameters(parameters);
		try{
			HTTPLongClient.getHttpClient().executeMethod(method);
			return method.getResponseBodyAsString();
		}catch(HttpException e){
			logger.error("execHTTPPost", e);
			throw new RuntimeException(e);
		}catch(IOException e){
			logger.error("execHTTPPost", e);
			throw new RuntimeException(e);
		}finally{
			method.releaseConnection();
		}
	}

	/**
	 * Copies the caller's pairs and adds app and javaClient=true at the end; two pairs, for
	 * example, give an array of four with app at index 2 and javaClient at index 3.
	 */
	private String execHTTPPost(String actionName, NameValuePair ... pair){
		if(StringUtils.isBlank(this.app)){
			throw new IllegalArgumentException("app参数不可为空");
		}
		NameValuePair[] nameValuePairs = new NameValuePair[pair.length + 2];
		for(int i=0;i<pair.length;i++){
			nameValuePairs[i] = pair[i];
		}
		nameValuePairs[nameValuePairs.length - 1] = new NameValuePair("javaClient", "true");
		nameValuePairs[nameValuePairs.length - 2] = new NameValuePair("app", this.app);
		PostMethod httpMethod = (PostMethod) createHttpMethod(serverURL
				+ actionName, "GBK", false);
		
		httpMethod.addParameters(nameValuePairs);		
		try{
			HTTPLongClient.getHttpClient().executeMethod(httpMethod);
			//如果 http status 为404
			if (httpMethod.getStatusCode() == 404){
				return "";
			}
			return httpMethod.getResponseBodyAsString();
		}catch(HttpException e){
			logger.error("execHTTPPost", e);
			throw new RuntimeException(e);
		}catch(IOException e){
			logger.error("execHTTPPost", e);
			throw new RuntimeException(e);
		}finally{
			httpMethod.releaseConnection();
		}
	}

	/**
	 * GET counterpart of the varargs POST: the same parameters are URL-encoded in GBK into the
	 * query string.
	 */
	private String execHTTPGet(String actionName, final NameValuePair ...pair){
		if(StringUtils.isBlank(this.app)){
			throw new IllegalArgumentException("app参数不可为空");
		}
		NameValuePair[] nameValuePairs = new NameValuePair[pair.length + 2];
		for(int i=0;i<pair.length;i++){
			nameValuePairs[i] = pair[i];
		}
		nameValuePairs[nameValuePairs.length - 1] = new NameValuePair("javaClient", "true");
		nameValuePairs[nameValuePairs.length - 2] = new NameValuePair("app", this.app);
		HttpMethod httpMethod = null;
		try {
			httpMethod = createHttpMethod(serverURL
					+ actionName, "GBK", true);
			//设置QueryString
			httpMethod.setQueryString(EncodingUtil.formUrlEncode(nameValuePairs, "GBK"));	
			HTTPLongClient.getHttpClient().executeMethod(httpMethod);
			//如果 http status 为404
			if (httpMethod.getStatusCode() == 404){
				return "";
			}			
			return httpMethod.getResponseBodyAsString();
			
		}catch (HttpException e) {
			logger.error("HttpException", e);
			throw new RuntimeException(e);		
		} catch (IOException e) {
			logger.error("IOException", e);
			throw new RuntimeException(e);				
		}finally{
			httpMethod.releaseConnection();
		}
	}
	

	/**
	 * Builds a GET or a POST with GBK content charset, a fixed 2000 ms socket timeout, keep-alive,
	 * and fixed User-Agent and refere headers; callers execute the method and release it.
	 */
	private static HttpMethod createHttpMethod(String url, String charset,
			boolean isGet) {
		HttpMethod method;
		if (isGet) {// 如果是get获取
			method = new GetMethod(url);
		} else {// post
			method = new PostMethod(url);
		}
		HttpMethodParams params = new HttpMethodParams();
		params.setContentCharset(charset);
		// 设置超时时间
		params.setSoTimeout(2000);
		method.setParams(params);
		method.setRequestHeader("Connection", "keep-alive");
		method
				.setRequestHeader(
						"User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.0.12) Gecko/2009070611 Firefox/3.0.12 (.NET CLR3.5.30729)");
		method.setRequestHeader("refere", "http://www.videosite.example/");
		return method;
	}

	/**
	 * Unwraps the service envelope by its system code: 1 returns the result as text, or null if
	 * absent; 0 throws IllegalArgumentException with the error; -1 throws ServiceInvokeException
	 * with the exception; any other code gives an empty string. The system field must be present
	 * and numeric.
	 */
	private String parseResult(String jsonValue) {
		JSONObject json = UsersrvUtils.parse2JSONObject(jsonValue);
		int systemCode = Integer.parseInt((json.get("system")).toString());
		if (1 == systemCode) {
			Object result = json.get("result");
			return result == null ? null : result.toString();
		} else if(systemCode == 0){
			throw new IllegalArgumentException("接口调用参数验证错误："+(json.get("error")).toString());
		} else if(-1 == systemCode){
			throw new ServiceInvokeException(json.get("exception").toString());
		}
		return "";
	}

	/**
	 * Builds a User from one JSON record; null or empty input gives null. userId and areaId are
	 * read through toString and must be present, while the dates and verifyType are set only when
	 * present, with the dates parsed by UsersrvUtils.parseDate.
	 */
	private User parse2User(JSONObject jsonUser) {
		if (jsonUser == null || jsonUser.isEmpty()) {
			return null;
		}

		User user = new User();
		user.setUserId(Integer.valueOf(jsonUser.get("userId").toString()));
		user.setUsername((String) jsonUser.get("username"));
		user.setPassword((String) jsonUser.get("password"));

		user.setNickname((String) jsonUser.get("nickname"));
		user.setEmail((String) jsonUser.get("email"));
		user.setSex((String) jsonUser.get("sex"));
		user.setUserpic((String) jsonUser.get("userpic"));

		user.setMsn((String) jsonUser.get("msn"));
		user.setQq((String) jsonUser.get("qq"));
		//json Boolean和java Boolean可以对应
		user.setShowMSN((Boolean)jsonUser.get("showMSN"));
		// A missing key leaves the Boolean fields null.
		user.setShowQQ((Boolean)jsonUser.get("showQQ"));
		user.setMobile((String) jsonUser.get("mobile"));
		user.setAboutMyself((String) jsonUser.get("aboutMyself"));
		user.setAreaId(Integer.valueOf(jsonUser.get("areaId").toString()));
		user.setBirthday((String) jsonUser.get("birthday"));
		//json Boolean和java Boolean可以对应
		user.setDirector((Boolean)jsonUser.get("director"));
		
		Object regdate = jsonUser.get("regdate");
		if (regdate != null) {
			user.setRegdate(UsersrvUtils.parseDate((String)regdate));
		}

		Object lastLoginTime = jsonUser.get("lastLoginTime");
		if (lastLoginTime != null) {
			user.setLastLoginTime(UsersrvUtils.parseDate((String)lastLoginTime));
		}
		user.setIp((String) jsonUser.get("ip"));
		
		Object memberExpiry = jsonUser.get("memberExpiry");
		if (memberExpiry != null) {
			user.setMemberExpiry(UsersrvUtils.parseDate((String)memberExpiry));
		}
		
		Object verifyType = jsonUser.get("verifyType");
		if (verifyType != null) {
			user.setVerifyType(Integer.valueOf(verifyType.toString()));
		}

		return user;
	}
	
	/**
	 * Returns false only when a fresh lookup of the usersrv cache adapter gives null; no request
	 * is made.
	 */
	public boolean safeCheck(){
		
		Object userMc= getMemCacheClientAdapter("usersrv");
		if(userMc==null){
			return false;
		}
		 
		return true;
	}

	/**
	 * 根据ID批量获取用户 不建议使用
	 * @see {@link #getUsersByIds(Collection)}
	 */
	@Deprecated
	public List<User> getUsersByIdsFromDB(Collection<Integer> userIds) {
		// Delegates unchanged, so the user_bytes_ cache is read first as well.
		return getUsersByIds(userIds);
	}

	/**
	 * 根据ID获取用户 不建议使用
	 * @see {@link #getUserById(int)}
	 */
	@Deprecated
	public User getUserByIdFromDB(int userId) {
		return getUserById(userId);
	}
	
	/**
	 * 清除缓存中的userId用户信息
	 * @param userId
	 */
	public void clearUserCache(int userId){
		
		// Drops the local cache entry first, then asks the service to clear its copy; the id is
		// not checked.
		this.memCachedClient.delete((new StringBuilder("user_bytes_").append(userId).toString()));
		
		execHTTPPost(USER_ACTION, new NameValuePair("method",
		"clearUserCache"), new NameValuePair("userId", userId+""));		
		
	}
	
	/**
	 * 测试服务是否可用,
	 * 封装httpclient请求,避免服务返回异常信息
	 * @return
	 */
	private boolean isServiceAvailable(){
		// Probe used by the monitor: a getUserById request for a fixed id, sent through
		// HTTPLongClient.getUrlContent. Only an exception counts as a failure; the response body
		// is not inspected.
		String url=this.serverURL
		+ USER_ACTION;
		Map<String,Object> params=new HashMap<String, Object>();
		params.put("app", this.app);
		params.put("javaClient","true");
		params.put("method", "getUserById");
		params.put("userId", 45);
		try {
			HTTPLongClient.getUrlContent(url,
					false, params,"GBK");
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
