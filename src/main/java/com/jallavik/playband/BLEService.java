/*
 * Keeps one Bluetooth LE link to a band: connect() opens the GATT connection, the callback
 * discovers a fixed service, turns on notifications for one characteristic and starts a command
 * thread for the other. Public command methods only format a text line and append it to a
 * synchronized queue; the thread writes the oldest entry about once per second while the state is
 * connected. Incoming notifications are routed by their byte 1 to handlers that either report to
 * the host through CavySDKMainActivity, broadcasts and UnityExtension.SendToUnity, or rebuild the
 * 14-float sensor array returned by GetBandData. Queuing needs a send characteristic from an
 * earlier discovery, so WriteOutputStream returns -4 before that.
 */
package com.jallavik.playband;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One instance drives one band; its DeviceNumber code is added to its broadcasts and host
 * callbacks so they can be told apart by player.
 */
public class BLEService {

    public final static String TAG = "PlayBand BLE Mode";

    public final static String ACTION_GATT_CONNECTED = "ACTION_BLE_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ACTION_BLE_GATT_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "EXTRA_DATA";
    /**
     * Broadcast once both characteristics are found: straight from service discovery, or after the
     * system packet passes the firmware check when that check is on.
     */
    public final static String ACTION_GATT_CONNECTION_SUCCESS = "ACTION_BLE_GATT_CHARACTERISTIC_FOUND";

    /**
     * mConnectionState is 0 after initialize and on link loss, 1 after connect(), and 2 once the
     * link is up and again after discovery; the command thread writes only at 2.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;

    /**
     * Looked up in onServicesDiscovered; notifications are turned on for READ_CHARACTERISTIC and
     * every command goes out on SEND_CHARACTERISTIC.
     */
    public final static UUID UUID_SERVICE = UUID.fromString("14839AC4-7D7E-415C-9A42-167340CF2339");
    public final static UUID READ_CHARACTERISTIC = UUID.fromString("0734594A-A8E7-4B1A-A6B1-CD5243059A57");
    public final static UUID SEND_CHARACTERISTIC = UUID.fromString("8B00ACE7-EB0B-49B0-BBE9-9AEE0A26E1A3");

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private Context mContext;
    private BluetoothGattCharacteristic mReadCharacteristic, mSendCharacteristic;
    /**
     * Created only when discovery finds both characteristics; interrupted and set to null on
     * disconnect, on link loss and on a failed firmware check.
     */
    private Thread mWriteToBand;


    /**
     * Used for broadcasts through getActivity() and for the OnConnectBLESuccess_2 and OnCalibrated
     * callbacks.
     */
    public CavySDKMainActivity mCavySDK;


    /**
     * Firmware check limits: a band is rejected when its hardware byte is at most 2 or its
     * firmware byte is below 15, so hardware 3 with firmware 15 is the lowest pair that passes.
     */
    private final int HardwareVer = 2;
    private final int FirmwareVer = 15;


    /**
     * Compared against byte 1 of each notification; the casts are needed because these literals
     * exceed 127, and they yield the same signed values as the incoming bytes, so == matches.
     */
    private final byte PACKET_DATA_BNO055 = (byte) 0xA1;
    private final byte PACKET_DATA_BATTERY = (byte) 0xB1;
    private final byte PACKET_DATA_SYSTEM = (byte) 0xC1;
    private final byte PACKET_DATA_BUTTON = (byte) 0xD1;
    private final byte PACKET_DATA_WARNING = (byte) 0xE1;

    /**
     * Public and read from the command thread as well as from the GATT callback.
     */
    public int mConnectionState = STATE_DISCONNECTED;

    public DeviceNumber mDeviceNumber = DeviceNumber.Player1;
    /**
     * Set true by the first sensor packet and never set back to false here, so
     * OnConnectBLESuccess_2 fires only once per instance.
     */
    public boolean BandConnected = false;

    /**
     * Set by connect(), cleared by initialize and by a failed firmware check, and passed with each
     * button, battery and warning report.
     */
    private String mBandAddress = "";

    /**
     * Raw quaternion as received, before normalizing; mEulerRaw holds the derived angles in
     * degrees, and SetNoMagneticMode reads its index 2.
     */
    private float[] mQuaternion = new float[4];
    private float[] mEulerRaw = new float[3];

    private float[] mAccel = new float[3];

    /**
     * Layout of each frame: 0-3 heading-rotated quaternion w,x,y,z; 4-6 Euler x, wrapped y, z; 7-9
     * raw acceleration; 10-12 rotated and smoothed acceleration; 13 the extra roll angle.
     * mBandDataListPrev receives the previous frame before each overwrite.
     */
    private float[] mBandDataList = new float[14];
    private float[] mBandDataListPrev = new float[14];

    /**
     * mBaseGameRotZ is the heading offset used in modes 1 and 2; mTotalGameRotZ is the heading
     * those modes aim for.
     */
    private float mBaseGameRotZ = 0, mTotalGameRotZ = 0;

    /**
     * True when the system packet reports a magnetometer status of 3 or more.
     */
    private boolean mCalibrated = false;

    // 0: magnetic, 1: no magnetic, 2: no move
    private int mMagneticMode = 0;

    /**
     * Last power and op mode sent by SelectOperation; both go back to 0 once a system packet
     * reports that same pair.
     */
    private int mTargetPowerMode = 0x00;
    private int mTargetOpMode = 0x00;

