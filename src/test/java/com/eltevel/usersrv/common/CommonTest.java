/*
 * Unit-tests the common helpers without a server. It covers call counting in Monitor, format and
 * length checks in RegUtil and UserValidateUtils, parsing and cache keys in UsersrvUtils, JSON and
 * byte-array conversion of User, and the fallbacks of the App and VerifyType lookups. Each
 * UserValidateUtils method tested returns null when the value passes and otherwise a JSONObject
 * keyed by the field, which is what most assertions check. sampleUser supplies the same user with
 * id 7 to both round-trip tests.
 */
package com.eltevel.usersrv.common;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.junit.Test;

import com.eltevel.usersrv.model.App;
import com.eltevel.usersrv.model.User;
import com.eltevel.usersrv.model.UserSimpleInfo;
import com.eltevel.usersrv.model.VerifyType;

public class CommonTest {

	@Test
	public void monitorCountsCallsHighestFirst() {
		Monitor monitor = new Monitor();
		monitor.plus("ums", "getUserById", "127.0.0.1");
		monitor.plus("other", "addUser", "127.0.0.1");
		monitor.plus("ums", "getUserById", "127.0.0.1");
		String detail = monitor.detail();
		// The repeated app, address and method pair counts 2; detail lists the higher count first,
		// each line holding the padded count and then [app_ip_method].
		assertTrue(detail, detail.startsWith("\n2   [ums_127.0.0.1_getUserById]\n1   [other_127.0.0.1_addUser]"));
	}

	@Test
	public void regUtilFormatsAndPasswordCodes() {
		assertTrue(RegUtil.checkNickname("张三_a-1"));
		assertFalse(RegUtil.checkNickname("a b"));
		assertTrue(RegUtil.checkEmailFormat("a.b@mail-x.example.com"));
		assertFalse(RegUtil.checkEmailFormat(" "));
		assertFalse(RegUtil.checkEmailFormat("a@b"));
		assertTrue(RegUtil.checkMobileFormat("13800138000"));
		assertFalse(RegUtil.checkMobileFormat("2380013800"));
		// The codes are strings: 0 for null, -4 for the five-character one, -2 for the one with
		// Chinese characters, and 1 for secret1.
		assertEquals("0", RegUtil.validatePassword(null));
		assertEquals("-4", RegUtil.validatePassword("12345"));
		assertEquals("-2", RegUtil.validatePassword("密码abcdef"));
		assertEquals("1", RegUtil.validatePassword("secret1"));
	}

	@Test
	public void userIdRules() {
		assertTrue(UserValidateUtils.validateUserId(null).containsKey("userId"));
		assertTrue(UserValidateUtils.validateUserId("-1").containsKey("userId"));
		assertTrue(UserValidateUtils.validateUserId("").containsKey("userId"));
		// 3000000000 is above the int range, so it fails just as null, empty and negative ids do.
		assertTrue(UserValidateUtils.validateUserId("3000000000").containsKey("userId"));
		assertNull(UserValidateUtils.validateUserId("12"));
		assertNull(UserValidateUtils.validateUserIds("1,2"));
		// An empty item between commas fails the whole list, and so does one id out of range.
		assertTrue(UserValidateUtils.validateUserIds("1,,2").containsKey("userIds"));
		assertTrue(UserValidateUtils.validateUserIds("1,3000000000").containsKey("userIds"));
	}

	@Test
	public void nullAndGbkLengthRules() {
		assertTrue(UserValidateUtils.validateNickname("").containsKey("nickname"));
		// Fifty Chinese characters pass and 51 fail; in GBK each takes two bytes.
		assertNull(UserValidateUtils.validateNickname(StringUtils.repeat("张", 50)));
		assertTrue(UserValidateUtils.validateNickname(StringUtils.repeat("张", 51)).containsKey("nickname"));
		assertTrue(UserValidateUtils.validatePassword("12345").containsKey("password"));
		// Passwords of 5 and of 33 characters both fail.
		assertTrue(UserValidateUtils.validatePassword(StringUtils.repeat("a", 33)).containsKey("password"));
		assertTrue(UserValidateUtils.validateMobile("138001380001").containsKey("mobile"));
		assertTrue(UserValidateUtils.validateUsernames(" ").containsKey("usernames"));
		assertTrue(UserValidateUtils.validateNicknameHasProhibitWord("大管理员").containsKey("nickname"));
	}

