/*
 * Shows a video playback test screen built in code: a 300 by 300 Video_SurfaceView above Start and
 * Stop buttons that play and stop a fixed AVI file. init and setBtnClickListen instead wire
 * recorder, audio and video buttons, and they rely on objects assigned elsewhere. test polls
 * headset detection on a background thread until onDestroy sets isExit, so isExit is the only
 * state the two threads share.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landicorp.media.AudioMedia;
import com.landicorp.media.HeadsetPlug;
import com.landicorp.media.Recorder;
import com.landicorp.media.Video_SurfaceView;

public class MediaActivity extends Activity {
	private static final String TAG = "landi_tag_andcomlib_mediaActivity";
	Recorder recorder;
	AudioMedia audioMedia;
	Video_SurfaceView video_surfaceView;
	HeadsetPlug headsetPlug;
	Button btn_startRecorder,btn_stopRecorder,btn_startAudio,btn_stopAudio,
		btn_startVideo,btn_stopVideo;
	boolean isExit = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoTest();
	}
	
	/**
	 * The layout is assembled in code rather than inflated, so the buttons here are created
	 * directly and are not found by id.
	 */
	private void videoTest(){
		video_surfaceView = new Video_SurfaceView(this);
		LinearLayout linearLayout = new LinearLayout(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);
		// These sizes are in pixels, so the surface is 300 by 300 pixels whatever the screen
		// density.
		ViewGroup.LayoutParams layoutParams_surFaceView = new ViewGroup.LayoutParams(300, 300);
		video_surfaceView.setLayoutParams(layoutParams_surFaceView);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(video_surfaceView);
		btn_startVideo = new Button(this);
		btn_startVideo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		btn_stopVideo = new Button(this);
		btn_startVideo.setText("StartVideo");
		btn_stopVideo.setText("StopVideo");
		btn_stopVideo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.addView(btn_startVideo);
		linearLayout.addView(btn_stopVideo);
		setContentView(linearLayout);
		btn_startVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				video_surfaceView.startVideo("/mnt/sdcard/int_test_video.avi", false);
			}
			});
			
			btn_stopVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				video_surfaceView.stopVideo();
			}
		});
	}

	/**
	 * Logs headsetPlug.isDetect() in a tight loop with no pause until isExit turns true.
	 * headsetPlug must already be assigned before this is called.
	 */
	public void test(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				while(isExit == false){
					Log.i(TAG, "isDetect:"+headsetPlug.isDetect());
				}
			}

		}.start();
	}
	
	/**
	 * findViewById only finds these ids once a layout containing them is set as the content view.
	 * Otherwise every field stays null.
	 */
	private void init(){
		btn_startRecorder = (Button)findViewById(R.id.btn_startRecorder);
		btn_stopRecorder = (Button)findViewById(R.id.btn_stopRecorder);
		btn_startAudio = (Button)findViewById(R.id.btn_startAudio);
		btn_stopAudio = (Button) findViewById(R.id.btn_stopAudio);
	}
	
	/**
	 * Needs init for the recorder and audio buttons and videoTest for the video buttons, and
	 * recorder and audioMedia must be assigned before they are clicked.
	 */
	private void setBtnClickListen(){
		btn_startRecorder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Appending currentTimeMillis gives each recording its own file instead of
				// overwriting the previous one.
				recorder.startRecorder(Environment.getExternalStorageDirectory().getPath()+"/readCharacteristicNotification"+System.currentTimeMillis()+".amr");
			}

		});

		btn_stopRecorder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				recorder.stopRecorder();
			}
		});
		
		btn_startAudio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				audioMedia.startAudioPlay("/storage/sdcard1/int_test_audio.aac", true);
			}
			});
			
			btn_stopAudio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				audioMedia.stopAudioPlay();
			}
		});
		
		btn_startVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				video_surfaceView.startVideo("/mnt/sdcard/int_test_video.avi", false);
			}
			});
			
			btn_stopVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				video_surfaceView.stopVideo();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// headsetPlug is never set up on the video-only path
		if (headsetPlug != null) {
			headsetPlug.unRegisterHeadsetPlug();
		}
		// Ends the polling loop that test starts.
		isExit = true;
	}

}
