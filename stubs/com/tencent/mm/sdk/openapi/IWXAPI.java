/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPI (the WeChat SDK), written for this project: the WeChat API as the
 * app calls it. The only implementation (WXAPIFactory) answers that WeChat is not installed and sends nothing.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(SendMessageToWX.Req req);
}
