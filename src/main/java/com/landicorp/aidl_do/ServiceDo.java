/*
 * Keeps one shared binding to the remote service and wraps its calls for the rest of the app.
 * bindService has to run first: it resolves the action to a concrete service and binds it through
 * the single ServiceConnect, whose callback later fills in the proxy. Most wrappers call the proxy
 * only when AndComLib.isServerConnect reports a connection. If there is no connection, or the call
 * throws RemoteException, the boolean wrappers return false and the void wrappers only print the
 * stack trace.
 */
package com.landicorp.aidl_do;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.landicorp.config.AndComLib;
import com.landicorp.poslog.Log;

import java.util.List;

public class ServiceDo {

	private static final String TAG = "landi_tag_andcomlib_ServiceDo";
	Context context;
	/**
	 * Created once with the instance and used for both binding and unbinding, because
	 * unbindService must receive the same connection object that bindService was given.
	 */
	ServiceConnect serviceConnect;
	private static ServiceDo instance=null;
	private static final int TIMEOUT = 30*1000;
	private  ServiceDo(Context context){
		this.context = context;
		serviceConnect = new ServiceConnect(context);
	}
	
	/**
	 * Creates the instance on first use; the context passed on later calls is ignored, so the
	 * first caller's context is the one kept.
	 */
	public static ServiceDo getInstance(Context context){
		if(instance==null)
			instance = new ServiceDo(context);
		return instance;
	}
	
	public void bindService() {
		Log.i(TAG, "bindService...");
		Intent intent = new Intent();
		// Binds the service that answers the action; BIND_AUTO_CREATE starts the service if it is
		// not already running.
		intent.setAction("com.landicorp.aidl.AndComLibAidl");
		// Since Android 5.0 a service Intent must name its service: none answering means no binding.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			Log.i(TAG, "no service for com.landicorp.aidl.AndComLibAidl");
			return;
		}
		// If several services answer the action, the first match is bound.
		intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
		// Binding is asynchronous: the proxy is set only later, in onServiceConnected, so wrappers
		// called straight after this may still see no connection.
		context.bindService(intent, serviceConnect, Context.BIND_AUTO_CREATE);
	}
	
	public void unBindService() {
		if(serviceConnect != null){
			Log.i(TAG, "unBindService...");
			// Must follow a bind that actually went through, since Android throws
			// IllegalArgumentException when asked to unbind a connection it never registered.
			context.unbindService(serviceConnect);
		}
	}

	/**
	 * Checks the shared connection flag through AndComLib rather than looking at comLibAidl
	 * itself.
	 */
	private boolean isAidlConnect(){
		return AndComLib.isServerConnect();
	}
	
	//重启
	public boolean reboot_aidl() {
		boolean isTrue = false;
		try {
			if(isAidlConnect()){
				// reboot returns nothing, so true means only that the call was sent without a
				// RemoteException.
				serviceConnect.comLibAidl.reboot();
				isTrue = true;
			}
		} catch (RemoteException e) {
			isTrue = false;
			e.printStackTrace();
		}
		return isTrue;
	}
	//设置PPPoE开关
	public boolean setPppoeEnable_aidl(boolean isEnable){
		boolean isTrue = false;
		try {
			if(isAidlConnect()){
				// Returns the service's own answer; false also covers the not-connected case and a
				// failed call.
				isTrue = serviceConnect.comLibAidl.setPppoeEnable(isEnable);
			}
		} catch (RemoteException e) {
			isTrue = false;
			e.printStackTrace();
		}
		return isTrue;
	}
	//以太网开关
	public boolean setEthEnable_aidl(boolean enable){
		boolean isTrue = false;
		try {
			if(isAidlConnect()){
				 isTrue = serviceConnect.comLibAidl.setEthEnable(enable);
			}
		} catch (RemoteException e) {
			isTrue = false;
			e.printStackTrace();
		}
		return isTrue;
	}
	//设置GPS开关
	public boolean setGpsOpen_aidl(boolean isEnable){
		boolean isTrue = false;
		try {
			if(isAidlConnect()){
				// As with reboot, true means only that the call went through; the service gives no
				// result back.
				serviceConnect.comLibAidl.setGpsOpen(isEnable);
				isTrue = true;
			}
				
		} catch (RemoteException e) {
			isTrue = false;
			e.printStackTrace();
		}
		return isTrue;
	}
	//设置蓝牙可扫描模式，及超时时间
	public void setScanMode_aidl(int iMode, int timeout){
		try {
			if(isAidlConnect()){
				// No result comes back, so a caller cannot tell a skipped call from one that was
				// carried out.
				serviceConnect.comLibAidl.setScanMode(iMode, timeout);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	//设置配对密码
	public boolean setPin_aidl(String mac, byte[] pwd){
		boolean isTrue = false;
		
		return isTrue;
	}
	//取消中断蓝牙配对连接
	public boolean cancelPairingUserInput_aidl(String mac){
		boolean isTrue = false;
		try {
			if(isAidlConnect()){
				// The mac string is passed on unchanged; the service decides what a malformed one
				// means.
				isTrue = serviceConnect.comLibAidl.cancelPairingUserInput(mac);
			}
		} catch (RemoteException e) {
			isTrue = false;
			e.printStackTrace();
		}
		return isTrue;
	}
	//设置apn
	public void setApn_aidl(String apn){
		try {
			if(isAidlConnect()){
				serviceConnect.comLibAidl.setApn(apn);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	//安装指定路径的APK
	public boolean salientInstallApk_aidl(String fullpath){
		boolean isTrue = false;
		try {
			if(isAidlConnect()){
				// The path is passed as given; a false result may mean no connection, a failed
				// call, or a refusal by the service.
				isTrue = serviceConnect.comLibAidl.salientInstallApk(fullpath);
			}
		} catch (RemoteException e) {
			isTrue = false;
			e.printStackTrace();
		}
		return isTrue;
	}
	//设置飞行模式
	public void setAirPhone_aidl(boolean isEnable){
		try {
			if(isAidlConnect()){
				serviceConnect.comLibAidl.setAirPhone(isEnable);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	//开启logcat日志
	public void startLogcat_aidl(){
		try {
			if(isAidlConnect()){
				serviceConnect.comLibAidl.startLogcat();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	//关闭logcat日志保存
	public void stopLogcat_aidl(){
		try {
			if(isAidlConnect()){
				serviceConnect.comLibAidl.stopLogcat();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	
	

}
