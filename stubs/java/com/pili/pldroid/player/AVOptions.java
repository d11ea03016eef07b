/* Stand-in for the Qiniu PLDroidPlayer SDK's AVOptions: it only keeps the options it is given. */
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {
	private final Map<String, Integer> options = new HashMap<String, Integer>();

	public void setInteger(String key, int value) {
		options.put(key, value);
	}
}
