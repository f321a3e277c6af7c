/*
 * Starts one in-process UserServiceStub per test class on a free local port. It points a
 * UserServiceClient at that server through a rewritten copy of the usersrv.properties resource,
 * and empties the memcached pool named usersrv before any test runs. The anonymous handler records
 * each raw query string in queries and then passes the exchange on, so subclasses can check what
 * the client put in URLs. newUser adds users through the client and numbers them from a shared
 * counter, so usernames, nicknames and emails differ within one run.
 */
package com.eltevel.usersrv.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.danga.MemCached.MemCachedClient;
import com.eltevel.usersrv.model.User;
import com.eltevel.usersrv.stub.UserServiceStub;
import com.sun.net.httpserver.HttpExchange;

/**
 * 启动进程内的用户服务替身，用指向它的配置副本创建客户端，并清空memcached
 */
public abstract class ClientTestBase {
	protected static UserServiceStub stub;
	protected static UserServiceClient client;
	protected static MemCachedClient cache;
	/** 替身收到的查询串 */
	protected static final List<String> queries = new Vector<String>();
	/**
	 * Static in the abstract base, so all subclasses in one JVM share it and the numbers keep
	 * rising across test classes.
	 */
	private static int count;

	@BeforeClass
	public static void startService() throws IOException {
		int port = freePort();
		stub = new UserServiceStub(port, "/usersrv/") {
			public void handle(HttpExchange exchange) throws IOException {
				queries.add(exchange.getRequestURI().getRawQuery());
				super.handle(exchange);
			}
		};
		stub.start();
		client = new UserServiceClient(settings(port, true));
		client.setApp("test");
		cache = new MemCachedClient("usersrv");
		// Clears entries left by earlier runs, so cached values can't answer in place of the
		// service.
		cache.flushAll();
	}

	@AfterClass
	public static void stopService() {
		stub.stop();
	}

	/**
	 * Binds port 0 to get a port from the OS and closes it again; the port is only likely, not
	 * certain, to still be free when the caller binds it.
	 */
	protected static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** 发布的配置，server指向本机端口；withUsersrvPool为false时去掉usersrv池 */
	protected static String settings(int port, boolean withUsersrvPool) throws IOException {
		Properties settings = new Properties();
		// Starts from the packaged settings, so everything except the server address and
		// optionally the usersrv pool stays as published.
		settings.load(ClientTestBase.class.getResourceAsStream("/usersrv.properties"));
		settings.setProperty("server", "http://127.0.0.1:" + port + "/usersrv/");
		if (!withUsersrvPool) {
			// UserServiceClientFlagsTest.safeCheck builds a client from settings without this pool
			// and expects safeCheck to return false.
			settings.remove("memcached.usersrv");
		}
		File file = File.createTempFile("usersrv", ".properties");
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		settings.store(out, null);
		out.close();
		// A file: URI, the same kind of location the client gets from the resource URL in
		// UserServiceClientTest.createChecksRules.
		return file.toURI().toString();
	}

	/** 新用户：用户名、昵称、邮箱各不相同，密码secret1 */
	protected static User newUser(String nickname) {
		User user = new User();
		// Pre-increment, so the first user made in a run is user1.
		user.setUsername("user" + ++count);
		user.setPassword("secret1");
		user.setNickname(nickname == null ? "nick" + count : nickname);
		// The mixed-case email lets tests check that email lookups ignore case.
		user.setEmail("Mail" + count + "@Example.com");
		user.setUserId(client.addUser(user));
		return user;
	}
}
