/*
 * Stand-in for the old com.danga.MemCached.MemCachedClient, which no registry serves.
 * It hands every call on to com.whalin.MemCached.MemCachedClient, its served successor.
 */
package com.danga.MemCached;

public class MemCachedClient extends com.whalin.MemCached.MemCachedClient {

	public MemCachedClient(String poolName) {
		super(poolName);
	}
}
