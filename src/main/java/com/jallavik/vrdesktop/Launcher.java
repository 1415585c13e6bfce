/*
 * Starts other apps and lists installed ones, using the package manager of an Activity kept in
 * static mContext. onCreate(Activity) here is a plain method, not the lifecycle callback, and must
 * run before launchAPP or getInstalledAPPList, which both dereference mContext. launchAPP opens an
 * app by package name, or its store page when no launch intent exists.
 */
package com.jallavik.vrdesktop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class Launcher extends Activity{
	
	/**
	 * Shared by every instance; the last onCreate call wins.
	 */
	public static Context mContext; 
	
	public void onCreate(Activity activity) {
		mContext = activity;
		Log.d("SamLee", "OnCreate======================");
	}
	
	public void launchAPP(String packageName) {
		Log.d("SamLee", "launchAPP: " + packageName);
		if( mContext.getPackageManager() == null){
			Log.d("SamLee", "Lose PackageManager");
		}else{
			Log.d("SamLee", "Get PackageManager");
		}
		Intent resolveIntent =  mContext.getPackageManager().getLaunchIntentForPackage(packageName);
		// Null when the package is not installed or has no launcher activity.
		if (resolveIntent != null) 
	    {
			Log.d("SamLee", "Success Begin");
	        // Opens the target in its own task rather than the caller's.
	        resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mContext.startActivity(resolveIntent);
			Log.d("SamLee", "Success End");
	    }
		else
	    {	
			Log.d("SamLee", "Fail Begin");
	        Intent intent = new Intent(Intent.ACTION_VIEW);  
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setData(Uri.parse("market://details?id=" + packageName));  
	        mContext.startActivity(intent);
			Log.d("SamLee", "Fail End");
	    }
	}
	
	public String[] getInstalledAPPList() {
      Log.d("SamLee", "tomo Get Installed Apps Clicked======");

      List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
      Log.d("SamLee", "tomo getInstalledAPPList ---- 1 packages.size()=" + packages.size());
      // One slot per returned application, filled in the list's order.
      String[] res = new String[packages.size()];
      Log.d("SamLee", "tomo getInstalledAPPList ---- 2");
      for(int i = 0; i < packages.size(); i++) {
			ApplicationInfo packageInfo = packages.get(i);
			res[i] = packageInfo.packageName;
			Log.d("SamLee", "tomo Installed package :" + packageInfo.packageName);
      }

      Log.d("SamLee", "tomo getInstalledAPPList ---- 3");
      return res;
	}
}