	@Test
	public void usernameDateAndNumberRules() {
		assertNull(UserValidateUtils.validateUsername("ab_c-1"));
		// Letters, digits, _ and - pass, but a leading _, a single character and Chinese
		// characters each fail.
		assertTrue(UserValidateUtils.validateUsername("_abc").containsKey("username"));
		assertTrue(UserValidateUtils.validateUsername("a").containsKey("username"));
		assertTrue(UserValidateUtils.validateUsername("张三").containsKey("username"));
		assertNull(UserValidateUtils.validateBirthday("2000-01-31"));
		assertTrue(UserValidateUtils.validateBirthday("2000/01/31").containsKey("birthday"));
		// A bare date fails validateDatetime, and the error is keyed by the name passed in, here
		// regdate.
		assertTrue(UserValidateUtils.validateDatetime("regdate", "2000-01-31").containsKey("regdate"));
		assertTrue(UserValidateUtils.validateAreaId("-1").containsKey("areaId"));
		assertTrue(UserValidateUtils.validateMemberExpiry("soon").containsKey("expire"));
	}

	@Test
	public void splitParseAndKeys() {
		// splitIds drops a and 0 and keeps the order of the rest; a blank string gives an empty
		// list.
		assertEquals(Arrays.asList(1, 3), UsersrvUtils.splitIds("1,a,0,3"));
		assertTrue(UsersrvUtils.splitIds(" ").isEmpty());
		// parseDate needs both date and time, so a bare date gives null.
		assertNull(UsersrvUtils.parseDate("2000-01-31"));
		// 949320000000 ms is 2000-01-31 12:00 UTC; adding the zone offset taken at the epoch
		// shifts it to the same wall time in the local zone, in which parseDate reads it.
		assertEquals(949320000000L + new Date(0).getTimezoneOffset() * 60000L,
				UsersrvUtils.parseDate("2000-01-31 12:00:00").getTime());
		assertArrayEquals(new String[] { "user_1", "user_2" }, UsersrvUtils.getMemKeys("user_", "1,2"));
		// An empty string parses to null, but malformed JSON raises IllegalArgumentException.
		assertNull(UsersrvUtils.parse2JSONObject(""));
		assertEquals(2, UsersrvUtils.parse2JSONArray("[1,2]").size());
		try {
			UsersrvUtils.parse2JSONObject("{\"a\":");
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertTrue(UsersrvUtils.getExceptionDetail(new IllegalStateException("boom")).contains("boom"));
	}

	@Test
	public void userJsonRoundTrip() {
		User user = sampleUser();
		JSONObject json = UsersrvUtils.parse2JSONObject(UsersrvUtils.users2JSON(Arrays.asList(user)).get(0).toString());
		// json-simple reads whole numbers back as Long, hence 7L and 1L; the date is text to the
		// second, and the landlord flag is written as isLandlord.
		assertEquals(7L, json.get("userId"));
		assertEquals("张三", json.get("nickname"));
		assertEquals(Boolean.TRUE, json.get("showQQ"));
		assertEquals("2000-01-31 12:00:00", json.get("regdate"));
		assertEquals(Boolean.TRUE, json.get("isLandlord"));
		assertEquals(1L, json.get("verifyType"));

		UserSimpleInfo info = new UserSimpleInfo();
		info.setUserId(7);
		info.setNickname("张三");
		info.setDirector(false);
		JSONObject simple = UsersrvUtils.parse2JSONObject(UsersrvUtils.userSimpleInfos2JSON(Arrays.asList(info)).get(0).toString());
		assertEquals(7L, simple.get("userId"));
		assertEquals("张三", simple.get("nickname"));
		assertEquals(Boolean.FALSE, simple.get("director"));
	}

	@Test
	public void userBytesRoundTrip() {
		// Serialises sampleUser to bytes and reads them back; email was never set and comes back
		// null, and null input gives null.
		User user = UsersrvUtils.mergeUserFromCache(UsersrvUtils.userToByteArray(sampleUser()));
		assertEquals(7, user.getUserId());
		assertEquals("张三", user.getNickname());
		assertEquals(Boolean.TRUE, user.isShowQQ());
		assertEquals(Integer.valueOf(12), user.getAreaId());
		assertEquals(UsersrvUtils.parseDate("2000-01-31 12:00:00"), user.getRegdate());
		assertNull(user.getEmail());
		assertNull(UsersrvUtils.mergeUserFromCache(null));
	}

	@Test
	public void enumsFallBack() {
		// Name lookup matches UMS to ums and falls back to other; an unknown vtype value falls
		// back to NONE.
		assertEquals(App.ums, App.extractByName("UMS"));
		assertEquals(App.other, App.extractByName("unknown"));
		assertEquals(VerifyType.ORG, VerifyType.extractByVtypeValue(2));
		assertEquals(VerifyType.NONE, VerifyType.extractByVtypeValue(9));
	}

	/**
	 * Most fields, email among them, are left null, so the round trips also show how unset fields
	 * come back.
	 */
	private static User sampleUser() {
		User user = new User();
		user.setUserId(7);
		user.setUsername("zhangsan");
		user.setNickname("张三");
		user.setShowQQ(true);
		user.setAreaId(12);
		user.setRegdate(UsersrvUtils.parseDate("2000-01-31 12:00:00"));
		user.setLandlord(true);
		user.setVerifyType(1);
		return user;
	}
}
