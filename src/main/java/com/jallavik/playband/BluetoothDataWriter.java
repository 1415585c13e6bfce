/*
 * Builds short ASCII text commands for the band and writes them to its output stream. Each public
 * command method checks its arguments and returns -1 without writing when one is out of range.
 * Otherwise it formats a line ending in "\n" and returns the result of WriteOutputStream: 0 on
 * success and -2 on shutdown or an IOException. An AtomicBoolean flag lets only one caller write
 * at a time.
 */
package com.jallavik.playband;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("DefaultLocale")
public class BluetoothDataWriter {
	public CavySDKMainActivity activity;
	private OutputStream m_OutputStream;
	private final AtomicBoolean writeLock = new AtomicBoolean(false);
	
	public BluetoothDataWriter(CavySDKMainActivity activity, OutputStream iOutputStream) {
		this.m_OutputStream = iOutputStream;
		this.activity = activity;
	}
		
	// Bluetooth Operation
	public int SelectOperation(int iParam1, int iParam2, int iParam3) {
		int _Result = -1;		

		if ( iParam1 >= 1 && iParam1 <= 4 ) {			
			boolean bCheck = false;
			
			if ( iParam1 == 4 ) {
				if ( iParam2 >= 1 && iParam2 <= 4 )
					bCheck = true;
			} else if ( iParam1 == 3 ) {
				if ( iParam2 >= 1 && iParam2 <= 4 )
					bCheck = true;			
			} else if ( iParam1 == 2 ) {
				if ( iParam2 >= 0 && iParam2 <= 1 )
					bCheck = true;
			} else {
				if ( iParam2 >= 0 && iParam2 <= 2 )
					bCheck = true;
			}
			
			if ( bCheck ) {				
				String _CmdStr = String.format("%%OPR=%d,%d,%d\n", iParam1, iParam2, iParam3);

				// Set before the write, so these values change even if the write then fails; (1,
				// 2, 50) sends "%OPR=1,2,50\n" and sets the rate to 0.02. With float division, an
				// iParam3 of 0 gives Infinity rather than an exception.
				Global.BandDataPerSecond = iParam3;
				Global.BandDataRateHZ = 1.0F / iParam3;
				
				LogDebug("[SelectOperation()] will finish");
				_Result = WriteOutputStream(_CmdStr);
			}
		}
		
		return _Result;
	}
		
	// Battery Level
	public int InquireBatteryStatus() {
		String _CmdStr = String.format("?BAT\n");
		
		LogDebug("[InquireBatteryStatus()] will finish");
		return WriteOutputStream(_CmdStr);		
	}

	// LED Control
	// iMode : 0~2
	// iR : 0~2, selects how many values are sent
	// iG : 1~100
	// iB : >= 0
	// iInterval : >= 0
	public int ControlLED(int iMode, int iR, int iG, int iB, int iInterval) {
		LogDebug("[ControlLED()] begin control LED");
		int nParam1 = 0;
		int nParam2 = 0;
		int nParam3 = 0;
		int nParam4 = 0;
		int nParam5 = 0;
		String _CmdStr;
		
		if ( iMode >= 0 && iMode <= 2 ) {
			if ( iR >= 0 && iR <= 2 ) {
				if ( iG >= 1 && iG <= 100 ) {
					if ( iB >= 0 ) {
						if ( iInterval >= 0 ) {
							nParam1 = iMode;
							nParam2 = iR;
							nParam3 = iG;
							nParam4 = iB;
							nParam5 = iInterval;
						} else
							return -1;
					} else
						return -1;
				} else
					return -1;
			} else
				return -1;
		} else
			return -1;
		

		// iR sets how many values are sent: 0 sends two, 1 adds iG, and 2 sends all five, such as
		// "%LED=1,2,50,3,10\n". iG is range-checked even when it is not sent.
		if (nParam2 == 0) {
			_CmdStr = String.format("%%LED=%d,%d\n", nParam1, nParam2);			
		} else if (nParam2 == 1) {
			_CmdStr = String.format("%%LED=%d,%d,%d\n", nParam1, nParam2, nParam3);					
		} else {
			_CmdStr = String.format("%%LED=%d,%d,%d,%d,%d\n", nParam1, nParam2, nParam3, nParam4, nParam5);			
		}
		
		LogDebug("[ControlLED()] will finish");					
		return WriteOutputStream(_CmdStr);
	}
	
