/*
 * Wraps a Context's telephony and connectivity services to switch airplane mode and mobile data,
 * wait for those switches to take effect, and read radio, SIM and cell information. The setters
 * act asynchronously, so the blocking helpers poll the resulting state every 100 or 500 ms for up
 * to TIMEOUT. Signal strength and service state are not queried on demand.
 * registerPhoneStateListener must be called first, so its listener can push readings into the
 * static signalStrength and the instance field state, which the getters and waiting loops then
 * read. Airplane mode goes through Settings.System below API 17 and Settings.Global from 17, or an
 * AIDL service when AndComLib reports no system permission.
 */
package com.landicorp.communication;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.landicorp.aidl_do.ServiceConfig;
import com.landicorp.config.AndComLib;
import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.system.ProductInfo;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 
 * <p>
 * 建立网络链接，包含打开 GPRS，开启飞行模式，获取信号强度和注册信息。
 * 
 *        
 *下面这些权限在应用程序清单中的设置:
 *  <uses-permission android:name="android.permission.MODIFY_PHONE_STATE" />
    <uses-permission android:name="android.permission.INTERNET" />
    <uses-permission android:name="android.permission.ACCESS_WIFI_STATE" />
    <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
    <uses-permission android:name="android.permission.CHANGE_NETWORK_STATE" />
    <uses-permission android:name="android.permission.READ_PHONE_STATE" />
 */
public class Mobile {
	private static final String TAG = "landi_tag_andcomlib_Mobile";
	
	/** 设定网络连接超时时间为120秒 **/
	private static final int TIMEOUT = 120000;
	/**
	 * Parsed once per instance. JELLY_BEAN_MR1 (17) is Android 4.2, where
	 * airplane mode moved from Settings.System to Settings.Global.
	 */
	int versionLev = Integer.parseInt(ProductInfo.getSDKVersion());

	
	Context context = null;
	/**
	 * The context is kept for later settings reads, broadcasts and service lookups, and the
	 * TelephonyManager is fetched once here and reused by every telephony getter below.
	 */
	public Mobile(Context context) {
		this.context = context;
		this.telephonyManager = this.getTelephonyManager();
	}
	
	TelephonyManager telephonyManager = null;
	/**
	 * Stays null until registerPhoneStateListener creates it; the null check there keeps a second
	 * call from registering another listener.
	 */
	MyPhoneStateListener stateListener = null;
	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	//////////////飞行模式////////////////////
	//无系统权限时通过aidl设置
	/**
	 * 设置飞行模式，这是一个异步函数，设置完成后会发送一个飞行模式切换广播
	 * @param isEnable
	 */	
	public void setAirPhone(boolean isEnable){
		Log.i(TAG, "versionLev = " + versionLev);
		// Below API 17 the flag is written directly in Settings.System. From 17 the direct
		// Settings.Global write is used only when AndComLib reports system permission; otherwise
		// the request is handed to the AIDL service.
		if(versionLev < Build.VERSION_CODES.JELLY_BEAN_MR1){
			setAirPhone_Low_V17(isEnable);
		}else{
			Log.i(TAG, "isSystemPermission:" + AndComLib.isSystemPermission());
			
			if(AndComLib.isSystemPermission()){
				setAirPhone_Up_V17(isEnable);
			}else{

				ServiceConfig.getServiceDo().setAirPhone_aidl(isEnable);
			}
		}
	}
	
	
		
