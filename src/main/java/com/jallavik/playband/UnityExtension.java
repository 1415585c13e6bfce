/*
 * Names the Unity-side callbacks and the status codes the band SDK reports, and sends each report
 * into Unity. SendToUnity joins the device number, device address and message into one
 * '@'-separated string and passes it to UnityPlayer.UnitySendMessage, with the callback name
 * selecting the method on the PlayBand object. The integer RESULT_ codes mirror the callback names
 * one to one, except that two names share a string.
 */
package com.jallavik.playband;

import com.unity3d.player.UnityPlayer;

public class UnityExtension{

	/**
	 * Method names on the Unity object; each is passed as the status argument of SendToUnity.
	 */
	public static final String UNITY_RESULT_CONNECT  = "OnJniConnectResult";
	public static final String UNITY_RESULT_BUTTON = "OnJniButtonClicked";
	public static final String UNITY_RESULT_BATTERY = "OnJniBatteryStatus";
	public static final String UNITY_RESULT_CALIBRATED = "OnJniMagnetCalibrated";
	public static final String UNITY_RESULT_SENSOR  = "OnJniSensorStatus";
	/**
	 * Same string as UNITY_RESULT_WARNING, so Bluetooth-opened reports arrive at the warning
	 * method.
	 */
	public static final String UNITY_RESULT_BT_OPENED = "OnJniWarningStatus";
	public static final String UNITY_RESULT_WARNING = "OnJniWarningStatus";

	// Connecting Result
	public static final int RESULT_CONNECT = 1;     ///< 连接信息
	public static final int RESULT_BUTTON = 2;      ///< 按键信息
	public static final int RESULT_BATTERY = 3;     ///< 电池信息
	public static final int RESULT_CALIBRATED = 4;   ///< 校准数据
	public static final int RESULT_SENSOR = 5;      ///<  传感器数据
	public static final int RESULT_WARNING = 6;     ///<  警告状态

	// Connect Status
	public static final String STATUS_CONNECT_SUCCESS = "0";        ///< 连接成功
	public static final String STATUS_CONNECT_CONNECTING = "1";    ///< 正在连接
	public static final String STATUS_CONNECT_FAILED = "2";         ///< 连接失败
	public static final String STATUS_CONNECT_DEVICE_FAILED = "3"; ///< 配对失败
	public static final String STATUS_CONNECT_DONTOPENBT = "4";    ///< 蓝牙没有开启
	public static final String STATUS_CONNECT_NOBRACELET = "5";    ///< 设备不存在，手环不存在
	public static final String STATUS_CONNECT_DISCONNECT = "6";    ///< 连接断开
	public static final String STATUS_AUTO_CONNECT = "7";    ///< 设备rejoin
	public static final String STATUS_FIRST_CONNECT="8";
	public static final String STATUS_SECOND_CONNECT ="9";
	

	/**
	 * Name of the Unity GameObject that receives every message.
	 */
	private static final String UNITY_CLASS = "PlayBand";
	public static final boolean UNITY_MODE = true;
	
	public static void SendToUnity(String status, String message, String deviceMac){
		SendToUnity(status,message,deviceMac,0);
	}
	
	public static void SendToUnity(String status, String message, String deviceMac, int deviceNo)
	{
		// For example, device 1, address "X" and STATUS_CONNECT_SUCCESS give "1@X@0"; the Unity
		// side must split on '@' in this order.
		String msg = deviceNo+"@"+deviceMac+"@"+message;
		LogDebug("[SendToUnity()] "+status+" : "+msg);
		
		// UNITY_MODE is a constant true, so the message is always sent and the log line above is
		// its only other effect.
		if(UNITY_MODE)
			UnityPlayer.UnitySendMessage(UNITY_CLASS, status, msg);
	}
	
	private static void LogDebug(String data)
    {
    	if(Global.isDebugExtn)
    		android.util.Log.d("SDK Extension",data);
    }

	private static int getMethodId(String methodName)
    {
        int id = 0;
        if(methodName.equals(UNITY_RESULT_CONNECT))
        {
            id = RESULT_CONNECT;
        }
        else if(methodName.equals(UNITY_RESULT_BATTERY))
        {
            id = RESULT_BATTERY;
        }

        else if(methodName.equals(UNITY_RESULT_BUTTON))
        {
            id = RESULT_BUTTON;
        }
        else if(methodName.equals(UNITY_RESULT_CALIBRATED))
        {
            id = RESULT_CALIBRATED;
        }
        else if(methodName.equals(UNITY_RESULT_SENSOR))
        {
            id = RESULT_SENSOR;
        }
        else if(methodName.equals(UNITY_RESULT_WARNING))
        {
            id = RESULT_WARNING;
        }
        return id;
    }
	
}
