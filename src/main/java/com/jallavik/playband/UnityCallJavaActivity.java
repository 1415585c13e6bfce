/*
 * Unity's launch activity for the band SDK: it runs the Unity player and exposes methods the Unity
 * side calls by name. Creation builds three helpers bound to this activity, a CavySDKMainActivity,
 * an Alipay plugin and a desktop Launcher, and later calls are forwarded to them. Only the SDK
 * helper receives the resume, pause, destroy and activity-result lifecycle calls. Most device
 * methods come in pairs: the form without deviceNo targets device 0, and deviceMac arguments are
 * not passed on, so a device is picked by number alone.
 */
package com.jallavik.playband;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jallavik.vrdesktop.Launcher;
import com.zaldenex.alipay.alipayclientpluginandroid.AlipayPlugin;
import com.unity3d.player.UnityPlayerActivity;

public class UnityCallJavaActivity extends UnityPlayerActivity {

	private CavySDKMainActivity mSDK;
    private AlipayPlugin mAlipayPlugin;
    private Launcher mVrDesktopLauncher;

    /**
     * Each helper gets its own onCreate with the given activity; every forwarding method below
     * assumes this has run, since the fields stay null until then.
     */
    public void onCreate(Activity activity)
    {
    	mSDK = new CavySDKMainActivity();
    	mSDK.onCreate(activity);

        //支付宝插件
        mAlipayPlugin = new AlipayPlugin();
        mAlipayPlugin.onCreate(activity);

        //桌面
        mVrDesktopLauncher = new Launcher();
        mVrDesktopLauncher.onCreate(activity);
    }


	@Override
    public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		// Runs after the Unity player is set up, and before onResume in the activity lifecycle, so
		// mSDK exists when onResume forwards to it.
		onCreate(this);

    }

	@Override
	public void onResume(){

		super.onResume();
		mSDK.onResume();

	}

	@Override
	public void onPause(){

		super.onPause();
		mSDK.onPause();
	}

	@Override
	public void onDestroy(){

		super.onDestroy();
		mSDK.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Guarded because a result can be delivered before the helpers have been created.
		if(mSDK!=null)
		{
			mSDK.onActivityResult(requestCode, resultCode, data);
		}
	}
	// Unity callback methods
	public int OnUnityConnect(String iDeviceAddress, int iMode, int iDataPerSecond)
	{
		// The address is passed through; device number 0 is used for this overload.
		return mSDK.OnUnityConnect(0,iDeviceAddress,iMode,iDataPerSecond);
	}
	
	public int OnUnityConnect(int deviceNo, String iDeviceAddress, int iMode, int iDataPerSecond)
	{
		return mSDK.OnUnityConnect(deviceNo, iDeviceAddress, iMode, iDataPerSecond);
	}

	public void OnUnityDisconnect() {
		mSDK.OnUnityDisconnect(0);
	}
	public void OnUnityDisconnect(int deviceNo) {
		mSDK.OnUnityDisconnect(deviceNo);
	}	
	public void OnUnityDisconnectAll(){
		mSDK.OnUnityDisconnectAll();
	}
	
	public int OnUnityChangeMode(int iMode, int iDataPerSecond) {
		return mSDK.OnUnityChangeMode(0,iMode, iDataPerSecond);
	}
	
	public int OnUnityChangeMode(int deviceNo, int iMode, int iDataPerSecond){
		return mSDK.OnUnityChangeMode(deviceNo, iMode, iDataPerSecond);
	}
		
	public int OnUnityInquireBatteryStatus(String deviceMac) {
		// deviceMac is ignored here; the query goes to device 0 only.
		return mSDK.OnUnityInquireBatteryStatus(0);
	}
	
	public int OnUnityInquireBatteryStatus(int deviceNo, String deviceMac) {
		return mSDK.OnUnityInquireBatteryStatus(deviceNo);
	}

	public int OnUnityControlLED(int iParam1, int iParam2, int iParam3, int iParam4, int iParam5, String deviceMac) {
		// The five parameters are forwarded unchanged; their meaning is left to the SDK helper.
		return mSDK.OnUnityControlLED(0,iParam1, iParam2, iParam3, iParam4, iParam5);
	}
	
	public int OnUnityControlLED(int deviceNo, int iParam1, int iParam2, int iParam3, int iParam4, int iParam5, String deviceMac) {
		return mSDK.OnUnityControlLED(deviceNo, iParam1, iParam2, iParam3, iParam4, iParam5);
	}		
		
	public int OnUnityDoVibrate(int iMode, int iDuration, int iInterval, int iRepeat, String deviceMac){
		return mSDK.OnUnityDoVibrate(0,iMode, iDuration, iInterval, iRepeat);
	}
	
	public int OnUnityDoVibrate(int deviceNo, int iMode, int iDuration, int iInterval, int iRepeat, String deviceMac){
		return mSDK.OnUnityDoVibrate(deviceNo, iMode, iDuration, iInterval, iRepeat);
	}		

	public int OnUnityMagneticMode(int mode, String deviceMac){
		return mSDK.OnUnityMagneticMode(0,mode);
	}
	
	public int OnUnityMagneticMode(int deviceNo, int mode, String deviceMac){
		return mSDK.OnUnityMagneticMode(deviceNo, mode);
	}	

	public void OnUnitySaveMagneticCalibrationData(){
		mSDK.OnUnitySaveMagneticCalibrationData(0);
	}
	
	public void OnUnitySaveMagneticCalibrationData(int deviceNo){
		mSDK.OnUnitySaveMagneticCalibrationData(deviceNo);
	}
	
	public float[] OnUnityGetSensor(){
		return mSDK.OnUnityGetSensor();
	}
	
	public String OnUnityGetCountry(){
		return mSDK.OnUnityGetCountry();
	}

	public void SetDebugFlag(boolean isBDR, boolean isBDW, boolean isMain, boolean isDLA, boolean isDOEL, boolean isDSEL, boolean isExtn){
		mSDK.SetDebugFlag(isBDR, isBDW, isMain, isDLA, isDOEL, isDSEL, isExtn);
	}

	public String OnDebugGetDeviceList(int bandVersion){
		return mSDK.OnDebugGetDeviceList(bandVersion);
	}

    /**
     * Payment and the device model are handled by the Alipay plugin, not by the band SDK.
     */
    public void payOrder(String orderInfo,String sign){
    	mAlipayPlugin.payOrder(orderInfo, sign);
    }

    public String getDeviceModel(){return mAlipayPlugin.getDeviceModel();}

    /**
     * Starting apps and listing installed ones are delegated to the desktop Launcher.
     */
    public void launchAPP(String pkgName){mVrDesktopLauncher.launchAPP(pkgName);}

    public String[] getInstalledAPPList(){return mVrDesktopLauncher.getInstalledAPPList();}
}
