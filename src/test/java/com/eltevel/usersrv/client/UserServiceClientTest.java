/*
 * Covers lookups by id, username, nickname and email, login and password checks, registration,
 * profile and account updates, and the password rules enforced when adding users. Each call runs
 * through the in-process service and the usersrv memcached pool. Each test makes fresh users with
 * newUser, so tests share the service but not their data. Ids such as 999 and 1000 to 1119, and
 * names such as nobody, are taken as absent. Where a test writes to memcached directly, it shows
 * the client answering from that entry rather than the service.
 */
package com.eltevel.usersrv.client;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

import com.eltevel.usersrv.common.UsersrvUtils;
import com.eltevel.usersrv.model.User;
import com.eltevel.utils.lang.PasswordUtils;

/**
 * 任务1至13：经由UserServiceClient、用户服务替身和memcached
 */
public class UserServiceClientTest extends ClientTestBase {

	@Test
	public void getUserByIdFromServiceAndCache() {
		User user = newUser(null);
		User found = client.getUserById(user.getUserId());
		assertEquals(user.getUsername(), found.getUsername());
		// The stored password is the MD5 of the plain one; a new user gets area id 0 and a
		// registration date.
		assertEquals(PasswordUtils.md5("secret1"), found.getPassword());
		assertEquals(Integer.valueOf(0), found.getAreaId());
		assertNotNull(found.getRegdate());
		assertNull(client.getUserByIdFromDB(999));

		// Overwrites the cached bytes with a changed nickname; getUserById must return it, so the
		// cache is read before the service.
		found.setNickname("缓存中的昵称");
		cache.set("user_bytes_" + user.getUserId(), UsersrvUtils.userToByteArray(found));
		assertEquals("缓存中的昵称", client.getUserById(user.getUserId()).getNickname());
	}

	@Test
	public void getUsersByIdsInBatches() {
		User first = newUser(null);
		User second = newUser(null);
		List<Integer> ids = new ArrayList<Integer>();
		// 120 unknown ids plus the two real ones make 122, with first inserted at index 60 and
		// second at the end; the map keeps only the two found.
		for (int i = 1000; i < 1120; i++) {
			ids.add(i);
		}
		ids.add(second.getUserId());
		ids.add(60, first.getUserId());
		Map<Integer, User> map = client.getUsersByIdsForMap(ids);
		assertEquals(2, map.size());
		assertEquals(first.getUsername(), map.get(first.getUserId()).getUsername());

		// The FromDB list keeps the input order and holds null at the place of the missing id
		// 1000.
		List<User> list = client.getUsersByIdsFromDB(Arrays.asList(second.getUserId(), 1000, first.getUserId()));
		assertEquals(second.getUsername(), list.get(0).getUsername());
		assertNull(list.get(1));
		assertEquals(first.getUsername(), list.get(2).getUsername());
	}

	@Test
	public void lastLoginTime() {
		User user = newUser(null);
		assertNull(client.getUserLastLoginTime(user.getUserId()));
		// Truncated to whole seconds because the service sends the time back as text formatted to
		// seconds, so milliseconds would break equality.
		Date time = DateUtils.truncate(new Date(), java.util.Calendar.SECOND);
		assertTrue(client.updateUserLastLoginTime(user.getUserId(), time));
		assertEquals(time, client.getUserLastLoginTime(user.getUserId()));
		assertFalse(client.updateUserLastLoginTime(999, time));
	}

