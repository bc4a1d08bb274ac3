/*
 * Stand-in for com.encore.libs.json.JacksonUtils (outside library served by no registry), written for this
 * project: writes an object as a JSON String, handing on to com.alibaba.fastjson.
 */
package com.encore.libs.json;

import com.alibaba.fastjson.JSON;

public class JacksonUtils {

	private static final JacksonUtils sInstance = new JacksonUtils();

	public static JacksonUtils shareJacksonUtils() {
		return sInstance;
	}

	public String parseObj2Json(Object obj) {
		return JSON.toJSONString(obj);
	}
}
