/*
 * Loads Properties from a URL once, in the constructor, and builds memcached clients for named
 * pools. Each named SockIOPool is set up the first time any instance asks for it, and later
 * clients for the same name share that pool.
 */
package com.eltevel.utils.client;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import com.danga.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

/**
 * 客户端基类：读取配置(file:、jar:或http:地址)，按名称建立memcached连接池
 * memcached.<pool>=host:port[,host:port]
 */
public class BaseClient {
	private static final Logger logger = Logger.getLogger(BaseClient.class);

	private Properties props = new Properties();

	public BaseClient(String confURL) {
		try {
			InputStream in = new URL(confURL).openStream();
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.error("load " + confURL + " error", e);
		}
	}

	public String getPropValue(String name) {
		return props.getProperty(name);
	}

	/**
	 * 配置中该池没有服务器时返回null
	 */
	public MemCachedClient getMemCacheClient(String pool) {
		String servers = getPropValue("memcached." + pool);
		if (StringUtils.isBlank(servers)) {
			return null;
		}
		// Locks on the class so that two instances asking for the same pool at once cannot both
		// set its servers and initialize it.
		synchronized (BaseClient.class) {
			SockIOPool sockIOPool = SockIOPool.getInstance(pool);
			if (!sockIOPool.isInitialized()) {
				// Splits on commas and spaces together; "a:11211, b:11211" becomes the two servers
				// "a:11211" and "b:11211".
				sockIOPool.setServers(StringUtils.split(servers, ", "));
				sockIOPool.initialize();
			}
		}
		// Each call returns a new client object, bound by name to the shared pool.
		return new MemCachedClient(pool);
	}

	public MemcachedClientAdapter getMemCacheClientAdapter(String pool) {
		MemCachedClient client = getMemCacheClient(pool);
		return client == null ? null : new MemcachedClientAdapter(client);
	}
}
