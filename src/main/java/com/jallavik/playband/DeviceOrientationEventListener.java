/*
 * Tracks screen rotation and stores the matching ActivityInfo orientation constant in
 * Global.GameOrientation each time an orientation event arrives; start turns events on only when
 * the sensor can report orientation, and stop turns them off.
 */
package com.jallavik.playband;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

/**
 * a class to hold the device orientation event listener
 */
public class DeviceOrientationEventListener extends OrientationEventListener 
{
  private WindowManager winManager;

  public DeviceOrientationEventListener(Context context, int rate) {
    super(context, rate);
	winManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
  }

  @Override
  public void onOrientationChanged(int orientation) 
  {
	// The sensor angle passed in goes unused; the display's current rotation decides the value, so
	// GameOrientation follows the screen rather than how the device is held.
	int rotation = winManager.getDefaultDisplay().getRotation();
	if( rotation == Surface.ROTATION_0 )
	{
	  Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
	else if( rotation == Surface.ROTATION_90 )
    {
      Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
	else if( rotation == Surface.ROTATION_180 )
	{
      Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	}
	else if( rotation == Surface.ROTATION_270 )
	{
      Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	}
	else
	{
      // Any other rotation value falls back to portrait.
      Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
	LogDebug("[DeviceOrientationEventListener()] onOrientationChanged: " + rotation);
  }

  public void start()
  {
    // When orientation cannot be detected, events stay off and GameOrientation keeps its last
    // value.
    if(canDetectOrientation()){
      enable();
    }
    else{
      LogDebug("[start()] canDetectOrientation()=false");
    }
  }
  
  public void stop()
  {
    disable();
  }
  
  private void LogDebug(String data)
  {
    if(Global.isDebugDOEL){
      Log.d("SDK DeviceOrientationEventListener", data);
    }
  }

}
