/*
 * Builds an Alipay payment string from a caller-supplied order string and signature, then submits
 * it through the SDK's PayTask on a new thread; the result is only logged, not returned. onCreate
 * must run first so mActivity is set for PayTask. getDeviceModel reports device identity fields.
 */
package com.zaldenex.alipay.alipayclientpluginandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AlipayPlugin {

	public static Context mContext; 
	private Activity mActivity;
	
	public void onCreate(Activity activity) {
		mContext = activity;
		mActivity = activity;
		Log.d("SamLee", "OnCreate======================");
	}
	
	public void payOrder(String order, String sign) {
		
		Log.d("SamLee", "Pay_Begin======================");
		String str_content_sign_encode = sign;
        try {
        	// If encoding fails, the raw signature is used unchanged.
        	str_content_sign_encode = URLEncoder.encode(str_content_sign_encode,"UTF-8");
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        //按照支付宝要求的格式拼装最终字符串
        final String payInfo = order + "&sign=\"" + str_content_sign_encode + "\"&" + getSignType();
    	Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(mActivity);
				//调用pay接口，获取支付结果
				String result = alipay.pay(payInfo,true);
				
				Log.d("SamLee", "Pay result: " + result);
			}
		};

		// PayTask runs off the calling thread, so payOrder returns before the payment result is
		// known.
		Thread payThread = new Thread(payRunnable);
		payThread.start();
		Log.d("SamLee", "Pay_End========================");
	}
	
	public String getDeviceModel() {
		// Four Build fields joined by commas, in the order model, build ID, device, product.
		final String DEVICE_MODEL = Build.MODEL + "," + Build.ID +  "," + Build.DEVICE +  "," +Build.PRODUCT;
		Log.d("SamLee", "DEVICE_MODEL: " + DEVICE_MODEL + "======================");
		
		return DEVICE_MODEL;
	}
	
	private static String getSignType() {
        return "sign_type=\"" + "RSA" + "\"";
	}
}
