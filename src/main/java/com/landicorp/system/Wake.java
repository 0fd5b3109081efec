/*
 * Controls the device's screen and power state: it reads and writes the screen-off timeout in
 * system settings, turns the keyguard off and on, holds a full wake lock, and schedules a wakeup
 * alarm that arrives as a broadcast. One dynamically registered receiver handles the alarm
 * broadcast, in which it acquires the wake lock and disables the keyguard so the screen lights,
 * and the screen on/off broadcasts, in which it sets the two wait flags. setRTCAlarm chains these
 * steps: it sets the timeout, waits for the screen to go off, schedules the alarm, waits for the
 * screen to come back on, then unregisters the receiver. The lock, receiver and alarm fields live
 * on one instance, so every call in a sequence must go through the same object.
 */
package com.landicorp.system;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

/**激活型(lcd主动激活)
 * 
 *
 */
public class Wake {
	
	private static final String TAG = "landi_tag_andcomlib_wake";
	private static final String NAME="andcomlib";
	private static final String ACTION_ALARM_SET = "com.landicorp.andcomlib.ActionAlarmSet";
	private static final String ACTION_ALARM_CANCEL = "com.landicorp.andcomlib.ActionAlarmCancel";
	
	/**
	 * Holds the instance made by the most recent getInstance call; each call replaces it.
	 */
	static Wake wake;
	Context context;
	KeyguardManager.KeyguardLock keyguardLock;
	PowerManager.WakeLock wakLock;
	AlarmManager alarmManager;
	BroadcastReceiver alarmReceiver = null;
	
	/**
	 * Written as true by the receiver on screen broadcasts; setRTCAlarm clears them and then polls
	 * them.
	 */
	boolean waitScreenOn = true;
	boolean waitScreenOff = true;
	
	
	private Wake(Context context) {
		this.context = context;
	}
	
	public static Wake getInstance(Context context){
		// Builds a new object on each call, so a wake lock, keyguard lock or receiver held by an
		// earlier instance is not seen by the new one.
		wake = new Wake(context);
		return wake;
	}
	
	/*-----------------------lcd相关----------------------------------------*/
	/**
	 * 获取LCD的休眠时间
	 * 
	 */
	public int getSrcOffTimeout(){
		// Stays 0 when the setting is missing, because the exception is only printed. The stored
		// value is in milliseconds, not the seconds that setSrcOffTimeout takes.
		int timeOut = 0;
		try {
			timeOut = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return timeOut;
	}

	/**
	 * 设置LCD的休眠时间(单位为秒,-1表示不休眠)
	 * 
	 * @param time
	 */
	public void setSrcOffTimeout(int time) {
		Log.i(TAG,"setSrcOffTimeout:"+time);
		// Only non-negative values are scaled, e.g. 30 becomes 30000 ms, while -1 is stored
		// unchanged.
		if(time>=0){
			time *= 1000;
		}
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, time);
	}
	
	public void disableKeyguard(){
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// Only the first call creates and disables a lock; later calls do nothing until
		// enableKeyguard clears the field.
		if (keyguardLock == null) {
			keyguardLock = keyguardManager.newKeyguardLock(NAME);
			keyguardLock.disableKeyguard();
		}
	}
	public void enableKeyguard(){
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}

	/**
	 * 判断当前LCD是否休眠
	 * 
	 * @return <br>true:LCD当前亮屏<br>false:
	 *         LCD当前休眠
	 */
	public boolean isScreenOn(){
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	/*-----------------------alarm相关----------------------------------------*/
	/**
	 * 设置Alarm唤醒时间(lcd亮屏)
	 * 
	 * @param alarmTime
	 *          单位为s
	 */
	public void setAlarmTime(int alarmTime) {
		Log.i(TAG,"setAlarmTime:"+alarmTime);
		// Seconds become milliseconds added to the current elapsed time, e.g. 5 gives a trigger
		// 5000 ms from now.
		if (alarmTime >= 0) {
			alarmTime *= 1000;
		}
		// A non-null manager marks a pending alarm, which is cancelled first so that only one is
		// scheduled.
		if(alarmManager!=null)
			cancelAlarm();
		// The receiver lights the screen when the alarm goes off.
		registerAlarm();
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION_ALARM_SET);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including deep sleep, and wakes the
		// device when the alarm is due.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
				+ alarmTime, pendingIntent);
	}
	
	/**
	 * 取消Alarm唤醒设置
	 */
	public void cancelAlarm() {
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same Intent as setAlarmTime's, or the alarm it set is not found.
		Intent intent = new Intent(ACTION_ALARM_SET);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		alarmManager.cancel(pendingIntent);
		// Clearing the field marks that no alarm is pending, which setAlarmTime checks.
		alarmManager = null;
	}

