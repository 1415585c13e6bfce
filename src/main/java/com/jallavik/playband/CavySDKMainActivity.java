/*
 * Connects a game layer to up to two wristbands and reports results through
 * UnityExtension.SendToUnity as code-prefixed strings. Player 1 can use classic Bluetooth RFCOMM
 * (first generation), and each player can use Bluetooth LE through its own BLEService. The host
 * activity forwards onCreate, onResume, onPause, onDestroy and onActivityResult here, and onCreate
 * must run first because it stores the activity and builds the sensor listeners and player
 * services that later calls read. OnUnityConnect leads to StartBluetooth, which either connects to
 * a known address or runs repeated LE scans and a delayed auto-selection. The
 * mIsNotUseFirstVersionBand flag picks the transport that commands, status checks and disconnects
 * use.
 */
package com.jallavik.playband;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.jallavik.wear2.entity.BandInfoEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Not an Activity subclass: it receives the real Activity in onCreate and keeps it in m_Activity
 * for dialogs, receivers, runOnUiThread and startActivityForResult. Connection state is split
 * between this object (sockets, scan timers, player services) and static fields in Global
 * (BandAddress, BTSocketStatus, queued operations), so both must be kept in step when changing a
 * connect or disconnect path.
 */
@SuppressLint("DefaultLocale")
public class CavySDKMainActivity {
	
	/**
	 * Service-record UUID passed to createInsecureRfcommSocketToServiceRecord or
	 * createRfcommSocketToServiceRecord when opening the first-generation socket.
	 */
	private final UUID DEVICE_UUID 				= UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Period and initial delay in milliseconds for the repeating system-status inquiry started by
	 * sysStatusSchedule after an RFCOMM connect.
	 */
	private final int SYSTEM_STATUS_DURATION 	= 2000;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; they
	 * must stay distinct from each other.
	 */
	private final int REQUEST_CONNECT_DEVICE	= 1;
	private final int REQUEST_ENABLE_BT 		= 2;
	
	/**
	 * Values stored in Global.BTSocketStatus for the RFCOMM link only; BLE players track their own
	 * state with BluetoothProfile constants in BLEService.mConnectionState.
	 */
	private final int SOCKET_DISCONNECTED 		= 0;
	private final int SOCKET_CONNECTING 		= 1;
	private final int SOCKET_CONNECTED 			= 2;
	
	/**
	 * Retry limit for a failed RFCOMM socket connect. mOnePairedRetryTimes is pre-incremented and
	 * compared with >, so attempts 2 to 4 are retries and the fourth consecutive failure calls
	 * OnRetryFail.
	 */
	private final int MAX_RETRY_TIMES 			= 3;
	
	/**
	 * When true, the next StartBluetooth call with an empty address opens DeviceListActivity
	 * instead of scanning; it is set when the five-second check finds more than one
	 * first-generation band and is cleared before the list opens.
	 */
	private static boolean mIsUseList=false;	
	public static final String PlayerNumber 	= "PlayerNo";

	/**
	 * File name of the serialized BandInfoEntity read by ConnectToByCavyLifeBand from a "Wear"
	 * folder under external storage, or under the data directory when external storage is not
	 * mounted.
	 */
	private static String BIND_FILE_NAME 		= "band_info.ser";

	/**
	 * Last iMode given to OnUnityConnect; mode 4 enables the five-second auto-selection in
	 * StartBluetooth and is reused by OnSocketError to queue the same power mode again.
	 */
	private int mConnectMode;

	private static boolean mIsScanning 			= false;

	/**
	 * Set when the five-second check finds no bands at all, so that the first first-generation
	 * band seen afterwards by the scan callback is connected at once; the callback clears it.
	 */
	private static boolean mIsNoneAfter5s 		= false;
	
	
	/**
	 * Count of consecutive failed RFCOMM connects; reset to 0 before each fresh connect request
	 * and on success.
	 */
	private int mOnePairedRetryTimes;
	
	/**
	 * RFCOMM objects for the first-generation band. The socket is connected on a worker thread,
	 * the streams feed the reader and writer, and DisconnectBT closes and clears them.
	 */
	private BluetoothDevice mBluetoothDevice 	= null;
	private BluetoothSocket mBluetoothSocket 	= null;
	private InputStream mBluetoothIS 			= null;
	private OutputStream mBluetoothOS 			= null;
	
	/**
	 * Created in OnConnectBTSuccess_1 and disposed in DisconnectBT, so they are null whenever no
	 * RFCOMM session is up; first-generation commands reach them only after IsConnected passes.
	 */
	private BluetoothDataReader mBluetoothDataReader;
	private BluetoothDataWriter mBluetoothDataWriter;
	
	/**
	 * Holds the power mode, operation mode and data rate that setPowerMode stores for the RFCOMM
	 * path; reconnect and OnSocketError read dataPerSecond back from it.
	 */
	private OperationData mOpData = new OperationData();
	/**
	 * Guards showDevicesForSelection so only one DeviceListActivity is opened at a time;
	 * onActivityResult clears it when the list returns.
	 */
	private boolean mDevicesListActivity=false;
	/**
	 * Dialogs are built once, on first show, and later only hidden and shown again.
	 */
	private Dialog mAlertDialog 				= null;
	private Dialog mConnectFailedDialog 		= null;

	@SuppressLint("InlinedApi")
	private int mPlayer1FixedCount				= 0;

	/**
	 * Fixed player slots; their getCode() values are used as indexes into mCavyBandPlayers, so
	 * they must lie within 0 and the array length minus one.
	 */
	private BLEService.DeviceNumber mPlayer1	= BLEService.DeviceNumber.Player1;
	private BLEService.DeviceNumber mPlayer2	= BLEService.DeviceNumber.Player2;

	/**
	 * Created in onCreate on the caller's thread; it runs the five-second auto-selection callback
	 * posted by StartBluetooth.
	 */
	private Handler mBluetoothScanHandler;
	private BluetoothAdapter mBluetoothAdapter 	= null;
	private boolean mIsRegisteredBleGattReceiver= false;
	/**
	 * One lazily created BLEService per player, filled by initPlayers in onCreate so that
	 * IsConnected(String), which reads the array directly, never sees a null slot.
	 */
	private BLEService []mCavyBandPlayers 		= new BLEService[2];
	private Activity m_Activity;
	/**
	 * Flat sensor buffer returned by OnUnityGetSensor in BLE mode: 14 floats per player, so with
	 * two players player index 1 occupies entries 14 to 27.
	 */
	private float[] mMultipleBandData 			= new float[mCavyBandPlayers.length * 14];

	/**
	 * Bands seen during LE scans. First-generation entries are maps with name, address, type and
	 * rssi keys; second-generation entries are bare addresses. ConnectBLESequence refuses any
	 * address missing from SecondGenerationList.
	 */
	public static List<HashMap<String,String>> FirstGenerationList;
	private static List<String> SecondGenerationList;

	/**
	 * Transport selector: false means the RFCOMM path for player 1, true means BLE through
	 * BLEService. ConnectBTSequence, ConnectBLESequence, the BLE success callbacks and
	 * onActivityResult switch it.
	 */
	private boolean mIsNotUseFirstVersionBand=false;

	private DeviceSensorEventListener sensorController;
	private DeviceOrientationEventListener orientationController;
	
	/**
	 * Must be called before any other method: it stores the activity, resets Global connection
	 * state to disconnected with player 1 as the connecting player, creates the scan lists,
	 * reports which phone sensors exist, and builds both BLEService instances.
	 */
	public void onCreate(Activity activity){
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LogDebug("onCreate");
		m_Activity = activity;

		Global.setActivity(m_Activity);

		LogDebug("[onCreate()] package name:" + m_Activity.getPackageName());
		// Lack of BLE is only logged; setup continues, and later BLE calls depend on BLEService
		// and DeviceListActivity to cope with it.
		if(!isSupportBLE()){
			Log.d("MainActivity","<<<<<<<<<<<<<<< This Device is not support BLE 4.0 >>>>>>>>>>>>>>>");	

		}
		sensorController = new DeviceSensorEventListener(m_Activity);
		orientationController = new DeviceOrientationEventListener(m_Activity, SensorManager.SENSOR_DELAY_NORMAL);
		Global.BandAddress = "";
		Global.ConnectingPlayerNumber = mPlayer1.getCode();
		mOnePairedRetryTimes = 0;
		Global.BTSocketStatus = SOCKET_DISCONNECTED;
		Global.BT_THREAD = false;
		mBluetoothScanHandler = new Handler();
		FirstGenerationList = new ArrayList<HashMap<String,String>>();
		SecondGenerationList = new ArrayList<String>();
		// SendSensorStatus reads sensorController, so it has to run after the listener is
		// constructed above.
		SendSensorStatus();
		initPlayers();	
	}