	// Vibration
	// iMode : 0~2, selects how many values are sent
	// iDuration : 1~100
	// iInterval : >= 0
	// iRepeat : >= 0
	public int DoVibrate(int iMode, int iDuration, int iInterval, int iRepeat) {		
		int nParam1 = 0;
		int nParam2 = 0;
		int nParam3 = 0;
		int nParam4 = 0;
		String _CmdStr;
		
		if ( iMode >= 0 && iMode <= 2 ) {
			if ( iDuration >= 1 && iDuration <= 100 ) {
				if ( iInterval >= 0 ) {
					if ( iRepeat >= 0 ) {
						nParam1 = iMode;
						nParam2 = iDuration;
						nParam3 = iInterval;
						nParam4 = iRepeat;						
					} else
						return -1;
				} else
					return -1;
			} else
				return -1;
		} else
			return -1;
		
		// Mode 0 sends only the mode, mode 1 adds duration and interval, and mode 2 adds the
		// repeat count.
		if ( nParam1 == 0 ) {
			_CmdStr = String.format("%%VIBRATE=%d\n", nParam1);
		} else if ( nParam1 == 1 ) {
			_CmdStr = String.format("%%VIBRATE=%d,%d,%d\n", nParam1, nParam2, nParam3);
		} else {
			_CmdStr = String.format("%%VIBRATE=%d,%d,%d,%d\n", nParam1, nParam2, nParam3, nParam4);
		}
		
		LogDebug("[DoVibrate()] will finish");
		return WriteOutputStream(_CmdStr);
	}
	
	// System Status
	public int InquireSystemStatus() {
		String _CmdStr = String.format("?SYSTEM\n");	
		
		LogDebug("[InquireSystemStatus()] will finish");		
		return WriteOutputStream(_CmdStr);
	}

	/**
	 * Spins until the flag goes from clear to set, writes and flushes the whole command, and
	 * clears the flag on every exit path. An IOException also reports the socket error to the
	 * activity.
	 */
	public int WriteOutputStream(String _CmdStr) {
		// Spins until this write takes the flag from clear to set. It gives up with -2 once
		// BT_THREAD is cleared.
		while(!writeLock.compareAndSet(false, true)) {
			LogDebug("[WriteOutputStream()] writeLock is Locked");
			if ( !Global.BT_THREAD ) {
				writeLock.set(false);
				return -2;
			}
		}
		
		// Uses the platform default charset; the commands are plain ASCII, so each character
		// becomes one byte.
		byte [] _Bytes = _CmdStr.getBytes();

		try {
			m_OutputStream.write(_Bytes, 0, _Bytes.length);
			m_OutputStream.flush();
		} catch (IOException e) {
			LogError(e, "WriteOutputStream:" + _CmdStr);
			writeLock.set(false);
			activity.OnSocketError();
			return -2;
		}
		
		writeLock.set(false);
		return 0;
	}
	
	public void dispose() {
		// Clears the flag so a later writer is not left spinning on a lock that was never
		// released.
		writeLock.set(false);
	}
	
	private void LogError(IOException e, String methodName) {
		Log.e("SDK BluetoothDataWriter", "IOException: " + methodName + " -- " + e.toString()); // Log the exception
		e.printStackTrace();
	}

	private void LogDebug(String data) {
		if ( Global.isDebugBDW ) {
			Log.d("SDK BluetoothDataWriter", data);
		}
	}	
}
