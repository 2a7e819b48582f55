// Stand-in for the danga memcached client: hands on to com.whalin.MemCached (the same client, renamed).
package com.danga.MemCached;

import com.whalin.MemCached.SockIOPool;

public class MemCachedClient {
	private final com.whalin.MemCached.MemCachedClient client;

	/** @param servers 逗号分隔的 host:port 列表 */
	public MemCachedClient(String servers) {
		String poolName = "pool-" + servers;
		SockIOPool pool = SockIOPool.getInstance(poolName);
		if (!pool.isInitialized()) {
			pool.setServers(servers.split("\\s*,\\s*"));
			pool.initialize();
		}
		client = new com.whalin.MemCached.MemCachedClient(poolName);
	}

	public boolean set(String key, Object value) {
		return client.set(key, value);
	}

	public Object get(String key) {
		return client.get(key);
	}
}
