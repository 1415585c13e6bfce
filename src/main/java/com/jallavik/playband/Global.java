/*
 * Keeps the SDK's shared state in public static fields, so every class reads and writes the same
 * values through the class, with no instance and no locking. Of these fields, only BT_THREAD is
 * volatile, so only its writes are visible to other threads at once. The fields cover the
 * connection, the band's operation and power modes, the latest decoded sensor values, the heading
 * correction and per-area debug flags. setActivity has to run before getResourceID, which reads
 * the stored activity.
 */
package com.jallavik.playband;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;

/**
 * State shared by the SDK's classes: the band's address and connection, the operation modes, the
 * latest sensor values and the heading correction, and the debug flags.
 */
public class Global {

	public static String BandAddress = "";
	public static int ConnectingPlayerNumber = 0;
	public static int BTSocketStatus = 0;	///< 0: disconnected, 1: connecting, 2: connected
	public static volatile boolean BT_THREAD = false;
	public static boolean IsRetryConnect = false;
	public static boolean Calibrated = false;

	public static int MaxDataPerSecond = 50;
	public static ArrayList<OperationData> m_OperationList = new ArrayList<OperationData>();
	public static int TargetPowerMode = 0;
	public static int TargetOpMode = 0;
	public static int CurPowerMode = 0;
	public static int CurOpMode = 0;
	public static int BandDataPerSecond = 0;
	public static float BandDataRateHZ = 0.0F;

	public static float[] BandDataList = new float[14];
	public static float[] BandDataListPrev = new float[14];
	/**
	 * FirstGenerationTest sets q[0] to NaN and waits for a real number here, which it takes as the
	 * sign that a sensor packet was decoded.
	 */
	public static float[] q = new float[4];
	public static float[] euler_raw = new float[3];
	public static float[] Accel = new float[3];
	public static float Error_Tolerance = 0.1F;

	public static int MagneticMode = 0;	///< 0: magnetic, 1: no magnetic, 2: no move
	/**
	 * Starts as portrait; a test expects landscape after the display turns and an accelerometer
	 * event arrives.
	 */
	public static int GameOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	public static float OrientationAngle = 0.0F;
	public static float magneticNorth = 0.0F;
	public static float DeviceGameRotZ = 0.0F;
	public static float BaseGameRotZ = 0.0F;
	public static float TotalGameRotZ = 0.0F;

	public static boolean IsCheckingFirmware = false;
	public static boolean IsSharingPeripheral = false;

	public static boolean isDebugBDR = false;
	public static boolean isDebugBDW = false;
	public static boolean isDebugMain = false;
	public static boolean isDebugDLA = false;
	public static boolean isDebugDOEL = false;
	public static boolean isDebugDSEL = false;
	public static boolean isDebugExtn = false;
	public static boolean isDebugBLE = false;

	/**
	 * Null until setActivity runs, so getResourceID throws NullPointerException before then.
	 */
	private static Activity m_Activity;

	public static void setActivity(Activity activity) {
		m_Activity = activity;
	}

	/**
	 * Finds a resource by name in the activity's package; 0 where there is none.
	 */
	public static int getResourceID(String type, String name) {
		// getIdentifier takes the name before the type, the reverse of this method's parameter
		// order.
		return m_Activity.getResources().getIdentifier(name, type, m_Activity.getPackageName());
	}

	public static void SetDebugFlag(boolean isBDR, boolean isBDW, boolean isMain, boolean isDLA, boolean isDOEL, boolean isDSEL, boolean isExtn) {
		isDebugBDR = isBDR;
		isDebugBDW = isBDW;
		isDebugMain = isMain;
		isDebugDLA = isDLA;
		isDebugDOEL = isDOEL;
		isDebugDSEL = isDSEL;
		isDebugExtn = isExtn;
	}
}
