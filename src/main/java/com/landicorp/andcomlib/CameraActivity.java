/*
 * Shows a camera preview and takes pictures through the Camera view, saving them in a LandiTest
 * folder under the SD card path. PREVIEW opens the camera, calls cameraOn(true) and starts the
 * preview on the UI thread. PIC calls cameraOn(false) and then takePicture on a new thread.
 * onDestroy stops the preview and then closes the camera.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landicorp.camera.Camera;
import com.landicorp.poslog.Log;
import com.landicorp.sdcard.SDCard;

/**
 * Builds its layout in code: a 150x150 camera view above PREVIEW and PIC buttons in a vertical
 * LinearLayout.
 */
public class CameraActivity extends Activity {
	
	Camera camera;
	Button btn_preview, btn_pic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		camera = new Camera(this, false, 300, 300);
		Log.i("landi_tag", "SDPATH："+new SDCard().getSDCardPath());
		// The folder name is appended straight to getSDCardPath with no separator added, so the
		// result depends on that path ending in one.
		camera.setPicSavePath(new SDCard().getSDCardPath()+"LandiTest/");
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams cameraParams = new ViewGroup.LayoutParams(150, 150);
		// The view is sized 150x150 by these layout params, whatever values were passed to the
		// constructor.
		camera.setLayoutParams(cameraParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(camera);
		btn_preview = new Button(this);
		btn_preview.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		btn_pic = new Button(this);
		btn_preview.setText("PREVIEW");
		btn_pic.setText("PIC");
		btn_pic.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Must come after both buttons are created, because setListener sets listeners on
		// btn_preview and btn_pic.
		setListener();
		
		layout.addView(btn_preview);
		layout.addView(btn_pic);
		setContentView(layout);
	}
	
	private void initView(){
		btn_pic = (Button) findViewById(R.id.btn_camera_pic);
		btn_preview = (Button) findViewById(R.id.btn_camera_preview);
	}
	
	private void setListener(){
		btn_preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result of openCamera is only logged, and the preview is started either way.
				Log.i("landi_tag", "openCamera:" + camera.openCamera());
				camera.cameraOn(true);
				camera.startPreview();
			}
		});
		
		btn_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Thread thread = new Thread(){
					public void run(){
						super.run();
						camera.cameraOn(false);
						camera.takePicture();
					}
				};
				thread.start();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The preview is stopped before the camera is closed.
		camera.stopPreview();
		camera.closeCamera();
	}
}