	@Test
	public void logInByUsernameOrEmail() {
		User user = newUser(null);
		assertEquals(user.getUserId(), client.getUserByLoginNameAndPassword(user.getUsername(), "secret1").getUserId());
		// Email login ignores case: the lower-cased form of the mixed-case email still matches.
		assertEquals(user.getUserId(), client.getUserByLoginNameAndPassword(user.getEmail().toLowerCase(), "secret1").getUserId());
		assertNull(client.getUserByLoginNameAndPassword(user.getUsername(), "secret2"));
		assertEquals(user.getUserId(),
				client.getUserByLoginNameAndPasswordWithoutMD5(user.getUsername(), PasswordUtils.md5("secret1")).getUserId());
		// WithoutMD5 treats the given string as the digest itself, so the plain password fails.
		assertNull(client.getUserByLoginNameAndPasswordWithoutMD5(user.getUsername(), "secret1"));
		assertTrue(client.checkPassword(user.getEmail(), "secret1"));
		assertFalse(client.checkPassword(user.getEmail(), "secret2"));
		assertEquals(user.getUserId(), client.getUserIdByLoginNameAndPassword(user.getUsername(), "secret1"));
		// An unknown login gives 0 here, not null.
		assertEquals(0, client.getUserIdByLoginNameAndPassword("nobody", "secret1"));
		// No recorded query string may contain password=, so the client must send passwords
		// outside the URL.
		for (String query : queries) {
			assertFalse(query, StringUtils.contains(query, "password="));
		}
		try {
			client.getUserByLoginNameAndPassword(" ", "secret1");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void byUsername() {
		User first = newUser(null);
		User second = newUser(null);
		assertEquals(first.getUserId(), client.getUserByUsername(first.getUsername()).getUserId());
		assertNull(client.getUserByUsername("nobody"));
		// The empty name yields no entry, so the map holds exactly the two users.
		Map<String, User> map = client.getUsersByUsernamesForMap(Arrays.asList(first.getUsername(), second.getUsername(), ""));
		assertEquals(2, map.size());
		assertEquals(second.getUserId(), map.get(second.getUsername()).getUserId());

		// A cached username_cached entry holding an id is enough; no user is named cached, yet the
		// result is keyed by the user's real username.
		cache.set("username_cached", first.getUserId());
		assertEquals(first.getUserId(), client.getUsersByUsernamesForMap(Arrays.asList("cached")).get(first.getUsername()).getUserId());
	}

	@Test
	public void byNickname() {
		User first = newUser("中文昵称");
		User second = newUser(null);
		assertEquals(first.getUserId(), client.getUserByNickname("中文昵称").getUserId());
		// Reading the user back shows that the Chinese nickname survives encoding on the way in
		// and out.
		assertEquals("中文昵称", client.getUserById(first.getUserId()).getNickname());
		Map<String, User> map = client.getUsersByNicknamesForMap(Arrays.asList("中文昵称", second.getNickname()));
		assertEquals(second.getUserId(), map.get(second.getNickname()).getUserId());
		assertEquals(2, map.size());

		// Fifteen Chinese characters; the test expects the lookup by this nickname to give null
		// even though the user exists.
		User longNickname = newUser("一二三四五六七八九十一二三四五六");
		assertNull(client.getUserByNickname(longNickname.getNickname()));
		// Like username_ above, a nickname_<nickname> entry maps a name to an id.
		cache.set("nickname_缓存", second.getUserId());
		assertEquals(second.getUserId(), client.getUsersByNicknamesForMap(Arrays.asList("缓存")).get(second.getNickname()).getUserId());
	}

	@Test
	public void byEmail() {
		User first = newUser(null);
		User second = newUser(null);
		// The upper-cased email still finds the user; the map below is keyed by the lower-case
		// email.
		assertEquals(first.getUserId(), client.getUserByEmail(first.getEmail().toUpperCase()).getUserId());
		Map<String, User> map = client.getUsersByEmailsForMap(Arrays.asList(first.getEmail(), second.getEmail()));
		assertEquals(2, map.size());
		assertEquals(second.getUserId(), map.get(second.getEmail().toLowerCase()).getUserId());
		assertNull(client.getUserByEmail("nobody@example.com"));
	}

	@Test
	public void takenOrFree() {
		User user = newUser("已占用");
		assertTrue(client.isUsernameExist(user.getUsername()));
		assertFalse(client.isUsernameExist("free"));
		assertTrue(client.isNicknameExist("已占用"));
		assertFalse(client.isNicknameExist("空闲"));
		assertTrue(client.isEmailExist(user.getEmail()));
		assertFalse(client.isEmailExist("free@example.com"));
		// Both a blank name and a 21-character name must raise IllegalArgumentException.
		for (String bad : new String[] { " ", "abcdefghijklmnopqrstu" }) {
			try {
				client.isUsernameExist(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void createChecksRules() {
		User user = newUser(null);
		User copy = new User();
		copy.setUsername(user.getUsername());
		copy.setPassword("secret1");
		copy.setNickname("another");
		copy.setEmail("another@example.com");
		// assertInvalid expects the message to contain the given text; for a taken username that
		// is username=<name>.
		assertInvalid(copy, "username=" + user.getUsername());
		copy.setUsername("another");
		// Five characters is too short; CommonTest shows RegUtil giving -4 for the same password.
		copy.setPassword("12345");
		assertInvalid(copy, "password");
		copy.setPassword("secret1");
		copy.setBirthday("1999/01/01");
		assertInvalid(copy, "birthday");
		copy.setBirthday("1999-01-01");
		// A client built straight from the resource has had no setApp call, so adding must fail
		// with a message mentioning app.
		UserServiceClient noApp = new UserServiceClient(UserServiceClientTest.class.getResource("/usersrv.properties").toString());
		try {
			noApp.addUser(copy);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("app"));
		}

		// addUserWithoutMD5 stores the password as given, so a login without MD5 using the same
		// plain text matches.
		copy.setPassword("plain-secret");
		int id = client.addUserWithoutMD5(copy);
		assertEquals(id, client.getUserByLoginNameAndPasswordWithoutMD5("another", "plain-secret").getUserId());
		assertEquals("1999-01-01", client.getUserById(id).getBirthday());
	}

	@Test
	public void registerWithRandomUsername() {
		User user = new User();
		user.setPassword("secret1");
		user.setNickname("registered");
		user.setEmail("registered@example.com");
		int id = client.register(user);
		// register fills in a 20-character username when the user has none.
		assertEquals(20, client.getUserById(id).getUsername().length());
		assertEquals(id, client.getUserIdByLoginNameAndPassword("registered@example.com", "secret1"));

		user.setNickname("registered2");
		user.setEmail("registered2@example.com");
		// registerWithoutMD5 gets the digest itself, so a normal login with plain secret2
		// succeeds.
		user.setPassword(PasswordUtils.md5("secret2"));
		int second = client.registerWithoutMD5(user);
		assertEquals(second, client.getUserIdByLoginNameAndPassword("registered2@example.com", "secret2"));
	}

	@Test
	public void profile() {
		User user = newUser(null);
		user.setMobile("13800138000");
		user.setShowQQ(true);
		user.setAboutMyself("关于我");
		// Profile fields such as mobile, showQQ and aboutMyself are added to an existing user.
		assertTrue(client.addUserProfile(user));
		User found = client.getUserById(user.getUserId());
		assertEquals("13800138000", found.getMobile());
		assertEquals(Boolean.TRUE, found.isShowQQ());
		assertEquals("关于我", found.getAboutMyself());

		User change = new User();
		change.setUserId(user.getUserId());
		change.setNickname("改后的昵称");
		change.setAreaId(21);
		// Only fields set on change are written; the mobile from the earlier profile must stay.
		assertTrue(client.updateUserProfile(change));
		found = client.getUserById(user.getUserId());
		assertEquals("改后的昵称", found.getNickname());
		assertEquals(Integer.valueOf(21), found.getAreaId());
		assertEquals("13800138000", found.getMobile());
		// An unknown user makes the update return false rather than throw.
		change.setUserId(999);
		assertFalse(client.updateUserProfile(change));
	}

	@Test
	public void update() {
		User user = newUser(null);
		User other = newUser(null);
		User change = new User();
		change.setUserId(user.getUserId());
		change.setEmail("changed@example.com");
		// updateUser digests the plain new password, so login with the new email and newsecret
		// works.
		change.setPassword("newsecret");
		assertTrue(client.updateUser(change));
		assertEquals(user.getUserId(), client.getUserIdByLoginNameAndPassword("changed@example.com", "newsecret"));

		// Null fields are left unchanged, so only the password changes here and the username still
		// logs in.
		change.setEmail(null);
		change.setPassword(PasswordUtils.md5("third-secret"));
		assertTrue(client.updateUserWithoutMD5(change));
		assertEquals(user.getUserId(), client.getUserIdByLoginNameAndPassword(user.getUsername(), "third-secret"));

		change.setPassword(null);
		// Taking another user's nickname must fail with a message mentioning nickname.
		change.setNickname(other.getNickname());
		try {
			client.updateUser(change);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("nickname"));
		}
	}

	@Test
	public void password() {
		User user = newUser(null);
		// true makes newsecret be digested first; the address argument may be null, as later calls
		// show.
		assertTrue(client.updatePassword(user.getUserId(), "newsecret", true, "127.0.0.1"));
		assertTrue(client.checkPassword(user.getUsername(), "newsecret"));
		// false passes an existing digest through, so the plain digested checks out afterwards.
		assertTrue(client.updatePassword(user.getUserId(), PasswordUtils.md5("digested"), false, null));
		assertTrue(client.checkPassword(user.getUsername(), "digested"));
		assertFalse(client.updatePassword(999, "newsecret", true, null));
		try {
			// short has five characters and fails the password rule before any update.
			client.updatePassword(user.getUserId(), "short", false, null);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	private static void assertInvalid(User user, String message) {
		try {
			client.addUser(user);
			fail(message);
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
