/*
 * Keeps per-window call counts keyed by application, caller IP and method, and as a background
 * thread logs a ranking of those counts. Any thread calls plus() to feed the shared concurrent
 * map; run() sleeps one window, logs detail(), then clears the map, so each report covers only
 * that window.
 */
package com.eltevel.usersrv.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Monitor extends Thread {
	private static final Log logger = LogFactory.getLog(Monitor.class);
	
	/**
	 * Window length in seconds; run() sleeps 1000 * 180 = 180000 ms, three minutes, between
	 * reports.
	 */
	private int seconds = 180;
	
	private ConcurrentHashMap<String, Integer> visitorRecord = new ConcurrentHashMap<String, Integer>();
	
	public void plus(String appName, String methodName, String ip) {
		try {
			// A caller hitting two methods yields two entries, e.g. app_ip_methodA and
			// app_ip_methodB.
			String key = appName + "_" + ip + "_" + methodName;
			visitorRecord.put(key, visitorRecord.get(key) == null ? 1 : visitorRecord.get(key) + 1);
		} catch (Exception e) {
			logger.error("Monitor.run error", e);
		}
	}
	@Override
	public void run() {
		while(true){
			try {
				sleep(1000 * seconds);

				logger.error("上个" + seconds + "秒内访问统计\n");
				logger.error(detail());
				logger.error("-----------------------------------------------------");
				visitorRecord.clear();
			} catch (Exception e) {
			}
		}
	}

	public String detail() {
		try {
			StringBuilder result = new StringBuilder();
			result.append("\n");
			// Maps each count to all visitor keys that share it, so equal counts print on one
			// line; keys holds each distinct count once and is sorted and reversed to list the
			// busiest first.
			MultiValueMap multiValueMap = new MultiValueMap();
			Set<Map.Entry<String, Integer>> entrySet = visitorRecord.entrySet();
			List<Integer> keys = new ArrayList<Integer>();
			for (Map.Entry<String, Integer> entry : entrySet) {
				String vistor = entry.getKey();
				Integer count =entry.getValue();
				multiValueMap.put(count, vistor);
				if (!keys.contains(count)){
					keys.add(count);
				}
			}
			Collections.sort(keys);
			Collections.reverse(keys);
			int tmp = 0;
			for (Integer key : keys){
				result.append(key).append("   ").append(multiValueMap.get(key)).append("\n");
				// tmp is tested before its increment, so the loop breaks after the 52nd line (tmp
				// 51 > 50).
				if (tmp++ > 50)
					break;
			}
			return result.toString();
		} catch (Exception e) {
			logger.error("Monitor.detail error ", e);
		}
		return "";
	}
	
}
