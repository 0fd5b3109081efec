/*
 * Plays a video in a new VideoView with a MediaController, shown as the content of an AlertDialog
 * built from the stored context. Each startVideo builds a fresh view, builder and dialog,
 * replacing the earlier ones. stopVideo stops playback and dismisses the dialog.
 */
package com.landicorp.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

public class Video_VideoView {

	Context context;

	VideoView mVideoView = null;
	Dialog dialog = null;
	AlertDialog.Builder builder = null;

	public Video_VideoView(Context context) {
		this.context = context;
	}

	/***
	 * 返回播放状态<br/>
	 * 
	 * @return true :正在播放 、false:停止播放
	 * */
	public boolean isPlaying() {
		boolean isPlaying = false;
		if (mVideoView != null) {
			isPlaying = mVideoView.isPlaying();
		}
		return isPlaying;
	}

	/***
	 * 启动视频<br/>
	 * 
	 * @param path
	 *            视频的本地目录地址。"/mnt/sdcard/BaiduXICPlayer/xxx.mp4"
	 * **/
	public void startVideo(String path) {
		// An earlier video is stopped and its dialog dismissed first.
		stopVideo();
		playSet(path);
		dlgShow();
	}

	/***
	 * 暂时视频
	 * **/
	public void pauseVideo() {
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	/***
	 * 停止视频
	 * **/
	public void stopVideo() {
		// With no view, nothing happens, so the dialog is dismissed only when a video was started.
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			dlgDismiss();
		}

	}

	/**
	 * After clearing, the null check always passes, so every call builds a new VideoView. The path
	 * is parsed as a URI, e.g. an absolute file path.
	 */
	private void playSet(String path) {
		if (mVideoView != null) {
			mVideoView = null;
		}
		if (mVideoView == null) {
			mVideoView = new VideoView(context);
		}
		Uri uri = Uri.parse(path);
		mVideoView.setMediaController(new MediaController(context));
		mVideoView.setVideoURI(uri);
		mVideoView.start();
	}

	/**
	 * Likewise always creates a new builder. The stored context must be able to show dialogs, such
	 * as an Activity.
	 */
	private void dlgShow() {
		if (builder != null) {
			builder = null;
			dialog = null;
		}
		if (builder == null) {
			builder = new AlertDialog.Builder(context);
		}
		builder.setView(mVideoView);
		builder.create();
		dialog = builder.show();
	}

	private void dlgDismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
