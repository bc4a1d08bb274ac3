/*
 * Shares a fixed web page link to WeChat, either to a chat or to the timeline, with the caller's
 * text as the title and an optional thumbnail. A toast tells the user when WeChat is missing or
 * when the request was handed over.
 */
package com.fennelin.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

public class WeixinUtil {  
	public static final String APP_ID = "YOUR_WEIXIN_APP_ID";  
  
    
    
    /**
     * 分享文本信息/url信息给微信好友
     * @param text 文本内容
     * @param description 信息描述
     * @param thumbBitmap 缩略图
     * @param isTimelineCb 是否分享到朋友圈
     */    
    public static void shareText(Context context, String text, String description, Bitmap thumbBitmap, boolean isTimelineCb){
    	// A new API object is created and registered with APP_ID on every call before it is used.
    	IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID);
    	api.registerApp(APP_ID);
    	if (!api.isWXAppInstalled()){
    		//没安装微信
    		Toast.makeText(context, "未找到您的微信", Toast.LENGTH_SHORT).show();
    	}else{
	    	WXWebpageObject localWXWebpageObject = new WXWebpageObject();  
	    	localWXWebpageObject.webpageUrl = "http://web.example/fanqie.html?wver=t";   
	  
	    	WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);  
	    	// The title joins text and description on two lines; description is also sent on its
	    	// own.
	    	localWXMediaMessage.title = text + "\n" + description;  
	    	localWXMediaMessage.description = description;
	    	if(thumbBitmap != null){
	    	// The thumbnail is scaled to 50×50 pixels before it is converted to bytes.
	    	Bitmap thumbBmp = Bitmap.createScaledBitmap(
	    			thumbBitmap, 50, 50, true); 
	    		localWXMediaMessage.thumbData = Util.bmpToByteArray(thumbBmp, true); 
	    	}
	    
		    SendMessageToWX.Req req = new SendMessageToWX.Req();  
		    req.message = localWXMediaMessage;  
		    // The current time in milliseconds serves as the transaction id.
		    req.transaction = String.valueOf(System.currentTimeMillis());  
	    	// 1: 朋友圈, 0: 好友会话
	    	req.scene = isTimelineCb ? 1 : 0;  
	    	boolean sendFlag = api.sendReq(req);
	    	// No toast is shown when sendReq returns false.
	    	if(sendFlag){
	    		Toast.makeText(context, "打开微信分享中...", Toast.LENGTH_LONG).show();
	    	}
	    	
    	}
    	
    }
}