    /**
     * Holds values stored by SetPowerMode with send false, later sent by ChangePowerMode.
     */
    private OperationData mOperationData = new OperationData();

    /**
     * mPrevAccel is last frame's smoothed output for the filter; mNewAccel is the working buffer
     * for this frame.
     */
    private float[] mPrevAccel = new float[3];
    private float[] mNewAccel = new float[3];

    /**
     * Heading in degrees from getDeviceEulerZ; mode 1 also reads it back to average toward its
     * target.
     */
    private float mDeviceEulerZ = 0;

    private final float DIVIDE_PI_360_N = -0.0087f;

    /**
     * FIFO command queue: any thread may append through WriteOutputStream, the command thread
     * takes index 0, and link loss clears it.
     */
    private List<String> mWriteToBandCmd = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Held only around a single write inside the command loop.
     */
    private boolean ThreadLocked = false;

    /**
     * The constructors index values() with the int they get, so only 0 (Player1) and 1 (Player2)
     * are accepted; any other number throws ArrayIndexOutOfBoundsException.
     */
    public enum DeviceNumber {
        Player1(0),
        Player2(1);

        private int code;

        private DeviceNumber(int code) {
            this.code = code;
        }


        public int getCode() {
            return code;
        }
    }

    /**
     * The boolean from initialize is dropped; on failure the adapter stays null and connect() then
     * returns false.
     */
    public BLEService(CavySDKMainActivity cavySDK, Context context) {
        initialize(cavySDK, context, DeviceNumber.values()[0]);
    }

    public BLEService(CavySDKMainActivity cavySDK, Context context, int deviceNumber) {
        initialize(cavySDK, context, DeviceNumber.values()[deviceNumber]);
    }

