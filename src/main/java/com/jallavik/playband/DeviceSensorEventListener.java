/*
 * Tracks the device's compass heading and gyroscope turning for the game, writing results into
 * shared Global fields. The constructor looks up the magnetometer, accelerometer and gyroscope;
 * onResume registers this listener for those present and onPause removes it, so events arrive only
 * between the two calls. Each accelerometer or magnetometer event replaces the stored vector, and
 * every event from any sensor recomputes a smoothed azimuth into Global.magneticNorth. Gyroscope
 * events also add to Global.DeviceGameRotZ when Global.MagneticMode is 1, choosing the axis by
 * Global.GameOrientation.
 */
package com.jallavik.playband;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceSensorEventListener implements SensorEventListener{
	
	private float[] R1 = new float[9];
	private float[] R2 = new float[16];
	private float[] I = new float[16];
	/**
	 * Filled by getOrientation with azimuth, pitch and roll in radians; only the azimuth at index
	 * 0 is read.
	 */
	private float[] radiansValue = new float[3];
	private SensorManager sensorManager;
	private Sensor magnetometer;
	private Sensor accelerometer;
	private Sensor gyroSensor;
	private int surfaceRotate;
	private WindowManager winManager;
    private DisplayMetrics displayMetrics;
    /**
     * Running azimuth in radians; the value 0 also means "no reading yet", so an average that
     * lands exactly on 0 restarts from the next sample.
     */
    private float radiansAzimuth;
	/**
	 * Set once in the constructor; true only when a default sensor of that type exists, and used
	 * to skip absent sensors on register and unregister.
	 */
	public boolean haveMag;
	public boolean haveAcc;
	public boolean haveGyro;
	/**
	 * Latest accelerometer and magnetometer vectors, replaced whole on each matching event and
	 * combined on every event.
	 */
	private float[] DeviceAcc = new float[3];
	private float[] DeviceMag = new float[3];
	
	public DeviceSensorEventListener(Activity activity)
	{
		surfaceRotate = -1;
		haveMag = false;
		haveAcc = false;
		haveGyro = false;
    	sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    	winManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
    	displayMetrics = new DisplayMetrics();
    	// getDefaultSensor returns null when the device has no sensor of that type, which is what
    	// these flags test.
    	haveMag = (magnetometer!=null);
    	haveAcc = (accelerometer!=null);
    	haveGyro = (gyroSensor!=null);
		radiansAzimuth = 0f;
    	LogDebug("new: "+haveMag+","+haveAcc+","+haveGyro);
	}
	
	public void onPause()
	{
		if(haveMag)
			sensorManager.unregisterListener(this,magnetometer);
		if(haveAcc)
			sensorManager.unregisterListener(this,accelerometer);
		if(haveGyro)
			sensorManager.unregisterListener(this,gyroSensor);
	}
	public void onResume()
	{
		if(haveMag)
			sensorManager.registerListener(this,magnetometer,SensorManager.SENSOR_DELAY_GAME);
		if(haveAcc)
			sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_GAME);
		if(haveGyro)
			sensorManager.registerListener(this,gyroSensor,SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The heading below is recomputed after every event, gyroscope ones included, using
		// whichever accelerometer and magnetometer vectors were stored last.
		final int type = event.sensor.getType();
		if(type == Sensor.TYPE_ACCELEROMETER)
			DeviceAcc = event.values.clone();
		if(type == Sensor.TYPE_MAGNETIC_FIELD)
			DeviceMag = event.values.clone();
		calculateMagneticNorth();
		if((type == Sensor.TYPE_GYROSCOPE)&&(Global.MagneticMode==1))
			calculateGyroMove(event);
	}
	
	private void updateOrientation() {
		winManager.getDefaultDisplay().getMetrics(displayMetrics);
		int rotateY = winManager.getDefaultDisplay().getRotation();
	    if(surfaceRotate != rotateY)
	    {
	    	surfaceRotate = rotateY;
	        if( surfaceRotate == Surface.ROTATION_0 )
	        {
	        	Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        	Global.OrientationAngle = 0;
	        }
	        else if( surfaceRotate == Surface.ROTATION_90 )
	        {
	        	Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        	Global.OrientationAngle = -90.0f;
	        }
	        else if( surfaceRotate == Surface.ROTATION_180 )
	        {
	        	Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        	Global.OrientationAngle = -180.0f;
	        }
	        else if( surfaceRotate == Surface.ROTATION_270 )
	        {
	        	Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        	Global.OrientationAngle = -270.0f;
	        }
	    }


	}
	
	private void calculateMagneticNorth()
	{
		// getRotationMatrix returns false when the two vectors can't yield a rotation;
		// Global.magneticNorth then keeps its last value.
		if(SensorManager.getRotationMatrix(R1,I,DeviceAcc,DeviceMag))
		{
			SensorManager.getOrientation(R1, radiansValue);
			// Zero means no azimuth yet. Each later reading is averaged with the running value:
			// 0.4 and 0.6 rad give 0.5 rad, about 28.6 degrees. Two values more than half a turn
			// apart lie on either side of south, where the azimuth wraps from +pi to -pi; their
			// plain mean points north, so it is turned half a turn: 3.1 and -3.1 give pi.
			if(radiansAzimuth==0)
				radiansAzimuth = radiansValue[0];
			else
			{
				radiansAzimuth += radiansValue[0];
				radiansAzimuth /= 2.0f;
				if(Math.abs(radiansValue[0] - radiansAzimuth) > Math.PI / 2)
					radiansAzimuth += (radiansAzimuth > 0) ? -Math.PI : Math.PI;
			}
			// Global.magneticNorth is written only on this path, in degrees: 0.5 rad gives about
			// 28.6.
			Global.magneticNorth = (float)Math.toDegrees(radiansAzimuth);
		}
	}
	private void calculateGyroMove(SensorEvent event)
	{
		// Adds the angular rate of the axis that matches the screen orientation: y in portrait, x
		// in landscape, and the negated axis in the reverse orientations; any other orientation
		// value leaves DeviceGameRotZ unchanged.
		if( Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT )
        {
        	Global.DeviceGameRotZ += event.values[1];
        }
        else if( Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )
        {
        	Global.DeviceGameRotZ += event.values[0];
        }
        else if( Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT )
        {
        	Global.DeviceGameRotZ -= event.values[1];
        }
        else if( Global.GameOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE )
        {
        	Global.DeviceGameRotZ -= event.values[0];
        }
	}
	private void LogDebug(String data)
    {
    	if(Global.isDebugDSEL)
    		android.util.Log.d("SDK DeviceSensorEventListener",data);
    }
}
