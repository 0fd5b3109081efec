/*
 * Plays a local video file into this view's own surface with MediaPlayer. startVideo creates the
 * player lazily, and setVideo resets and configures it on every call, so one view can replay
 * different files. stopVideo releases the player and clears the field, after which startVideo
 * creates a new one. The SurfaceHolder callbacks are empty, so nothing reacts when the surface is
 * destroyed.
 */
package com.landicorp.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landicorp.poslog.Log;

/**
 * 关于该类的使用，很简单<br/>
 * 1、new 一个该对象<br/>
 * 2、调用startVideo方法,启动播放器<br/>
 * 3、当不需要该对象时，调用stopVideo方法<br/>
 * 
 * **/
public class Video_SurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	private static final String TAG = "landi_tag_andcomlib_Video";// Tag

	Context context;
	// 视频添加进surfaceHolder中
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * */
	public Video_SurfaceView(Context context) {
		super(context);
		this.context = context;
		surfaceHolder = this.getHolder();
		// The push-buffer type was needed on older Android versions for MediaPlayer output; newer
		// versions ignore this call.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

	/**
	 * 开始播放视频
	 * 
	 * @param path
	 *            视频的本地存储目录，绝对路径
	 * @param loopPlay
	 *            是否循环播放
	 * @return true:播放成功、false:播放失败
	 * */
	public boolean startVideo(String path, boolean loopPlay) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();// 创建播放器
		}
		return setVideo(path, loopPlay);

	}

	/**
	 * 结束播放视频
	 * */
	public void stopVideo() {
		// Stops only when playing but always releases, so a paused or prepared player is freed
		// too.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				Log.i(TAG, "##########stop Video############");
				mediaPlayer.stop();
			} else {
				Log.i(TAG, "##########video is no playing############");
			}
			Log.i(TAG, "##########release video############");
			mediaPlayer.release();
			mediaPlayer = null;
		} else {
			Log.i(TAG, "#############no mediaPlayer#########################");
		}
	}

	/**
	 * 暂停播放
	 * */
	public void pauseVideo() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * 获取视频状态
	 * 
	 * @return true:正在播放、false:未播放
	 * */
	public boolean isVideoPlaying() {
		// Returns false when no player exists, e.g. before startVideo or after stopVideo.
		boolean isPlaying = false;
		if (mediaPlayer != null) {
			isPlaying = mediaPlayer.isPlaying();
		}
		return isPlaying;
	}

	private boolean setVideo(String path, boolean loopPlay) {
		// reset returns a reused player to the idle state, so setDataSource can be called again.
		mediaPlayer.reset();// 重置为初始状态
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置播放流的类型
		// 把视频添加到surfaceHolder中
		mediaPlayer.setDisplay(surfaceHolder);
		// 读取视频输入流，并播放
		try {
			mediaPlayer.setDataSource(path);
			// prepare blocks the calling thread until the file is ready. Any exception in this
			// block, such as a missing file, makes startVideo return false.
			mediaPlayer.prepare();// 做播放准备工作，需要等待
			mediaPlayer.start();
			// Looping is set after start, which MediaPlayer allows while playing.
			mediaPlayer.setLooping(loopPlay);
			Log.i(TAG, "##########startVideo success#########");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "##########startVideo error#########");
			return false;
		}
	}

}