    /**
     * Reuses an existing manager and asks it for the adapter each time; on success it resets the
     * address and state, on failure it returns false and leaves mDeviceNumber unchanged.
     */
    public boolean initialize(CavySDKMainActivity cavySDK, Context context, DeviceNumber deviceNumber) {
        mCavySDK = cavySDK;
        mContext = context;
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                DebugLog("Unable to get BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            DebugLog("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        mDeviceNumber = deviceNumber;
        mBandAddress = "";
        mConnectionState = STATE_DISCONNECTED;
        return true;
    }

    /**
     * Each pass logs, writes at most one queued command if allowed, then sleeps 1000 ms. Three
     * commands queued before the first pass go out at about 0 s, 1 s and 2 s. The loop only ends
     * when an interrupt reaches the sleep.
     */
    private Thread createCommandThread() {
        return new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        DebugLog("Excute!!\n mConnectionState" + mConnectionState + ", sendCharacteristic" + ((mSendCharacteristic == null) ? 0 : 1) + ", mWriteToBandCmd Size:" + mWriteToBandCmd.size());
                        // A write needs the connected state, a known send characteristic and at
                        // least one queued entry; otherwise the entry waits for the next pass.
                        if (!ThreadLocked && mConnectionState == STATE_CONNECTED && mSendCharacteristic != null && mWriteToBandCmd.size() >= 1) {
                            ThreadLocked = true;
                            String cmd = mWriteToBandCmd.get(0);
                            Log.d("BLE WriteToBand", "Player" + mDeviceNumber.getCode() + " :" + cmd);
                            // Checked again because close() can null mBluetoothGatt from another
                            // thread; if it is null the entry stays queued.
                            if (mSendCharacteristic != null && mBluetoothGatt != null) {
                                // The string is sent as its getBytes() encoding, the whole line
                                // including the trailing newline.
                                mSendCharacteristic.setValue(cmd.getBytes());
                                mBluetoothGatt.writeCharacteristic(mSendCharacteristic);
                                // Removing by value drops the first equal string, which is the
                                // entry just read from index 0; a failed write is not requeued.
                                mWriteToBandCmd.remove(cmd);
                            }
                            ThreadLocked = false;
                        }

                        // This sleep limits the band to one command per second from the queue.
                        sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.d("BluetoothGatt", "State = " + newState);

            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
                mConnectionState = STATE_CONNECTED;

                // discoverServices() is called while building this log message, so deleting the
                // log line would also stop service discovery.
                Log.d("MainActivity", "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                broadcastUpdate(intentAction);
                mConnectionState = STATE_DISCONNECTED;
                // Anything still queued when the link drops is discarded and never sent, and the
                // command thread ends; the next discovery starts a new one.
                mWriteToBandCmd.clear();
                // The thread exists only after a discovery that found both characteristics, so it
                // may be null here.
                if (mWriteToBand != null) {
                    mWriteToBand.interrupt();
                    mWriteToBand = null;
                }
                DebugLog("Disconnected from GATT server.");

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService serviceBLE = gatt.getService(UUID_SERVICE);
                // A missing service ends here with no retry; the state stays connected but no send
                // characteristic is found, so new commands get -4.
                if (serviceBLE == null) {
                    DebugLog("Service not found!!");
                    return;
                }
                DebugLog("Found Service!!");

                mReadCharacteristic = serviceBLE.getCharacteristic(READ_CHARACTERISTIC);
                mSendCharacteristic = serviceBLE.getCharacteristic(SEND_CHARACTERISTIC);

                if (mSendCharacteristic != null) {
                    DebugLog("Found sendCharacteristic!!");
                    DebugLog("write: permission= " + mSendCharacteristic.getPermissions()
                            + ", properties: " + mSendCharacteristic.getProperties()
                            + ", writeType: " + mSendCharacteristic.getWriteType());
                }
                if (mReadCharacteristic != null) {
                    DebugLog("Found readCharacteristic!!");
                    DebugLog("read: permission= " + mReadCharacteristic.getPermissions()
                            + ", properties: " + mReadCharacteristic.getProperties()
                            + ", writeType: " + mReadCharacteristic.getWriteType());

                    // Enables local delivery of changes on this characteristic; each change
                    // reaches readCharacteristicValue through onCharacteristicChanged.
                    mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, true);
                }

                if (mReadCharacteristic != null && mSendCharacteristic != null) {

                    // With the firmware check on, ?SYSTEM is written straight to the
                    // characteristic, skipping the queue, and the success broadcast waits for
                    // onSystemData to accept the versions.
                    if (Global.IsCheckingFirmware == true && Global.IsSharingPeripheral == true) {
                        String cmd = "?SYSTEM\n";

                        mSendCharacteristic.setValue(cmd);
                        gatt.writeCharacteristic(mSendCharacteristic);
                    } else {
                        broadcastUpdate(ACTION_GATT_CONNECTION_SUCCESS);
                    }

                    // setTimeNow queues DATE then TIME, so they are the first two entries the new
                    // thread sends.
                    mConnectionState = STATE_CONNECTED;
                    mWriteToBand = createCommandThread();
                    mWriteToBand.start();

                    setTimeNow();
                } else {
                    // If either characteristic is missing, discovery is asked for again, and this
                    // repeats until both are present.
                    gatt.discoverServices();
                }

            } else {
                DebugLog("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Results are only logged; the command thread has already removed the entry, so a
            // failed write is not retried.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    DebugLog("write data success");
                    break;

                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    DebugLog("write not permitted");
                    break;

                case BluetoothGatt.GATT_FAILURE:
                    DebugLog("write data failed");
                    break;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            readCharacteristicValue(characteristic);
        }

    };

    /**
     * Each broadcast carries the player code under "PlayerNo" and is sent through the activity
     * from mCavySDK.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("PlayerNo", mDeviceNumber.getCode());
        mCavySDK.getActivity().sendBroadcast(intent);
    }

    //--------------------------------------------------------------------
    // public api...
    //--------------------------------------------------------------------

    public int InquireBatteryStatus() {
        // The band answers with a battery packet, handled by onBatteryData.
        String _CmdStr = "?BAT\n";

        DebugLog("[InquireBatteryStatus()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    public int InquireSystemStatus() {
        // The band answers with a system packet, handled by onSystemData.
        String _CmdStr = "?SYSTEM\n";

        DebugLog("[InquireSystemStatus()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    /**
     * Sends the values stored by SetPowerMode(..., false); the result of SelectOperation is
     * dropped here, so invalid stored values send nothing.
     */
    public void ChangePowerMode() {
        SelectOperation(mOperationData.powerMode, mOperationData.operationMode, mOperationData.dataPerSecond);
    }

    /**
     * send true while connected validates and queues; send true while not connected does nothing;
     * send false only stores the three values.
     */
    public void SetPowerMode(int iParam1, int iParam2, int iParam3, boolean send) {
        if (send == true) {
            if (mConnectionState == STATE_CONNECTED) {
                SelectOperation(iParam1, iParam2, iParam3);
            }
        } else {
            mOperationData.powerMode = iParam1;
            mOperationData.operationMode = iParam2;
            mOperationData.dataPerSecond = iParam3;
        }
    }

    /**
     * Allowed op modes per power mode: 1 takes 0-2, 2 takes 0-1, 3 and 4 take 1-4; the rate is not
     * checked. SelectOperation(3,2,50) queues "%OPR=3,2,50\n" and records target 3/2; a rejected
     * call returns -1 before the targets change.
     */
    public int SelectOperation(int iParam1, int iParam2, int iParam3) {
        //  Parameters
        //    %OPR=<power_mode>,<op_mode>,<data_per_second>
        //    <power_mode>= 1 to 4
        String _CmdStr = "";
        if (iParam1 < 0x01 || iParam1 > 0x04) return -1;

        if (iParam1 == 0x04) {
            if (iParam2 < 0x01 || iParam2 > 0x04) return -1;
        } else if (iParam1 == 0x03) {
            if (iParam2 < 0x01 || iParam2 > 0x04) return -1;
        } else if (iParam1 == 0x02) {
            if (iParam2 < 0x00 || iParam2 > 0x01) return -1;
        } else if (iParam1 == 0x01) {
            if (iParam2 < 0x00 || iParam2 > 0x02) return -1;
        }

        // %% in the format gives a literal %, so every command line starts with % or ?.
        _CmdStr = String.format("%%OPR=%d,%d,%d\n", iParam1, iParam2, iParam3);

        // The targets are recorded before queuing, so they change even when WriteOutputStream
        // returns -4.
        mTargetPowerMode = iParam1;
        mTargetOpMode = iParam2;

        DebugLog("[SelectOperation()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    /**
     * The third value must be 1-100 even in mode 0, which does not send it. ControlLED(1,1,50,0,0)
     * queues "%LED=1,1,50\n"; mode 2 sends all five values.
     */
    public int ControlLED(int iParam1, int iParam2, int iParam3, int iParam4, int iParam5) {
        //  Parameters
        //    %LED=<index>,<mode>[,<param3>[,<param4>,<param5>]]
        //    <index>= 0 to 2
        //    <mode>= 0 to 2
        String _CmdStr = "";
        if (iParam1 < 0x00 || iParam1 > 0x02 || iParam2 < 0x00 || iParam2 > 0x02 ||
                iParam3 < 0x01 || iParam3 > 0x64 || iParam4 < 0x00 || iParam5 < 0x00) {
            return -1;
        }

        if (iParam2 == 0x00) {
            _CmdStr = String.format("%%LED=%d,%d\n", iParam1, iParam2);
        } else if (iParam2 == 0x01) {
            _CmdStr = String.format("%%LED=%d,%d,%d\n", iParam1, iParam2, iParam3);
        } else {
            _CmdStr = String.format("%%LED=%d,%d,%d,%d,%d\n", iParam1, iParam2, iParam3, iParam4, iParam5);
        }

        DebugLog("[ControlLED()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    public int DoVibrate(int iParam1, int iParam2, int iParam3, int iParam4) {
        // Returns the queue result, or -1 if a parameter is out of range.
        if (iParam1 < 0x00 || iParam1 > 0x02 ||
                iParam2 < 0x01 || iParam2 > 0x64 ||
                iParam3 < 0x00 || iParam4 < 0x00) {
            // The second value must be 1-100 even in mode 0, where only "%VIBRATE=0\n" is sent.
            return -1;
        }

        Log.d("MainActivity", "DoVibrate" + " iParam1=" + iParam1 + " iParam2=" + iParam2 + " iParam3=" + iParam3 + " iParam4=" + iParam4);

        String _CmdStr = "";
        if (iParam1 == 0x00) {
            _CmdStr = String.format("%%VIBRATE=%d\n", iParam1);
        } else if (iParam1 == 0x01) {
            _CmdStr = String.format("%%VIBRATE=%d,%d,%d\n", iParam1,
                    iParam2, iParam3);
        } else if (iParam1 == 0x02) {
            // DoVibrate(2,10,3,5) queues "%VIBRATE=2,10,3,5\n"; mode 1 drops the fourth value.
            _CmdStr = String.format("%%VIBRATE=%d,%d,%d,%d\n", iParam1,
                    iParam2, iParam3, iParam4);
        }

        DebugLog("[DoVibrate()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    /**
     * Returns 1 once queued and -4 when no send characteristic is known. It does not look at the
     * connection state; the thread decides when the line goes out.
     */
    public int WriteOutputStream(String _CmdStr) {
        if (mSendCharacteristic == null) {
            DebugLog("WriteOutputStream fail!!");
            return -4;
        } else {
            mWriteToBandCmd.add(_CmdStr);
        }
        return 1;
    }

    /**
     * Reads a signed big-endian quaternion from bytes 2-9 and acceleration from bytes 10-15, so
     * the packet needs at least 16 bytes. It then normalizes, derives Euler angles, rotates by the
     * current heading, turns acceleration into that frame, smooths it and stores the frame.
     */
    private void onSensorData(byte[] data) {
        float w;
        float acc_x, acc_y, acc_z;
        float xl, yl, zl;
        float qw, qx, qy, qz, length;

        // The first sensor packet is what tells the host that this band is connected.
        if (!BandConnected) {
            BandConnected = true;
            Log.e("MainActivity", "onSensorData--------second band--------DeviceNo=" + mDeviceNumber.code);
            mCavySDK.OnConnectBLESuccess_2(mDeviceNumber.code);
        }

        mQuaternion[0] = twoBytes(data[2], data[3]);
        qw = mQuaternion[0];

        mQuaternion[1] = twoBytes(data[4], data[5]);
        qx = mQuaternion[1];

        mQuaternion[2] = twoBytes(data[6], data[7]);
        qy = mQuaternion[2];

        mQuaternion[3] = twoBytes(data[8], data[9]);
        qz = mQuaternion[3];

        // Raw counts are scaled by 0.001; bytes 0x03,0xE8 give 1000, stored as 1.0.
        mAccel[0] = twoBytes(data[10], data[11]) * 0.001f;
        acc_x = mAccel[0];

        mAccel[1] = twoBytes(data[12], data[13]) * 0.001f;
        acc_y = mAccel[1];

        mAccel[2] = twoBytes(data[14], data[15]) * 0.001f;
        acc_z = mAccel[2];

        // normalize the quaternion
        length = (float) Math.sqrt(qw * qw + qx * qx + qy * qy + qz * qz);
        // The floor keeps an all-zero quaternion from dividing by zero; it then stays all zero
        // after scaling.
        if (length < 0.000001f) length = 0.000001f;

        length = 1 / length;
        qw *= length;
        qx *= length;
        qy *= length;
        qz *= length;

        // Standard quaternion-to-Euler formulas in degrees (57.296 is about 180/π), with the two
        // atan2 results sign-flipped; the identity quaternion (1,0,0,0) gives 0 for all three.
        mEulerRaw[2] = (float) Math.atan2(2 * (qw * qz + qx * qy), 1 - 2 * (qy * qy + qz * qz)) * -57.296f;
        mEulerRaw[1] = (float) Math.atan2(2 * (qw * qx + qy * qz), 1 - 2 * (qx * qx + qy * qy)) * -57.296f;
        mEulerRaw[0] = (float) Math.asin(2 * (qw * qy - qz * qx)) * 57.296f;
        // atan2 keeps this angle in -180 to 180 degrees.
        float roll360 = (float) Math.atan2(2 * (qx * qz - qw * qy), 1 - 2 * (qx * qx + qy * qy)) * 57.296f;

        mDeviceEulerZ = getDeviceEulerZ();

        float X = 0f;
        float Y = 0f;
        // DIVIDE_PI_360_N is about -π/360, so multiplying degrees by it gives minus half the angle
        // in radians, the half-angle a Z-axis quaternion needs. For example, 90° gives -0.783 rad,
        // so Z = -0.705 and W = 0.709.
        float _DeltaAngle = mDeviceEulerZ * DIVIDE_PI_360_N;

        float Z = (float) Math.sin(_DeltaAngle);
        float W = (float) Math.cos(_DeltaAngle);

        // Hamilton product of the heading quaternion (W,0,0,Z) with the sensor quaternion; X and Y
        // are 0, so the rotation is about Z only. A heading of 0 gives W=1, Z=0 and leaves the
        // quaternion unchanged.
        xl = W * qx + X * qw + Y * qz - Z * qy;
        yl = W * qy - X * qz + Y * qw + Z * qx;
        zl = W * qz + X * qy - Y * qx + Z * qw;
        w = W * qw - X * qx - Y * qy - Z * qz;

        // Rotation matrix of the rotated quaternion; multiplying raw acceleration by it expresses
        // that acceleration in the heading-adjusted frame. For the identity quaternion the matrix
        // is the identity and acceleration passes through unchanged.
        float _A11 = (1 - 2 * yl * yl - 2 * zl * zl);
        float _A12 = (2 * xl * yl - 2 * w * zl);
        float _A13 = (2 * w * yl + 2 * xl * zl);
        float _A21 = (2 * xl * yl + 2 * w * zl);
        float _A22 = (1 - 2 * xl * xl - 2 * zl * zl);
        float _A23 = (2 * yl * zl - 2 * w * xl);
        float _A31 = (2 * xl * zl - 2 * w * yl);
        float _A32 = (2 * w * xl + 2 * yl * zl);
        float _A33 = (1 - 2 * xl * xl - 2 * yl * yl);
        mNewAccel[0] = _A11 * acc_x + _A12 * acc_y + _A13 * acc_z;
        mNewAccel[1] = _A21 * acc_x + _A22 * acc_y + _A23 * acc_z;
        mNewAccel[2] = _A31 * acc_x + _A32 * acc_y + _A33 * acc_z;

        for (int i = 0; i < 3; i++) {
            // Exponential smoothing that keeps 80% of the previous output, so with prev 1.0 and
            // new 0 the result is 0.8. Values under Global.Error_Tolerance are forced to 0, and
            // that zero is what the next frame smooths from.
            mNewAccel[i] = mPrevAccel[i] * 0.8f + mNewAccel[i] * 0.2f;
            if (Math.abs(mNewAccel[i]) < Global.Error_Tolerance) {

                mNewAccel[i] = 0;
            }
            mPrevAccel[i] = mNewAccel[i];
        }

        // Yaw plus heading, wrapped up while negative: yaw -30 with heading 10 gives -20, stored
        // as 340.
        float fixEulerY = mEulerRaw[2] + mDeviceEulerZ;

        while (fixEulerY < 0) fixEulerY += 360;

        // Copies the last frame before any element of the current array is overwritten.
        mBandDataListPrev[0] = mBandDataList[0];
        mBandDataListPrev[1] = mBandDataList[1];
        mBandDataListPrev[2] = mBandDataList[2];
        mBandDataListPrev[3] = mBandDataList[3];
        mBandDataListPrev[4] = mBandDataList[4];
        mBandDataListPrev[5] = mBandDataList[5];
        mBandDataListPrev[6] = mBandDataList[6];
        mBandDataListPrev[7] = mBandDataList[7];
        mBandDataListPrev[8] = mBandDataList[8];
        mBandDataListPrev[9] = mBandDataList[9];
        mBandDataListPrev[10] = mBandDataList[10];
        mBandDataListPrev[11] = mBandDataList[11];
        mBandDataListPrev[12] = mBandDataList[12];
        mBandDataListPrev[13] = mBandDataList[13];

        //Quaternion W,X,Y,Z
        mBandDataList[0] = w;
        mBandDataList[1] = xl;
        mBandDataList[2] = yl;
        mBandDataList[3] = zl;

        //Device EulerAngle x,y,z
        mBandDataList[4] = mEulerRaw[1];  //x
        mBandDataList[5] = fixEulerY;   //y
        mBandDataList[6] = mEulerRaw[0];  //z

        //Raw Acceleration x,y,z
        mBandDataList[7] = mAccel[0];
        mBandDataList[8] = mAccel[1];
        mBandDataList[9] = mAccel[2];

        //mNew Acceleration x,y,z
        mBandDataList[10] = mNewAccel[0];
        mBandDataList[11] = mNewAccel[1];
        mBandDataList[12] = mNewAccel[2];

        //likeRoll
        mBandDataList[13] = roll360;
    }

    /**
     * Byte layout: 2 power mode, 3 op mode, 4 hardware, 5 firmware, 6 magnetometer status, and
     * 8-15 four signed 16-bit offsets for x, y, z and radius.
     */
    private void onSystemData(byte[] data) {
        DebugLog("[onSystemData()] sensor power:" + data[2] + ",op:" + data[3]);
        DebugLog("[onSystemData()] version hw:" + data[4] + ",fw:" + data[5]);
        DebugLog("[onSystemData()] mag status:" + data[6]);

        int magnetometerCalibrated = data[6];
        int mag_off_x = (int) twoBytes(data[8], data[9]);
        int mag_off_y = (int) twoBytes(data[10], data[11]);
        int mag_off_z = (int) twoBytes(data[12], data[13]);
        int mag_off_radius = (int) twoBytes(data[14], data[15]);

        // While the firmware check is on, this packet is used only for the check and the
        // calibration handling below is skipped.
        if (Global.IsCheckingFirmware == true && Global.IsSharingPeripheral == true) {
            Log.d("BLEService: ", "Firmware: " + data[5] + ", Hardware: " + data[4] + "!!");
            // The bytes are signed, so values above 127 read as negative and fail the firmware
            // test.
            if (data[4] <= HardwareVer || data[5] < FirmwareVer) {
                Log.d("BLEService: ", "Firmware not Ok, Hardware not OK!!");
                Global.IsCheckingFirmware = false;
                Global.IsSharingPeripheral = false;
                // close() calls disconnect() and releases the GATT object; both flags are cleared,
                // so later connections skip the check.
                mBluetoothGatt.disconnect();
                close();
                mBandAddress = "";
                mConnectionState = STATE_DISCONNECTED;
                // close() may already have stopped the command thread
                if (mWriteToBand != null) {
                    mWriteToBand.interrupt();
                    mWriteToBand = null;
                }
            } else {
                Log.d("BLEService: ", "Firmware Ok, Hardware OK!!");
                Global.IsCheckingFirmware = false;
                broadcastUpdate(ACTION_GATT_CONNECTION_SUCCESS);
            }
            return;
        }

        DebugLog("[onSystemData()] mag_off x = " + mag_off_x +
                ", y = " + mag_off_y +
                ", z = " + mag_off_z +
                ", radius = " + mag_off_radius);

        // A status of 3 or more reports calibration; otherwise a one-shot timer asks ?SYSTEM again
        // after 1 s and cancels itself, repeating with each reply until calibrated.
        mCalibrated = magnetometerCalibrated >= 3;
        if (mCalibrated == true) {
            mCavySDK.OnCalibrated(mDeviceNumber.getCode());
        } else {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    InquireSystemStatus();
                    timer.cancel();
                }
            }, 1000);
        }
        // Once the band reports the requested power and op pair, both targets go back to 0.
        if (mTargetPowerMode == data[2] && mTargetOpMode == data[3]) {
            mTargetPowerMode = 0;
            mTargetOpMode = 0;
        }
    }

    private void onButtonData() {

        // A button packet carries nothing that is read here; the report always sends "1".
        UnityExtension.SendToUnity("OnJniButtonClicked", "1", mBandAddress, mDeviceNumber.getCode());
    }

    /**
     * Sends byte 2 and byte 5 as "life,status", e.g. "80,1".
     */
    private void onBatteryData(byte[] data) {
        //BatLife
        int _BatLife = data[2];
        int _Status = data[5];

        String res = String.format("%d,%d", _BatLife, _Status);

        UnityExtension.SendToUnity("OnJniBatteryStatus", res, mBandAddress, mDeviceNumber.getCode());
    }

    /**
     * Bytes 2-5 become four comma-separated values in the order named below.
     */
    private void onWarningData(byte[] data) {
        int lowBattery = data[2];
        int highTemp = data[3];
        int otherWarning = data[4];
        int willReset5s = data[5];
        String res = String.format("%d,%d,%d,%d", lowBattery, highTemp, otherWarning, willReset5s);
        UnityExtension.SendToUnity("OnJniWarningStatus", res, mBandAddress, mDeviceNumber.getCode());
    }

    @SuppressLint("NewApi")
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            DebugLog("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Only logged; the call goes on and replaces the pending connection.
        if (mConnectionState != STATE_DISCONNECTED) {
            DebugLog("Still connecting!!");
        }

        close();

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        int type = device.getType();
        DebugLog("type = " + type);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // API 21 and above ask for the LE transport explicitly; autoConnect is false in both
        // branches, so the attempt is direct.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            DebugLog("LOLLIPOP up!!" + "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        } else {
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
            DebugLog("Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        }


        mBandAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * When connected, Player1 first writes "%OPR=3,0\n" straight to the characteristic, skipping
     * the queue, and Player2 sends nothing. The state and thread are reset here; the queue is
     * cleared later by the disconnect callback.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DebugLog("BluetoothAdapter not initialized");
            return;
        }
        if (mConnectionState == STATE_CONNECTED && mSendCharacteristic != null) {

            if (mDeviceNumber == DeviceNumber.Player1) {
                String cmd = "%OPR=3,0\n";
                mSendCharacteristic.setValue(cmd.getBytes());
                mBluetoothGatt.writeCharacteristic(mSendCharacteristic);
            }
            mConnectionState = STATE_DISCONNECTED;

            mWriteToBand.interrupt();
            mWriteToBand = null;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * disconnect() runs before close(), and a second call does nothing because mBluetoothGatt is
     * then null.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DebugLog("BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DebugLog("BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }


    /**
     * Returns null when there is no GATT connection object.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Routes on byte 1 and ignores unknown types. Non-sensor types are logged as unsigned hex:
     * byte -79 becomes 177, printed as "b1".
     */
    private void readCharacteristicValue(BluetoothGattCharacteristic characteristic) {

        byte[] data = characteristic.getValue();
        byte modeByte = data[1];

        if (modeByte != PACKET_DATA_BNO055) {
            int tmpByte = modeByte;

            if (tmpByte < 0) {
                tmpByte += 256;
            }

            Log.d("MainActivity", "readCharacteristicValue modeByte=" + Integer.toHexString(tmpByte));
        }

        if (modeByte == PACKET_DATA_BNO055) {
            onSensorData(data);
        } else if (modeByte == PACKET_DATA_SYSTEM) {
            onSystemData(data);
            DebugLog("On _SYSTEM");
        } else if (modeByte == PACKET_DATA_BATTERY) {
            onBatteryData(data);
            DebugLog("On _BATTERY");
        } else if (modeByte == PACKET_DATA_BUTTON) {
            onButtonData();
            DebugLog("On _BUTTON");
        } else if (modeByte == PACKET_DATA_WARNING) {
            onWarningData(data);
            DebugLog("On PACKET_DATA_WARNING");
        }
    }

    /**
     * Reads a signed big-endian 16-bit value: 0x01,0x00 gives 256, and 0xFF,0xFE gives 65534,
     * which is above 32767 and becomes -2.
     */
    private float twoBytes(byte d1, byte d2) {
        float d;
        d = ((d1 & 0xff) * 256) + (d2 & 0xff);
        if (d > 32767) {
            d -= 65536.0f;
        }

        return d;
    }

    /**
     * Mode 0: minus magnetic north plus the screen offset, wrapped to 0-360; north 30 in landscape
     * gives -120, then 240. Mode 1: moves halfway to base plus device rotation each packet, so
     * from 0 toward 100 it goes 50, 75, 87.5. Mode 2: the fixed base. Any other mode gives 0. The
     * result is also written to mDeviceEulerZ.
     */
    private float getDeviceEulerZ() {

        if (mMagneticMode == 0) {
            mDeviceEulerZ = -Global.magneticNorth + getOrientation();

            // > rather than >= keeps exactly 360 unchanged.
            while (mDeviceEulerZ > 360) {
                mDeviceEulerZ -= 360;
            }

            while (mDeviceEulerZ < 0) {
                mDeviceEulerZ += 360;
            }

        } else if (mMagneticMode == 1) {

            mTotalGameRotZ = mBaseGameRotZ + Global.DeviceGameRotZ;
            mDeviceEulerZ = (mTotalGameRotZ + mDeviceEulerZ) / 2;
        } else if (mMagneticMode == 2) {
            mTotalGameRotZ = mBaseGameRotZ;
            mDeviceEulerZ = mTotalGameRotZ;
        } else {
            mDeviceEulerZ = 0;
        }
        return mDeviceEulerZ;
    }

    /**
     * Only landscape, reverse landscape and reverse portrait shift the heading. Every other
     * orientation gives 0.
     */
    private float getOrientation() {
        float oz = 0;
        if (Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            oz -= 90;
        } else if (Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            oz += 90;
        } else if (Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            oz += 180;
        }
        return oz;
    }

    /**
     * Sets the base so the current yaw reads as 0, folded into -180 to 180: yaw 30 gives 330, then
     * -30; yaw -30 gives 390, then 30. It uses the last sensor packet's yaw, so data should
     * already be arriving.
     */
    public void SetNoMagneticMode() {
        mBaseGameRotZ = 0;
        mTotalGameRotZ = 0;
        mBaseGameRotZ = 360 - mEulerRaw[2];
        if (mBaseGameRotZ > 180) mBaseGameRotZ -= 360;
        mMagneticMode = 1;
    }

    public void SetMagneticMode() {
        mMagneticMode = 0;
    }

    /**
     * Same base as no-magnetic mode, but mode 2 then holds the heading fixed at that base.
     */
    public void SetNoMoveMode() {
        SetNoMagneticMode();
        mMagneticMode = 2;
        Log.d("MainActivity", "----SetNoMoveMode----" + " mBaseGameRotZ=" + mBaseGameRotZ + " mEulerRaw[2]=" + mEulerRaw[2]);
    }

    /**
     * Static, so all instances share the one Global.isDebugBLE switch.
     */
    public static void DebugLog(String Msg) {
        if (Global.isDebugBLE) {
            Log.d(TAG, Msg);
        }
    }

    /**
     * Returns the live array itself; its values change with the next sensor packet.
     */
    public float[] GetBandData() {
        return mBandDataList;
    }

    public String GetMacAddress() {
        return mBandAddress;
    }

    public float GetBaseGameRotZ() {
        return mBaseGameRotZ;
    }

    /**
     * Read by getDeviceEulerZ in modes 1 and 2 on the next sensor packet.
     */
    public void SetBaseGameRotZ(float value) {
        mBaseGameRotZ = value;
    }

    /**
     * Asks the system for the devices with a GATT connection and compares addresses with equals,
     * which is case-sensitive.
     */
    public boolean hasConnected(String macAddress) {
        boolean ret = false;
        if (mBluetoothAdapter == null || mBluetoothManager == null) {
            Log.e(TAG, "hasConnected error: mBluetoothAdapter is null !" + mBluetoothManager);
            return ret;
        }

        List<BluetoothDevice> listDevice = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        Log.d("MainActivity", "listDevice.size()=" + listDevice.size());
        for (int i = 0; i < listDevice.size(); i++) {
            BluetoothDevice device = listDevice.get(i);
            Log.d("MainActivity", "hasConnected device =" + device.getAddress() + " macAddress =" + macAddress);
            if (device.getAddress().equals(macAddress)) {
                Log.d("MainActivity", "hasConnected macAddress=" + macAddress);
                ret = true;
                break;
            }
        }
        return ret;
    }

    public int ControlLED2(int iParam1, int iParam2, int iParam3, int iParam4, int iParam5) {
        //  Parameters
        //    %LED2=<index>,<mode>[,<on_period>,<off_period>[,<count>]]
        //    <index>= 1 to 3
        //    <mode>= 0 to 3
        //    <on_period>,<off_period> are capped at 98
        String _CmdStr = "";
        // The fifth value, the count, is not range-checked.
        if (iParam1 < 0x01 || iParam1 > 0x03
                || iParam2 < 0x00 || iParam2 > 0x03
                || iParam3 < 0x00
                || iParam4 < 0x00
                ) {
            return -1;
        }

        if (iParam3 > 98) iParam3 = 98;
        if (iParam4 > 98) iParam4 = 98;

        if (iParam2 == 0x00) {
            _CmdStr = String.format("%%LED2=%d,%d\n", iParam1, iParam2);
        } else if (iParam2 == 0x01) {
            _CmdStr = String.format("%%LED2=%d,%d\n", iParam1, iParam2);
        } else if (iParam2 == 0x02) {
            // Modes 0 and 1 send only index and mode; mode 2 adds the two periods.
            // ControlLED2(2,2,120,40,0) queues "%LED2=2,2,98,40\n".
            _CmdStr = String.format("%%LED2=%d,%d,%d,%d\n", iParam1, iParam2, iParam3, iParam4);
        } else {
            _CmdStr = String.format("%%LED2=%d,%d,%d,%d,%d\n", iParam1, iParam2, iParam3, iParam4, iParam5);
        }

        DebugLog("[ControlLED2()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    /**
     * No range checks; setTimeNow passes a 1-based month.
     */
    public int DateSetup(int iParam1, int iParam2, int iParam3) {
        //  Parameters
        //    %DATE=<year>,<month>,<day>
        String _CmdStr = String.format("%%DATE=%d,%d,%d\n", iParam1, iParam2, iParam3);

        DebugLog("[DateSetup()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    /**
     * setTimeNow passes minutes since midnight and a Monday=1 weekday.
     */
    public int TimeSetup(int iParam1, int iParam2) {
        //  Parameters
        //    %TIME=<time>,<day_of_week>
        String _CmdStr = String.format("%%TIME=%d,%d\n", iParam1, iParam2);

        DebugLog("[TimeSetup()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    /**
     * No range checks; the three values are formatted as given.
     */
    public int AlarmSetup(int iParam1, int iParam2, int iParam3) {
        //  Parameters
        //    %ALARM1=<mode>,<time>,<days>
        String _CmdStr = String.format("%%ALARM1=%d,%d,%d\n", iParam1, iParam2, iParam3);

        DebugLog("[AlarmSetup()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    /**
     * No range checks; the values are formatted as given.
     */
    public int ConfigSetup(int iParam1, int iParam2) {
        //  Parameters
        //    %CFG=<func>,<enabled>
        String _CmdStr = String.format("%%CFG=%d,%d\n", iParam1, iParam2);

        DebugLog("[ConfigSetup()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    /**
     * No range checks; the values are formatted as given.
     */
    public int DataSync(int iParam1, int iParam2) {
        //  Parameters
        //    %SYNC=<today>,<start_time>
        String _CmdStr = String.format("%%SYNC=%d,%d\n", iParam1, iParam2);

        DebugLog("[DataSync()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    /**
     * Queues ?SIGNATURE like any other command.
     */
    public int DeviceSignature() {
        //  Parameters
        //    none
        String _CmdStr = String.format("?SIGNATURE\n");

        DebugLog("[DeviceSignature()] will finish");
        return WriteOutputStream(_CmdStr);
    }

    private void onDeviceSignature(byte[] data)
    {
        byte[] useData = new byte[16];
        System.arraycopy(data, 2, useData, 0, 16);

        byte[] resultData = AES.DecryptAES(useData);

        Log.i("onDeviceSignature", "DeviceSignatureMacAddress: " + resultData);
    }

    private void onDataSync(byte[] data) {
        int searchDay = data[2];

        for (int i = 0; i < 4; i++) {
            int time;
            if(unsignedToBytes(data[12]) == 0x8F && i == 3)
            {
                time = 0x90;
            }
            else {
                time = unsignedToBytes(data[(i + 1) * 4]);
            }
            int tilts = unsignedToBytes(data[(i + 1) * 4 + 1]);
            int steps = (unsignedToBytes(data[(i + 1) * 4 + 2]) << 8) | unsignedToBytes(data[(i + 1) * 4 + 3]);

            Log.i("PedometerData", "Day: " + searchDay + ", Time: " + time + ", Tilts: " + tilts + ", Steps: " + steps );
        }
    }

    /**
     * Widens a byte to 0-255: -1 becomes 255.
     */
    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }



    /**
     * Queues DATE, then TIME, from the local clock. For a Wednesday at 14:05, DAY_OF_WEEK 4
     * becomes 3 and the time is 845.
     */
    void setTimeNow() {

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so 1 is added.
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int m = calendar.get(Calendar.MINUTE);
        int h = calendar.get(Calendar.HOUR_OF_DAY);

        // Monday = 1 ... Sunday = 7
        day--;
        // Calendar's Sunday is 1, which the decrement turns into 0, so it becomes 7.
        if(day == 0)
        {
            day = 7;
        }

        int time = h * 60 + m;

        DateSetup(year, month, date);

        TimeSetup(time, day);
    }

}
