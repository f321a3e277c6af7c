/*
 * Stand-in for the user service, a server that can't be had here: a small HTTP server on the
 * JDK's com.sun.net.httpserver that keeps users in memory and answers UserServiceClient's
 * requests (<path>userAction.srv, <path>userBehaviorAction.srv) in the service's JSON envelope.
 * It writes nothing to memcached. Run: mvn -q compile exec:java -Dexec.mainClass=com.eltevel.usersrv.stub.UserServiceStub [-Dexec.args=PORT]
 */
package com.eltevel.usersrv.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.eltevel.usersrv.common.Constants;
import com.eltevel.usersrv.common.Monitor;
import com.eltevel.usersrv.common.UserValidateUtils;
import com.eltevel.usersrv.common.UsersrvUtils;
import com.eltevel.usersrv.model.User;
import com.eltevel.usersrv.model.VerifyType;
import com.eltevel.utils.lang.PasswordUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UserServiceStub implements HttpHandler {
	private static final Logger logger = Logger.getLogger(UserServiceStub.class);

	private final int port;
	private final String path;
	private HttpServer server;
	private final Monitor monitor = new Monitor();

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, String> custAreaCodes = new HashMap<Integer, String>();
	private final Map<Integer, String> calcAreaCodes = new HashMap<Integer, String>();
	private int lastUserId = 0;

	/** 参数错误，返回system=0 */
	private static class ParamException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final JSONObject error;

		ParamException(JSONObject error) {
			this.error = error;
		}
	}

	public UserServiceStub(int port, String path) {
		this.port = port;
		this.path = path;
		monitor.setDaemon(true);
		monitor.start();
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path + "userAction.srv", this);
		server.createContext(path + "userBehaviorAction.srv", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public synchronized void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		InputStream in = UserServiceStub.class.getResourceAsStream("/usersrv.properties");
		settings.load(in);
		in.close();
		URL server = new URL(settings.getProperty("server"));
		int port = args.length > 0 ? Integer.parseInt(args[0]) : server.getPort();
		new UserServiceStub(port, server.getPath()).start();
		logger.info("user service stand-in on http://127.0.0.1:" + port + server.getPath());
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		readParams(exchange.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		readParams(body.toString("ISO-8859-1"), params);
		String method = params.get("method");
		monitor.plus(params.get("app"), method, exchange.getRemoteAddress().getAddress().getHostAddress());

		JSONObject answer = new JSONObject();
		try {
			Object result = invoke(method, params);
			answer.put(Constants.SYSTEM, Constants.RIGHT_FLAG);
			answer.put(Constants.RESULT, result);
		} catch (ParamException e) {
			answer.put(Constants.SYSTEM, Constants.ERROR_FLAG);
			answer.put(Constants.ERROR, e.error);
		} catch (Exception e) {
			answer.put(Constants.SYSTEM, Constants.EXCEPTION_FLAG);
			answer.put(Constants.EXCEPTION, UsersrvUtils.getExceptionDetail(e));
		}
		byte[] bytes = answer.toJSONString().getBytes(Constants.DEFAULT_ENCODING);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=" + Constants.DEFAULT_ENCODING);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** GBK编码的查询串或表单，空值视为未提供 */
	private static void readParams(String encoded, Map<String, String> params) throws IOException {
		for (String pair : StringUtils.split(StringUtils.defaultString(encoded), '&')) {
			String name = URLDecoder.decode(StringUtils.substringBefore(pair, "="), Constants.DEFAULT_ENCODING);
			String value = URLDecoder.decode(StringUtils.substringAfter(pair, "="), Constants.DEFAULT_ENCODING);
			if (value.length() > 0) {
				params.put(name, value);
			}
		}
	}

	private synchronized Object invoke(String method, Map<String, String> p) {
		String name = StringUtils.defaultString(method);
		switch (name) {
		case "getUsersByIds":
			check(UserValidateUtils.validateUserIds(p.get("userIds")));
			JSONArray found = new JSONArray();
			for (Integer id : UsersrvUtils.splitIds(p.get("userIds"))) {
				if (users.containsKey(id)) {
					found.add(UsersrvUtils.user2JSON(users.get(id)));
				}
			}
			return found;
		case "getMultiUserBehaviorByUids":
			check(UserValidateUtils.validateUserIds(p.get("userIds")));
			JSONObject behaviors = new JSONObject();
			for (Integer id : UsersrvUtils.splitIds(p.get("userIds"))) {
				JSONObject behavior = getUserBehavior(id);
				if (behavior != null) {
					behaviors.put(id.toString(), behavior);
				}
			}
			return behaviors;
		case "getUsersByUsernames":
			check(UserValidateUtils.validateUsernames(p.get("usernames")));
			return findUsers("username", p.get("usernames"));
		case "getUsersByNicknames":
			check(UserValidateUtils.validateNicknames(p.get("nicknames")));
			return findUsers("nickname", p.get("nicknames"));
		case "getUsersByEmails":
			check(UserValidateUtils.validateEmails(p.get("emails")));
			return findUsers("email", p.get("emails"));
		case "isUsernameExist":
		case "isNicknameExist":
		case "isEmailExist":
			String column = StringUtils.uncapitalize(StringUtils.substringBetween(name, "is", "Exist"));
			return findUser(column, param(p, column)) != null;
		case "getUserByLoginNameAndPassword":
			return UsersrvUtils.user2JSON(login(p));
		case "checkPassword":
			return login(p) != null;
		case "getUserIdByLoginNameAndPassword":
			User loginUser = login(p);
			return loginUser == null ? 0 : loginUser.getUserId();
		case "addUser":
		case "register":
			User added = new User();
			setFields(added, p, true);
			added.setUserId(++lastUserId);
			if (added.getAreaId() == null) {
				added.setAreaId(0);
			}
			if (added.getRegdate() == null) {
				added.setRegdate(new Date());
			}
			added.setVerifyType(VerifyType.NONE.getVtypeValue());
			users.put(added.getUserId(), added);
			return added.getUserId();
		}

		// 以下方法针对单个userId
		check(UserValidateUtils.validateUserId(p.get("userId")));
		int userId = Integer.parseInt(p.get("userId"));
		User user = users.get(userId);
		switch (name) {
		case "getUserById":
			return UsersrvUtils.user2JSON(user);
		case "getUserLastLoginTime":
			return user == null || user.getLastLoginTime() == null ? null
					: DateFormatUtils.format(user.getLastLoginTime(), Constants.DATE_STYLE);
		case "getUserpicUrls":
			if (user == null) {
				return null;
			}
			String base = StringUtils.defaultIfEmpty(user.getUserpic(), Constants.IMG_URL);
			JSONObject urls = new JSONObject();
			for (String size : new String[] { "small", "middle", "big" }) {
				urls.put(size, base + "_" + size + ".jpg");
			}
			return urls;
		case "getUserBehaviorByUid":
			return getUserBehavior(userId);
		case "updateCustAreaCode":
			custAreaCodes.put(userId, param(p, "areaCode"));
			return true;
		case "updateCalcAreaCode":
			calcAreaCodes.put(userId, param(p, "areaCode"));
			return true;
		case "clearCustAreaCode":
			custAreaCodes.remove(userId);
			return true;
		case "clearUserCache":
			return true;
		case "updateUserLastLoginTime":
			check(UserValidateUtils.validateDatetime("lastLoginTime", param(p, "lastLoginTime")));
			if (user != null) {
				user.setLastLoginTime(UsersrvUtils.parseDate(p.get("lastLoginTime")));
			}
			return user != null;
		case "addUserProfile":
			p.remove("nickname");
			// 继续：资料方法不改账号字段
		case "updateUserProfile":
			p.keySet().removeAll(Arrays.asList("username", "password", "email"));
			// 继续
		case "updateUser":
		case "updatePassword":
			if (user != null) {
				setFields(user, p, false);
			}
			return user != null;
		case "updateUserVerify":
			int vtype = VerifyType.extractByVtypeValue(NumberUtils.toInt(param(p, "vtype"))).getVtypeValue();
			if (user != null) {
				user.setVerifyType(vtype);
			}
			return user != null;
		case "cancelUserVerify":
			if (user != null) {
				user.setVerifyType(VerifyType.NONE.getVtypeValue());
			}
			return user != null;
		case "upgradeUserToLandlord":
		case "cancelUserLandlord":
			if (user != null) {
				user.setLandlord(name.startsWith("upgrade"));
			}
			return user != null;
		case "upgradeVUser":
		case "cancelVUser":
			if (user != null) {
				user.setVUser(name.startsWith("upgrade"));
			}
			return user != null;
		default:
			throw new UnsupportedOperationException("method " + method + " is not served");
		}
	}

	/**
	 * 校验并写入表单中提供的字段，isAdd时username/password/nickname/email必填
	 */
	private void setFields(User user, Map<String, String> p, boolean isAdd) {
		if (isAdd || p.containsKey("username")) {
			check(UserValidateUtils.validateUsername(p.get("username")));
			checkTaken(user, "username", p.get("username"));
		}
		if (isAdd || p.containsKey("password")) {
			check(UserValidateUtils.validatePassword(p.get("password")));
		}
		if (isAdd || p.containsKey("nickname")) {
			check(UserValidateUtils.validateNickname(p.get("nickname")));
			check(UserValidateUtils.validateNicknameHasProhibitWord(p.get("nickname")));
			checkTaken(user, "nickname", p.get("nickname"));
		}
		if (isAdd || p.containsKey("email")) {
			check(UserValidateUtils.validateEmail(p.get("email")));
			checkTaken(user, "email", p.get("email"));
		}
		check(p.containsKey("userpic") ? UserValidateUtils.validateUserpic(p.get("userpic")) : null);
		check(p.containsKey("mobile") ? UserValidateUtils.validateMobile(p.get("mobile")) : null);
		check(p.containsKey("msn") ? UserValidateUtils.validateMSN(p.get("msn")) : null);
		check(p.containsKey("qq") ? UserValidateUtils.validateQQ(p.get("qq")) : null);
		check(p.containsKey("ip") ? UserValidateUtils.validateIP(p.get("ip")) : null);
		check(p.containsKey("areaId") ? UserValidateUtils.validateAreaId(p.get("areaId")) : null);
		check(p.containsKey("birthday") ? UserValidateUtils.validateBirthday(p.get("birthday")) : null);
		check(p.containsKey("regdate") ? UserValidateUtils.validateDatetime("regdate", p.get("regdate")) : null);
		check(p.containsKey("lastLoginTime") ? UserValidateUtils.validateDatetime("lastLoginTime", p.get("lastLoginTime")) : null);

		if (p.containsKey("username")) user.setUsername(p.get("username"));
		if (p.containsKey("password")) {
			user.setPassword("false".equals(p.get("needMD5")) ? p.get("password") : PasswordUtils.md5(p.get("password")));
		}
		if (p.containsKey("nickname")) user.setNickname(p.get("nickname"));
		if (p.containsKey("email")) user.setEmail(p.get("email"));
		if (p.containsKey("sex")) user.setSex(p.get("sex"));
		if (p.containsKey("userpic")) user.setUserpic(p.get("userpic"));
		if (p.containsKey("msn")) user.setMsn(p.get("msn"));
		if (p.containsKey("qq")) user.setQq(p.get("qq"));
		if (p.containsKey("showMSN")) user.setShowMSN(Boolean.valueOf(p.get("showMSN")));
		if (p.containsKey("showQQ")) user.setShowQQ(Boolean.valueOf(p.get("showQQ")));
		if (p.containsKey("mobile")) user.setMobile(p.get("mobile"));
		if (p.containsKey("aboutMyself")) user.setAboutMyself(p.get("aboutMyself"));
		if (p.containsKey("areaId")) user.setAreaId(Integer.valueOf(p.get("areaId")));
		if (p.containsKey("birthday")) user.setBirthday(p.get("birthday"));
		if (p.containsKey("director")) user.setDirector(Boolean.valueOf(p.get("director")));
		if (p.containsKey("regdate")) user.setRegdate(UsersrvUtils.parseDate(p.get("regdate")));
		if (p.containsKey("lastLoginTime")) user.setLastLoginTime(UsersrvUtils.parseDate(p.get("lastLoginTime")));
		if (p.containsKey("ip")) user.setIp(p.get("ip"));
	}

	/** loginName为用户名或邮箱；needMD5不为false时先做摘要 */
	private User login(Map<String, String> p) {
		check(UserValidateUtils.validateLoginName(p.get("loginName")));
		String password = param(p, "password");
		User user = findUser("loginName", p.get("loginName"));
		String digest = "false".equals(p.get("needMD5")) ? password : PasswordUtils.md5(password);
		return user != null && digest.equals(user.getPassword()) ? user : null;
	}

	/** email不区分大小写 */
	private User findUser(String column, String value) {
		for (User user : users.values()) {
			boolean byUsername = column.equals("username") || column.equals("loginName");
			boolean byEmail = column.equals("email") || column.equals("loginName");
			if (byUsername && value.equals(user.getUsername()) || byEmail && value.equalsIgnoreCase(user.getEmail())
					|| column.equals("nickname") && value.equals(user.getNickname())) {
				return user;
			}
		}
		return null;
	}

	private JSONArray findUsers(String column, String values) {
		JSONArray result = new JSONArray();
		for (String value : StringUtils.split(values, ",")) {
			User user = findUser(column, value);
			if (user != null) {
				result.add(UsersrvUtils.user2JSON(user));
			}
		}
		return result;
	}

	private void checkTaken(User user, String column, String value) {
		User owner = findUser(column, value);
		if (owner != null && owner.getUserId() != user.getUserId()) {
			JSONObject error = new JSONObject();
			error.put(column, column + "=" + value + " 已被使用");
			throw new ParamException(error);
		}
	}

	/** 自定义地区优先，其次计算所得 */
	private JSONObject getUserBehavior(int userId) {
		String areaCode = custAreaCodes.containsKey(userId) ? custAreaCodes.get(userId) : calcAreaCodes.get(userId);
		if (areaCode == null) {
			return null;
		}
		JSONObject behavior = new JSONObject();
		behavior.put("areaCode", areaCode);
		return behavior;
	}

	private static String param(Map<String, String> p, String name) {
		String error = UserValidateUtils.validateNull(name, p.get(name));
		if (error != null) {
			JSONObject json = new JSONObject();
			json.put(name, error);
			throw new ParamException(json);
		}
		return p.get(name);
	}

	private static void check(JSONObject error) {
		if (error != null) {
			throw new ParamException(error);
		}
	}
}
