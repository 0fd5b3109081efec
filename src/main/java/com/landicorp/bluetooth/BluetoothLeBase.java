/*
 * Wraps Android's Bluetooth LE API so a caller can scan, connect to a peripheral by MAC address,
 * discover one fixed proprietary service, write bytes to one characteristic and receive
 * notifications from another. GATT events arrive asynchronously in MyBluetoothGattCallback, which
 * records a status in a shared field and opens a ConditionVariable. The blocking methods close
 * that variable, start the operation, wait up to TIMEOUT, then read the recorded status. The
 * expected order is connectDevices, then discoverServices (which caches the read and write
 * characteristics), then notification enabling and writes. Subclasses supply handlers for scan
 * results, incoming read-characteristic data and adapter power changes.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.typetrans.TypeTrans;

import java.util.List;
import java.util.UUID;

public abstract class BluetoothLeBase {
	private static final String TAG="landi_tag_andcomlib_BluetoothLeBase";
	public static final UUID WRITE_UUID = UUID
			.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	private static final UUID READ_UUID = UUID
			.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	/**
	 * Client Characteristic Configuration descriptor, built from its 16-bit short form; "2902"
	 * becomes 00002902-0000-1000-8000-00805f9b34fb. Writing ENABLE_NOTIFICATION_VALUE to it turns
	 * on notifications for the read characteristic.
	 */
	private static final UUID DES_CLIENT_CHR_CONFIG = uuidFromStr("2902");
	public static final UUID SERVER_UUID = UUID
			.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
	
	private static final String PREFIX = "0000";
	private static final String POSTFIX = "-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Expands a 16-bit short UUID onto the Bluetooth base UUID. Anything that is not exactly four
	 * characters returns null, since matches() must cover the whole string. A four-character value
	 * that is not hex passes the regex, and UUID.fromString then throws.
	 */
	private static UUID uuidFromStr(String content){
		if(!content.matches(".{4}")){
			return null;
		}
		return UUID.fromString(PREFIX+content+POSTFIX);
	}
	
	Context context;
	/**
	 * Milliseconds that every blocking wait in this class allows for its callback (30 s).
	 */
	private static final int TIMEOUT=30*1000;
	BluetoothManager bluetoothManager=null;
	BluetoothAdapter bluetoothAdapter=null;
	/**
	 * Set by onConnectionStateChange and onServicesDiscovered, and used by enableReadData, so a
	 * connection callback must have run before that method can work.
	 */
	BluetoothGatt mBluetoothGatt=null;
	
	MyBluetoothGattCallback myBluetoothGattCallback;
	MyLeScanCallback myLeScanCallback;
	
	/**
	 * Both stay null until a successful discovery finds SERVER_UUID. They are not cleared on a
	 * later failed discovery, so they keep the last values found.
	 */
	BluetoothGattCharacteristic writeBluetoothGattCharacteristic;
	BluetoothGattCharacteristic readBluetoothGattCharacteristic;
	
	private int bluetoothAdapterState;
	private int discoveryState;
	private boolean connectState;
	private boolean disConnectState;
	private int writeCharacteristicState;
	
	/**
	 * Each variable pairs one asynchronous GATT operation with the thread waiting on it. Callers
	 * close it before starting the operation, so an open left by an earlier callback cannot
	 * release the new wait at once.
	 */
	private ConditionVariable sendConditionVariable = new ConditionVariable();
	private ConditionVariable readConditionVariable = new ConditionVariable();
	private ConditionVariable discoveryConditionVariable = new ConditionVariable();
	private ConditionVariable connectConditionVariable = new ConditionVariable();
	private ConditionVariable disConnectConditionVariable = new ConditionVariable();
	private ConditionVariable enableReadDataConditionVariable = new ConditionVariable();
	
	/**
	 * Looks up the manager and adapter once. The scan methods fetch the adapter again on each
	 * call.
	 */
	public BluetoothLeBase(Context context) {
		super();
		this.context = context;
		bluetoothManager=getBluetoothManager();
		bluetoothAdapter=getBluetoothAdapter();
		
		myBluetoothGattCallback=new MyBluetoothGattCallback();
		myLeScanCallback=new MyLeScanCallback();
	}
	
	private BluetoothManager getBluetoothManager(){
		return (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
	}
	private BluetoothAdapter getBluetoothAdapter(){
		return getBluetoothManager().getAdapter();
	}
	public boolean isBluetoothLeEnable(){
		return bluetoothAdapter.isEnabled();
	}
	/**
	 * Returns true without touching the adapter when it is already in the requested state.
	 * Otherwise it returns the result of enable() or disable(), which only starts the change;
	 * completion is reported through BluetoothReceiver. Example: adapter off, isEnable true, so
	 * enable() is called.
	 */
	public boolean bluetoothEnable(boolean isEnable){
		boolean isTrue=isBluetoothLeEnable();
		if(isEnable!=isTrue){
			if(isEnable){
				return bluetoothAdapter.enable();
			}else{
				return bluetoothAdapter.disable();
			}
		}else{
			return true;
		}
	}
	
	private boolean startLeScan(LeScanCallback leScanCallback){
		return getBluetoothAdapter().startLeScan(leScanCallback);
	}
	/**
	 * Results go to myLeScanCallback and from there to discoveryOneDevice. The same instance must
	 * be passed to stopLeScan, which is why it is held in a field.
	 */
	public boolean startLeScan(){
		return getBluetoothAdapter().startLeScan(myLeScanCallback);
	}
	
	private void stopLeScan(LeScanCallback leScanCallback){
		getBluetoothAdapter().stopLeScan(leScanCallback);
	}
	public void stopLeScan(){
		getBluetoothAdapter().stopLeScan(myLeScanCallback);
	}
	
	private BluetoothDevice getRemoteDevice(String mac){
		 return bluetoothAdapter.getRemoteDevice(mac);
	}
	
	private BluetoothGatt connectGatt(BluetoothDevice bluetoothDevice, boolean autoConnect,BluetoothGattCallback callback){
		Log.i(TAG, "BluetoothGatt:connectGatt");
		return bluetoothDevice.connectGatt(context, autoConnect, callback);
	}
	public BluetoothGatt connectGatt(BluetoothDevice bluetoothDevice, boolean autoConnect){
		return connectGatt(bluetoothDevice, autoConnect,myBluetoothGattCallback);
	}
	private  BluetoothGatt connectGatt(String mac, boolean autoConnect,BluetoothGattCallback callback){
		BluetoothDevice bluetoothDevice=getRemoteDevice(mac);
		return connectGatt(bluetoothDevice, autoConnect,callback);
	}
	/**
	 * getRemoteDevice throws IllegalArgumentException for a malformed MAC string, so this call can
	 * throw before any GATT work starts.
	 */
	public BluetoothGatt connectGatt(String mac, boolean autoConnect){
		BluetoothDevice bluetoothDevice=getRemoteDevice(mac);
		return connectGatt(bluetoothDevice, autoConnect);
	}
	public boolean connect(BluetoothGatt gatt){
		Log.i(TAG, "BluetoothGatt:connect");
		return gatt.connect();
	}
	public void close(BluetoothGatt gatt){
		gatt.close();
		Log.i(TAG, "BluetoothGatt:close");
	}
	public void disconnect(BluetoothGatt gatt){
		gatt.disconnect();
		Log.i(TAG, "BluetoothGatt:disconnect");
	}
	
	/**
	 * Runs on the Bluetooth callback thread. It only records results into the outer fields and
	 * wakes the waiting caller; data handling goes to the abstract hooks.
	 */
	class MyBluetoothGattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			mBluetoothGatt=gatt;
			Log.i(TAG, "onConnectionStateChange status:"+status+" ; newState:"+newState);
			// True only for a successful change into STATE_CONNECTED. A disconnect event sets it
			// false, and disConnectDevice depends on that.
			connectState=status==BluetoothGatt.GATT_SUCCESS && newState==BluetoothProfile.STATE_CONNECTED;
			// One state callback serves both waits, so it opens both variables. Each waiting
			// method closes its own variable first to drop a stale open.
			connectConditionVariable.open();
			disConnectConditionVariable.open();
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			mBluetoothGatt=gatt;
			discoveryState=status;
			Log.i(TAG, "onServicesDiscovered status:"+status);
			
			// The characteristics are looked up only on success and only when SERVER_UUID exists.
			// The variable is opened in every case, so the waiter still reads discoveryState.
			if(status==BluetoothGatt.GATT_SUCCESS){
				BluetoothGattService proprietary=gatt.getService(SERVER_UUID);
				if(proprietary!=null){
					readBluetoothGattCharacteristic=proprietary.getCharacteristic(READ_UUID);
					writeBluetoothGattCharacteristic=proprietary.getCharacteristic(WRITE_UUID);
				}
			}
			discoveryConditionVariable.open();
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			Log.i(TAG, "onCharacteristicRead characteristic:"+TypeTrans.byte2HexString(characteristic.getValue())+" ; status:"+status);
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// Only notifications from READ_UUID are forwarded to the subclass; other
			// characteristics are silently dropped.
			if(characteristic.getUuid().equals(READ_UUID)){
				BluetoothLeBase.this.onCharacteristicChanged(gatt, characteristic);
			}
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			Log.i(TAG, "onCharacteristicWrite  ; status:"+status);
			// The status is stored for every characteristic write, but only a WRITE_UUID write
			// releases a blocked writeCharacteristic.
			writeCharacteristicState=status;
			if(characteristic.getUuid().equals(WRITE_UUID)){
				sendConditionVariableOpen();
			}
		}
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			Log.i(TAG, "onDescriptorRead");
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			Log.i(TAG, "onDescriptorWrite");
			// Opens without looking at status or which descriptor was written, so any descriptor
			// write completion releases enableReadData.
			enableReadDataConditionVariable.open();
		}
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			Log.i(TAG, "onReliableWriteCompleted status:"+status);
		}
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			Log.i(TAG, "onReadRemoteRssi");
		}
	}
	/**
	 * Forwards every advertisement, so discoveryOneDevice can be called many times for the same
	 * device during one scan.
	 */
	class MyLeScanCallback implements LeScanCallback{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.i(TAG, "device name:"+device.getName()+"#mac:"+device.getAddress()+"#rssi:"+rssi+"#scanRecord:"+TypeTrans.byte2HexString(scanRecord));
			BluetoothLeBase.this.discoveryOneDevice(device, rssi, scanRecord);
		}
	}
	public abstract void discoveryOneDevice(BluetoothDevice device, int rssi, byte[] scanRecord);
	public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	
	/**
	 * The variable is closed before connectGatt starts connecting, so a state callback that fires
	 * during the 3 s sleep is not lost. Returns the GATT only when a callback arrives within
	 * TIMEOUT and reports a successful connection; on a refused connect(), a timeout or a failed
	 * state, the GATT is disconnected and closed and null is returned.
	 */
	public BluetoothGatt connectDevices(String mac,boolean autoConnect){
		Log.i(TAG, "mac:" + mac);
		connectConditionVariable.close();
		BluetoothGatt gatt = connectGatt(mac, autoConnect);
		
		Sleeper.sleep(3000);
		boolean isTrue=connect(gatt);
		if(!isTrue){
			disconnect(gatt);
			close(gatt);
			return null;
		}
		// block returns false on timeout, and true once onConnectionStateChange has opened the
		// variable.
		isTrue=connectConditionVariable.block(TIMEOUT);
		if(isTrue){
			if(connectState){
				return gatt;
			}
			disconnect(gatt);
			close(gatt);
		}else{
			disconnect(gatt);
			close(gatt);
		}
		return null;
	}
	
	/**
	 * A null GATT counts as already disconnected. The GATT is closed whether or not the callback
	 * arrived. Success needs the callback within TIMEOUT and connectState false afterwards.
	 */
	public boolean disConnectDevice(BluetoothGatt gatt){
		boolean isTrue;
		if(gatt==null){
			return true;
		}
		disConnectConditionVariable.close();
		disconnect(gatt);
		isTrue=disConnectConditionVariable.block(TIMEOUT);
		// Closed again after the wait so the next disconnect does not see this callback's open.
		disConnectConditionVariable.close();
		
		close(gatt);
		return isTrue && !connectState;
	}
	
	/**
	 * Returns false at once if the stack refuses the request. True needs the callback within
	 * TIMEOUT with GATT_SUCCESS, and as a side effect caches the read and write characteristics.
	 */
	public boolean discoverServices(BluetoothGatt gatt){
		discoveryConditionVariable.close();
		boolean isTrue=gatt.discoverServices();
		if(!isTrue){
			return false;
		}
		isTrue=discoveryConditionVariable.block(TIMEOUT);
		discoveryConditionVariable.close();
		return isTrue && discoveryState==BluetoothGatt.GATT_SUCCESS;
	}
	
	public List<BluetoothGattService> getServices(BluetoothGatt gatt) {
		return gatt.getServices();
	}
	
	/**
	 * Linear search across all services in the order getServices returns them; the first
	 * characteristic with a matching UUID wins, and null is returned if none match.
	 */
	public BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, UUID uuid) {
		List<BluetoothGattService> bluetoothGattServiceList= gatt.getServices();
		for (BluetoothGattService bluetoothGattService : bluetoothGattServiceList) {
			List<BluetoothGattCharacteristic> bluetoothGattCharacteristicList= bluetoothGattService.getCharacteristics();
			for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristicList) {
				if(bluetoothGattCharacteristic.getUuid().equals(uuid)){
					return bluetoothGattCharacteristic;
				}
			}
		}
		return null;
	}
	/**
	 * The gatt argument is ignored; the characteristic cached by the last successful discovery is
	 * returned.
	 */
	private BluetoothGattCharacteristic getWriteGattCharacteristic(BluetoothGatt gatt) {
		return writeBluetoothGattCharacteristic;
	}

	private BluetoothGattCharacteristic getReadGattCharacteristic(BluetoothGatt gatt) {
		return readBluetoothGattCharacteristic;
	}

	public boolean writeCharacteristic(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
		boolean isTrue;
		isTrue=gatt.writeCharacteristic(characteristic);
		return isTrue;
	}
	/**
	 * Returns false when there is no GATT or no cached write characteristic. WRITE_TYPE_DEFAULT
	 * requests a write with response, so onCharacteristicWrite follows the peripheral's
	 * acknowledgement.
	 */
	public boolean writeCharacteristic(BluetoothGatt gatt,byte[] send) {
		if(gatt==null){
			Log.e(TAG, "lost connection");
			return false;
		}
		BluetoothGattCharacteristic gattCharacteristic;
		if (null != (gattCharacteristic = getWriteGattCharacteristic(gatt))) {
			gattCharacteristic.setValue(send);
			gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			return writeCharacteristic(gatt,gattCharacteristic);
		}
		return false;
	}
	/**
	 * Closing first means only this write's callback can release the wait. With isBlock false it
	 * returns once the write is queued; the later callback may leave the variable open, and the
	 * next call's close clears it. Example: callback within 30 s with status 0 gives true; a
	 * timeout gives false whatever status was stored earlier.
	 */
	public boolean writeCharacteristic(BluetoothGatt gatt,byte[] send,boolean isBlock) {
		boolean isTrue;
		sendConditionVariableClose();
		isTrue=writeCharacteristic(gatt, send);
		if(!isTrue){
			return false;
		}
		if(!isBlock){
			return true;
		}
		isTrue=sendConditionVariableBlock(TIMEOUT);
		isTrue=writeCharacteristicState==BluetoothGatt.GATT_SUCCESS && isTrue;
		sendConditionVariableClose();
		return isTrue;
	}

	private void sendConditionVariableOpen(){
		sendConditionVariable.open();
	}
	private boolean sendConditionVariableBlock(int timeout){
		return sendConditionVariable.block(timeout);
	}
	private void sendConditionVariableClose(){
		sendConditionVariable.close();
	}
	
	public boolean setCharacteristicNotification(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, boolean enable) {
		return gatt.setCharacteristicNotification(characteristic, enable);
	}

	/**
	 * Enables notifications locally and then writes the descriptor, but returns only whether
	 * writeDescriptor was accepted. It does not wait for onDescriptorWrite, unlike enableReadData.
	 */
	public boolean readCharacteristicNotification(BluetoothGatt gatt) {
		boolean isTrue=false;
		BluetoothGattCharacteristic bluetoothGattCharacteristic = getReadGattCharacteristic(gatt);
		if (bluetoothGattCharacteristic != null) {
			setCharacteristicNotification(gatt, bluetoothGattCharacteristic, true);
			BluetoothGattDescriptor dsc = bluetoothGattCharacteristic.getDescriptor(DES_CLIENT_CHR_CONFIG);
			if (dsc != null) {
				dsc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				isTrue=gatt.writeDescriptor(dsc);
			}
		}
		Log.i(TAG, "readCharacteristicNotification:"+isTrue);
		return isTrue;
	}
	
	/**
	 * Asks the system BluetoothManager for the GATT connection state of this address, independent
	 * of the connectState field kept by the callback.
	 */
	public boolean isConnect(String mac){
		boolean isTrue;
		BluetoothDevice bluetoothDevice=getRemoteDevice(mac);
		int connectState=bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
		isTrue = connectState == BluetoothProfile.STATE_CONNECTED;
		return isTrue;
	}

	/**
	 * Blocking form of notification enabling; it needs mBluetoothGatt and the read characteristic
	 * from an earlier connection and discovery. Each missing step returns false. True means
	 * onDescriptorWrite arrived within TIMEOUT.
	 */
	private boolean enableReadData(){
		
		if(readBluetoothGattCharacteristic==null){
			return false;
		}
		boolean isTrue=setCharacteristicNotification(mBluetoothGatt, readBluetoothGattCharacteristic, true);
		if(!isTrue){
			return false;
		}
		
		BluetoothGattDescriptor dsc = readBluetoothGattCharacteristic.getDescriptor(DES_CLIENT_CHR_CONFIG);
		if(dsc == null){
			return false;
		}
		enableReadDataConditionVariable.close();
		dsc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		isTrue=mBluetoothGatt.writeDescriptor(dsc);
		
		
		Log.i(TAG, "writeDescriptor = " + isTrue);
		if(isTrue){
			isTrue=enableReadDataConditionVariable.block(TIMEOUT);
			if(isTrue){
				enableReadDataConditionVariable.close();
			}
		}
		return isTrue;
	}
	
	/**
	 * Non-null exactly while the receiver is registered. The register and unregister methods check
	 * it, so repeated calls do nothing.
	 */
	private BluetoothReceiver mReceiver=null;
	
	public void registerBluetoothLeReceiver() {
		if (mReceiver == null) {
			Log.i(TAG, "registerBluetoothLeReceiver...");
			mReceiver = new BluetoothReceiver();
			IntentFilter filter = new IntentFilter();
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

			context.registerReceiver(mReceiver, filter);
		}
	}
	public void unregisteredBluetoothLeReceiver() {
		if (mReceiver != null) {
			Log.i(TAG, "unregisteredBluetoothLeReceiver...");
			context.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	private class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// -1 is returned when the extra is absent; it matches no case and is ignored.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					switch (state) {
					case BluetoothAdapter.STATE_OFF:{
						Log.i(TAG, "BluetoothAdapter.STATE_OFF");
						bluetoothTurnOff();
					}break;
					case BluetoothAdapter.STATE_TURNING_OFF:{
						Log.i(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
						bluetoothTurningOff();
					}break;
					case BluetoothAdapter.STATE_ON:{
						Log.i(TAG, "BluetoothAdapter.STATE_ON");
						bluetoothTurnOn();
					}break;
					case BluetoothAdapter.STATE_TURNING_ON:{
						Log.i(TAG, "BluetoothAdapter.STATE_TURNING_ON");
						bluetoothTurningOn();
					}break;
					default:
						break;
					}
				}
			}
		}
	}
	/**
	 * Called from BluetoothReceiver.onReceive for the matching ACTION_STATE_CHANGED state, after
	 * the state has been logged.
	 */
	public abstract void bluetoothTurnOff();
	public abstract void bluetoothTurningOff();
	public abstract void bluetoothTurnOn();
	public abstract void bluetoothTurningOn();
}
