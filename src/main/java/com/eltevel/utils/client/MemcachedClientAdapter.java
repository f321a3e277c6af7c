/*
 * A thin wrapper that exposes only get, multi-get and delete, each delegating directly to the
 * wrapped MemCachedClient.
 */
package com.eltevel.utils.client;

import java.util.Map;

import com.danga.MemCached.MemCachedClient;

/**
 * memcached客户端的包装
 */
public class MemcachedClientAdapter {
	private MemCachedClient client;

	public MemcachedClientAdapter(MemCachedClient client) {
		this.client = client;
	}

	public Object get(String key) {
		return client.get(key);
	}

	public Map<String, Object> getMulti(String[] keys) {
		return client.getMulti(keys);
	}

	public boolean delete(String key) {
		return client.delete(key);
	}
}
