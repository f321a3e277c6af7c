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
		String suffix = Long.toString(System.currentTimeMillis() % 100000);

		User zhang = new User();
		zhang.setUsername("zhangsan" + suffix);
		zhang.setPassword("secret123");
		zhang.setNickname("张三" + suffix);
		zhang.setEmail("zhangsan" + suffix + "@example.com");
		int zhangId = client.addUser(zhang);

		User li = new User();
		li.setUsername("lisi" + suffix);
		li.setPassword("secret456");
		li.setNickname("lisi" + suffix);
		li.setEmail("LiSi" + suffix + "@example.com");
		int liId = client.addUser(li);

		print("by id", client.getUserById(zhangId));
		print("by id", client.getUserById(liId));
		print("by username", client.getUserByUsername(zhang.getUsername()));
		print("by nickname", client.getUserByNickname(zhang.getNickname()));
		print("by email", client.getUserByEmail(li.getEmail()));
		print("login", client.getUserByLoginNameAndPassword(li.getUsername(), "secret456"));
		System.exit(0);
	}

	private static void print(String how, User user) {
		System.out.println(how + ": " + (user == null ? null
				: user.getUserId() + " " + user.getUsername() + " " + user.getNickname() + " " + user.getEmail()));
	}
}
