/*
 * Creates two users through a UserServiceClient configured from the classpath file
 * usersrv.properties. It then reads each user back by id, username, nickname, email, and login
 * name plus password, and prints every result. The user ids come from addUser, so the lookups only
 * work after both add calls have succeeded.
 */
package com.eltevel.usersrv.example;

import com.eltevel.usersrv.client.UserServiceClient;
import com.eltevel.usersrv.model.User;

/**
 * 示例：memcached和用户服务启动后，添加两个用户并读回
 */
public class UserServiceExample {

	public static void main(String[] args) {
		UserServiceClient client = new UserServiceClient(
				UserServiceExample.class.getResource("/usersrv.properties").toString());
		client.setApp("example");
		// A millisecond clock modulo 100000 keeps the usernames distinct between runs; for
		// example, 1700000012345 % 100000 gives "12345" and the username "zhangsan12345".
		String suffix = Long.toString(System.currentTimeMillis() % 100000);

		User zhang = add(client, "zhangsan" + suffix, "张三" + suffix, "zhangsan" + suffix + "@example.com", "secret123");
		User li = add(client, "lisi" + suffix, "lisi" + suffix, "LiSi" + suffix + "@example.com", "secret456");

		print("by id", client.getUserById(zhang.getUserId()));
		print("by id", client.getUserById(li.getUserId()));
		print("by username", client.getUserByUsername(zhang.getUsername()));
		print("by nickname", client.getUserByNickname(zhang.getNickname()));
		print("by email", client.getUserByEmail(li.getEmail()));
		print("login", client.getUserByLoginNameAndPassword(li.getUsername(), "secret456"));
		// Ends the JVM explicitly, whatever non-daemon threads are still alive.
		System.exit(0);
	}

	private static User add(UserServiceClient client, String username, String nickname, String email, String password) {
		User user = new User();
		user.setUsername(username);
		user.setNickname(nickname);
		user.setEmail(email);
		user.setPassword(password);
		// Stores the id returned by the service on the local object, because the later id lookups
		// read it from there.
		user.setUserId(client.addUser(user));
		return user;
	}

	private static void print(String how, User user) {
		// A lookup that found nothing prints "how: null" instead of failing on a null user.
		System.out.println(how + ": " + (user == null ? null
				: user.getUserId() + " " + user.getUsername() + " " + user.getNickname() + " " + user.getEmail()));
	}
}
