/*
 * Thin wrapper over the static legacy android.hardware.Camera calls: opening a camera stores its
 * handle in the camera field, and the other methods pass straight through to the platform.
 */
package com.landicorp.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.landicorp.poslog.Log;

@SuppressWarnings("deprecation")
public class LCamera {
	private static final String TAG = "landi_tag_andcomlib_Camera";
	android.hardware.Camera camera=null;
	
	private boolean checkCameraHardware(Context context) {
	      if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	    	  Log.i(TAG,"camera is exists");
	        return true;
	      } else {
	    	  Log.i(TAG,"camera is not exists");
	        return false;
	      }
	  }
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getNumberOfCameras() { 
		return android.hardware.Camera.getNumberOfCameras() ; 
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void openCamera(int cameraId){
		camera = android.hardware.Camera.open(cameraId);
	}
	
	public void openCamera(){
		// With no id, the platform opens the first back-facing camera, so null is stored when the
		// device has none.
		camera = android.hardware.Camera.open();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void getCameraInfo(int cameraId,android.hardware.Camera.CameraInfo cameraInfo){
		android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);
	}
}