	/**
	 * Registers the GATT receiver only once, tracked by mIsRegisteredBleGattReceiver, restarts the
	 * phone sensors, then tries to reconnect each player that had a band before the pause.
	 */
	public void onResume(){
		LogDebug("[onResume()]  (" + Global.BandAddress.length() + ")" + Global.BandAddress + ", " + mBluetoothAdapter);
		if(!mIsRegisteredBleGattReceiver){
			m_Activity.registerReceiver(mBLE_GattUpdateReceiver,makeBLE_GattUpdateIntentFilter());
			mIsRegisteredBleGattReceiver = true;	
		}
		sensorController.onResume();
		orientationController.start();
		
		//============================= Bluetooth reconnect =============================
		if(mCavyBandPlayers.length>0)
		    reconnect(mCavyBandPlayers[0].mDeviceNumber.getCode());
		// Player 2 is reconnected 1000 ms after player 1, so the two connect attempts do not start
		// together.
		if(mCavyBandPlayers.length>1){
		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
				reconnect(mCavyBandPlayers[1].mDeviceNumber.getCode());
			    }
		    }, 1000);
		}
		
		LogDebug("[onResume()] finish onResume");
	}
	
	/**
	 * Resumes a previous link for one player. In RFCOMM mode it only acts when an address is
	 * known, the socket is disconnected and an adapter was obtained earlier, then also queues
	 * power mode 3 at the maximum rate. In BLE mode it reconnects the player's own stored MAC
	 * address if that player is disconnected.
	 */
	private void reconnect(int deviceNo){
	    if(deviceNo<0 || deviceNo> mCavyBandPlayers.length){
		Log.e("MainActivity", "reconnect error: deviceNo out of mCavyBandPlayers.length range ! deviceNo=" + deviceNo);
		return;
	    }
	    //First version
	    if(!mIsNotUseFirstVersionBand){
		if (!Global.BandAddress.isEmpty() && Global.BTSocketStatus==SOCKET_DISCONNECTED && mBluetoothAdapter != null) { // if Bluetooth have connect before.
		    LogDebug("[onResume().run()]");
		    mOnePairedRetryTimes = 0;
		    OnUnityConnect(deviceNo,Global.BandAddress, mConnectMode, mOpData.dataPerSecond);
		    setPowerMode(deviceNo,3, Global.MaxDataPerSecond, false);
		}
	    }
	    //second version
	    else{
		BLEService targetPlayer = GetPlayer(deviceNo);
		if(targetPlayer.mConnectionState == BluetoothProfile.STATE_DISCONNECTED && !targetPlayer.GetMacAddress().isEmpty()){
		    Global.BandAddress = targetPlayer.GetMacAddress();
		    OnUnityConnect(deviceNo,targetPlayer.GetMacAddress(), 3, Global.MaxDataPerSecond);
		}
	    }
	    
	}
	

	/**
	 * Stops scans and the scan timer, then drops the active transport: the RFCOMM socket in
	 * first-generation mode, or both BLE players otherwise. In both branches the GATT receiver is
	 * unregistered so that onResume can register it again.
	 */
	public void onPause(){
		LogDebug("onPause");
		sensorController.onPause();
		orientationController.stop();

		stopBluetoothScan(Global.ConnectingPlayerNumber);
		stopBluetoothScanTimer();
		if(!mIsNotUseFirstVersionBand){
			DisconnectBT();
			if(mIsRegisteredBleGattReceiver){
				m_Activity.unregisterReceiver(mBLE_GattUpdateReceiver);
				mIsRegisteredBleGattReceiver = false;
			}
		}else{
			DisconnectBLE(mPlayer1.getCode());
			DisconnectBLE(mPlayer2.getCode());

			if(mIsRegisteredBleGattReceiver){
				m_Activity.unregisterReceiver(mBLE_GattUpdateReceiver);
				mIsRegisteredBleGattReceiver = false;	
			}
		}


	}

	/**
	 * Same teardown as onPause, except the receiver is unregistered after either disconnect path.
	 */
	public void onDestroy(){
		LogDebug("[onDestroy()]");
		stopBluetoothScan(Global.ConnectingPlayerNumber);
		stopBluetoothScanTimer();
		if(!mIsNotUseFirstVersionBand){
			DisconnectBT();
		}else{
			DisconnectBLE(mPlayer1.getCode());
			DisconnectBLE(mPlayer2.getCode());
		}

		if(mIsRegisteredBleGattReceiver){
			m_Activity.unregisterReceiver(mBLE_GattUpdateReceiver);
			mIsRegisteredBleGattReceiver = false;
		}


	}

     /**
      * Handles the result of DeviceListActivity and of the system enable-Bluetooth prompt. The
      * device-list result decides the transport from EXTRA_DEVICE_LIST_TYPE: a paired pick
      * switches to RFCOMM and only stores the address, a BLE pick records the address and connects
      * the player named in the bundle, and the no-device and no-BLE types show an alert or just
      * log.
      */
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 //============================== Log ==============================
	 LogDebug("RequestCode " + requestCode + " ResultCode " + resultCode);
	 switch (requestCode) {
	 //============================= CASE: request_connect_device =============================
	 case REQUEST_CONNECT_DEVICE:
	     // Cleared before the null check so a cancelled list with no data still allows the list to
	     // open again.
	     mDevicesListActivity=false;
	     // When DeviceListActivity returns with a device to connect
	     if (data == null)
		 return;
	     Bundle bundle = data.getExtras();
	     Global.BTSocketStatus = SOCKET_DISCONNECTED;
	     mIsUseList = false;

	     if (resultCode == Activity.RESULT_OK && bundle != null) {

		 // Get the device MAC address
		 int deviceType = bundle.getInt(DeviceListActivity.EXTRA_DEVICE_LIST_TYPE,-1);
		 if(deviceType == DeviceListActivity.DEVICE_TYPE_PAIRED){
		     Global.BandAddress = bundle.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		     LogDebug( "[onActivityResult()] REQUEST_CONNECT_DEVICE:" + Global.BandAddress );
		     mIsNotUseFirstVersionBand = false;
		     LogDebug("Don't use BLE!!");
		 }else if(deviceType == DeviceListActivity.DEVICE_TYPE_BLE_DISCOVERY){
		     Global.BandAddress = bundle.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		     int deviceNo = bundle.getInt(PlayerNumber);
		     mIsNotUseFirstVersionBand = true;
		     LogDebug("Use BLE!!");
		     // The address must be in SecondGenerationList before ConnectBLESequence, which
		     // refuses unknown addresses.
		     if(!SecondGenerationList.contains(Global.BandAddress)){
			 SecondGenerationList.add(Global.BandAddress);
		     }
		     ConnectBLESequence(deviceNo);
		 }else if(deviceType == DeviceListActivity.DEVICE_TYPE_NO_BLE_DISCOVERY){
		     showNoDeviceAlert();
		     LogDebug("[StartBluetooth()] no BLE cavy devices");
		 }else if(deviceType == DeviceListActivity.DEVICE_TYPE_DO_NOT_SUPPORT_BLE){
		     mIsNotUseFirstVersionBand = false;
		     BLEService.DebugLog("This phone does not support BLE!!");
		 }

		 // Cancelled on every OK result, so no classic discovery left over from the list keeps
		 // running.
		 mBluetoothAdapter.cancelDiscovery();
	     }
	     break;
		
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if(resultCode == Activity.RESULT_OK) {
				// After the user enables Bluetooth, connecting restarts for player 1 with a fresh
				// retry count.
				mOnePairedRetryTimes = 0;
				StartBluetooth(mPlayer1.getCode());
			}
			else {
				// User did not enable Bluetooth or an error occured
				ShowToast("Bluetooth needs to be enabled");
				
				// On refusal the game is told with a code-4 result and the whole process then
				// exits through System.exit(0).
				String msg = "4," + Global.getResourceID("string","cavy_result_dont_open_bt");
				UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress);
				
				System.exit(0);
			}
			break;
		}
	}

	public Activity getActivity(){
		return this.m_Activity;
	}

	
	/**
	 * Reports sensor presence as a "mag,acc,gyro" string of 0s and 1s; a phone with magnetometer
	 * and accelerometer but no gyroscope sends "1,1,0".
	 */
	private void SendSensorStatus(){
		//============================= Status to int =============================
		int mag	= 0;
		int acc = 0;
		int gyro= 0;
		if(sensorController.haveMag)
			mag  = 1;
		
		if(sensorController.haveAcc)
			acc  = 1;
		
		if(sensorController.haveGyro)
			gyro = 1;
		//============================= Setting string's format =============================
		String res = String.format("%d,%d,%d",mag,acc,gyro);
		//============================= Send msg to unity =============================
		UnityExtension.SendToUnity("OnJniSensorStatus",res,"");
		LogDebug("[SendSensorStatus()] SensorStatus:Mag,Acc,Gyro=" + res);
	}
	
	public void SetDebugFlag(boolean isBDR, boolean isBDW, boolean isMain, boolean isDLA, boolean isDOEL, boolean isDSEL, boolean isExtn){
		Global.SetDebugFlag(isBDR, isBDW, isMain, isDLA, isDOEL, isDSEL, isExtn);
	}
	

	
	/**
	 * Single-band overload; it always targets device 0.
	 */
	public int OnUnityConnect(String iDeviceAddress, int iMode, int iDataPerSecond){
		return OnUnityConnect(0,iDeviceAddress,iMode,iDataPerSecond);
	}
	
	/**
	 * Entry point for starting a connection. Returns -3 when the target is already connecting or
	 * connected (for player 1 in RFCOMM mode this is read from BTSocketStatus), -4 when player 2
	 * is asked for while player 1 holds a first-generation RFCOMM link, -5 when the phone has no
	 * Bluetooth adapter, and 0 once StartBluetooth has been called.
	 */
	public int OnUnityConnect(int deviceNo,String iDeviceAddress, int iMode, int iDataPerSecond){
		int res = -3;
		Log.d("MainActivity", "OnUnityConnect deviceNo=" + deviceNo + " iDeviceAddress=" + iDeviceAddress + " iMode=" + iMode);

		if((Global.BTSocketStatus!=SOCKET_DISCONNECTED) && !mIsNotUseFirstVersionBand && deviceNo==mPlayer1.getCode()){
			if(Global.BTSocketStatus == SOCKET_CONNECTED)
				LogDebug("[OnUnityConnect()] deviceNo:" + deviceNo + "'s mConnectionState = Connected ");
			if(Global.BTSocketStatus == SOCKET_CONNECTING)
				LogDebug("[OnUnityConnect()] deviceNo:" + deviceNo + "'s mConnectionState = Connecting ");
		}
		else if(GetPlayer(deviceNo).mConnectionState!=BluetoothProfile.STATE_DISCONNECTED) {
			if(GetPlayer(deviceNo).mConnectionState == BluetoothProfile.STATE_CONNECTED)
				LogDebug("[OnUnityConnect()] deviceNo:" + deviceNo + "'s mConnectionState = Connected ");
			if(GetPlayer(deviceNo).mConnectionState == BluetoothProfile.STATE_CONNECTING)
				LogDebug("[OnUnityConnect()] deviceNo:" + deviceNo + "'s mConnectionState = Connecting ");
		}else if(deviceNo == mPlayer2.getCode() && GetPlayer(mPlayer1.getCode()).mConnectionState != BluetoothProfile.STATE_CONNECTED && Global.BTSocketStatus==SOCKET_CONNECTED && !mIsNotUseFirstVersionBand){
			//First version band can not multiple connect, Player1 must be Bluetooth and Player2 must be BLE band.
			String tempMsg = "You can not use the first generation CavyBand for multiple connections.";
			UnityExtension.SendToUnity("OnJniConnectResult","2," + tempMsg,"",deviceNo);
			res = -4;
		}
		else {
			// Address, player number and power mode are stored globally before StartBluetooth,
			// which reads them rather than taking them as arguments. An empty address makes
			// StartBluetooth scan instead of connecting directly.
			Global.BandAddress = iDeviceAddress;
			Global.ConnectingPlayerNumber = deviceNo;
			setPowerMode(deviceNo,iMode, iDataPerSecond, false);
			mConnectMode = iMode;
			// Mode 4 clears the list flag so StartBluetooth scans and auto-selects instead of
			// opening the device list.
			if(mConnectMode==4)
				mIsUseList = false;
			// The adapter is fetched again on every connect request, and later calls such as
			// reconnect and the scan methods depend on it having been set here.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				mOnePairedRetryTimes = 0;
				StartBluetooth(deviceNo);
				res = 0;
			} else {
				Global.BTSocketStatus = SOCKET_DISCONNECTED;
				res = -5;
			}
		}
		return res;
	}
	
	public void OnUnityDisconnect(){
		OnUnityDisconnect(0);
	}
	
	/**
	 * Disconnects by transport. In RFCOMM mode deviceNo is not consulted because only one socket
	 * exists.
	 */
	public void OnUnityDisconnect(int deviceNo){
		if(!mIsNotUseFirstVersionBand){
			DisconnectBT();
		}
		else{
			DisconnectBLE(deviceNo);
		}
	}
	/**
	 * Tears down each BLE player slot; DisconnectBLE skips players that are already disconnected.
	 */
	public void OnUnityDisconnectAll(){
	    for(int i=0;i<mCavyBandPlayers.length;i++){
		    DisconnectBLE(i);
	    }
	}
	
	public int OnUnityChangeMode(int iMode, int iDataPerSecond) {
		return OnUnityChangeMode(0,iMode,iDataPerSecond);
	}
	
	/**
	 * Returns -4 when the device is not connected; otherwise it sends the new mode to the band at
	 * once (send = true) and returns 0.
	 */
	public int OnUnityChangeMode(int deviceNo,int iMode, int iDataPerSecond) {
		int res;
		if(!IsConnected(deviceNo)){
			res = -4;
		}
		else {
			setPowerMode(deviceNo,iMode, iDataPerSecond, true);
			res = 0;
		}
		return res;
	}
	
	private String _getDebugDeviceFormatString(String deviceName , int flag){
		return deviceName + "[" + flag + "],";
	}
	/**
	 * Builds a debug string of "label[flag]," entries, one per band found in scans, with flag 1
	 * for connected. For example two second-generation bands with only the first connected give
	 * "ADDR1[1],ADDR2[0],". Version 0 uses first-generation names, version 1 uses
	 * second-generation addresses, and any other version returns an empty string.
	 */
	public String OnDebugGetDeviceList(int bandVersion){
		String ret="";
		switch(bandVersion){
		    //============================= First Generation =============================
			case 0:
				for(int i=0;i<FirstGenerationList.size();i++){
					HashMap<String,String> band = FirstGenerationList.get(i);
					// A first-generation band counts as connected only when the RFCOMM path is
					// active, the socket is connected and its address equals the current
					// Global.BandAddress.
					boolean connected = !mIsNotUseFirstVersionBand && Global.BTSocketStatus == SOCKET_CONNECTED && band.get("address").equals(Global.BandAddress);
					ret += _getDebugDeviceFormatString(band.get("name"), connected ? 1 : 0);
				}
				break;
			//============================= Second Generation =============================
			case 1:
				for(String address : SecondGenerationList){
					ret += _getDebugDeviceFormatString(address, IsConnected(address) ? 1 : 0);
				}
				break;
			//============================= error unsupport bandVersion =============================
			default:
				Log.e("MainActivity","OnDebugGetDeviceList error unsupport bandVersion=" +bandVersion );
				break;
		}
		return ret;
	}

	/**
	 * The deviceMac argument is not read; this overload and the other address-taking overloads
	 * below always target device 0.
	 */
	public int OnUnityInquireBatteryStatus(String deviceMac){
		return OnUnityInquireBatteryStatus(0);
	}
	
	/**
	 * Each command returns -4 when the device is not connected, otherwise the result of the writer
	 * (RFCOMM) or of the player's BLEService.
	 */
	public int OnUnityInquireBatteryStatus(int deviceNo){
		return !IsConnected(deviceNo) ? -4 : (!mIsNotUseFirstVersionBand? mBluetoothDataWriter.InquireBatteryStatus() : GetPlayer(deviceNo).InquireBatteryStatus());
	}

	public int OnUnityControlLED(int iParam1, int iParam2, int iParam3, int iParam4, int iParam5,String deviceMac) {
		return OnUnityControlLED(0,iParam1,iParam2,iParam3,iParam4,iParam5);
	}
	
	public int OnUnityControlLED(int deviceNo,int iParam1, int iParam2, int iParam3, int iParam4, int iParam5) {
		return !IsConnected(deviceNo) ? -4 : (!mIsNotUseFirstVersionBand? mBluetoothDataWriter.ControlLED(iParam1, iParam2, iParam3, iParam4, iParam5) : GetPlayer(deviceNo).ControlLED(iParam1, iParam2, iParam3, iParam4, iParam5));
	}
	
	public int OnUnityDoVibrate(int iParam1, int iParam2, int iParam3, int iParam4,String deviceMac) {
		return OnUnityDoVibrate(0,iParam1,iParam2,iParam3,iParam4);
	}
	
	public int OnUnityDoVibrate(int deviceNo,int iParam1, int iParam2, int iParam3, int iParam4) {
		return !IsConnected(deviceNo) ? -4 : (!mIsNotUseFirstVersionBand? mBluetoothDataWriter.DoVibrate(iParam1, iParam2, iParam3, iParam4) : GetPlayer(deviceNo).DoVibrate(iParam1, iParam2, iParam3, iParam4));
	}
	
	public int OnUnityMagneticMode(int mode,String deviceMac) {
		return OnUnityMagneticMode(0,mode);
	}
	
	/**
	 * Modes 0, 1 and 2 pick the magnetic, no-magnetic and no-move settings on the reader or the
	 * BLE player. Any other value changes nothing but still returns 0 when connected.
	 */
	public int OnUnityMagneticMode(int deviceNo,int mode) {
		int res;
		if( !IsConnected(deviceNo) )
			res = -4;
		else {
			if (mode == 0){
				if(!mIsNotUseFirstVersionBand){
					mBluetoothDataReader.SetMagneticMode();
				}else{
					GetPlayer(deviceNo).SetMagneticMode();
				}
			}
			else if (mode == 1){
				if(!mIsNotUseFirstVersionBand){
					mBluetoothDataReader.SetNoMagneticMode();
				}else{
					GetPlayer(deviceNo).SetNoMagneticMode();
				}
			}
			else if (mode == 2){
				if(!mIsNotUseFirstVersionBand){
					mBluetoothDataReader.SetNoMoveMode();
				}else{
					GetPlayer(deviceNo).SetNoMoveMode();
				}
				
			}
			res = 0;
		}
		return res;
	}
	
	public void OnUnitySaveMagneticCalibrationData() {
		OnUnitySaveMagneticCalibrationData(0);
	}
	
	/**
	 * Runs the magnetometer calibration as a timed sequence. First it selects operation 2 with
	 * rate 500. At 1 s it reports "0, calibrating" and sends "?magcal", at 3 s it sends
	 * "%store=1", and at 8 s it reports "1, success" and disconnects the device. Each step runs on
	 * its own Timer thread, and the disconnect at 8 s happens even if the band did not answer.
	 */
	public void OnUnitySaveMagneticCalibrationData(final int deviceNo) {
		if(!mIsNotUseFirstVersionBand){
			mBluetoothDataWriter.SelectOperation(2, 0, 500);
		}
		else{
			GetPlayer(deviceNo).SelectOperation(2, 0, 500);
		}
		new Timer().schedule(new TimerTask(){
			public void run(){
				String res = "0, calibrating";
				UnityExtension.SendToUnity("OnJniMagnetCalibrated",res,Global.BandAddress);
				
				if(!mIsNotUseFirstVersionBand){
					mBluetoothDataWriter.WriteOutputStream("?magcal\n");
				}else{
					GetPlayer(deviceNo).WriteOutputStream("?magcal\n");
				}
			}
		},1000);
		new Timer().schedule(new TimerTask(){
			public void run(){
				if(!mIsNotUseFirstVersionBand){
					mBluetoothDataWriter.WriteOutputStream("%store=1\n");
				}
				else{
					GetPlayer(deviceNo).WriteOutputStream("%store=1\n");
				}
			}
		},3000);
		new Timer().schedule(new TimerTask(){
			public void run(){
				String res = "1, success";
				UnityExtension.SendToUnity("OnJniMagnetCalibrated",res,Global.BandAddress,deviceNo);
				if(!mIsNotUseFirstVersionBand){
					DisconnectBT();
				}
				else{
					DisconnectBLE(deviceNo);
				}
			}
		},8000);
	}
	
	/**
	 * In BLE mode it copies 14 values from each connected player into mMultipleBandData, while a
	 * disconnected player's slice keeps whatever it last held. In RFCOMM mode it returns
	 * Global.BandDataList, which is shared with the reader.
	 */
	public float[] OnUnityGetSensor() {
		if(mIsNotUseFirstVersionBand){
			int []playerCode = new int[]{mPlayer1.getCode(),mPlayer2.getCode()};
			for(int i = 0; i < playerCode.length; i++){
				if(GetPlayer(playerCode[i]).mConnectionState == BluetoothProfile.STATE_CONNECTED){	
					for (int j=0; j<14; j++) {
						mMultipleBandData[i * 14 + j] = GetPlayer(playerCode[i]).GetBandData()[j];
					}
				}
			}
			
			return mMultipleBandData;
		}else{
			return Global.BandDataList;	
		}
		
	}
	
	public String OnUnityGetCountry(){
	    //============================= get country =============================
		return Locale.getDefault().getCountry();
	}




	/**
	 * Routes to the RFCOMM writer or the player's BLEService; the writer must exist, which holds
	 * once OnConnectBTSuccess_1 has run.
	 */
	private int InquireSystemStatus(int deviceNo) {
		return !mIsNotUseFirstVersionBand? mBluetoothDataWriter.InquireSystemStatus() : GetPlayer(deviceNo).InquireSystemStatus();
	}
	
	/**
	 * Central connect routine. If the connecting player is already connected or connecting it does
	 * nothing; if the adapter is off it asks the user to enable it; with a known address it
	 * connects on the UI thread over the current transport. With no address it either opens the
	 * device list, or starts the repeating scan and, in mode 4, a five-second auto-selection.
	 */
	private void StartBluetooth(int deviceNo) {	
	    // The busy check reads the player in Global.ConnectingPlayerNumber, while all actions
	    // below use deviceNo; callers set both to the same value before calling.
	    BLEService targetService=GetPlayer(Global.ConnectingPlayerNumber);
	    Log.d("MainActivity", "StartBluetooth: Global.BTSocketStatus=" + Global.BTSocketStatus + " BLEConnectionState=" + targetService.mConnectionState + " mConnectMode="
		    + mConnectMode + " isUseList=" + mIsUseList + " deviceNo=" + deviceNo);
	    if (targetService.mConnectionState != BluetoothProfile.STATE_CONNECTED && targetService.mConnectionState != BluetoothProfile.STATE_CONNECTING) {
		// Clearing Calibrated makes the status inquiry started after an RFCOMM connect keep
		// polling until the band reports calibration again.
		Global.Calibrated = false;
		Log.d("MainActivity", "dev mConnectMode = " + mConnectMode + " Global.BandAddress = " + Global.BandAddress + " mBluetoothAdapter.isEnabled()=" + mBluetoothAdapter.isEnabled());
		if (!mBluetoothAdapter.isEnabled()) {
		    Intent _EnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    m_Activity.startActivityForResult(_EnableIntent, REQUEST_ENABLE_BT);
		} else {
		    if (Global.BandAddress.isEmpty()) {
			if (mIsUseList) {
			    mIsUseList = false;
			    showDevicesForSelection(deviceNo);
			} else {
			    if (mConnectMode == 4) {
				// Five seconds after scanning starts, it decides from what the scans collected. It
				// first tries the stored bound band, then picks by counts. Second=2 and first=0,
				// or first=1 and second=1, give STATUS_SECOND_CONNECT. Second=1 and first=0
				// auto-connect over BLE, first=1 and second=0 auto-connect over RFCOMM, and
				// first=3 with second=0 sets the list flag and sends STATUS_FIRST_CONNECT. When
				// both are 0 it arms mIsNoneAfter5s.
				mBluetoothScanHandler.postDelayed(new Runnable() {
				    @Override
				    public void run() {
					BLEService targetService = GetPlayer(deviceNo);
					Log.d("MainActivity", "startLeScan After5000 sec mConnectMode=" + mConnectMode + " mConnectionState=" + targetService.mConnectionState + " firstList.size="
						+ FirstGenerationList.size() + " secondList.size=" + SecondGenerationList.size());
					if (targetService.mConnectionState != BluetoothProfile.STATE_CONNECTED && targetService.mConnectionState != BluetoothProfile.STATE_CONNECTING) {
					    if(ConnectToByCavyLifeBand(deviceNo)){
						Log.d("MainActivity", "Connect CavyLifeBand success !");
					    }else{
						Log.e("MainActivity", "1st:" + FirstGenerationList.size() + ",2nd:" + SecondGenerationList.size());
						if (!IsConnected(deviceNo)) {
							    if(SecondGenerationList.size()+FirstGenerationList.size()>1 && SecondGenerationList.size() != 0){
								Log.e("MainActivity", "StartBluetooth: Second Connect Mode");
								String msg = "9,STATUS_SECOND_CONNECT";
								UnityExtension.SendToUnity("OnJniConnectResult", msg, Global.BandAddress, deviceNo);
							    }else if(SecondGenerationList.size()==1 && FirstGenerationList.size()==0){
								Global.BandAddress = SecondGenerationList.get(0);
								Log.e("MainActivity", "StartBluetooth: Auto Connect Mode -> Second");
								String msg = "7,STATUS_AUTO_CONNECT";
								UnityExtension.SendToUnity("OnJniConnectResult", msg, Global.BandAddress, deviceNo);
								// Connecting is moved to the UI thread, and the scan and its timer
								// are stopped first so the scan callback does not start a second
								// connect.
								m_Activity.runOnUiThread(new Runnable() {
								    @Override
								    public void run() {
									stopBluetoothScan(deviceNo);
									stopBluetoothScanTimer();
									ConnectBLESequence(deviceNo);
								    }
								});
							    }else if (FirstGenerationList.size() != 0 && SecondGenerationList.size() == 0){
								if (FirstGenerationList.size() == 1) {
								    Log.e("MainActivity", "StartBluetooth: Auto Connect Mode -> First");
								    Global.BandAddress = FirstGenerationList.get(0).get("address");
								    String msg = "7,STATUS_AUTO_CONNECT";
								    UnityExtension.SendToUnity("OnJniConnectResult", msg, Global.BandAddress);
								    m_Activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
									    stopBluetoothScan(deviceNo);
									    stopBluetoothScanTimer();
									    ConnectBTSequence();
									}
								    });
								} else if (FirstGenerationList.size() > 1) {
								    // With several first-generation bands, the next StartBluetooth
								    // call opens DeviceListActivity so the user picks one.
								    mIsUseList = true;
								    m_Activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
									    stopBluetoothScan(deviceNo);
									    stopBluetoothScanTimer();
									}
								    });
								    Log.e("MainActivity", "StartBluetooth: First Connect Mode");
								    String msg = "8,STATUS_FIRST_CONNECT";
								    UnityExtension.SendToUnity("OnJniConnectResult", msg, Global.BandAddress);
								}
					
							    }else if (FirstGenerationList.size() == 0 && SecondGenerationList.size() == 0){
								mIsNoneAfter5s=true;
								String msg = "9,STATUS_SECOND_CONNECT";
								UnityExtension.SendToUnity("OnJniConnectResult", msg, Global.BandAddress, deviceNo);
							    }
						}
					    }
					}
				    }
				}, 5000);
			    }
			    
			    // Any previous scan timer is cancelled before a new one is made, so only one scan
			    // loop runs. Each 3000 ms tick scans for 2800 ms and then stops, leaving a short
			    // gap before the next tick, and skips the scan once the device is connected.
			    stopBluetoothScanTimer();
			    mTimer = new Timer();
			    mTimerTask = new TimerTask() {
			    	@Override
			    	public void run() {
			    		if( !IsConnected(deviceNo) ) {
			    			startBluetoothScan(deviceNo);
			    			try {
			    				Thread.sleep(2800);	
			    				stopBluetoothScan(deviceNo);
			    			} catch (InterruptedException e) {
			    				e.printStackTrace();
			    			}
			    		}
			    	}
			     };
			     mTimer.schedule(mTimerTask, 0, 3000);
			}
			
		    } else {
			m_Activity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
				if(!mIsNotUseFirstVersionBand){
				    ConnectBTSequence();
				}
				else{
				    ConnectBLESequence(deviceNo);
				}
				
			    }
			});
		    }
		}
	    }
	}
	


	/**
	 * Auto-connects player 1 to the band address stored in the serialized bind file and returns
	 * true only if the BLE player is no longer disconnected afterwards. It returns false for any
	 * other player, for a missing or unreadable file, for a null or empty address, or for any
	 * exception, which is only logged.
	 */
	private boolean ConnectToByCavyLifeBand(int deviceNo){
	    boolean res=false;
	    if(deviceNo != mPlayer1.getCode())
		return res;
		
	    String serPath = "";
	    File policyFile = null;
	    ObjectInputStream ois=null;
	    FileInputStream fileInput=null;
	    if ("mounted".equals(android.os.Environment.getExternalStorageState())) {
		serPath = android.os.Environment.getExternalStorageDirectory()
			.getAbsolutePath();
		serPath += File.separator + "Wear" + File.separator + BIND_FILE_NAME;
	    } else {
		serPath = android.os.Environment.getDataDirectory()
			.getAbsolutePath();
		serPath += File.separator + "Wear" + File.separator + BIND_FILE_NAME;
	    }
	    policyFile =new File(serPath);
	    try {
		fileInput = new FileInputStream(policyFile);
		// resolveClass is overridden so deserialization only accepts class names passing
		// isBandInfoClass; anything else throws InvalidClassException, which the catch below logs.
		ois = new ObjectInputStream(fileInput) {
		    @Override
		    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			String name = desc.getName();
			if (!isBandInfoClass(name)) {
			    throw new InvalidClassException(name, "Unexpected class in band info file");
			}
			return super.resolveClass(desc);
		    }
		};
		BandInfoEntity bindMacObj = (BandInfoEntity)ois.readObject();
		String bindMacAdd="";
		if(bindMacObj!=null){
		    bindMacAdd = bindMacObj.getAddress();
		    if(bindMacAdd==null){
			return res;
		    }
		    if(!bindMacAdd.isEmpty()){
			Global.BandAddress = bindMacAdd;
			mIsNotUseFirstVersionBand = true;
			BLEService targetService = GetPlayer(deviceNo);
			// The address is added to the scan list only if the player reports it has connected to
			// it before. Otherwise ConnectBLESequence finds it missing from the list and marks the
			// player disconnected.
			if(targetService.hasConnected(Global.BandAddress)
				&& !SecondGenerationList.contains(Global.BandAddress)){
			    SecondGenerationList.add(Global.BandAddress);
			}
			ConnectBLESequence(deviceNo);
			setPowerMode(mPlayer1.getCode(),3, Global.MaxDataPerSecond, false);
			if(GetPlayer(deviceNo).mConnectionState != BluetoothProfile.STATE_DISCONNECTED){
			    String msg = "7,STATUS_AUTO_CONNECT";
			    UnityExtension.SendToUnity("OnJniConnectResult", msg, Global.BandAddress);
			    res=true;
			}
			
		    }
		}
		if(ois!=null){
		    ois.close();
		}
	    } catch (Exception e) {
		e.printStackTrace();
		Log.e("MainActivity","ConnectToByCavyLifeBand error: please see stack" + e.getLocalizedMessage());
	    } finally {
		// The file stream is closed in finally so it is released even when deserialization throws.
		// The object stream is closed only on the normal path.
		try {
		    if(fileInput!=null)
			fileInput.close();
		} catch (IOException e) {
		    LogError(e, "ConnectToByCavyLifeBand fileInput.close()");
		}
	    }
		    
	    return res;
	}
	
	/**
	 * Accepts a class name that starts with the package prefix of BandInfoEntity (everything up to
	 * and including the last dot) or with "java.lang.". For example, for a.b.BandInfoEntity the
	 * prefix is "a.b.", so "a.b.Other" passes and "x.Y" does not.
	 */
	private static boolean isBandInfoClass(String className){
	    String entityName = BandInfoEntity.class.getName();
	    String entityPackage = entityName.substring(0, entityName.lastIndexOf('.') + 1);
	    return className.startsWith(entityPackage) || className.startsWith("java.lang.");
	}
	
	/**
	 * Starts an LE scan only when an adapter exists, the device is not already connected and
	 * classic discovery is not running. It returns false in every other case, or the adapter's own
	 * result.
	 */
	private boolean startBluetoothScan(int deviceNo){
	    if (mBluetoothAdapter != null) {
		if( IsConnected(deviceNo) ) {
		    LogDebug("startBluetoothScan error: has connected deviceNo=" + deviceNo );
		    return false;
		} else if (!mBluetoothAdapter.isDiscovering()) {
		    return mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	    }
	    return false;
	}
	
	/**
	 * Stops both the LE scan and classic discovery. deviceNo is not used because one adapter-wide
	 * scan serves all players.
	 */
	private void stopBluetoothScan(int deviceNo){
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mBluetoothAdapter.cancelDiscovery();
		}
	}
	
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Cancels the periodic scan task and its Timer and clears both fields, so that StartBluetooth
	 * can create a fresh pair. It is safe to call when no timer exists.
	 */
	private void stopBluetoothScanTimer() {
		if( mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if( mTimer != null ) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	/**
	 * Returns false as soon as one device name contains the band marker and true otherwise; an
	 * empty set gives true.
	 */
	private boolean isNotAnyCavyBraceletInPaired(Set<BluetoothDevice> list){
		boolean res = true;
		int numCavy=0;
		for (BluetoothDevice device : list) {
			if(device.getName().contains("Cavy")){
				numCavy++;
				break;
			}
		}
		if(numCavy>=1)
			res = false;
		
		return res;
	}
	
	/**
	 * Returns true only when exactly one device name contains the band marker, and in that case
	 * also stores its address in Global.BandAddress as a side effect.
	 */
	private boolean isOnlyOneCavyBraceletInPaired(Set<BluetoothDevice> list){
		boolean res = true;
		int num=0;
		String cavyAddress="";
		for (BluetoothDevice device : list) {
			if(device.getName().contains("Cavy")){
				cavyAddress=device.getAddress();
				num++;
			}
		}
		if(num==1)
			Global.BandAddress =cavyAddress;
		else
			res = false;
		
		return res;
	}
	
	/**
	 * Stops scanning before opening DeviceListActivity and passes the player number in the bundle,
	 * which onActivityResult reads back as PlayerNumber for BLE picks.
	 */
	private void showDevicesForSelection(int deviceNo) {
		if(!mDevicesListActivity){
			mDevicesListActivity=true;
			Log.d("MainActivity", "[showDevicesForSelection()] on showDevicesForSelection()");
			stopBluetoothScan(deviceNo);
			stopBluetoothScanTimer();
			Intent serverIntent = new Intent(m_Activity, DeviceListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt(PlayerNumber, deviceNo);
			serverIntent.putExtras(bundle);
			m_Activity.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	/******************************    Bluetooth Low Energy Part start   ******************************/
	//////////////////////////////////////////////////////////////////////////////////////////////
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,final byte[] scanRecord) {
			if(IsConnected(Global.ConnectingPlayerNumber)){
			    mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}else if (device != null && device.getName() != null) {
			    String deviceName = device.getName();
			    if(deviceName.contains("Cavy")){
				Log.e("MainActivity", "deviceName=" + deviceName + ", scanRecord[15]=" + scanRecord[15]);
				// LE-type devices are collected as second generation bands
				if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE && !SecondGenerationList.contains(device.getAddress())){
				    // An address already held by one of the players returns here, which also skips
				    // the byte-15 connect check below.
				    if(IsConnected(device.getAddress())){
					Log.d("MainActivity", "This band has connected deviceName="+device.getName());
					return;
				    }
				    SecondGenerationList.add(device.getAddress());
				}
		
				if(device.getType() != BluetoothDevice.DEVICE_TYPE_LE){
					if(Global.ConnectingPlayerNumber == mPlayer1.getCode()){ 
					    boolean isExist = false;
					    // Linear duplicate check on address, so repeated advertisements from one
					    // band add only one map.
					    for(int i=0;i<FirstGenerationList.size();i++){
        					if(FirstGenerationList.get(i).get("address").equals(device.getAddress())){
        					    isExist = true;
        					}
					    }
					    if(!isExist){
			        		HashMap<String, String> deviceMap = new HashMap<String, String>();
					    deviceMap.put("name", device.getName());
				        deviceMap.put("address", device.getAddress());
				        deviceMap.put("type", "" + device.getType());
				        deviceMap.put("rssi", "" + rssi);
				        FirstGenerationList.add(deviceMap);
					    
					    }
					
					if(mIsNoneAfter5s){
						mIsNoneAfter5s = false;
						Global.BandAddress = device.getAddress();
						// Connecting on the UI thread after stopping the scan keeps later
						// callbacks from starting another RFCOMM connect.
						m_Activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
							    stopBluetoothScan(Global.ConnectingPlayerNumber);
							    stopBluetoothScanTimer();
							    ConnectBTSequence();
					
							}
						});
					}
				}
				}
				
				if (scanRecord[15] == 1){//is pressing button
				    BLEService targetService = GetPlayer(Global.ConnectingPlayerNumber);
				    // Only acts when the connecting player is idle; a player that is connecting or
				    // connected keeps its current band.
				    if(targetService.mConnectionState !=BluetoothProfile.STATE_CONNECTED && targetService.mConnectionState !=BluetoothProfile.STATE_CONNECTING){
					Global.BandAddress = device.getAddress();
					m_Activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
							Log.d("MainActivity", "push button Global.BandAddress=" + Global.BandAddress);
							// The result message and the scan stop happen only if
							// ConnectBLESequence actually started a connection.
							if(ConnectBLESequence(Global.ConnectingPlayerNumber)){
							    String msg = "7,STATUS_AUTO_CONNECT";
							    UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress,Global.ConnectingPlayerNumber);
							    stopBluetoothScan(Global.ConnectingPlayerNumber);
							    stopBluetoothScanTimer();
							}
						}
					});
				    }
	
				}
		    }
		}
	    }
	};

	private Handler mHandlerBLEReconnect 	= null;
	/**
	 * BLE connect watchdog posted 10 s after a connect starts. If the player is still not
	 * connected it disconnects and starts again, with IsRetryConnect set so the "connecting"
	 * message is not sent. ConnectBLESequence then posts a new watchdog, so this repeats until the
	 * link comes up or stopBLEReconnect removes it.
	 */
	private Runnable mRunnableBLEReconnect  = new Runnable(){
		@Override
		public void run(){			
		    BLEService targetService = GetPlayer(Global.ConnectingPlayerNumber);
		    if (targetService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
				//not to send the fail message to unity
				Global.IsRetryConnect = true;
				DisconnectBLE(Global.ConnectingPlayerNumber);
				ConnectBLESequence(Global.ConnectingPlayerNumber);
				Log.e("MainActivity", "BLE: connect time out, and reconnect again");				
			} else {
				stopBLEReconnect();
			}			
		}
	};
	
	private void stopBLEReconnect() {
		if(mHandlerBLEReconnect != null)
			mHandlerBLEReconnect.removeCallbacks(mRunnableBLEReconnect);
	}
	
	/**
	 * Starts a BLE connection for deviceNo to Global.BandAddress and returns true only when
	 * BLEService.connect accepted it. The player is marked connecting before the call and reset to
	 * disconnected on refusal, with a code-3 failure reported. A player already connected or
	 * connecting is left alone and false is returned.
	 */
	private boolean ConnectBLESequence(int deviceNo){
	    boolean res=false;
	    mIsNotUseFirstVersionBand = true;
	    if ( GetPlayer(deviceNo).mConnectionState != BluetoothProfile.STATE_CONNECTED && GetPlayer(deviceNo).mConnectionState != BluetoothProfile.STATE_CONNECTING) {
		// Only addresses seen in a scan, picked from the list, or read from a previously connected
		// bind file may be connected.
		if(!SecondGenerationList.contains(Global.BandAddress)){
		    Log.e("MainActivity","BLEMODE: Player"+ (deviceNo+1) +"connection fail! Not find connectAddress="+Global.BandAddress+" in secondList");
		    GetPlayer(deviceNo).mConnectionState=BluetoothProfile.STATE_DISCONNECTED;
		}else{
		    GetPlayer(deviceNo).BandConnected = false;
		    BLEService.DebugLog("Start BLE connection sequence");			
		    GetPlayer(deviceNo).mConnectionState = BluetoothProfile.STATE_CONNECTING;
		    String msg ="";
		    if(!Global.IsRetryConnect){
            	msg = "1," + Global.getResourceID("string", "cavy_result_connecting");
            	UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress,deviceNo);
    		}
	    
		    boolean connectResult = GetPlayer(deviceNo).connect(Global.BandAddress);
		    Log.d("MainActivity", "ConnectBLE_Sequence connectResult=" + connectResult + " Global.BandAddress=" + Global.BandAddress);
		    if(!connectResult){
				GetPlayer(deviceNo).mConnectionState=BluetoothProfile.STATE_DISCONNECTED;
				LogDebug("[ConnectBLESequence()] mBluetoothDevice == null");  
				
				msg = "3," + Global.getResourceID("string", "cavy_result_device_failed");
				UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress,deviceNo);
				
		    }else{
				// The Handler binds to the calling thread's Looper, so this method has to run on a
				// thread that has one; callers use the UI thread or the handler threads already
				// set up.
				mHandlerBLEReconnect = new Handler();
				mHandlerBLEReconnect.postDelayed(mRunnableBLEReconnect, 10 * 1000); // 10s;   
				res=true;
		    }   
		}
	    }else{
		Log.d("MainActivity", "ConnectBLESequence not disconnect status, BLEService.mConnectionState=" + GetPlayer(deviceNo).mConnectionState);
	    }
	    return res;
	}
	
	/**
	 * First stage of BLE success, run when the GATT receiver sees
	 * ACTION_BLE_GATT_CHARACTERISTIC_FOUND. It asks for system status, marks the player connected,
	 * and applies the power mode stored earlier through SetPowerMode(..., false).
	 */
	public void OnConnectBLESuccess_1(int deviceNo) {
		InquireSystemStatus(deviceNo);
		GetPlayer(deviceNo).mConnectionState=BluetoothProfile.STATE_CONNECTED;
		GetPlayer(deviceNo).ChangePowerMode();
	}
	
	/**
	 * Final stage of BLE success: it clears the retry flag and cancels the watchdog so the
	 * 10-second reconnect does not fire on a live link, then reports code 0 with the player's MAC
	 * address.
	 */
	public void OnConnectBLESuccess_2(int deviceNo) {	
	    mIsNotUseFirstVersionBand = true;
	    
	    Global.IsRetryConnect = false;
	    stopBLEReconnect();
		String res = "0,STATUS_CONNECT_SUCCESS";
	    UnityExtension.SendToUnity("OnJniConnectResult",res,GetPlayer(deviceNo).GetMacAddress(),deviceNo);
	    Log.d("MainActivity", "OnConnectBLESuccess");
	}
	
	/**
	 * Acts only on a player that is not already disconnected, so repeated calls from onPause,
	 * onDestroy and OnUnityDisconnectAll send at most one code-6 message per link.
	 */
	private void DisconnectBLE(int deviceNo){
		if( GetPlayer(deviceNo).mConnectionState != BluetoothProfile.STATE_DISCONNECTED){
			Log.e("MainActivity", "DisconnectBLE deviceNo=" + deviceNo);
			BLEService.DebugLog("[DisconnectBLE()]");

			Global.BT_THREAD = false;
			// The watchdog is removed first; otherwise it could fire after the disconnect and
			// reconnect the player.
			stopBLEReconnect();
			BLEService.DebugLog("Delete BLE Service!!!");
			GetPlayer(deviceNo).disconnect();
			GetPlayer(deviceNo).close();
			GetPlayer(deviceNo).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			
			String msg = "6," + Global.getResourceID("string", "cavy_result_disconnect");
			UnityExtension.SendToUnity("OnJniConnectResult",msg,GetPlayer(deviceNo).GetMacAddress(),deviceNo);
		}
	}
	
	
	/**
	 * Listens for the custom GATT actions registered by makeBLE_GattUpdateIntentFilter. The player
	 * number comes from the PlayerNumber extra, and only ACTION_BLE_GATT_CHARACTERISTIC_FOUND
	 * leads to any work; the other actions are received and ignored.
	 */
	private final BroadcastReceiver mBLE_GattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();				

			int deviceNo=intent.getExtras().getInt(PlayerNumber);
			
			Log.e("MainActivity", "mBLE_GattUpdateReceiver action=" + action);
			if ("ACTION_BLE_GATT_CONNECTED".equals(action)) {				

				
			} else if ("ACTION_BLE_GATT_DISCONNECTED".equals(action)) {
				
			} else if ("ACTION_BLE_GATT_CHARACTERISTIC_FOUND".equals(action)) {
				OnConnectBLESuccess_1(deviceNo);				
			} else if ("ACTION_DATA_AVAILABLE".equals(action)) {
			}
		}
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	/******************************    Bluetooth Part start   ******************************/
	//////////////////////////////////////////////////////////////////////////////////////////////
	private Thread mThreadConnectBT = null;
	private Handler mHandlerBTReconnect = null;
	@TargetApi(20)
	private boolean ConnectBTSequence(){
	    boolean res=false;
	    mIsNotUseFirstVersionBand = false;
	    if (Global.BTSocketStatus != SOCKET_CONNECTING && Global.BTSocketStatus != SOCKET_CONNECTED) {
		LogDebug("[ConnectBTSequence()] " + Global.BandAddress);
		
		Global.BT_THREAD = false;
		Global.BTSocketStatus=SOCKET_CONNECTING;
		BluetoothDataReader.BandConnected=false;
		if(!Global.IsRetryConnect){
			String msg = "1," + Global.getResourceID("string", "cavy_result_connecting");
			
			UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress);
		}
		
		// Get a BluetoothDevice object
		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(Global.BandAddress);
		//Check the Global.BandAddress correctly
		if (mBluetoothDevice == null) {
			Global.BTSocketStatus=SOCKET_DISCONNECTED;
			LogDebug("[ConnectBTSequence()] mBluetoothDevice == null");  
			
			String msg = "3," + Global.getResourceID("string", "cavy_result_device_failed");
			
			UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress);
			return res;
		}
		
		// Get a BluetoothSocket to connect with the given BluetoothDevice
		BluetoothSocket tmp = null;
		try {
			// From API level 10 an insecure RFCOMM socket is used; older levels use the standard
			// secure one.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
				LogDebug("[ConnectBTSequence()] SDK10 Bluetooth Connect");
				tmp = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(DEVICE_UUID);
			}
			else{
				LogDebug("[ConnectBTSequence()] SDK9 Bluetooth Connect");
				tmp = mBluetoothDevice.createRfcommSocketToServiceRecord(DEVICE_UUID);  
			}
			} catch (IOException e){
				Global.BTSocketStatus=SOCKET_DISCONNECTED;
				LogError(e, "ConnectBTSequence 1");

				String msg = "3," + Global.getResourceID("string", "cavy_result_device_failed");
				
				UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress);
				return res;
		}
		mBluetoothSocket = tmp;  
		
		// Any pending timeout from an earlier attempt is removed before the new attempt starts.
		stopBTReconnect();
		//Start a thread to create a Bluetooth connection
		mThreadConnectBT = new Thread() {
			@Override
			public void run() {
				try {
					mBluetoothSocket.connect();  
					mBluetoothOS = mBluetoothSocket.getOutputStream(); 	
					mBluetoothIS = mBluetoothSocket.getInputStream();
					LogDebug("[ConnectBTSequence()] socket connected");
					
					// OnConnectBTSuccess_1 builds the reader and writer from the streams just
					// obtained, so the stream assignments above must stay before it.
					OnConnectBTSuccess_1();
							
					// The worker thread has no Looper, so the timeout is posted on the main
					// looper. It stays pending until OnConnectBTSuccess_2 marks the socket
					// connected and removes it.
					mHandlerBTReconnect = new Handler(Looper.getMainLooper());
					mHandlerBTReconnect.postDelayed(mRunnableBTReconnect, 10 * 1000); // 10s
					
				} catch (IOException e) {
					LogError(e, "[ConnectBTSequence()] 2 " + e.getMessage());
					// IsRetryConnect suppresses the "connecting" message on the retry.
					// DisconnectBT only acts when status is not disconnected, and the status is
					// still connecting here, so it does run and resets the status before the
					// retry.
					Global.IsRetryConnect = true;
					DisconnectBT();
					if(++mOnePairedRetryTimes > MAX_RETRY_TIMES)
						OnRetryFail();
					else
						ConnectBTSequence();
				}
			}
		};
		mThreadConnectBT.start();
		res=true;
	    }else{
	    	Log.d("MainActivity", "ConnectBTSequence not disconnect status, Global.BTSocketStatus=" + Global.BTSocketStatus);
	    }
		return res;
	}
	
	/**
	 * Final RFCOMM failure: it reports code 2, shows a toast and the retry dialog, and clears
	 * Global.BandAddress so the next StartBluetooth scans instead of reusing the failed address.
	 */
	private void OnRetryFail() {
		Global.BTSocketStatus = SOCKET_DISCONNECTED;
		
		String msg = "2," + Global.getResourceID("string", "cavy_result_failed");
	
		UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress);		
		
		ShowToast("This device may be connected by other app.");
		showConnectFailedAlert();
		Global.BandAddress="";
	}
	
	/**
	 * RFCOMM timeout, posted 10 s after the socket opened. If OnConnectBTSuccess_2 has not marked
	 * the socket connected by then, the link is dropped and rebuilt without a new "connecting"
	 * message.
	 */
	private Runnable mRunnableBTReconnect = new Runnable(){
		@Override
		public void run() {	
		if(Global.BTSocketStatus != SOCKET_CONNECTED) {
			//not to send the fail message to unity
			Global.IsRetryConnect = true;
			DisconnectBT();
			ConnectBTSequence();		
			Log.e("MainActivity", "BT: connect time out, and reconnect again");
		} else {
			stopBTReconnect();
			}
		}
	};
	
	private void stopBTReconnect() {
		if(mHandlerBTReconnect != null)
			mHandlerBTReconnect.removeCallbacks(mRunnableBTReconnect);
	}
	
	/**
	 * First stage of RFCOMM success, called from the connect thread. It starts the reader on the
	 * input stream, wraps the output stream in the writer, sends the oldest queued operation if
	 * one exists, and starts the periodic status inquiry. Only one queued entry is consumed per
	 * connect.
	 */
	public void OnConnectBTSuccess_1() {
		
		mBluetoothDataReader = new BluetoothDataReader(this);
		mBluetoothDataReader.execute(mBluetoothIS);
		mBluetoothDataWriter = new BluetoothDataWriter(this, mBluetoothOS);
		if(Global.m_OperationList.size()>0){
			OperationData _Data = Global.m_OperationList.get(0);
			mBluetoothDataWriter.SelectOperation(_Data.powerMode, _Data.operationMode, _Data.dataPerSecond);
			Global.m_OperationList.remove(0);
		}	
	
		Global.BT_THREAD = true;
		sysStatusSchedule();
	}
	
	/**
	 * Final stage of RFCOMM success: it resets the retry count, cancels the timeout, marks the
	 * socket connected and reports code 0, then signals the band with ControlLED(1, 2, 50, 100,
	 * 100). mBluetoothDataWriter must already exist, which OnConnectBTSuccess_1 provides.
	 */
	public void OnConnectBTSuccess_2() {	
		mIsNotUseFirstVersionBand = false;
		mOnePairedRetryTimes = 0;
		stopBTReconnect();
		Global.BTSocketStatus=SOCKET_CONNECTED;
		Global.IsRetryConnect=false;
		String res = "0,STATUS_CONNECT_SUCCESS";
		
		UnityExtension.SendToUnity("OnJniConnectResult",res,Global.BandAddress);
		
		mBluetoothDataWriter.ControlLED(1, 2, 50, 100, 100);
		Log.d("MainActivity", "OnConnectBluetooth");
	}

	/**
	 * Runs only when the socket is not already disconnected. Status is set to disconnected before
	 * the streams close, so IsConnected and commands stop routing to the RFCOMM path. The streams,
	 * socket, reader and writer are then released in turn, and code 6 is reported once.
	 */
	private void DisconnectBT(){
		if (Global.BTSocketStatus != SOCKET_DISCONNECTED) {
			// The status inquiry scheduler is shut down first so it stops calling the writer that
			// is about to be disposed.
			closeScheduler();

			Global.BT_THREAD = false;
			Global.BTSocketStatus = SOCKET_DISCONNECTED;
			stopBTReconnect();

			if (mBluetoothIS != null) {
				try {
					mBluetoothIS.close();
					mBluetoothIS = null;
				} catch (IOException e) {
					LogError(e, "DisconnectBT mBluetoothIS.close()");
				}
			}
			if (mBluetoothOS != null) {
				try {
					mBluetoothOS.close();
					mBluetoothOS = null;
				} catch (IOException e) {
					LogError(e, "DisconnectBT mBluetoothOS.close()");
				}
			}
			if (mBluetoothSocket != null) {
				try {
					mBluetoothSocket.close();
					mBluetoothSocket = null;
				} catch (IOException e) {
					LogError(e, "DisconnectBT mBluetoothSocket.close()");
				}
			}

			if (mBluetoothDataReader != null) {
				mBluetoothDataReader.dispose();
				mBluetoothDataReader.cancel(true);
				mBluetoothDataReader = null;
			}
			if (mBluetoothDataWriter != null) {
				mBluetoothDataWriter.dispose();
				mBluetoothDataWriter = null;
			}

			String msg = "6," + Global.getResourceID("string", "cavy_result_disconnect");
			UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress);

		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	/******************************    Show Alert Part start   ******************************/
	//////////////////////////////////////////////////////////////////////////////////////////////
	private class NoDeviceAlert implements Runnable {
		@Override
		public void run(){
			LogDebug("[NoDeviceAlert] mDevicesListActivity: "+ mDevicesListActivity );
			
			if( mAlertDialog == null ) {
				mAlertDialog = new Dialog(m_Activity , Global.getResourceID("style","cavyDialog"));
				mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mAlertDialog.setContentView( Global.getResourceID("layout","cavy_device_warning_reminder") );
				mAlertDialog.setCanceledOnTouchOutside(false);
		        Button btn = (Button)mAlertDialog.findViewById(Global.getResourceID("id", "btn_ok"));
		        btn.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						closeNoDeviceAlert();
						
						String msg = "5," + Global.getResourceID("string", "cavy_result_no_paired");
					
						UnityExtension.SendToUnity("OnJniConnectResult",msg,Global.BandAddress);
						
						Intent settingsIntent=new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
						m_Activity.startActivity(settingsIntent);
					}
			    
		        });
		        btn.setOnKeyListener(new View.OnKeyListener() {
		        	@Override
		            public boolean onKey(View v, int keyCode, KeyEvent event) {
		        		LogDebug("[onKeyDown()]");
		        		if( keyCode == KeyEvent.KEYCODE_BACK )
		        			LogDebug("[onKeyDown() KeyEvent.KEYCODE_BACK]");
		        		return false;
		            }
		        });
			}
			
			mAlertDialog.show();
			LogDebug("[NoDeviceAlert] m_AlertDialog: "+ mAlertDialog );
		}

	}
	/**
	 * Dialogs must be created and shown on the UI thread, and this may be called from callbacks on
	 * other threads.
	 */
	private void showNoDeviceAlert() {
		m_Activity.runOnUiThread(new NoDeviceAlert());
	}
	private void closeNoDeviceAlert() {
		LogDebug("[closeNoDeviceAlert()]");
		if( mAlertDialog != null )
			mAlertDialog.hide();
	}

	
	/**
	 * Built once and reused. Cancel only hides it, while Retry hides it, resets the RFCOMM retry
	 * count and schedules an immediate reconnect through reconnectSchedule(0).
	 */
	private class ConnectFailedAlert implements Runnable {
		@Override
		public void run() {
			LogDebug("[ConnectFailedAlert] mDevicesListActivity: "+ mDevicesListActivity );
			
			if( mConnectFailedDialog == null ) {
				mConnectFailedDialog = new Dialog(m_Activity, Global.getResourceID("style","cavyDialog"));
				mConnectFailedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mConnectFailedDialog.setContentView( Global.getResourceID("layout","cavy_device_warning_fail") );
				mConnectFailedDialog.setCanceledOnTouchOutside(false);
	            Button btnCancel = (Button)mConnectFailedDialog.findViewById(Global.getResourceID("id", "btn_cancel"));
		        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogDebug("[ConnectFailedAlert] Cancel");
						closeConnectFailedAlert();
					}
		        });		 
		        Button btnRetry = (Button)mConnectFailedDialog.findViewById(Global.getResourceID("id", "btn_retry"));
		        btnRetry.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogDebug("[ConnectFailedAlert] Retry");
						closeConnectFailedAlert();
						mOnePairedRetryTimes = 0;
						reconnectSchedule(0);
					}
		        });
			}

			mConnectFailedDialog.show();
			LogDebug("[ConnectFailedAlert] m_ConnectFailedDialog: "+ mConnectFailedDialog );
		}

	}
	
	private void showConnectFailedAlert() {
		m_Activity.runOnUiThread(new ConnectFailedAlert());
	}
	
	private void closeConnectFailedAlert() {
		LogDebug("[closeConnectFailedAlert()]");
		if( mConnectFailedDialog != null )
			mConnectFailedDialog.hide();
	}	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	/******************************    Auto Status Part start   ******************************/
	//////////////////////////////////////////////////////////////////////////////////////////////
	private ScheduledExecutorService mScheduler = null;
		
	/**
	 * Polls player 1's system status every SYSTEM_STATUS_DURATION ms, starting after the same
	 * delay, until InquireSysStatus sees Global.Calibrated and shuts the scheduler down.
	 */
	private void sysStatusSchedule()
	{
		createScheduler();
		Runnable sysStatus = new InquireSysStatus(this);
		mScheduler.scheduleWithFixedDelay(sysStatus, SYSTEM_STATUS_DURATION, SYSTEM_STATUS_DURATION, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Does nothing if the socket is already connected. Otherwise it marks the attempt as a retry
	 * and runs RetryConnect after delay milliseconds on the shared scheduler.
	 */
	private void reconnectSchedule(long delay)
	{ if( Global.BTSocketStatus == SOCKET_CONNECTED )
			return;
		Global.IsRetryConnect =true;
		createScheduler();
		Runnable retry = new RetryConnect(this);
		mScheduler.schedule(retry, delay, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * shutdown stops new periodic runs. Setting the field to null lets createScheduler build a
	 * fresh executor for the next connect or retry.
	 */
	private void closeScheduler() {
		if( mScheduler != null ) {
			mScheduler.shutdown();
			mScheduler = null;
		}
	}
	
	/**
	 * Lazily creates the shared executor with two threads, used by both the status poll and the
	 * retry task.
	 */
	private void createScheduler() {
		if( mScheduler == null )
			mScheduler = Executors.newScheduledThreadPool(2);
	}
	
	/**
	 * Calls InquireSystemStatus on player 1, which in RFCOMM mode goes through the writer.
	 * Calibration is reported outside this class and ends the polling.
	 */
	private class InquireSysStatus implements Runnable {
		private CavySDKMainActivity m_Activity;
		
		InquireSysStatus(CavySDKMainActivity iActivity) {
			this.m_Activity = iActivity;
		}
		
		@Override
		public void run() {
			if( Global.Calibrated ) {
				closeScheduler();
				LogDebug("[InquireSysStatus.run()] stop inquire sys status..." );
			} else {
				m_Activity.InquireSystemStatus(mPlayer1.getCode());
	        	LogDebug("[InquireSysStatus.run()] inquire sys status..." );				
			}
		}	
	}
	
	/**
	 * Forces the socket status to disconnected before calling StartBluetooth for player 1. Because
	 * StartBluetooth checks the BLE player state rather than BTSocketStatus, this reset lets
	 * ConnectBTSequence's own connecting-or-connected guard pass.
	 */
	private class RetryConnect implements Runnable {
		private CavySDKMainActivity m_Activity;
		
		RetryConnect(CavySDKMainActivity iActivity) {
			this.m_Activity = iActivity;
		}
		
		@Override
		public void run() {
			Global.BTSocketStatus=SOCKET_DISCONNECTED;
			m_Activity.StartBluetooth(mPlayer1.getCode());
			LogDebug("[RetryConnect.run()] retry connect... (time:" + mOnePairedRetryTimes +")");
		}	
	}

	/**
	 * Called on a socket error; it only acts on a connected RFCOMM link. It disconnects, queues
	 * the last connect mode again with the stored data rate, and restarts connecting for player 1.
	 */
	public void OnSocketError() {
		if(Global.BTSocketStatus == SOCKET_CONNECTED){
			DisconnectBT();
			setPowerMode(mPlayer1.getCode(),mConnectMode, mOpData.dataPerSecond, false);
			StartBluetooth(mPlayer1.getCode());
		}
	}
	
	/**
	 * Converts a game mode into a power mode and operation mode and caps the data rate at
	 * Global.MaxDataPerSecond. For example iMode 1 gives power 4 and op 2, modes 3 and 4 both give
	 * power 3 and op 4, and unknown modes fall back to power 4 and op 4. With send true it is
	 * written to the live band; with send false it is stored and queued for the next connect.
	 */
	private void setPowerMode(int deviceNo,int iMode, int iDataPerSecond, boolean send){
		LogDebug("[setPowerMode()]: deviceNo = " + deviceNo);
		if(iDataPerSecond>Global.MaxDataPerSecond)
			iDataPerSecond = Global.MaxDataPerSecond;		
		//============================= Powermode and OpMode =============================
		int _PowerMode  = 0;
		int _OpMode     = 0;
		if(iMode == 0){
			_PowerMode 	= 2;
			_OpMode    	= 0;
		}else if (iMode == 1){
			_PowerMode 	= 4;
			_OpMode    	= 2;
		}else if (iMode == 2){
			_PowerMode 	= 4;
			_OpMode    	= 4;
		}else if (iMode == 3){
			_PowerMode 	= 3;
			_OpMode    	= 4;
		}else if (iMode == 4){
			_PowerMode 	= 3;
			_OpMode    	= 4;
		}else{
			_PowerMode 	= 4;
			_OpMode    	= 4;
		}
		
		
		if (send) {
			
		    // In RFCOMM mode this only sends over a connected socket; in BLE mode the player's
		    // SetPowerMode is called regardless of its connection state.
		    if( Global.BTSocketStatus == SOCKET_CONNECTED || mIsNotUseFirstVersionBand){
		    	if(!mIsNotUseFirstVersionBand){
		    		mBluetoothDataWriter.SelectOperation(_PowerMode, _OpMode, iDataPerSecond);	
		    	}else{
		    		GetPlayer(deviceNo).SetPowerMode(_PowerMode, _OpMode, iDataPerSecond, true);
			    }
		    }
		} else {
			// The queued values are consumed by OnConnectBTSuccess_1 for RFCOMM, and
			// SetPowerMode(..., false) leaves the BLE player to apply them in ChangePowerMode
			// after connecting.
			mOpData.powerMode 		= _PowerMode;
			mOpData.operationMode 	= _OpMode;
			mOpData.dataPerSecond 	= iDataPerSecond;
			Global.m_OperationList.add(mOpData);
			Global.TargetPowerMode 	= _PowerMode;
			Global.TargetOpMode 	= _OpMode;
			int num = Global.m_OperationList.size();
			LogDebug( "[setPowerMode()] OperationList("+ num + "): add " + Global.m_OperationList.get(num-1));
			GetPlayer(deviceNo).SetPowerMode(_PowerMode, _OpMode, iDataPerSecond, false);

		}
	}
	
	/**
	 * In RFCOMM mode it lights the band LED before reporting calibration result "1". The LED call
	 * needs a live writer, so this must only be called while the socket session exists.
	 */
	public void OnCalibrated(int deviceNo) {
		if(!mIsNotUseFirstVersionBand){
			mBluetoothDataWriter.ControlLED(1, 1, 50, 0, 0);
		}
		
		String res = "1";
		UnityExtension.SendToUnity("OnJniMagnetCalibrated",res,Global.BandAddress,deviceNo);
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	/******************************    Tool Part start   ******************************/
	//////////////////////////////////////////////////////////////////////////////////////////////
	private void LogError(Exception e, String methodName) {
		Log.e("UnityJ", "IOException:MainActivity." + methodName + "\n" + e.toString());
		e.printStackTrace();
	}
	
	/**
	 * Debug output is gated by Global.isDebugMain, which SetDebugFlag controls.
	 */
	private void LogDebug(String data) {
		if( Global.isDebugMain )
			Log.d("SDK Main", data );
	}
	
	/**
	 * Toasts must run on the UI thread, and callers include the RFCOMM connect thread.
	 */
	private void ShowToast(final String msg) {
		LogDebug("ShowToast");
		m_Activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(m_Activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	//============================= BLE Filter =============================
	private static IntentFilter makeBLE_GattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_BLE_GATT_CONNECTED");
		intentFilter.addAction("ACTION_BLE_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION_BLE_GATT_CHARACTERISTIC_FOUND");
		intentFilter.addAction("ACTION_DATA_AVAILABLE");
		
		return intentFilter;
	} 
	
	/**
	 * Creates the player's BLEService the first time that index is asked for; deviceNo must be a
	 * valid array index, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private BLEService GetPlayer(int deviceNo){
		if(mCavyBandPlayers[deviceNo] == null){
			BLEService.DebugLog("Init BLE Player"+deviceNo+ ".");
			mCavyBandPlayers[deviceNo] = new BLEService(this,m_Activity,deviceNo);
		}
		return mCavyBandPlayers[deviceNo];
	}
	
	private void initPlayers(){
		for(int i = 0;i<mCavyBandPlayers.length;i++)
			GetPlayer(i);
	}
	
	/**
	 * Player 1 on the RFCOMM path is connected only when BTSocketStatus is connected. Any other
	 * case reads the BLE player's own state.
	 */
	private boolean IsConnected(int deviceNo){
		boolean res = true;
		if( deviceNo == mPlayer1.getCode() && !mIsNotUseFirstVersionBand){
			if(Global.BTSocketStatus != SOCKET_CONNECTED)
				res = false;
		}else{
			if(GetPlayer(deviceNo).mConnectionState != BluetoothProfile.STATE_CONNECTED)
				res = false;
		}

		return res;
	}
	/**
	 * Matches a MAC address against connected BLE players only, so a band on the RFCOMM socket is
	 * never found here.
	 */
	private boolean IsConnected(String macAddress){
		for (int i = 0; i < mCavyBandPlayers.length; i++) {
			if (mCavyBandPlayers[i].mConnectionState == BluetoothProfile.STATE_CONNECTED && mCavyBandPlayers[i].GetMacAddress().equals(macAddress)) 
				return true;
		} 
		return false;
	}

	/**
	 * Reads the platform's Bluetooth LE feature flag; needs m_Activity, so it is only valid after
	 * onCreate has stored it.
	 */
	public  boolean isSupportBLE(){
		return m_Activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	
	
}
