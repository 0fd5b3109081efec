/*
 * Drives the device camera through the legacy android.hardware.Camera API as a SurfaceView that
 * previews, captures still pictures and records MP4 video. Calls run in the order openCamera,
 * startPreview, a capture or recording, stopPreview, closeCamera. When the view is built for a
 * dialog, it sits in a Dialog that startPreview shows and stopPreview dismisses. A capture hands
 * the JPEG to mPictureCallback, which builds a SaveImageThread. That thread writes the file,
 * restarts the preview and sets isFin, which takePicture polls and isTakePicFin reports.
 */
package com.landicorp.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class Camera extends SurfaceView implements SurfaceHolder.Callback{
	private final static char YES=0x01;
	private final static char NO=0x00;
	private static final String TAG="landi_tag_andcomlib_Camera";
	FileCfg fileCfg;
	private MediaRecorder mMediaRecorder = null;
	private int mCameraW;
	private int mCameraH;
	/**
	 * Prefix to which file names are appended directly, so it must end in a separator. It is null
	 * when storage was not mounted at construction. Pictures and recordings both go here.
	 */
	private String mPicDir=null;
	private String mVideoDir=null;
	private Bitmap bitmap=null;
	private Dialog mDlg = null;
	private SurfaceHolder mHolder=null;
	private android.hardware.Camera mCamera = null;

	boolean isSavePic=true;
	/**
	 * Null until the picture callback of the current capture runs. It is volatile because the
	 * camera callback writes it while the caller polls it.
	 */
	private volatile SaveImageThread mSaveImageThread;

	public final char SP_DIALOG=0x01;
	public final char SP_VIEW=0x02;
	private char showPlace;

	/**
	 * isOnDlg is unboxed by the comparison, so it must not be null. When it is true, the view is
	 * placed in a Dialog that later previews open.
	 */
	public Camera(Context context, Boolean isOnDlg,int width,int height) {
		super(context);
		mCameraW = width;
		mCameraH = height;
		fileCfg=new FileCfg();
		doSomeInit(context);
		if ( isOnDlg == true ){
			initDialog(context);
			showPlace=SP_DIALOG;
		}
	}

	private void doSomeInit(Context context){
		mHolder = getHolder();  
		mHolder.addCallback(this);   
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPicDir = getSDCardPath();
			mVideoDir = getSDCardPath();
		}
	}

	private String getSDCardPath(){
		File sdCardDir = Environment.getExternalStorageDirectory();
		return sdCardDir.getAbsolutePath()+File.separator;
	}

	private void initDialog(Context context){
		mDlg = new Dialog(context);
		LinearLayout previewArea = new LinearLayout(context);
		previewArea.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
		previewArea.addView(Camera.this);
		mDlg.setContentView(previewArea);
	}

	@Override  
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){   

	}  
	@Override  
	public void surfaceCreated(SurfaceHolder holder){  
	}  
	@Override  
	public void surfaceDestroyed(SurfaceHolder holder){

	}

	/**
	 * Opens the back-facing camera and returns false when the platform gives back no camera
	 * object.
	 */
	public boolean openCamera(){
		mCamera = android.hardware.Camera.open(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
		if ( mCamera == null ){
			return false;
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getNumberOfCameras() { 
		return android.hardware.Camera.getNumberOfCameras() ; 
	}

	public boolean openCamera(int cameraId){
		mCamera = android.hardware.Camera.open(cameraId);
		if ( mCamera == null ){
			return false;
		}
		return true;
	}

	/**
	 * Must follow a successful openCamera, since parameters are read from mCamera before any null
	 * check.
	 */
	public void startPreview(){
		if ( mDlg != null && showPlace == SP_DIALOG ){
			mDlg.show();
		}
		android.hardware.Camera.Parameters par = mCamera.getParameters();
		// The preview runs at 5 frames per second. JPEG quality 100 and the fixed 320x240 size
		// apply to captured pictures. Torch mode keeps the flash lit during preview on a camera
		// that has it. With no supported size smaller than the request, the camera's own preview
		// size stays.
		par.setPreviewFrameRate(5);
		par.setPictureFormat(ImageFormat.JPEG);
		par.set("jpeg-quality", 100);
		Size size=getFitSupportedPreviewSize(mCameraW,mCameraH);
		if (size != null) {
			par.setPreviewSize(size.width, size.height);
		}
		par.setFocusMode("auto");

		par.setPictureSize(320, 240);
		List<String> flashModes = par.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
			par.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
		}

		// Parameters are applied before the surface is attached and the preview starts, so the
		// first frames already use them.
		mCamera.setParameters(par);
		try {

			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mCamera != null){
			mCamera.startPreview();
		}
	}
	
	public void cameraOn(boolean isOn){
		
	}

	/**
	 * Blocks the caller until the capture is done. With saving on, it waits until the save thread
	 * has written the file and restarted the preview. With saving off, it waits until the callback
	 * has marked the thread finished. The field is cleared first so a thread left from an earlier
	 * capture cannot end the wait at once.
	 */
	public void takePicture(){
		mSaveImageThread=null;
		if (mCamera != null){
			mCamera.takePicture(mShutterCallback, myRawCallback,
					mPictureCallback);

		} else {
			// No camera is open, so no callback will come.
			return;
		}
		while(true){
			if(mSaveImageThread!=null && mSaveImageThread.isFin){
				break;	
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void takePicture(boolean isSavePic){
		this.isSavePic=isSavePic;
		takePicture();
	}

	public boolean isTakePicFin(){
		if(mSaveImageThread!=null && mSaveImageThread.isFin){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Starts a capture and returns at once; completion is reported by isTakePicFin.
	 */
	public void asynTakePicture(){
		mSaveImageThread=null;
		if (mCamera != null){
			mCamera.takePicture(mShutterCallback, myRawCallback,
					mPictureCallback);

		}
	}

	public void asynTakePicture(boolean isSavePic){
		this.isSavePic=isSavePic;
		asynTakePicture();

	}

	public void stopPreview(){
		if ( mDlg != null && showPlace == SP_DIALOG ){
			mDlg.dismiss();
		}
		if (mCamera != null){
			mCamera.stopPreview();
		}
	}

	public void closeCamera(){
		if (mCamera != null){
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Records into mPicDir, not mVideoDir. Returns false when the directory is missing and cannot
	 * be made, or when prepare or start throws an IOException.
	 */
	public boolean startRecord(){
		boolean ret = true;

		if ( fileCfg.isExists(mPicDir)==false ){
			if ( fileCfg.mkDir(mPicDir) == false ){
				return false;
			}
		}

		// The MediaRecorder setters run in the order it requires: sources, then output format,
		// then encoders, size, frame rate and output file, then prepare and start.
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.reset();
		mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setVideoSize(320,240);
		mMediaRecorder.setVideoFrameRate(15);
		// The name is the start time as yyyyMMddhhmmss, where hh is the hour on a 12-hour clock,
		// so two recordings started in the same second get the same path.
		String path = mPicDir + DateFormat.format("yyyyMMddhhmmss",
				Calendar.getInstance(Locale.CHINA)) + ".mp4";
		mMediaRecorder.setOutputFile(path);

		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (IOException e) {
			ret = false;
			Log.e("Camera.java[startRecord]",e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns true when nothing is recording. If stop throws IllegalStateException, the recorder
	 * is neither released nor cleared, and false is returned.
	 */
	public boolean stopRecord(){
		boolean ret = true;
		if ( mMediaRecorder != null ){
			try{
				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;
			}catch(IllegalStateException e){
				Log.e("Camera.java[stopRecord]",e.getMessage());
				e.printStackTrace();
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * True only when both directories are set. mVideoDir is set only in the constructor, so its
	 * part reflects the storage state at construction.
	 */
	public boolean checkExternalStorage(){
		if (mPicDir == null || mVideoDir == null ){
			return false;
		}
		return true;
	}

	private PictureCallback mPictureCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			mSaveImageThread = new SaveImageThread(bitmap);
			// With saving off, the thread is built but never started and is marked finished so
			// waiters return. The preview restart in its run method is then skipped too.
			if(isSavePic){
				mSaveImageThread.isFin=false;
				mSaveImageThread.start();
			}else{
				mSaveImageThread.isFin=true;
			}

		}

	};

	ShutterCallback mShutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
		}

	};

	PictureCallback myRawCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] bytes, android.hardware.Camera camera) {
		}
	};

	public void setShowPlace(char sp){
		showPlace = sp;
	}

	// Picks the supported preview size closest below the requested one along its smaller side
	@SuppressWarnings("deprecation")
	private Size getFitSupportedPreviewSize(int width,int height){
		int min = width < height ? width : height;
		boolean isWidth = min == width;
		Size minFitSize = null;
		List<Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
		int mostFit = 1000;
		for (Size size : supportedPreviewSizes) {
			if ( isWidth == true ){
				int tmp = width - size.width;
				if ( tmp > 0 && tmp < mostFit ){
					minFitSize = size;
					mostFit = tmp;
				}
			} 
			else {
				int tmp = height - size.height;
				if ( tmp > 0 && tmp < mostFit ){
					minFitSize = size;
					mostFit = tmp;
				}
			}
		}
		return minFitSize;
	}

	/**
	 * Moves both pictures and recordings; the path needs a trailing separator.
	 */
	@SuppressWarnings("deprecation")
	public void setPicSavePath(String pathDir){
		mPicDir = pathDir;
	}

	@SuppressWarnings("deprecation")
	private List<Integer> getSupportedPictureFormats(){
		return mCamera.getParameters().getSupportedPictureFormats();
	}

	@SuppressLint("SimpleDateFormat")
	class SaveImageThread extends Thread {
		private volatile boolean isFin=false;
		private Bitmap bitmap;

		public SaveImageThread(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void run() {

			if ( fileCfg.isExists(mPicDir)==false ){
				fileCfg.mkDir(mPicDir);
			}
			String picFile = mPicDir + DateFormat.format("yyyyMMddhhmmss",
					Calendar.getInstance(Locale.CHINA)) + ".jpg";

			File file = new File(picFile);
			try {
				Log.i(TAG,"create camera "+file.getAbsolutePath()+" :"+file.createNewFile());
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));
				// Re-encodes at quality 50, independent of the JPEG quality set on the camera.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
				bos.flush();
				bos.close();

			} catch (IOException e) {
				Log.e("Camera Log","Save Pic Failed" + e.getMessage());
			} finally {
				// Runs whether or not the write failed, because the preview stops after
				// takePicture and must be restarted for the next capture.
				mCamera.startPreview();
				postInvalidate();
			}

			isFin=true;
		}

	}

	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			Log.i(TAG,"camera is exists");
			return true;
		} else {
			Log.i(TAG,"camera is not exists");
			return false;
		}
	}
}
