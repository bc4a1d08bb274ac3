/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXMediaMessage (the WeChat SDK), written for this project: the message
 * of a share request (a web page, its title, description and thumbnail).
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
