/*
 * Exercises avatar URLs, verification, area codes, landlord and V-user flags, cache clearing, the
 * health check, and the client's behaviour while the service is down and after it returns. Each
 * test runs against the in-process service from ClientTestBase and the shared memcached pool.
 * Several tests write raw entries under keys such as user_bytes_<id> or user_areacode_<id>. This
 * shows either that the client reads memcached before the service or that a change removes the
 * entry. degradeAndRecover starts its own service and client, so stopping that service leaves the
 * shared one running.
 */
package com.eltevel.usersrv.client;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.eltevel.usersrv.common.Constants;
import com.eltevel.usersrv.common.UsersrvUtils;
import com.eltevel.usersrv.model.User;
import com.eltevel.usersrv.model.UserBehavior;
import com.eltevel.usersrv.model.VerifyType;
import com.eltevel.usersrv.stub.UserServiceStub;

/**
 * 任务14至20：头像、认证、地区编码、地主与V用户、缓存、safeCheck、降级与恢复
 */
public class UserServiceClientFlagsTest extends ClientTestBase {

	@Test
	public void userpicUrls() {
		User plain = newUser(null);
		// With no userpic, the service builds each URL from Constants.IMG_URL plus the size
		// suffix, here _small.jpg.
		assertEquals(Constants.IMG_URL + "_small.jpg", client.getUserpicUrls(plain.getUserId()).get("small"));
		User withPic = new User();
		withPic.setUserId(plain.getUserId());
		withPic.setUserpic("http://img.example/u1");
		client.updateUser(withPic);
		assertEquals("http://img.example/u1_big.jpg", client.getUserpicUrls(plain.getUserId()).get("big"));
		// Id 999 is taken as absent, so the service returns no user and the client gives null
		// instead of a map.
		assertNull(client.getUserpicUrls(999));

		// A JSON entry under user_pics_<id> takes priority over the service, as the next assertion
		// shows with cached.jpg.
		cache.set("user_pics_" + plain.getUserId(), "{\"small\":\"cached.jpg\"}");
		assertEquals("cached.jpg", client.getUserpicUrls(plain.getUserId()).get("small"));
	}

	@Test
	public void verification() {
		User user = newUser(null);
		assertTrue(client.updateUserVerify(user.getUserId(), VerifyType.PERSON));
		// PERSON comes back as verifyType 1, and cancelling resets it to 0.
		assertEquals(Integer.valueOf(1), client.getUserById(user.getUserId()).getVerifyType());
		assertTrue(client.cancelUserVerify(user.getUserId()));
		assertEquals(Integer.valueOf(0), client.getUserById(user.getUserId()).getVerifyType());
		assertFalse(client.updateUserVerify(999, VerifyType.ORG));
	}

	@Test
	public void areaCodes() {
		User first = newUser(null);
		User second = newUser(null);
		// No area code has been set yet, so the user has no behavior record and the result is
		// null.
		assertNull(client.getUserBehaviorByUid(first.getUserId()));
		assertTrue(client.updateCalcAreaCode(first.getUserId(), "0571"));
		assertTrue(client.updateCustAreaCode(first.getUserId(), "010"));
		assertEquals("010", client.getUserBehaviorByUid(first.getUserId()).getAreaCode());
		// Clearing the custom code falls back to the calculated one, 0571.
		assertTrue(client.clearCustAreaCode(first.getUserId()));
		assertEquals("0571", client.getUserBehaviorByUid(first.getUserId()).getAreaCode());

		// second has no code on the service, so the cached 021 is its only source; 999 has none,
		// which leaves two entries in the map.
		cache.set("user_areacode_" + second.getUserId(), "021");
		Map<Integer, UserBehavior> map = client.getMultiUserBehaviorByUids(Arrays.asList(first.getUserId(), second.getUserId(), 999));
		assertEquals(2, map.size());
		assertEquals("0571", map.get(first.getUserId()).getAreaCode());
		assertEquals("021", map.get(second.getUserId()).getAreaCode());
		try {
			// A blank area code and a userId of 0 must each raise IllegalArgumentException.
			client.updateCustAreaCode(first.getUserId(), " ");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			client.clearCustAreaCode(0);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void landlordAndVUser() {
		User user = newUser(null);
		int id = user.getUserId();
		assertFalse(client.isUserLandlord(id));
		// Caching the user before each flag change lets the test check that the change removes
		// user_bytes_<id>.
		cacheUser(user);
		client.upgradeUserToLandlord(id);
		assertTrue(client.isUserLandlord(id));
		assertNull(cache.get("user_bytes_" + id));
		cacheUser(user);
		client.cancelUserLandlord(id);
		assertFalse(client.isUserLandlord(id));
		assertNull(cache.get("user_bytes_" + id));

		cacheUser(user);
		client.upgradeVUser(id);
		assertTrue(client.isVUser(id));
		assertNull(cache.get("user_bytes_" + id));
		client.cancelVUser(id);
		assertFalse(client.isVUser(id));
	}

	@Test
	public void clearUserCache() {
		User user = newUser(null);
		cacheUser(user);
		client.clearUserCache(user.getUserId());
		assertNull(cache.get("user_bytes_" + user.getUserId()));
	}

	@Test
	public void safeCheck() throws Exception {
		assertTrue(client.safeCheck());
		// A client whose settings drop the usersrv pool and point at an unbound port must report
		// false.
		assertFalse(new UserServiceClient(settings(freePort(), false)).safeCheck());
	}

	@Test
	public void degradeAndRecover() throws Exception {
		int port = freePort();
		UserServiceStub service = new UserServiceStub(port, "/usersrv/");
		service.start();
		UserServiceClient degrading = new UserServiceClient(settings(port, true));
		degrading.setApp("test");
		User user = new User();
		user.setUsername("degrade");
		user.setPassword("secret1");
		user.setNickname("degrade");
		user.setEmail("degrade@example.com");
		int id = degrading.addUser(user);

		Thread.sleep(1000); // 检查任务在客户端创建1秒后开始，每500毫秒一次
		service.stop();
		// While the service is down, 40 reads in a row must each give null rather than throw.
		for (int i = 0; i < 40; i++) {
			assertNull(degrading.getUserById(id));
		}
		// 700 ms covers more than one 500 ms check interval before the service comes back.
		Thread.sleep(700);
		service.start();
		// Right after the restart the client still gives null; the loop then polls every 250 ms
		// for up to 40 tries, 10 s in all, until a check lets requests through again.
		assertNull(degrading.getUserById(id));
		User found = null;
		for (int i = 0; i < 40 && found == null; i++) {
			Thread.sleep(250);
			found = degrading.getUserById(id);
		}
		// Stops the service before asserting, so the port is released even when found is still
		// null.
		service.stop();
		assertEquals("degrade", found.getUsername());
	}

	private static void cacheUser(User user) {
		cache.set("user_bytes_" + user.getUserId(), UsersrvUtils.userToByteArray(user));
	}
}