	/**
	 * 获取飞航模式当前状态
	 * 
	 * @return true 表示飞行模式已打开
	 */
	public boolean isAirplaneModeOn(){
		if(versionLev<Build.VERSION_CODES.JELLY_BEAN_MR1){
			// Reads the value as a string and treats only "1" as on.
			String ret =  Settings.System.getString(context.getContentResolver(),Settings.System.AIRPLANE_MODE_ON);
			return ret.equals("1") ?true  : false;
		}else{
			// A missing setting defaults to 0 and reads as off; any nonzero value counts as on.
			int ison =  Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,0 );
			return ison!=0;	
		}
	}
	
	
	/**
	 * 开启或关闭飞航模式,4.2<=　Android 版本(包括4.2)
	 * 
	 * @param enabling
	 *            true 开启;false 关闭
	 */
	private void setAirPhone_Up_V17(boolean enabling) {
		// Writes and broadcasts only when the state differs, so repeated calls with the same value
		// send no extra ACTION_AIRPLANE_MODE_CHANGED.
		if(isAirplaneModeOn() != enabling){
			Settings.Global.putInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, enabling ? 1 : 0);
	
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", enabling);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * 开启或关闭飞航模式,Android 版本 <4.2
	 * 
	 * @param isEnable
	 *            true 开启;false 关闭
	 */
	private void setAirPhone_Low_V17(boolean isEnable) {
		
		final String modeValue = isEnable ? "1" : "0";

		ContentResolver contentResolver = context.getContentResolver();
		String value = Settings.System.getString(contentResolver,
				Settings.System.AIRPLANE_MODE_ON);
		Log.i(TAG, "aire value:" + value);
		// Compares the stored string with "1" or "0". For example, enabling while the setting is
		// "0" writes "1" and broadcasts, while enabling when it is already "1" only logs.
		if (!value.equals(modeValue)) {
			Log.i(TAG, "setAirPhone " + isEnable);

			Settings.System.putString(contentResolver,
					Settings.System.AIRPLANE_MODE_ON, modeValue);

			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", isEnable);
			context.sendBroadcast(intent);
		} else {
			Log.i(TAG, "the air state is " + isEnable + ".");
		}
	}
	

	
	/**
	 * 一般情况需要开启移动网络之后，在操作。可以异步操作：边开连接边排队去做其他事情，
	 * 但是需要自行判断网络是否开启成功。
	 * （这是一个短时间阻塞函数，如果想要立即返回，可以新建一个线程去执行这个函数）
	 * 请注意：对于某些SIM卡，在开启移动网络的时候可能会有弹框，需要按一次OK，才可以开启。
	 * @param bEnable 
	 * 参数：	true 打开移动网络
	 * 		false 关闭移动网络
	 * @return boolean，返回SIM卡工作是否成功
	 * 			true 打开移动网络成功
	 * 			false 打开移动网络失败
	 */
	public boolean setMobileDataEnabled(boolean bEnable){
		boolean bIsStartSuc = false;
		//对比如果跟当前状态不一样需要重设，否则不需要重新设置
		if(getMobileDataEnabled() == (!bEnable)){
			setMobileEnable(bEnable);
		}
		long lBegin =  System.currentTimeMillis();
		while (System.currentTimeMillis() - lBegin < TIMEOUT){
			if(bEnable==getMobileDataEnabled()){
				bIsStartSuc = true;
				break;
			}
			Sleeper.sleep(500);
		}
		Log.i(TAG, "set mobile " + (bEnable?"Enable:":"Disable:") +  bIsStartSuc); 
		return bIsStartSuc; 
	}

	/**
	 * 获取移动网络当前状态
	 * @return boolean，返回SIM卡工作状态
	 * 			true 已经开启移动网络
	 * 			false 移动网络没有开启
	 */
	public boolean getMobileDataEnabled(){
		String methodName =  "getMobileDataEnabled";
        
        ConnectivityManager mCM = (ConnectivityManager) 
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class<? extends ConnectivityManager> cmClass = mCM.getClass();
        Class[] argClasses = null;
        Object[] argObject = null;
        Boolean isOpen = false;
        try {
            // A null parameter-type array with getMethod and a null argument array with invoke
            // select and call the no-argument getMobileDataEnabled.
            Method method = cmClass.getMethod(methodName, argClasses);
            isOpen = (Boolean) method.invoke(mCM, argObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOpen;
	}
	
	/**
	 * 打开或关闭移动网络 
     * @param isEnable true:打开  false:关闭 
     */
	private void setMobileEnable(boolean isEnable){
		  String methodName = "setMobileDataEnabled";
		  ConnectivityManager mCM = (ConnectivityManager) 
	        context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        Class<? extends ConnectivityManager> cmClass = mCM.getClass();
	        // The parameter type must be the primitive boolean.class for getMethod to find
	        // setMobileDataEnabled(boolean); invoke boxes isEnable.
	        Class[] argClasses = new Class[1];
	        argClasses[0] = boolean.class;

	        try {
	        	Log.i(TAG, "set mobile " + (isEnable?"Enable":"Disable"));
	            Method method = cmClass.getMethod(methodName, argClasses);
	            method.invoke(mCM, isEnable);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	}
	
	
	/**
	 * 获取移动网络当前的状态
	 */
	public int getMobileDataState(){
		// Returns a TelephonyManager data-state constant, such as DATA_CONNECTED or
		// DATA_DISCONNECTED.
		int state = telephonyManager.getDataState();
		Log.i(TAG, "getMobileDataState = " + state);
		return state;
	}
	
	/**
	 * 判断状态是否状态符合要求
	 */
	public boolean judgeGetDataState(int dataState){
		boolean ret = false;
		long time = System.currentTimeMillis();
		// Polls every 100 ms and returns true as soon as the data state equals dataState, or false
		// after 120 s without a match; it blocks the calling thread throughout.
		while(System.currentTimeMillis() - time <= TIMEOUT){
			int curState = getMobileDataState();
			if(curState == dataState){
				ret = true;
				break;
			}
			Sleeper.sleep(100);
		}
		return ret;
	}
	
	
	//信号强度
	public static int signalStrength = 0;
	
		
	
	/**
	 * 返回当前SignalStrength获取的信号强度（dbm）
	 */
	public int getSignalStrength()
	{
		// Returns the dBm value cached from the last onSignalStrengthsChanged, as converted by
		// getSignalStrength(SignalStrength). It is 0 if the listener was never registered, has not
		// fired yet, or the SimType was UNKNOWN.
		return signalStrength;
	}
	
	//////////////////////////////////注册//////////////////////////////////////	
	
	public int state = ServiceState.STATE_IN_SERVICE;
	/**
	 * 获取SIM服务状态，SIM是否成功注册
	 * @return ServiceState中定义的服务状态
	 */
	public int getServiceState(){
			// The field starts as STATE_IN_SERVICE and changes only through the listener, so
			// before any callback this reports in service.
			return state;
	}
	private void setServiceState(int state){
		this.state = state;
	}
	
	/**
	 * 判断飞行模式是否打开成功
	 * @return true 飞行模式已打开
	 */
	public boolean judgeAirPhoneEnableSuc(){
		boolean ret = false;
		long time = System.currentTimeMillis();
		// A thread named "main" is refused and gets false at once, because the loop below can
		// block for up to 120 s.
		if( !Thread.currentThread().getName().equals("main")){
			while(System.currentTimeMillis() - time <= TIMEOUT){
				// state changes only in onServiceStateChanged, so success needs
				// registerPhoneStateListener and a STATE_POWER_OFF callback within the timeout.
				if(state == ServiceState.STATE_POWER_OFF){
					ret = true;
					break;
				}
				Sleeper.sleep(100);
			}
			Log.i(TAG, "飞行模式打开：" + ret);
		}else{

		Log.i(TAG, "can not excuse this cmd in main thread,you need to new a children thread");
			ret = false;
		}
		return ret;
	}
	/**
	 * 判断SIM是否注册成功
	 * @return true SIM注册成功
	 */
	public boolean isSimRegisterSuc(){
		boolean ret = false;
		long time = System.currentTimeMillis();
		// Same main-thread guard as judgeAirPhoneEnableSuc. Because state starts as
		// STATE_IN_SERVICE, this returns true immediately when no service-state callback has
		// changed it.
		if( !Thread.currentThread().getName().equals("main")){
			while(System.currentTimeMillis() - time <= TIMEOUT){
				if(state == ServiceState.STATE_IN_SERVICE){
					ret = true;
					break;
				}
				Sleeper.sleep(100);
			}
		}else{
			
			Log.i(TAG, "can not excuse this cmd in main thread,you need to new a children thread");
			ret = false;
		}
		Log.i(TAG, "SIM注册：" + ret);
		return ret;
	}
	
	public enum SimType{
		GSM_OR_WCDMA, CDMA, EVDO, UNKNOWN
	}
	
	//---------------------
	//网络类型获取,获取当前网络类型的时候要注意如果sim卡没有注册，不一定能判断
	/**
	 * 获取连接上网络的耗费时间，比如一次 点击发送到连接成功的时间
	 * @param connectOrDisConnect 需要获取监听的状态 TelephonyManager.DATA_CONNECTED or TelephonyManager.DATA_DISCONNECTED
	 * @return 耗费时间（毫秒），超时未达到该状态返回0
	 */
	public long getConnectOrDisConnectTime(int connectOrDisConnect){

		long conTime = 0;
		boolean isConnect = false;
		long time = System.currentTimeMillis();
		long curTime = 0;
		// curTime is taken in the loop condition, so on a match it holds the time just before the
		// matching poll. For example, a match on the third poll gives about 200 ms. A timeout
		// leaves conTime at 0.
		while((curTime = System.currentTimeMillis()) - time <= TIMEOUT){
			int dataState = getMobileDataState();
			if(dataState == connectOrDisConnect){
				isConnect = true;
				break;
			}
			Sleeper.sleep(100);
		}
		if(isConnect){
			conTime = curTime - time;
		}
		return conTime;
		
	}
	public SimType getSimType() {
		SimType ret = SimType.UNKNOWN;
		int nType = telephonyManager.getNetworkType();
		Log.i(TAG, "getNetworkType :" + nType);
		
		// Maps the network type to a family. IDEN, UNKNOWN and any type not listed here, for
		// example LTE, leave UNKNOWN.
		switch(nType){

		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			ret = SimType.GSM_OR_WCDMA;  //GSM
			break;
			
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_CDMA:
			ret = SimType.CDMA;
			break;
			
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			ret = SimType.EVDO;
			break;
			
		case TelephonyManager.NETWORK_TYPE_IDEN: //先不处理他
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:  //先不处理他
			break;
		}
		Log.i(TAG, "SimType:" + ret);
		return ret;
	}
	
	/** 获取信号Level **/
	public int getSignalLev() 
	{
		int ret = 0;
		int ss = getSignalStrength();
		SimType type = getSimType();
		Log.i(TAG, "SimType = " + type +" ;signalStrength = " + ss);
		
		// UNKNOWN skips every branch and gives level 0.
		if(type == SimType.GSM_OR_WCDMA)
		{
			ret = getGprsSignalLev(ss);
		}else if(type == SimType.CDMA){
			ret = getCdmaSingleLev(ss);
		}else if(type == SimType.EVDO){
			ret = getEvdoSingleLev(ss);
		}
		Log.i(TAG, "iconLevel = " + ret);
		return ret;
	}
	
	
	private int getSignalStrength(SignalStrength data)
	{
		int ret = 0;
		// The SimType is re-read on each callback, so the conversion follows the current network
		// type.
		SimType type = getSimType();
		if(type == SimType.GSM_OR_WCDMA){
			int dbm = 0;
			// GSM readings are in ASU and are converted by getGprsSignalDbm; for example, ASU 10
			// gives -113 + 20 = -93 dBm.
			if (data.isGsm()) {
				dbm = data.getGsmSignalStrength();
			} else {
				dbm = data.getCdmaDbm();
			}
			 Log.i(TAG, "dbm = " + dbm);
			ret = getGprsSignalDbm(dbm);
			 
		}else if(type == SimType.CDMA){
			ret = data.getCdmaDbm();
		}else if(type == SimType.EVDO){
			if (data.isGsm()) {
				int asu = data.getGsmSignalStrength();
				ret = getGprsSignalDbm(asu);
				 Log.i(TAG, "EVDO 2G aus："+asu);
			} else {
				ret = data.getEvdoDbm();
				 Log.i(TAG, "EVDO 3G strength:" + ret);
			}
		}
		Log.i(TAG, "getSignalStrength = " + ret);
		return ret;
	}
	
	//asu->dbm
	private int getGprsSignalDbm(int asu){
		
		// Linear ASU to dBm: ASU 0 is -113 dBm and each step adds 2 dB, so ASU 31 gives -51 dBm.
		int dbm = -113 + 2*asu; 		
		return dbm;
	}
	private int getGprsSignalLev(int dbm) {
		int iconLevel = 0;
		// Inverts getGprsSignalDbm back to ASU with integer division. For example, -93 dBm gives
		// 20/2 = 10 ASU and level 3. ASU 0 to 2 or 99 gives 0, 3 to 4 gives 1, 5 to 7 gives 2, 8
		// to 11 gives 3, and 12 or more gives 4.
		int asu = (dbm + 113) / 2;
		if (asu > 2 && asu != 99) {
			if (asu >= 12) {
				iconLevel = 4;
			} else if (asu >= 8) {
				iconLevel = 3;
			} else if (asu >= 5) {
				iconLevel = 2;
			} else {
				iconLevel = 1;
			}
		} else {
			iconLevel = 0;
		}
		return iconLevel;
	}
	
	private int getCdmaSingleLev(int cdmaDbm){
		int levelDbm = 0;
		// Thresholds in dBm: -75 and up gives 4, -85 to -76 gives 3, -95 to -86 gives 2, -100 to
		// -96 gives 1, and below -100 gives 0; for example, -90 gives 2.
		if (cdmaDbm >= -75)
			levelDbm = 4;
		else if (cdmaDbm >= -85)
			levelDbm = 3;
		else if (cdmaDbm >= -95)
			levelDbm = 2;
		else if (cdmaDbm >= -100)
			levelDbm = 1;
		else
			levelDbm = 0;
		return levelDbm;
	}

	private int getEvdoSingleLev(int evdoDbm){
		  int levelEvdoDbm = 0;
		  // EVDO thresholds: -65 and up gives 4, -75 to -66 gives 3, -90 to -76 gives 2, -105 to
		  // -91 gives 1, and lower gives 0; for example, -80 gives 2.
		  if (evdoDbm >= -65)
		   levelEvdoDbm = 4;
		  else if (evdoDbm >= -75)
		   levelEvdoDbm = 3;
		  else if (evdoDbm >= -90)
		   levelEvdoDbm = 2;
		  else if (evdoDbm >= -105)
		   levelEvdoDbm = 1;
		  else
		   levelEvdoDbm = 0;
		  return levelEvdoDbm;
		
	}
	
	/**
	 * 在获取信号强度之前，需要注册
	 */
	public void registerPhoneStateListener(){
		Log.i(TAG, "registerServiceState");
		telephonyManager.getPhoneType();
		// Registers once for service-state and signal-strength callbacks. These feed state and
		// signalStrength, which getServiceState, getSignalStrength, getSignalLev and the waiting
		// loops read.
		if(stateListener == null){
			stateListener = new MyPhoneStateListener();
			telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		
	}
	class MyPhoneStateListener extends PhoneStateListener {

		/* 得到信号的强度 */
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// The value goes into the static field, so it overwrites the reading seen by every
			// Mobile instance.
			Mobile.signalStrength =  getSignalStrength(signalStrength);
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			int service = serviceState.getState();
			// Stores ServiceState values such as STATE_POWER_OFF, which judgeAirPhoneEnableSuc
			// waits for, or STATE_IN_SERVICE, which isSimRegisterSuc waits for.
			setServiceState(service);
			Log.i(TAG,"currentServerState:" + getServiceState());

		}

		@Override
		public void onDataConnectionStateChanged(int state) {
		}
	}

	
	
	/**
	 * 在获取IMEI之前，不用注册，成功则返回，否则请再次获取
	 */
	public String getLine1Number(){
		String ret = telephonyManager.getLine1Number();
		return ret;
	}

	/**
	 * 获取SIM卡的IMEI(即手机设备号)
	 */
	public String getDeviceId() {
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * 获取SIM卡的国家码(ISO)
	 * @return  SIM卡的国家码(ISO)
	 */
	public String getSimCountryIso() {

    	String ret=telephonyManager.getSimCountryIso();
    	return ret;
	}
	
	/**
	 * 获取SIM卡的SIM NUMBER
	 */
	public String getSimSerialNumber(){
		String ret = telephonyManager.getSimSerialNumber();
		return ret;
	}
	public int getSimState(){
		int ret = telephonyManager.getSimState(); 
		return ret;
	}
	
	/**
	 * 获取设备的软件版本，这个信息不一定获取的到
	 */
	public String getDeviceSoftwareVersion(){
		String ret = telephonyManager.getDeviceSoftwareVersion();
		return ret;
	}
	
	/**
	 * 获取网络技术参数。
	 */
	public int getNetworkType(){
		int ret = telephonyManager.getNetworkType();
		return ret;
	}
	
	/**
	 * 获取运营商。MCC（Mobile Country Code移动国家代码）和MNC（Mobile Network Code移动网络号码）
	 */
	public String getNetworkOperator(){
		String ret =telephonyManager.getNetworkOperator();
		return ret;	
	}
	
	/**
	 * 获取运营商名字
	 */
	public String getNetworkOperatorName(){
		String retType =telephonyManager.getNetworkOperatorName();
		Log.i(TAG, "networkType:" + retType);

		return retType;
	}
	
	/**
	 * 获取当前设备手机类型
	 */
	public int getPhoneType(){
		return telephonyManager.getPhoneType();
	}
	
	
	
	
	/** 获取基站信息 **/
	public void test() 
	{		
		CellLocation location = telephonyManager.getCellLocation();
		
		if(location instanceof GsmCellLocation){ //根据不同的运营商进行设置
			GsmCellLocation loc = (GsmCellLocation)location; 
			
			loc.getLac();
			loc.getCid();
			
		}
	}
	
	
	/** 获取基站位置区码(LAC) **/
	public int getLac()
	{
		int lac = -1;
		CellLocation location = telephonyManager.getCellLocation();	
		// Only a GSM cell location supplies a LAC; a CDMA or null location returns -1.
		if(location instanceof GsmCellLocation){ //根据不同的运营商进行设置
			GsmCellLocation loc = (GsmCellLocation)location; 
			lac  = loc.getLac();
			Log.i(TAG, "lac:" + lac);
			Log.i(TAG, "小区信号:" + loc.toString());
			return lac;
		}
		return lac;
	}
	
	/** 获取基站小区号 **/
	public int getCid()
	{
		int cid = -1;
		
		CellLocation location = telephonyManager.getCellLocation();
	
		// As in getLac, any location that is not GSM, including null, returns -1.
		if(location instanceof GsmCellLocation){ //根据不同的运营商进行设置
			GsmCellLocation loc = (GsmCellLocation)location; 
			
			cid = loc.getCid();
			Log.i(TAG, "cid:" + cid);
			return cid;
		}
		return cid;
	}

	/** 获取邻区基站信息 **/
	public List<NeighboringCellInfo> getNeighboringCellInfo()
	{
		Log.i(TAG, "getNeighboringCellInfo");
		List<NeighboringCellInfo> listInfo = telephonyManager.getNeighboringCellInfo();
		
		// 无邻区信息时系统返回null
		if (listInfo == null) {
			return null;
		}
		// The summary is only logged and the list is returned unchanged. RSSI is shown in dBm by
		// the same -113 + 2 × ASU rule, so RSSI 15 gives -83.
		StringBuffer sb = new StringBuffer("总数 : " + listInfo.size() + "\n");
		for(NeighboringCellInfo info : listInfo) {
			sb.append(" LAC : " + info.getLac()); // 取出当前邻区的LAC
			sb.append(" CID : " + info.getCid()); // 取出当前邻区的CID
			sb.append(" BSSS : " + (-113 + 2*info.getRssi())+ "\n"); // 获取邻区基站信号强度
		}		
		Log.i(TAG, " 获取邻区基站信息:" + sb.toString());
	
		return listInfo;
	}
}
