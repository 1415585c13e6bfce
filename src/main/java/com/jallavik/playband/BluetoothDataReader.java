/*
 * Reads fixed 23-byte packets from a band's input stream on an AsyncTask worker thread, decodes
 * them by their type byte and publishes the results through the shared Global fields or as
 * messages to Unity. doInBackground first aligns the stream on a '$' header with synRead, then
 * loops on readData while Global.BT_THREAD stays true, passing each aligned packet to one handler.
 * Sensor packets are turned into a heading-corrected quaternion, Euler angles and a smoothed
 * rotated acceleration. getDeviceEulerZ picks how that heading is formed from Global.MagneticMode,
 * which the three Set*Mode methods and onPreExecute change.
 */
package com.jallavik.playband;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

@SuppressLint("DefaultLocale")
public final class BluetoothDataReader extends AsyncTask<InputStream, Integer, Integer> {
    public CavySDKMainActivity activity;
    /**
     * Static, so every reader shares it; onSensorData sets it on the first sensor packet and
     * nothing in this class clears it.
     */
    public static boolean BandConnected = false;

    private final byte PACKET_DATA_BNO055 = (byte) 0xA1;         // No.1 Byte Value : A1 : Sensor
    private final byte PACKET_DATA_BATTERY = (byte) 0xB1;         // No.2 Byte Value : B1 : Battery
    private final byte PACKET_DATA_SYSTEM = (byte) 0xC1;         // No.3 Byte Value : C1 : System Mode Status
    private final byte PACKET_DATA_BUTTON = (byte) 0xD1;         // No.4 Byte Value : D1 : Player Button
    private final byte PACKET_DATA_WARNING = (byte) 0xE1;         // No.5 Byte Value : E1 : Warning

    private final float DIVIDE_PI_360_N = -0.0087F;        //	-(pi / 360): degrees to negative half angle in radians
    private final float MIN_MAG = 1e-6f;

    /**
     * Taken and released once per packet in doInBackground; dispose adds a permit back.
     */
    private Semaphore mutexLock = new Semaphore(1);

    /**
     * Filter state for the smoothed acceleration, kept across packets so each output mixes in the
     * previous one.
     */
    private float[] prevAccel = new float[3];
    private float[] newAccel = new float[3];

    /**
     * Holds the last heading between packets; mode 1 averages the new target with this previous
     * value.
     */
    private float deviceEulerZ = 0.0F;
    private float deltaZ = 0.0F;
    private float deltaAbsZ = 0.0F;

