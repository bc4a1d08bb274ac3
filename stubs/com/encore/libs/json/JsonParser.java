/*
 * Stand-in for com.encore.libs.json.JsonParser (outside library served by no registry), written for this project:
 * turns a reply body into a bean, or a List of beans, of the given class by handing on to com.alibaba.fastjson.
 */
package com.encore.libs.json;

import com.alibaba.fastjson.JSON;

public class JsonParser {

	private final Class<?> mBeanClass;
	private final boolean mIsList;

	public JsonParser(Class<?> beanClass, boolean isList) {
		mBeanClass = beanClass;
		mIsList = isList;
	}

	/**
	 * @return the bean, or List of beans when isList; null for an empty body
	 * @throws com.alibaba.fastjson.JSONException when the body is not such JSON
	 */
	public Object parse(String body) {
		if (mIsList) {
			return JSON.parseArray(body, mBeanClass);
		}
		return JSON.parseObject(body, mBeanClass);
	}
}
