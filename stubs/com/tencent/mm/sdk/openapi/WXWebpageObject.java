/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXWebpageObject (the WeChat SDK), written for this project: the web page
 * a share request points at.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

	public String webpageUrl;
}
