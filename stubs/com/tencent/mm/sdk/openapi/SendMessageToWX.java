/*
 * Stand-in for com.tencent.mm.sdk.openapi.SendMessageToWX (the WeChat SDK), written for this project: holds Req,
 * the share request handed to IWXAPI.sendReq (scene 0 = a chat, 1 = Moments).
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