//	注册Alarm接收器
	private void registerAlarm(){
		// The receiver is registered at most once; setAlarmTime and setRTCAlarm both rely on it
		// being live.
		if (alarmReceiver == null) {
			Log.i(TAG, "registerAlarm...");
			alarmReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Log.i(TAG, "getAction:"+action);
					// The wake lock, created with ACQUIRE_CAUSES_WAKEUP, turns the screen on, and
					// the keyguard is then dropped so the device is usable at once.
					if (action.equals(ACTION_ALARM_SET)) {
						acquireWakeLock();
						disableKeyguard();
					}else if(action.equals(ACTION_ALARM_CANCEL)){
						Log.i(TAG,"cancel alarm");
					}else if (action.equals(Intent.ACTION_SCREEN_ON)) {
						waitScreenOn = true;
					}else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
						waitScreenOff = true;
					}
				};
			};
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(ACTION_ALARM_SET);
			intentfilter.addAction(ACTION_ALARM_CANCEL);
			intentfilter.addAction(Intent.ACTION_SCREEN_ON);
			intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
			// Without a Handler argument, onReceive runs on the main thread of the stored context.
			context.registerReceiver(alarmReceiver, intentfilter);
		}
	}
	
//	注销Alarm接收器
	private void unRegisterAlarm(){
		if (alarmReceiver != null) {
			Log.i(TAG, "unregisteredReceiverAlarm...");
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so the null check keeps calls paired with registerAlarm.
			context.unregisterReceiver(alarmReceiver);
			alarmReceiver = null;
		}
	}
	
	private void goSleep(long wakeMs){
		PowerManager mPowerManager=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mPowerManager.goToSleep(SystemClock.uptimeMillis());
	}
	/**
	 * 设置RTC休眠唤醒(设置一次生效一次)
	 * 
	 * @param sleep
	 *            lcd休眠时间 (-1:lcd不熄灭)(单位为s)
	 * @param wake
	 *            RTC唤醒时间 (单位为s)
	 */
	public void setRTCAlarm(int sleep,int wake){
		Log.i(TAG, "setRTCAlarm("+sleep+","+wake+")...");
		// Both flags are cleared before the receiver is registered, so screen broadcasts that
		// arrive during this call are counted. Unless sleep is -1, blocks until the screen turns
		// off and then on again. The receiver sets the flags on the main thread, so calling this
		// from the main thread never returns.
		waitScreenOff = false;
		waitScreenOn = false;
		registerAlarm();
		// Seconds are scaled to ms, e.g. sleep 10 stores a timeout of 10000 ms.
		setSrcOffTimeout(sleep);
		// With -1 the screen never turns off, so there is no cycle to wait for.
		if (sleep < 0) {
			unRegisterAlarm();
			return;
		}
		// A full wake lock left over from an earlier alarm keeps the screen lit, so the code waits
		// sleep seconds and releases it to let the new timeout turn the screen off.
		if(wakLock!=null){
			Sleeper.sleep(sleep*1000);
			releaseWakeLock();
		}
		// Polls every 500 ms until the receiver reports SCREEN_OFF.
		while(!waitScreenOff)
			Sleeper.sleep(500);
		// The alarm counts from the moment the screen goes off; e.g. with sleep 10 and wake 20,
		// the screen goes off after 10 s of inactivity and lights again about 20 s later.
		setAlarmTime(wake);
		// The alarm's wake lock turns the screen on, and the resulting SCREEN_ON broadcast sets
		// the flag that ends this loop.
		while(!waitScreenOn)
			Sleeper.sleep(500);
		// The wake lock taken when the alarm fired stays held after this, until releaseWakeLock or
		// the next setRTCAlarm releases it.
		unRegisterAlarm();
	}
	
	/*-----------------------alarm相关----------------------------------------*/
	
	/**
	 * cpu激活
	 */
	public void acquireWakeLock(){
		Log.i(TAG, "acquireWakeLock");
		if(wakLock == null){
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen at full brightness, and ACQUIRE_CAUSES_WAKEUP turns
			// it on when the lock is acquired.
			wakLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |  
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, NAME);
			wakLock.acquire();
		}
	}

	/**
	 * cpu释放
	 */
	public void releaseWakeLock(){
		if (wakLock != null) {
			if(wakLock.isHeld()){
				Log.i(TAG, " release WakeLock,enable sleep");
				wakLock.release();
				wakLock = null;
			}
		}
	}
}