    public BluetoothDataReader(CavySDKMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Realigns the stream so that the next 23-byte read starts at a packet header. It reads one
     * byte at a time until a '$' arrives, then fills bytes 1 to 22, and returns true only when all
     * 23 were read. For a stream "xy$…" it drops x and y, then consumes '$' and 22 more bytes. The
     * packet it reads is thrown away. It returns false on end of stream or on an IOException.
     */
    public boolean synRead(InputStream inStream) {
        byte pData[] = new byte[23];
        boolean finished = false;
        int pLength = 23;
        int curRead = -1;
        LogDebug("[synRead()] sync read reached");
        // Any value other than '$' here makes the first pass read a fresh byte instead of using
        // stale data.
        pData[0] = 0x00;
        // skip bytes until the '$' packet header
        while (true) {
            if (pData[0] != '$') {
                LogDebug("[synRead()] data not $");
                try {
                    curRead = inStream.read(pData, 0, 1);
                } catch (IOException e) {
                    LogError(e, "synRead 1");
                    return finished;
                }

                if (pData[0] == '$') {
                    break;
                } else {
                    LogDebug("[synRead()] wrong ping");
                    if (curRead < 0) {
                        return finished;
                    }
                }
            } else {
                break;
            }
        }

        // read the rest of the packet after the header
        int j = 1;

        while (true) {
            while (j != pLength) {
                try {
                    // read may return fewer bytes than asked, so the offset advances by what
                    // arrived until the packet is full.
                    curRead = inStream.read(pData, j, pLength - j);
                } catch (IOException e) {
                    LogError(e, "synRead 2");
                    return finished;
                }
                if (curRead >= 0) {
                    j += curRead;
                    continue;
                } else {
                    return finished;
                }
            }
            finished = true;
            break;
        }
        return finished;
    }

    /**
     * Blocks until pLength bytes fill pData from offset 0; i stays 0, so the loop ends when j
     * reaches pLength. A zero-length read simply tries again. It returns false at end of stream,
     * and on an IOException it also reports the socket error to the activity.
     */
    public boolean readData(InputStream inStream, byte[] pData, int pLength) {
        boolean isFound = false;
        int i = 0;
        int j = 0;
        int curRead = 0;
        while (true) {
            while ((j - i) != pLength) {
                try {
                    curRead = inStream.read(pData, j, pLength - j);
                } catch (IOException e) {
                    LogError(e, "readData");
                    activity.OnSocketError();
                    return isFound;
                }
                if (curRead >= 0) {
                    j += curRead;
                    continue;
                } else {
                    return isFound;
                }
            }
            isFound = true;
            break;
        }
        return isFound;
    }

    /**
     * Switches to mode 1, which builds the heading from the game rotation instead of magnetic
     * north. The base is 360 minus the current raw yaw, folded into (-180, 180]: a yaw of 90 gives
     * 270, then -90, while a yaw of 200 gives 160 and stays.
     */
    public void SetNoMagneticMode() {
        Global.DeviceGameRotZ = 0.0F;
        Global.BaseGameRotZ = 0.0F;
        Global.TotalGameRotZ = 0.0F;
        Global.BaseGameRotZ   = 360.0F - Global.euler_raw[2];
        if(Global.BaseGameRotZ > 180.0F)
            Global.BaseGameRotZ -= 360.0F;
        Global.MagneticMode = 1;
    }

    public void SetMagneticMode(){
        Global.MagneticMode = 0;
    }

    public void SetNoMoveMode() {
        // Takes the same base as mode 1, then fixes the heading to that base.
        SetNoMagneticMode();
        Global.MagneticMode = 2;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so each reader starts in magnetic mode 0.
        Global.MagneticMode = 0;
    }

    /**
     * Decodes a big-endian signed 16-bit value: bytes 0xFF, 0xFE give 255*256+254 = 65534, which
     * is above 32767, so the result is -2.
     */
    private float twoBytes(byte d1, byte d2) {
        float d = (0x000000ff & d1) * 256 + (0x000000ff & d2);
        if (d > 32767.) {
            d -= 65536.;
        }
        return d;
    }

    @Override
    protected Integer doInBackground(InputStream... params) {

        byte btID = -1;

        // The first packet after alignment is discarded; from here on each read of 23 bytes is
        // expected to start at '$'.
        synRead(params[0]);
        while (Global.BT_THREAD) {
            try {

                // The finally block releases this permit on every pass, including the continue
                // after a realignment.
                mutexLock.acquire();
                byte[] buffer = new byte[23];

                if (readData(params[0], buffer, 23)) {
                    // A packet that does not start at a header is dropped, and the stream is
                    // realigned so that the next 23-byte read starts at one.
                    if (buffer[0] != '$') {
                        synRead(params[0]);
                        continue;
                    }

                    // Byte 1 picks the handler; other type values are ignored.
                    btID = buffer[1];

                    if (btID == PACKET_DATA_BNO055) {
                        onSensorData(buffer);
                    } else if (btID == PACKET_DATA_SYSTEM) {
                        onSystemData(buffer);
                    } else if (btID == PACKET_DATA_BATTERY) {
                        onBatteryData(buffer);
                    } else if (btID == PACKET_DATA_BUTTON) {
                        onButtonData();
                    } else if (btID == PACKET_DATA_WARNING) {
                        onWarningData(buffer);
                    }

                }
            } catch (InterruptedException e) {
                LogError(e, "doInBackground.InterruptedException");
                activity.OnSocketError();
            } finally {
                mutexLock.release();
            }
        }

        // The return value is fixed and does not reflect how the loop ended.
        return 1;
    }


    /**
     * Mode 0 subtracts Global.magneticNorth from the orientation offset and wraps the result into
     * 0 to 360: north 100 in landscape gives -190, then 170. Mode 1 moves halfway from the
     * previous heading toward base plus game rotation, so a target of 40 from 0 gives 20, then 30
     * on the next packet. Mode 2 uses the base alone, and any other mode gives 0.
     */
    private float getDeviceEulerZ() {

        if (Global.MagneticMode == 0) {
            deviceEulerZ = -Global.magneticNorth + getOrientation();

            while (deviceEulerZ > 360.0F) {
                deviceEulerZ -= 360.0F;
            }

            while (deviceEulerZ < 0.0F) {
                deviceEulerZ += 360.0F;
            }


        } else if (Global.MagneticMode == 1) {
            Global.TotalGameRotZ = Global.BaseGameRotZ + Global.DeviceGameRotZ;

            deviceEulerZ = (Global.TotalGameRotZ + deviceEulerZ) * 0.5F;
        } else if (Global.MagneticMode == 2) {
            Global.TotalGameRotZ = Global.BaseGameRotZ;

            deviceEulerZ = Global.TotalGameRotZ;
        } else
            deviceEulerZ = 0;

        return deviceEulerZ;

    }

    /**
     * Landscape maps to -90, reverse landscape to +90, reverse portrait to 180, and any other
     * orientation to 0.
     */
    private float getOrientation() {

        float oz = 0.0F;

        if (Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            oz = oz - 90.0F;
        } else if (Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            oz = oz + 90.0F;
        } else if (Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            oz = oz + 180.0F;
        }

        return oz;
    }

    /**
     * Byte layout: 2–9 quaternion (w, x, y, z), 10–15 Euler angles in reverse order, scaled by
     * 1/16 so a raw 1440 is 90, and 16–21 acceleration, scaled by 0.001.
     */
    private void onSensorData(byte[] buffer) {
        if (!BandConnected) {
            BandConnected = true;
            Log.e("MainActivity", "onSensorData-------first band---------Global.BandConnected = true");
            activity.OnConnectBTSuccess_2();
        }
        Global.q[0] = twoBytes(buffer[2], buffer[3]);
        Global.q[1] = twoBytes(buffer[4], buffer[5]);
        Global.q[2] = twoBytes(buffer[6], buffer[7]);
        Global.q[3] = twoBytes(buffer[8], buffer[9]);
        Global.euler_raw[2] = twoBytes(buffer[10], buffer[11]) * 0.0625F;
        Global.euler_raw[1] = twoBytes(buffer[12], buffer[13]) * 0.0625F;
        Global.euler_raw[0] = twoBytes(buffer[14], buffer[15]) * 0.0625F;
        Global.Accel[0] = twoBytes(buffer[16], buffer[17]) * 0.001F;
        Global.Accel[1] = twoBytes(buffer[18], buffer[19]) * 0.001F;
        Global.Accel[2] = twoBytes(buffer[20], buffer[21]) * 0.001F;

        // Must run after euler_raw is filled, because modes 1 and 2 read values derived from it.
        deviceEulerZ = getDeviceEulerZ();


        float mag = (float) Math.sqrt((Global.q[0] * Global.q[0]) + (Global.q[1] * Global.q[1]) + (Global.q[2] * Global.q[2]) + (Global.q[3] * Global.q[3]));

        // Clamping keeps the division finite; an all-zero quaternion stays zero after scaling.
        if (mag < MIN_MAG)
            mag = MIN_MAG;

        float divMag = 1.0F / mag;

        Global.q[0] = Global.q[0] * divMag;
        Global.q[1] = Global.q[1] * divMag;
        Global.q[2] = Global.q[2] * divMag;
        Global.q[3] = Global.q[3] * divMag;


        // The half angle of a rotation about Z by minus the heading; a heading of 90 gives about
        // -0.783 rad, so sin is about -0.705 and cos about 0.709.
        float _DeltaAngle = deviceEulerZ * DIVIDE_PI_360_N;

        // rotate the band quaternion by the device heading and build its rotation matrix
        float _QXDevice = 0.0F;
        float _QYDevice = 0.0F;
        float _QZDevice = (float) Math.sin(_DeltaAngle);
        float _QWDevice = (float) Math.cos(_DeltaAngle);
        // Quaternion product of the band rotation with the heading rotation, with q[0] as the
        // scalar part; the A terms below form the 3x3 rotation matrix of the result.
        float _QXCombined = Global.q[1] * _QWDevice + Global.q[0] * _QXDevice + Global.q[3] * _QYDevice - Global.q[2] * _QZDevice;
        float _QYCombined = Global.q[2] * _QWDevice - Global.q[3] * _QXDevice + Global.q[0] * _QYDevice + Global.q[1] * _QZDevice;
        float _QZCombined = Global.q[3] * _QWDevice + Global.q[2] * _QXDevice - Global.q[1] * _QYDevice + Global.q[0] * _QZDevice;
        float _QWCombined = Global.q[0] * _QWDevice - Global.q[1] * _QXDevice - Global.q[2] * _QYDevice - Global.q[3] * _QZDevice;
        float _A11 = 1.0F - 2.0F * _QYCombined * _QYCombined - 2.0F * _QZCombined * _QZCombined;
        float _A12 = 2.0F * _QXCombined * _QYCombined - 2.0F * _QWCombined * _QZCombined;
        float _A13 = 2.0F * _QWCombined * _QYCombined + 2.0F * _QXCombined * _QZCombined;
        float _A21 = 2.0F * _QXCombined * _QYCombined + 2.0F * _QWCombined * _QZCombined;
        float _A22 = 1.0F - 2.0F * _QXCombined * _QXCombined - 2.0F * _QZCombined * _QZCombined;
        float _A23 = 2.0F * _QYCombined * _QZCombined - 2.0F * _QWCombined * _QXCombined;
        float _A31 = 2.0F * _QXCombined * _QZCombined - 2.0F * _QWCombined * _QYCombined;
        float _A32 = 2.0F * _QWCombined * _QXCombined + 2.0F * _QYCombined * _QZCombined;
        float _A33 = 1.0F - 2.0F * _QXCombined * _QXCombined - 2.0F * _QYCombined * _QYCombined;

        // Rotates the raw acceleration into the heading-corrected frame.
        newAccel[0] = Global.Accel[0] * _A11 + Global.Accel[1] * _A12 + Global.Accel[2] * _A13;
        newAccel[1] = Global.Accel[0] * _A21 + Global.Accel[1] * _A22 + Global.Accel[2] * _A23;
        newAccel[2] = Global.Accel[0] * _A31 + Global.Accel[1] * _A32 + Global.Accel[2] * _A33;

        for (int i = 0; i < 3; ++i) {
            // Low-pass filter, 80% previous and 20% new: a previous value of 1.0 and a new value
            // of 0.0 give 0.8. Results within ±Error_Tolerance are then forced to 0 and become the
            // next previous value.
            newAccel[i] = prevAccel[i] * 0.8F + newAccel[i] * 0.2F;

            if (newAccel[i] < Global.Error_Tolerance && newAccel[i] > -Global.Error_Tolerance)
                newAccel[i] = 0.0F;

            prevAccel[i] = newAccel[i];
        }
        // Keeps the prior frame of all 14 outputs before they are overwritten, so readers can
        // compare consecutive packets.
        Global.BandDataListPrev[0] = Global.BandDataList[0];
        Global.BandDataListPrev[1] = Global.BandDataList[1];
        Global.BandDataListPrev[2] = Global.BandDataList[2];
        Global.BandDataListPrev[3] = Global.BandDataList[3];
        Global.BandDataListPrev[4] = Global.BandDataList[4];
        Global.BandDataListPrev[5] = Global.BandDataList[5];
        Global.BandDataListPrev[6] = Global.BandDataList[6];
        Global.BandDataListPrev[7] = Global.BandDataList[7];
        Global.BandDataListPrev[8] = Global.BandDataList[8];
        Global.BandDataListPrev[9] = Global.BandDataList[9];
        Global.BandDataListPrev[10] = Global.BandDataList[10];
        Global.BandDataListPrev[11] = Global.BandDataList[11];
        Global.BandDataListPrev[12] = Global.BandDataList[12];
        Global.BandDataListPrev[13] = Global.BandDataList[13];

        // values shared with Unity through Global.BandDataList
        Global.BandDataList[0] = _QWCombined;
        Global.BandDataList[1] = _QXCombined;
        Global.BandDataList[2] = _QYCombined;
        Global.BandDataList[3] = _QZCombined;

        Global.BandDataList[4] = Global.euler_raw[1];
        // The yaw is offset by the same heading that rotated the quaternion.
        Global.BandDataList[5] = Global.euler_raw[2] + deviceEulerZ;
        Global.BandDataList[6] = Global.euler_raw[0];

        Global.BandDataList[7] = Global.Accel[0];
        Global.BandDataList[8] = Global.Accel[1];
        Global.BandDataList[9] = Global.Accel[2];

        Global.BandDataList[10] = newAccel[0];
        Global.BandDataList[11] = newAccel[1];
        Global.BandDataList[12] = newAccel[2];

        // An angle from the normalized band quaternion, without the heading correction, converted
        // from radians to degrees by 57.296.
        Global.BandDataList[13] = (float) Math.atan2(2.0F * (Global.q[1] * Global.q[3] - Global.q[0] * Global.q[2]), 1.0F - 2.0F * (Global.q[1] * Global.q[1] + Global.q[2] * Global.q[2])) * 57.296F;

    }

    /**
     * Byte 2 is the power mode, 3 the op mode, 4 and 5 the versions, 6 the magnetometer status,
     * and 8–15 four signed 16-bit offsets. A status of 3 or more sets Calibrated and notifies the
     * activity for Player1 on each such packet.
     */
    private void onSystemData(byte[] buffer) {
        int mag_off_x = -1;
        int mag_off_y = -1;
        int mag_off_z = -1;
        int mag_off_radius = -1;
        int byteStatus = -1;
        LogDebug("[onSystemData()] sensor power:" + buffer[2] + ",op:" + buffer[3]);
        LogDebug("[onSystemData()] version hw:" + buffer[4] + ",fw:" + buffer[5]);
        // Mag offsets X, Y, Z and radius: buff 8,9 / 10,11 / 12,13 / 14,15
        LogDebug("[onSystemData()] mag status:" + buffer[6]);

        byteStatus = buffer[6];
        mag_off_x = (int) twoBytes(buffer[8], buffer[9]);
        mag_off_y = (int) twoBytes(buffer[10], buffer[11]);
        mag_off_z = (int) twoBytes(buffer[12], buffer[13]);
        mag_off_radius = (int) twoBytes(buffer[14], buffer[15]);
        LogDebug("[onSystemData()] mag_off x = " + mag_off_x + ", y = " + mag_off_y + ", z = " + mag_off_z + ", radius = " + mag_off_radius);

        Global.Calibrated = byteStatus >= 3;
        if (Global.Calibrated) {
            activity.OnCalibrated(BLEService.DeviceNumber.Player1.getCode());

        }
        // A requested mode counts as applied once the band reports both values; the targets are
        // then reset to 0.
        if (Global.TargetPowerMode == buffer[2] && Global.TargetOpMode == buffer[3]) {
            Global.CurPowerMode = buffer[2];
            Global.CurOpMode = buffer[3];
            Global.TargetPowerMode = 0;
            Global.TargetOpMode = 0;
        }

    }

    private void onBatteryData(byte[] buffer) {
        // Bytes are signed, so a raw value above 127 is sent as negative; life 80 and status 1
        // give "80,1".
        int batteryLife = buffer[2];
        int batteryStatus = buffer[5];
        String mString = String.format("%d,%d", batteryLife, batteryStatus);
        UnityExtension.SendToUnity("OnJniBatteryStatus", mString, Global.BandAddress);
    }

    private void onButtonData() {
        UnityExtension.SendToUnity("OnJniButtonClicked", "1", Global.BandAddress);
    }

    private void onWarningData(byte[] buffer) {

        int warningValue0 = buffer[2];       // Bat Low
        int warningValue1 = buffer[3];       // Temp
        int warningValue2 = buffer[4];       // Other warnings
        int warningValue3 = buffer[5];       // Reset < 5sec

        // Four signed byte values joined by commas, such as "0,1,0,0".
        String wString = String.format("%d,%d,%d,%d", warningValue0, warningValue1, warningValue2, warningValue3);

        UnityExtension.SendToUnity("OnJniWarningStatus", wString, Global.BandAddress);


    }

    /**
     * Adds a semaphore permit, which lets a waiting acquire in doInBackground proceed.
     */
    public void dispose() {
        mutexLock.release();
    }

    private void LogError(Exception e, String methodName) {
        Log.e("SDK BluetoothDataReader", "IOException: " + methodName + " -- " + e.toString()); // Log the exception
        e.printStackTrace();
    }

    private void LogDebug(String data) {
        Log.d("SDK BluetoothDataReader", data);
    }

}
