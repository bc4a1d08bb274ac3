/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory (the WeChat SDK), written for this project: makes an IWXAPI
 * for a device without WeChat: registering fails, isWXAppInstalled() is false and sendReq() sends nothing and
 * answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				return false;
			}
		};
	}
}
