/*
 * Wraps the platform Bluetooth adapter for classic RFCOMM work: turning the radio on or off,
 * discovering and de-duplicating nearby devices, bonding and unbonding, opening client or server
 * sockets, and exchanging raw bytes over them. Several device and adapter calls are reached by
 * reflection, and reflection failures become false, null or -1 results instead of exceptions. A
 * single BroadcastReceiver, once registered, keeps the shared fields current: adapter state, the
 * latest bond state, the discovery flag and the scan lists. Connecting tries up to three socket
 * strategies in a fixed order, and socket failures can lengthen the wait before later attempts
 * through the shared timeSet field. Callers are expected to register the receiver before scanning
 * or reading the broadcast-driven state, and to unregister it when done.
 */
package com.landicorp.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import com.landicorp.aidl_do.ServiceDo;
import com.landicorp.config.AndComLib;
import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.typetrans.TypeTrans;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * bluetooth wrap class
 */
public class BluetoothRelease {
	/**
	 * Log tag shared by every message this class writes.
	 */
	private static final String TAG = "landi_tag_andcomlib_bluetooth";
	/**
	 * Service name published with the insecure server socket created by
	 * createBluetoothServerSocket().
	 */
	private static final String BLUETOOTH = "BluetoothRelease";
	/**
	 * Upper bound in milliseconds for bluetoothEnable() to wait for the adapter to reach the
	 * requested state.
	 */
	private final int TIMEOUT = 30000;

	/**
	 * Message of the most recent IOException from connect() in the insecure or plain-channel
	 * socket helpers; it decides whether timeSet is raised.
	 */
	String connectErrorLog ;
	private List<String> errorList = new ArrayList<String>() ;
	// 定义一个Android UUID
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Codes stored in currentConnectType, one for each socket-creation strategy, so callers can
	 * learn which strategy ran last.
	 */
	public static final int CONNECT_TYPE_CREATE_RF_COMM_SOCKET = 1;
	public static final int CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET = 2;
	public static final int CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD = 3;
	public static final int CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD = 4;
	private BluetoothAdapter bluetoothAdapter = null;
	private Context context;
	/**
	 * Delay in milliseconds that connectBluetoothDevice() waits before each attempt; it starts at
	 * 0 and is set to 3000 after a "timed out" or "busy" connect failure, and nothing in this
	 * class lowers it again.
	 */
	long  timeSet =0 ;
	/** scan flag */
	private boolean isDiscovery = false;
	/**
	 * When true, getPinFromName() derives the pairing PIN from the device name instead of using
	 * the default.
	 */
	private boolean isMobilePay = false;

	/**
	 * Reports the strategy of the last attempted socket creation; right after
	 * connectBluetoothDevice() returns a socket, that is the strategy that succeeded.
	 */
	public int getCurrentConnectType() {
		return currentConnectType;
	}

	/** bluetooth device name list */
	private ArrayList<String> bluetoothList = new ArrayList<String>();
	/** bluetooth device lists */
	List<BluetoothDevice> bluetoothDeviceList = new ArrayList<BluetoothDevice>();
	/** broadcast receiver */
	private BluetoothReceiver mReceiver = null;
	/**
	 * Each private *Method helper sets this before its reflective lookup, so a failed lookup still
	 * updates it.
	 */
	int currentConnectType = 0;// 当前连接方式
	/**
	 * Stays -1 only until the constructor seeds it from isEnabled(); after that only
	 * ACTION_STATE_CHANGED broadcasts change it, so without a registered receiver it keeps the
	 * value from construction.
	 */
	int bluetoothAdapterState = -1;

	/** boolean when exit twoServer */
	private boolean isExitServer = false;

	/**
	 * Obtained only when the library does not run with system permission; otherwise it stays null.
	 */
	ServiceDo serviceDo;

	ParcelUuid[] myUUID;
	/** rfcomm channel used when connecting by channel */
	int channel;

	/**
	 * Returns the flag that switches getPinFromName() to the last-four-characters rule.
	 */
	public boolean getMobilePay() {
		return isMobilePay;
	}

	public void setMobilePay(boolean isMobilePay) {
		Log.i(TAG, "setMobilePay:" + isMobilePay);
		this.isMobilePay = isMobilePay;
	}

	/**
	 * Constructor
	 * 
	 * @param mContext
	 *            context
	 */
	public BluetoothRelease(Context mContext) {
		// The adapter must exist at this point, because bluetoothStateInit() below calls
		// isEnabled() on it at once.
		this.context = mContext;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!AndComLib.isSystemPermission()) {
			serviceDo = ServiceDo.getInstance(context);
		}
		bluetoothStateInit();
	}

	/**
	 * pincode change
	 * 
	 * @param pinStr
	 *            pincode
	 * @return pincode in byte format, if failure return null
	 */
	public static byte[] convertPinToBytes(String pinStr) {
		// Converts a PIN to the UTF-8 bytes used by setPin; a null input, an empty string, or an
		// encoding longer than 16 bytes yields null, so "0000" gives 4 bytes while a 17-character
		// ASCII PIN is rejected.
		if (pinStr == null) {
			return null;
		}
		byte[] pinBytes;
		try {
			pinBytes = pinStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Log.e(TAG, "UTF-8 not supported?!?"); // this should not happen
			return null;
		}
		if (pinBytes.length <= 0 || pinBytes.length > 16) {
			return null;
		}
		return pinBytes;
	}

	/**
	 * create Insecure Rfcomm Socket
	 * 
	 * @param cl
	 *            bluetoothDeviceClass
	 * @param device
	 *            bluetoothDevice
	 * @param channel
	 *            int
	 * @return if success, return bluetoothSocket; else return null
	 * @throws Exception
	 */
	public static BluetoothSocket createInsecureRfcommSocket(Class<?> cl,
			BluetoothDevice device, int channel) throws Exception {
		// Reflectively calls the device's createInsecureRfcommSocket(int) on the class given by
		// the caller; unlike the instance overload, it only creates the socket and never connects
		// it.
		Method m = cl.getMethod("createInsecureRfcommSocket", int.class);
		BluetoothSocket socket = (BluetoothSocket) m.invoke(device, channel);
		Log.e("createInsecureRfcommSocket returnValue", "" + socket);
		return socket;
	}

	/**
	 * create Insecure Rfcomm Socket
	 * 
	 * @param cl
	 *            bluetoothDeviceClass
	 * @param device
	 *            bluetoothDevice
	 * @param channel
	 *            int
	 * @return if success, return bluetoothSocket; else return null
	 * @throws Exception
	 */
	public static BluetoothSocket createInsecureRfcommSocket11(
			Class<?> cl, BluetoothDevice device, int channel) throws Exception {
		// Same reflective creation as createInsecureRfcommSocket(Class, BluetoothDevice, int),
		// also without connecting the returned socket.
		Method m = cl.getMethod("createInsecureRfcommSocket", int.class);
		BluetoothSocket socket = (BluetoothSocket) m.invoke(device, channel);
		Log.e("createInsecureRfcommSocket returnValue", "" + socket);
		return socket;
	}

	/**
	 * register bluetooth receiver
	 * 
	 */
	public void registerBluetoothReceiver() {
		// The null check makes repeated calls harmless: only one receiver is ever registered per
		// instance.
		if (mReceiver == null) {
			Log.i(TAG, "registerBluetoothLeReceiver...");
			mReceiver = new BluetoothReceiver();
			IntentFilter filter = new IntentFilter();
			// High priority lets this receiver see pairing requests before lower-priority
			// receivers.
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST); // 设置pin码
			filter.addAction(BluetoothDevice.ACTION_UUID); // 获取UUID
			// From here on the broadcast receiver fills the scan lists and updates the state
			// fields that the getters read.
			context.registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * unregister bluetooth receiver
	 * 
	 */
	public void unregisteredBluetoothReceiver() {
		if (mReceiver != null) {
			Log.i(TAG, "unregisteredBluetoothLeReceiver...");
			// Clearing the reference lets a later registerBluetoothReceiver() call register a
			// fresh receiver.
			context.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * get bluetooth adapter
	 * 
	 * @return if success, return bluetoothAdapter; else null
	 */
	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}

	/**
	 * get bluetooth init state
	 * 
	 */
	private void bluetoothStateInit() {
		// Seeds the adapter state with only ON or OFF; the transitional TURNING states appear only
		// through broadcasts.
		if (isBluetoothEnable()) {
			bluetoothAdapterState = BluetoothAdapter.STATE_ON;
		} else {
			bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
		}
	}

	/**
	 * 0 means not yet known; it is filled either lazily by getExtBondState() or by
	 * ACTION_BOND_STATE_CHANGED broadcasts, whichever comes first.
	 */
	int extBondState;

	public int getExtBondState(String mac) {
		// Queries the device only while the cached value is 0; once any bond state or broadcast
		// value has been stored, that cached value is returned whatever mac is passed.
		if (extBondState == 0) {
			if (isBond(mac)) {
				extBondState = BluetoothDevice.BOND_BONDED;
			} else {
				extBondState = BluetoothDevice.BOND_NONE;
			}
		}
		return extBondState;
	}

	/**
	 * Determine whether bluetooth is on. *
	 * 
	 * @return result
	 */
	public boolean isBluetoothEnable() {
		return bluetoothAdapter.isEnabled();
	}

	public String getLocalMac() {
		return bluetoothAdapter.getAddress();
	}

	public String getLocalName() {
		return bluetoothAdapter.getName();
	}

	/**
	 * Enable bluetooth.
	 * 
	 * @param isEnable
	 *            true or false
	 * @return true if the adapter reached the requested state, else false
	 * */
	public boolean bluetoothEnable(boolean isEnable) {
		
		// Starts true so that asking for the state the adapter is already in succeeds without
		// touching the radio.
		boolean isTrue = true;
		boolean isOpen = isBluetoothEnable();
		if (isEnable != isOpen) {
			if (isEnable) {
				// enable()/disable() only start the change asynchronously, so success is decided
				// by the polling loop below, not by this return value.
				isTrue = bluetoothAdapter.enable();
			} else {
				isTrue = bluetoothAdapter.disable();
			}
			if (isTrue) {
				isTrue = false;
				long lBegin = System.currentTimeMillis();
				// Polls every 500 ms for up to 30000 ms, about 60 checks, and returns false if the
				// adapter never reports the requested state.
				while (System.currentTimeMillis() - lBegin < TIMEOUT) {
					if (isBluetoothEnable() == isEnable) {
						isTrue = true;
						break;
					}
					Sleeper.sleep(500);
				}
			}
		}
		return isTrue;
	}

	/**
	 * get bluetooth adapter state
	 * 
	 * @return state
	 */
	public int getBluetoothAdapterState() {
		return bluetoothAdapterState;
	}

	/**
	 * Start scanning the bluetooth devices.
	 * 
	 * @return true if discovery started
	 */
	public boolean scanBluetoothDevices() {
		// Both lists are cleared before discovery starts, so callers holding either list see it
		// emptied, because the getters return the live lists.
		Log.i(TAG, "scanBluetoothDevice...");
		bluetoothList.clear();
		bluetoothDeviceList.clear();
		return bluetoothAdapter.startDiscovery();
	}

	/**
	 * add found bluetooth name to bluetooth device list
	 * 
	 * @param device
	 *            from received broadcast
	 */
	private void addBluetoothDevice(BluetoothDevice device) {
		boolean isAdd = false;
		int size = bluetoothList.size();
		// The key joins address and name with '$'; a null name becomes the text "null", so the
		// same device reported first without and later with a name is stored twice.
		String deviceInfo = device.getAddress() + "$" + device.getName();
		if (size != 0) {
			// A match anywhere in the list forces isAdd to false and stops the loop; otherwise
			// isAdd ends true, so only new keys are added.
			for (String item : bluetoothList) {
				if (deviceInfo.equals(item)) {
					isAdd = false;
					break;
				}
				isAdd = true;
			}
		} else {
			isAdd = true;
		}

		if (isAdd) {// if device already in list and it should not be added to
			// the list
			Log.i(TAG, deviceInfo);
			// Both lists are appended together, so index i in bluetoothDeviceList matches index i
			// in bluetoothList.
			bluetoothDeviceList.add(device);
			bluetoothList.add(deviceInfo);
		}
	}

	/**
	 * Stop scan device
	 */
	public boolean cancelDiscovery() {
		return bluetoothAdapter.cancelDiscovery();
	}

	/**
	 * check if it is discoverable
	 * 
	 * @return if it is discoverable return true; else return false;
	 */
	public boolean isDiscoverable() {
		// Asks the adapter live whether discovery is running, unlike getIsDiscovery(), which
		// reflects the last discovery broadcast.
		return bluetoothAdapter.isDiscovering();
	}

	/**
	 * get scan bluetooth status
	 * 
	 * @return scan status
	 */
	public boolean getIsDiscovery() {
		// Set by the receiver on discovery-started and discovery-finished broadcasts, so it stays
		// false if no receiver is registered.
		return isDiscovery;
	}

	/**
	 * get scan bluetooth device list
	 * 
	 * @return bluetooth device list
	 */
	public ArrayList<String> getScanBluetoothDevice() {
		// Returns the live "address$name" list that the receiver keeps appending to, not a
		// snapshot.
		return bluetoothList;
	}

	/**
	 * Returns the live device list, parallel by index to getScanBluetoothDevice().
	 */
	public List<BluetoothDevice> getScanBluetoothDevices() {
		return bluetoothDeviceList;
	}

	/**
	 * log scanned bluetooth device list
	 */
	public void displayBlueDevice() {
		Log.i(TAG, "device size: " + bluetoothList.size());
		for (String item : bluetoothList) {
			Log.i(TAG, "device:" + item);
		}
	}

	/**
	 * get get discoverable time
	 * 
	 * @return time
	 */
	public int getDiscoverableTimeout() {
		// Stays -1 when the reflective call fails for any reason.
		Integer returnInt = -1;
		Class[] argClasses = null;
		Object[] argObject = null;

		try {
			Method getDiscoverableTimeout = bluetoothAdapter.getClass()
					.getMethod("getDiscoverableTimeout", argClasses);
			Object timeout = getDiscoverableTimeout.invoke(bluetoothAdapter,
					argObject);
			// 新系统返回 Duration
			returnInt = timeout instanceof Duration ? (int) ((Duration) timeout)
					.getSeconds() : (Integer) timeout;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnInt;
	}

	/**
	 * set discoverable time
	 * 
	 * @param pTime
	 *            time
	 */
	public void setDiscoverableTimeout(int pTime) {
		Class[] argClasses = new Class[1];
		argClasses[0] = int.class;
		Log.i(TAG, "setDiscoverableTimeout:" + pTime);
		try {
			// Reflection is used because the setter is not part of the public adapter API; any
			// failure is only printed, and the caller is not told about it.
			Method setDiscoverableTimeout = bluetoothAdapter.getClass()
					.getMethod("setDiscoverableTimeout", argClasses);
			setDiscoverableTimeout.invoke(bluetoothAdapter, pTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * set scan mode
	 * 
	 * @param mode
	 *            scan mode
	 * @param duration
	 *            scan duration time
	 */
	public void setScanMode(int mode, int duration) {
		// Without system permission the call is silently ignored.
		if (AndComLib.isSystemPermission()) {
			setScanMode_system(mode, duration);
		}
	}

	/**
	 * set scan mode system
	 * 
	 * @param mode
	 *            scan mode
	 * @param duration
	 *            scan duration time
	 */
	private void setScanMode_system(int mode, int duration) {
		Class<?> cmClass = bluetoothAdapter.getClass();

		Class[] argClasses = new Class[2];
		argClasses[0] = int.class;
		argClasses[1] = int.class;
		try {
			// Looks up setScanMode(int, int) reflectively; a missing method or denied call is
			// printed and swallowed.
			Method setScanMode = cmClass.getMethod("setScanMode", argClasses);
			setScanMode.invoke(bluetoothAdapter, mode, duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * get scan mode
	 * 
	 * @return mode
	 */
	public int getScanMode() {
		return bluetoothAdapter.getScanMode();
	}

	/**
	 * Get mac address.
	 * 
	 * @param device
	 *            bluetoothdevice
	 * @return if success return mac address, else return null
	 */
	public String getMacAddress(BluetoothDevice device) {
		return device.getAddress();
	}

	/**
	 * Get bluetooth name.
	 * 
	 * @param device
	 *            bluetoothdevice
	 * @return if success return bluetooth name, else return null
	 */
	public String getBluetoothDeviceName(BluetoothDevice device) {
		return device.getName();
	}

	/**
	 * Get bluetooth bond state.
	 * 
	 * @param device
	 *            bluetoothdevice
	 * @return if success return bond state
	 */
	public int getBluetoothBondState(BluetoothDevice device) {
		return device.getBondState();
	}

	/**
	 * Get bluetooth device.
	 * 
	 * @param address
	 *            bluetooth deviceMac address
	 * @return if success remote device, else return null
	 */
	private BluetoothDevice getRemoteDevice(String address) {
		// Requires a valid MAC string; this helper adds no validation and is the single lookup
		// used by all the MAC-based methods.
		return bluetoothAdapter.getRemoteDevice(address);
	}

	/**
	 * bond bluetoothDevice.
	 * 
	 * @param bondMac
	 *            bluetoothDeviceMac
	 * @return if success true;else false
	 */
	public boolean bondDevice(String bondMac) {
		// Resolves the MAC to a device and hands off to bondDevice(BluetoothDevice).
		BluetoothDevice device = getRemoteDevice(bondMac);
		return bondDevice(device);
	}

	/**
	 * Holds the PIN derived during the last bondDevice() call.
	 */
	String pinCode = "0000";

	public String getPinFromName(String name) {
		String pinStr = "0000";
		if (name != null) {
			int maxlen = name.length();
			// Only mobile-pay mode uses the name: for a name such as "POS1234" the last four
			// characters "1234" become the PIN; shorter names, null names or normal mode give
			// "0000".
			if (isMobilePay) {
				if (maxlen != 0 && maxlen >= 4) {
					pinStr = name.substring(maxlen - 4, maxlen);
					Log.i(TAG, "pin code:" + pinStr);
				}
			}
			return pinStr;
		} else {
			return pinStr;
		}
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	/**
	 * bond bluetooth Device.
	 * 
	 * @param device
	 * @return if success true;else false
	 */
	public boolean bondDevice(BluetoothDevice device) {
		boolean isTrue = false;
		Log.i(TAG,
				"bondName:" + device.getName() + " ; bondMac:"
						+ device.getAddress());
		// The PIN is derived before checking bond state, so it is updated even when the device is
		// already bonded.
		pinCode = getPinFromName(device.getName());
		// BONDED counts as success without new work, NONE starts bonding, and any other state such
		// as bonding in progress returns false after logging it.
		if (getBondState(device) == BluetoothDevice.BOND_BONDED) {
			isTrue = true;
		} else if (getBondState(device) == BluetoothDevice.BOND_NONE) {
			try {
				// createBond() only starts pairing; a true result means the request was accepted,
				// not that the bond is complete.
				isTrue = createBond(device);
			} catch (Exception e) {
				isTrue = false;
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "State:" + getBondState(device));
		}
		Log.i(TAG, "bondDevice:" + isTrue);
		return isTrue;
	}

	/**
	 * unbond bluetooth device
	 * 
	 * @param bondMac
	 *            bluetoothDeviceMac
	 * @return if success true;else false
	 */
	public boolean disBondDevice(String bondMac) {
		BluetoothDevice bluetoothDevice = getRemoteDevice(bondMac);
		return disBondDevice(bluetoothDevice);
	}

	/**
	 * unbond bluetooth Device
	 * 
	 * @param device
	 * @return if success true;else false
	 */
	public boolean disBondDevice(BluetoothDevice device) {
		boolean isTrue;
		// A device that has no bond is treated as already unbonded and returns true without
		// calling removeBond.
		if (getBondState(device) == BluetoothDevice.BOND_NONE) {
			isTrue = true;
		} else {
			try {
				isTrue = removeBond(device);
			} catch (Exception e) {
				isTrue = false;
				e.printStackTrace();
			}
		}
		Log.i(TAG, "disBondDevice:" + isTrue);
		return isTrue;
	}

	/**
	 * create bond
	 * 
	 * @param device
	 *            bluetoothDevice
	 * @return if success true;else false
	 * @throws Exception
	 */
	private boolean createBond(BluetoothDevice device) throws Exception {
		boolean isTrue;
		// Reflective call to createBond(); a missing method or failed invoke throws, which
		// bondDevice() turns into false.
		Method createBondMethod = device.getClass().getMethod("createBond");
		isTrue = (Boolean) createBondMethod.invoke(device);
		return isTrue;
	}

	/**
	 * getServiceChannel
	 * 
	 * @param device
	 *            bluetoothDevice
	 * @return service channel
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private int getServiceChannel(BluetoothDevice device, ParcelUuid uuid)
			throws Exception {
		int channel;
		// Looks up the RFCOMM channel for a service UUID by reflection; exceptions reach the
		// caller.
		Method getServiceChannelMethod = device.getClass().getMethod(
				"getServiceChannel", ParcelUuid.class);
		channel = (Integer) getServiceChannelMethod.invoke(device, uuid);
		return channel;
	}

	/**
	 * remove bond
	 * 
	 * @param device
	 *            bluetoothDevice
	 * @return if success true;else false
	 * @throws Exception
	 */
	private boolean removeBond(BluetoothDevice device) throws Exception {
		boolean isTrue;
		// Reflective removeBond(); any exception reaches disBondDevice(), which maps it to false.
		Method removeBondMethod = device.getClass().getMethod("removeBond");
		isTrue = (Boolean) removeBondMethod.invoke(device);
		return isTrue;
	}

	/**
	 * set pin
	 * 
	 * @param mac
	 * @param pin
	 * @return if success true;else false
	 * @throws Exception
	 */
	private boolean setPin(String mac, byte[] pin) throws Exception {
		boolean isTrue = false;
		// Delegates without a permission check; setPin_system() turns its own errors into false.
		isTrue = setPin_system(mac, pin);
		return isTrue;
	}

	/**
	 * set pin through system setting
	 * 
	 * @param mac
	 *            address
	 * @param pin
	 * @return if success true;else false
	 * @throws Exception
	 */
	private boolean setPin_system(String mac, byte[] pin) throws Exception {
		boolean isTrue;
		BluetoothDevice device = getRemoteDevice(mac);
		try {
			// getDeclaredMethod finds only methods declared on the runtime class itself, unlike
			// the getMethod lookups used elsewhere, and any lookup or invoke error yields false.
			Method setPinMethod = device.getClass().getDeclaredMethod("setPin",
					byte[].class);
			isTrue = (Boolean) setPinMethod.invoke(device, pin);
		} catch (Exception e) {
			isTrue = false;
			e.printStackTrace();
		}
		Log.i(TAG, "setPin:" + isTrue);
		return isTrue;
	}

	/**
	 * set pass key
	 * 
	 * @param mac
	 * @param passKey
	 * @return if success true;else false
	 * @throws Exception
	 */
	private boolean setPasskey(String mac, int passKey) throws Exception {
		boolean isTrue;
		BluetoothDevice device = getRemoteDevice(mac);
		try {
			// Same declared-method lookup as setPin; failure is logged and reported as false.
			Method setPasskeyMethod = device.getClass().getDeclaredMethod(
					"setPasskey", int.class);
			isTrue = (Boolean) setPasskeyMethod.invoke(device, passKey);
		} catch (Exception e) {
			isTrue = false;
			e.printStackTrace();
		}
		Log.i(TAG, "setPasskey:" + isTrue);
		return isTrue;
	}

	/**
	 * set pairingConfirmation
	 * 
	 * @param mac
	 *            address
	 * @param pairingConfirmation
	 *            isPairing
	 * @return if success true;else false
	 * @throws Exception
	 */
	private boolean setPairingConfirmation(String mac,
			boolean pairingConfirmation) throws Exception {
		boolean isTrue;
		BluetoothDevice device = getRemoteDevice(mac);
		try {
			// Passing true accepts the pairing request; errors become false.
			Method setPairingConfirmationMethod = device.getClass()
					.getDeclaredMethod("setPairingConfirmation", boolean.class);
			isTrue = (Boolean) setPairingConfirmationMethod.invoke(device,
					pairingConfirmation);
		} catch (Exception e) {
			isTrue = false;
			e.printStackTrace();
		}
		Log.i(TAG, "setPairingConfirmation:" + isTrue);
		return isTrue;
	}

	/**
	 * setRemoteOutOfBandData
	 * 
	 * @param mac
	 * @return if sucess true;else false
	 * @throws Exception
	 */
	private boolean setRemoteOutOfBandData(String mac) throws Exception {
		boolean isTrue;
		BluetoothDevice device = getRemoteDevice(mac);
		try {
			// Invokes the no-argument setRemoteOutOfBandData reflectively; failure becomes false.
			Method setRemoteOutOfBandDataMethod = device.getClass()
					.getDeclaredMethod("setRemoteOutOfBandData");
			isTrue = (Boolean) setRemoteOutOfBandDataMethod.invoke(device);
		} catch (Exception e) {
			isTrue = false;
			e.printStackTrace();
		}
		Log.i(TAG, "setRemoteOutOfBandData:" + isTrue);
		return isTrue;
	}

	/**
	 * cancel Bond Process
	 * 
	 * @param mac
	 * @return if success true;else false
	 * @throws Exception
	 */
	private boolean cancelBondProcess(String mac) throws Exception {
		boolean isTrue;
		BluetoothDevice device = getRemoteDevice(mac);
		try {
			// Reflectively aborts an in-progress bond; errors become false.
			Method cancelBondProcessMethod = device.getClass()
					.getDeclaredMethod("cancelBondProcess");
			isTrue = (Boolean) cancelBondProcessMethod.invoke(device);
		} catch (Exception e) {
			isTrue = false;
			e.printStackTrace();
		}
		Log.i(TAG, "cancelBondProcess:" + isTrue);
		return isTrue;
	}

	/**
	 * cancel Pairing UserInput
	 * 
	 * @param mac
	 * @return if success true;else false
	 * @throws Exception
	 */
	private boolean cancelPairingUserInput(String mac) throws Exception {
		boolean isTrue = false;
		// Without system permission this returns false and the device is not contacted.
		if (AndComLib.isSystemPermission()) {
			isTrue = cancelPairingUserInput_system(mac);
		}
		return isTrue;
	}

	/**
	 * cancel Pairing UserInput, system method
	 * 
	 * @param mac
	 * @return if success true;else false
	 * @throws Exception
	 */
	private boolean cancelPairingUserInput_system(String mac) throws Exception {
		Log.i(TAG, "cancelPairingUserInput...");
		boolean isTrue;
		BluetoothDevice device = getRemoteDevice(mac);
		// Uses getMethod, so exceptions from lookup or invoke reach the caller rather than
		// becoming false.
		Method cancelPairingUserInputMethod = device.getClass().getMethod(
				"cancelPairingUserInput");
		isTrue = (Boolean) cancelPairingUserInputMethod.invoke(device);
		return isTrue;
	}

	/**
	 * isBond
	 * 
	 * @param macAddress
	 *            address
	 * @return if bond return true; else return false
	 */
	public boolean isBond(String macAddress) {
		// True only for BOND_BONDED; both BOND_NONE and bonding in progress give false.
		BluetoothDevice bluetoothDevice = getRemoteDevice(macAddress);
		return getBondState(bluetoothDevice) == BluetoothDevice.BOND_BONDED;
	}

	/**
	 * get bond state
	 * 
	 * @param bluetoothDevice
	 *            bluetoothDevice
	 * @return bluetooth bondState
	 */
	public int getBondState(BluetoothDevice bluetoothDevice) {
		return bluetoothDevice.getBondState();
	}

	/**
	 * getUuids
	 * 
	 * @param bluetoothDevice
	 *            bluetoothDevice
	 * @return ParcelUuid the uuid parcelable, null on failure
	 */
	private ParcelUuid[] getUuids(BluetoothDevice bluetoothDevice) {
		try {
			// Reflective getUuids(); returns null both on failure and when the device reports no
			// cached UUIDs.
			Method getUuidsMethod = bluetoothDevice.getClass().getMethod("getUuids");
			return (ParcelUuid[]) getUuidsMethod.invoke(bluetoothDevice);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * connect bluetooth
	 * 
	 * @param macAddress
	 *            address
	 * @return if success return bluetoothSocket; else return null
	 */
	public BluetoothSocket connectBluetooth(String macAddress) {
		BluetoothDevice bluetoothDevice = getRemoteDevice(macAddress);
		// The name may be null for a device that has not reported one; only the log text is
		// affected.
		Log.i(TAG, "bt name:" + bluetoothDevice.getName());
		Log.i(TAG, "bt mac:" + bluetoothDevice.getAddress());
		return connectBluetoothDevice(bluetoothDevice);
	}

	public BluetoothSocket connectBluetoothDevice(BluetoothDevice bluetoothDevice) {
		BluetoothSocket socket = null;
		// Strategy order: insecure socket to the service record, then insecure socket on a fixed
		// channel, then secure socket to the service record; each later attempt runs only if the
		// previous one returned null.
		UUID bluetoothUUID = MY_UUID;
		// timeSet is 0 until a connect fails with "timed out" or "busy", after which each attempt
		// waits an extra 3000 ms on top of the 3000 ms inside each helper.
		Sleeper.sleep((int)timeSet);
		socket = createInsecureRfcommSocketToServiceRecord(bluetoothDevice,
				bluetoothUUID);
		if (socket == null) {
			Sleeper.sleep((int)timeSet);
			// Uses the channel field only when it lies in 1..30; with its default of 0 the
			// fallback channel 6 is used, and no method of this class assigns channel.
			if (0 < channel && channel <= 30) {
				socket = createInsecureRfcommSocket(bluetoothDevice, channel);
			} else {
				socket = createInsecureRfcommSocket(bluetoothDevice, 6);
			}
			if (socket == null) {
				Sleeper.sleep((int)timeSet);
				// Last resort is the secure service-record socket; if it also fails the method
				// returns null and currentConnectType holds the code for this strategy.
				socket = createRfcommSocketToServiceRecord(bluetoothDevice,
						bluetoothUUID);
			}
		}
		return socket;
	}

	/**
	 * create Insecure Rfcomm Socket To Service Record Method
	 * 
	 * @param bluetoothDevice
	 *            BluetoothDevice
	 * @param bluetoothUUID
	 *            UUID
	 * @return if success return BluetoothSocket; else return null
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	@SuppressLint("NewApi")
	private BluetoothSocket createInsecureRfcommSocketToServiceRecordMethod(
			BluetoothDevice bluetoothDevice, UUID bluetoothUUID)
			throws NoSuchMethodException, InvocationTargetException,
			IllegalAccessException {
		Log.i(TAG, "createInsecureRfcommSocketToServiceRecord...");
		// Set before the lookup, so even a NoSuchMethodException leaves this strategy recorded.
		currentConnectType = CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD;
		// The socket is created but not connected here; the public wrapper calls connect().
		Method m = bluetoothDevice.getClass().getMethod(
				"createInsecureRfcommSocketToServiceRecord", UUID.class);
		BluetoothSocket socket = (BluetoothSocket) m.invoke(bluetoothDevice,
				bluetoothUUID);
		Log.i(TAG, "createInsecureRfcommSocketToServiceRecord:" + socket);
		return socket;
	}

	/**
	 * create Rfcomm Socket To Service Record Method
	 * 
	 * @param bluetoothDevice
	 *            BluetoothDevice
	 * @param bluetoothUUID
	 *            UUID
	 * @return if success return BluetoothSocket; else return null
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	@SuppressLint("NewApi")
	private BluetoothSocket createRfcommSocketToServiceRecordMethod(
			BluetoothDevice bluetoothDevice, UUID bluetoothUUID)
			throws NoSuchMethodException, InvocationTargetException,
			IllegalAccessException {
		Log.i(TAG, "createRfcommSocketToServiceRecord...");
		// Records the secure service-record strategy before attempting creation.
		currentConnectType = CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD;
		Method m = bluetoothDevice.getClass().getMethod(
				"createRfcommSocketToServiceRecord", UUID.class);
		BluetoothSocket socket = (BluetoothSocket) m.invoke(bluetoothDevice,
				bluetoothUUID);
		Log.i(TAG, "createRfcommSocketToServiceRecord:" + socket);
		return socket;
	}

	/**
	 * create Insecure Rfcomm Socket Method
	 * 
	 * @param bluetoothDevice
	 *            BluetoothDevice
	 * @param port
	 *            channel
	 * @return if success return BluetoothSocket; else return null
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	@SuppressLint("NewApi")
	private BluetoothSocket createInsecureRfcommSocketMethod(
			BluetoothDevice bluetoothDevice, int port)
			throws NoSuchMethodException, InvocationTargetException,
			IllegalAccessException {
		Log.i(TAG, "createInsecureRfcommSocket...");
		// Records the insecure channel strategy before attempting creation.
		currentConnectType = CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET;
		Method createInsecureRfcommSocketMethod = bluetoothDevice.getClass()
				.getMethod("createInsecureRfcommSocket", int.class);
		BluetoothSocket socket = (BluetoothSocket) createInsecureRfcommSocketMethod
				.invoke(bluetoothDevice, port);
		Log.i(TAG, "createInsecureRfcommSocketMethod:" + socket);
		return socket;
	}

	/**
	 * create Rfcomm Socket Method
	 * 
	 * @param bluetoothDevice
	 *            BluetoothDevice
	 * @param port
	 *            channel
	 * @return if success return BluetoothSocket; else return null
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	@SuppressLint("NewApi")
	private BluetoothSocket createRfcommSocketMethod(
			BluetoothDevice bluetoothDevice, int port)
			throws NoSuchMethodException, InvocationTargetException,
			IllegalAccessException {
		Log.i(TAG, "createRfcommSocket...");
		// Records the secure channel strategy before attempting creation.
		currentConnectType = CONNECT_TYPE_CREATE_RF_COMM_SOCKET;
		Method createRfcommSocketMethod = bluetoothDevice.getClass()
				.getMethod("createRfcommSocket", int.class);
		BluetoothSocket socket = (BluetoothSocket) createRfcommSocketMethod
				.invoke(bluetoothDevice, port);
		Log.i(TAG, "createRfcommSocketMethod:" + socket);
		return socket;
	}

	/**
	 * create Insecure Rfcomm Socket To Service Record
	 * 
	 * @param bluetoothDevice
	 *            BluetoothDevice
	 * @param bluetoothUUID
	 *            UUID
	 * @return if success return BluetoothSocket; else return null
	 */
	@SuppressLint("NewApi")
	public BluetoothSocket createInsecureRfcommSocketToServiceRecord(
			BluetoothDevice bluetoothDevice, UUID bluetoothUUID) {
		BluetoothSocket tmp = null;
		boolean isTrue;
		try {
			// Any reflection failure makes the whole attempt return null, which lets
			// connectBluetoothDevice() fall through to its next strategy.
			tmp = createInsecureRfcommSocketToServiceRecordMethod(
					bluetoothDevice, bluetoothUUID);
			isTrue = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			isTrue = false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			isTrue = false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			isTrue = false;
		}
		if (!isTrue) {
			return null;
		}
		final BluetoothSocket socket = tmp;
		// Discovery is cancelled first because an active scan competes with the connection
		// attempt.
		bluetoothAdapter.cancelDiscovery();
		Log.i(TAG, "connect...");
		try {
			// Fixed 3000 ms pause before every connect, in addition to any timeSet delay applied
			// by the caller.
			Sleeper.sleep(3000);
			socket.connect();

			Log.i(TAG, "connect success");
		} catch (IOException e) {
			e.printStackTrace();

			try {
				// A socket that failed to connect is closed so the caller only ever receives null
				// or a connected socket.
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			connectErrorLog = e.getMessage();
			if(connectErrorLog!= null)
			{
				// Only failures whose message contains "timed out" or "busy" raise timeSet; other
				// messages leave the delay unchanged.
				if(connectErrorLog.contains("timed out")||connectErrorLog.contains("busy"))
				{
					timeSet = 3000;
				}
			}
			return null;
		}
		return socket;
	}

	/**
	 * create Rfcomm Socket To Service Record
	 * 
	 * @param bluetoothDevice
	 *            BluetoothDevice
	 * @param bluetoothUUID
	 *            UUID
	 * @return if success return BluetoothSocket; else return null
	 */
	@SuppressLint("NewApi")
	public BluetoothSocket createRfcommSocketToServiceRecord(
			BluetoothDevice bluetoothDevice, UUID bluetoothUUID) {
		// Same create, cancel-discovery, wait and connect sequence as the insecure variant, but
		// connect errors are not recorded in connectErrorLog or timeSet.
		BluetoothSocket tmp = null;
		boolean isTrue;
		try {
			tmp = createRfcommSocketToServiceRecordMethod(bluetoothDevice,
					bluetoothUUID);
			isTrue = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			isTrue = false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			isTrue = false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			isTrue = false;
		}
		if (!isTrue) {
			return null;
		}
		final BluetoothSocket socket = tmp;

		bluetoothAdapter.cancelDiscovery();
		try {
			Sleeper.sleep(3000);
			Log.i(TAG, "connect...");
			socket.connect();
			Log.i(TAG, "connect success");
		} catch (IOException e) {
			e.printStackTrace();

			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
		return socket;
	}

	/**
	 * create Rfcomm Socket
	 * 
	 * @param bluetoothDevice
	 *            BluetoothDevice
	 * @param port
	 *            int
	 * @return if success return BluetoothSocket; else return null
	 */
	@SuppressLint("NewApi")
	public BluetoothSocket createRfcommSocket(
			BluetoothDevice bluetoothDevice, int port) {
		BluetoothSocket tmp = null;
		boolean isTrue;
		try {
			// Channel-based secure socket; on success the caller gets a connected socket, on any
			// failure null.
			tmp = createRfcommSocketMethod(bluetoothDevice, port);
			isTrue = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			isTrue = false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			isTrue = false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			isTrue = false;
		}
		if (!isTrue) {
			return null;
		}
		final BluetoothSocket socket = tmp;
		bluetoothAdapter.cancelDiscovery();
		Log.i(TAG, "connect...");
		try {
			Sleeper.sleep(3000);
			socket.connect();
			Log.i(TAG, "connect success");
		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Records the failure text and may raise timeSet, as the insecure variants do.
			connectErrorLog = e.getMessage();
			if(connectErrorLog!= null)
			{
				if(connectErrorLog.contains("timed out")||connectErrorLog.contains("busy"))
				{
					timeSet = 3000;
				}
			}
			return null;
		}
		return socket;
	}

	/**
	 * create Insecure Rfcomm Socket
	 * 
	 * @param bluetoothDevice
	 *            BluetoothDevice
	 * @param port
	 *            int
	 * @return if success return BluetoothSocket; else return null
	 */
	@SuppressLint("NewApi")
	public BluetoothSocket createInsecureRfcommSocket(
			BluetoothDevice bluetoothDevice, int port) {
		BluetoothSocket tmp = null;
		boolean isTrue;
		try {
			// The instance overload, unlike the static one, connects the socket before returning
			// it.
			tmp = createInsecureRfcommSocketMethod(bluetoothDevice, port);
			isTrue = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			isTrue = false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			isTrue = false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			isTrue = false;
		}
		if (!isTrue) {
			return null;
		}
		final BluetoothSocket socket = tmp;

		bluetoothAdapter.cancelDiscovery();
		Log.i(TAG, "connect...");
		try {
			Sleeper.sleep(3000);
			socket.connect();
			Log.i(TAG, "connect success");
		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Same timeout/busy handling, so a failure here also slows later attempts through
			// timeSet.
			connectErrorLog = e.getMessage();
			if(connectErrorLog!= null)
			{
				if(connectErrorLog.contains("timed out")||connectErrorLog.contains("busy"))
				{
					timeSet = 3000;
				}
			}
			return null;
		}
		return socket;
	}

	/**
	 * close bluetoothSocket
	 * 
	 * @param bluetoothSocket
	 *            need to be closed
	 * @return result
	 */
	public boolean closeBluetoothSocket(BluetoothSocket bluetoothSocket) {
		boolean isTrue = true;
		try {
			// A null socket is reported as false rather than treated as already closed.
			if (bluetoothSocket != null) {
				bluetoothSocket.close();
			} else {
				isTrue = false;
			}
		} catch (IOException e) {
			isTrue = false;
			e.printStackTrace();
			// Only the failure path logs; a successful close is silent.
			Log.i(TAG, "closeBluetoothSocket:" + isTrue);
		}
		return isTrue;
	}

	/**
	 * close bluetoothServerSocket
	 * 
	 * @param server
	 *            to be closed
	 * @return result
	 */
	public boolean closeBluetoothServerSocket(BluetoothServerSocket server) {
		boolean isTrue = true;
		try {
			// The server must be non-null; unlike closeBluetoothSocket(), there is no null check
			// here.
			server.close();
		} catch (IOException e) {
			isTrue = false;
			e.printStackTrace();
		}
		Log.i(TAG, "closeBluetoothServerSocket:" + isTrue);
		return isTrue;
	}

	/**
	 * Create bluetooth server socket
	 *
	 * @param channel
	 *            channel
	 * @return server socket
	 */
	public BluetoothServerSocket createBluetoothServerSocket(int channel) {
		BluetoothServerSocket server = null;
		try {
			// Reflectively listens on a caller-chosen RFCOMM channel; any failure, including a
			// missing method, returns null.
			Method listenMethod = bluetoothAdapter.getClass().getMethod(
					"listenUsingRfcommOn", int.class);
			server = (BluetoothServerSocket) listenMethod.invoke(
					bluetoothAdapter, channel);
		} catch (Exception e) {
			server = null;
			e.printStackTrace();
		}
		return server;
	}

	/**
	 * Create bluetooth server socket
	 * 
	 * @return server socket
	 */
	public BluetoothServerSocket createBluetoothServerSocket() {
		BluetoothServerSocket server = null;
		try {
			// Listens without authentication under MY_UUID, the same UUID clients use in the
			// service-record strategies, so both sides find each other through it.
			server = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
					BLUETOOTH, MY_UUID);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return server;
	}

	/**
	 * Listen connect
	 * 
	 * @param server
	 *            BluetoothServerSocket
	 * @return Bluetooth Socket
	 */
	public BluetoothSocket listenBluetooth(BluetoothServerSocket server) {
		BluetoothSocket socket = null;
		Log.i(TAG, "listenBluetooth...");
		try {
			// Blocks until a client connects or the server socket is closed; an IOException leaves
			// the result null.
			socket = server.accept();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "socket accept success");
		return socket;
	}

	/**
	 * write data for bluetooth
	 * 
	 * @param sendMsg
	 * @return result
	 */
	public boolean sendMsg(BluetoothSocket bluetoothSocket, byte[] sendMsg) {
		try {
			// The whole array is written and then flushed, so a true result means the stream
			// accepted every byte.
			bluetoothSocket.getOutputStream().write(sendMsg);
			bluetoothSocket.getOutputStream().flush();
		} catch (IOException e) {
			e.printStackTrace();
			Log.w(TAG, "sendMsg error.");
			return false;
		}
		// The hex dump of the sent bytes is logged only after a successful write.
		Log.i(TAG, "sendMsg success." + TypeTrans.byte2HexString(sendMsg));
		return true;
	}

	/**
	 * read data from bluetooth
	 * 
	 * @param receiveMsg
	 *            byte[]
	 * @param length
	 *            int
	 * @return received length, -1 if reading failed before any data
	 */
	public int readMsg(BluetoothSocket bluetoothSocket, byte[] receiveMsg,
			int length) {
		int iLen = 0;
		byte[] buf;
		InputStream InStream = null;
		// Fixed 5-second window, in seconds, multiplied to milliseconds below; the other overload
		// takes milliseconds directly.
		final int timeout = 5;
		long beginTime = System.currentTimeMillis();
		Log.i(TAG, "socket read...");
		try {
			InStream = bluetoothSocket.getInputStream();
			int iTempLength;
			while (System.currentTimeMillis() - beginTime < timeout * 1000) {
				// Stops as soon as length bytes have arrived; otherwise keeps polling until the
				// window ends and returns the partial count.
				if (iLen < length) {
					iTempLength = InStream.available();
					Log.i(TAG, "available:" + iTempLength);
					if (iTempLength != 0) {
						// Caps each read to the space left: with length 1024, iLen 300 and
						// available 800, the buffer is 724 bytes, so receiveMsg never overflows.
						if (iTempLength < 0
								|| (iLen + iTempLength > length)) {
							buf = new byte[length - iLen];
						} else {
							buf = new byte[iTempLength];
						}
						// read may return fewer bytes than requested; only the count actually read
						// is copied and added to iLen.
						iTempLength = InStream.read(buf);
						if (iTempLength != 0) {
							System.arraycopy(buf, 0, receiveMsg, iLen,
									iTempLength);
							iLen += iTempLength;
						}
					} else {
						// Sleeps 10 ms between polls when nothing is available instead of
						// spinning.
						Sleeper.sleep(10);
					}
				} else {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// -1 only signals an error before any byte arrived; an error after partial data
			// returns the partial count.
			if (iLen == 0) {
				iLen = -1;
			}
		}
		Log.i(TAG, "receive length:" + iLen);

		// Logs the whole receiveMsg array, including bytes past iLen that were not filled by this
		// call.
		Log.i(TAG, "receive:" + TypeTrans.byte2HexString(receiveMsg));
		return iLen;
	}

	/**
	 * read data from bluetooth
	 * 
	 * @param receiveMsg
	 *            byte[]
	 * @param length
	 *            int
	 * @param timeout
	 *            milliseconds
	 * @return received length, -1 if reading failed before any data
	 */
	public int readMsg(BluetoothSocket bluetoothSocket, byte[] receiveMsg,
			int length, int timeout) {
		int iLen = 0;
		byte[] buf;
		InputStream InStream = null;
		long beginTime = System.currentTimeMillis();
		Log.i(TAG, "socket read...");
		try {
			InStream = bluetoothSocket.getInputStream();
			int iTempLength;
			// Same polling loop as the five-second overload, but the window is the caller's
			// timeout in milliseconds.
			while (System.currentTimeMillis() - beginTime < timeout) {
				if (iLen < length) {
					iTempLength = InStream.available();
					Log.i(TAG, "available:" + iTempLength);
					if (iTempLength != 0) {
						if (iTempLength < 0
								|| (iLen + iTempLength > length)) {
							// Same capping as the other overload, so the copy never writes beyond
							// length bytes.
							buf = new byte[length - iLen];
						} else {
							buf = new byte[iTempLength];
						}
						iTempLength = InStream.read(buf);
						if (iTempLength != 0) {
							System.arraycopy(buf, 0, receiveMsg, iLen,
									iTempLength);
							iLen += iTempLength;
						}
					} else {
						Sleeper.sleep(10);
					}
				} else {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// As in the other overload, -1 is returned only when an IOException happens before any
			// data was read.
			if (iLen == 0) {
				iLen = -1;
			}
		}
		Log.i(TAG, "receive length:" + iLen);

		Log.i(TAG, "receive:" + TypeTrans.byte2HexString(receiveMsg));
		return iLen;
	}

	/**
	 * create buffer data
	 * 
	 * @param length
	 * @return byte[]
	 */
	private byte[] createBuf(int length, int mode) {
		byte[] buf = new byte[length];
		switch (mode) {
		// Mode 1 fills a repeating 0..254 pattern: buf[254] is (byte)254 and buf[255] wraps back
		// to 0.
		case 1:
			for (int y = 0; y < buf.length; y++) {
				buf[y] = (byte) (y % 255);
			}
			break;
		case 2:
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (byte) 0xff;
			}
			break;
		case 3:
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (byte) 0x0;
			}
			// Modes other than 1, 2 and 3 leave the array as allocated, all zeros.
			break;
		}
		return buf;
	}

	/**
	 * get random number
	 * 
	 * @param max
	 * @return random number in [0, max)
	 */
	private int randomInt(int max) {
		// A new generator seeded with the current millisecond is made on every call; max must be
		// positive or nextInt throws IllegalArgumentException.
		Random ran = new Random(System.currentTimeMillis());
		return ran.nextInt(max);
	}

	/**
	 * compute if buffers are equal
	 * 
	 * @param SendBuf
	 * @param ReceiveBuf
	 * @return true -------- equal <br/>
	 *         false--------- not equal
	 */
	private boolean cmpBuf(final byte[] SendBuf, final byte[] ReceiveBuf) {
		// Compares lengths and every byte, so the whole arrays must match, not just a prefix.
		return Arrays.equals(SendBuf, ReceiveBuf);
	}

	/**
	 * test bluetooth connection by echo
	 */
	public boolean test(String mac) {
		final int len = 1024;
		boolean isTrue;
		// Sends a 1024-byte mode-1 pattern and expects the peer to echo it back unchanged.
		byte[] sendMsg = createBuf(len, 1);
		byte[] readMsg = new byte[len];
		BluetoothSocket socket = connectBluetooth(mac);
		if (socket != null) {
			isTrue = sendMsg(socket, sendMsg);
			if (isTrue) {
				// Uses the five-second read, so the echo must arrive within that window; anything
				// short of all 1024 bytes fails the test.
				int length = readMsg(socket, readMsg, len);
				if (length != len) {
					return false;
				}
				isTrue = cmpBuf(sendMsg, readMsg);
				if (!isTrue) {
					return false;
				}
				Log.i(TAG, "cmpBuf success");
				// The close result replaces isTrue but is not used; the method still returns true
				// after a matching echo.
				isTrue = closeBluetoothSocket(socket);

				// Waits 3000 ms after closing before reporting success.
				Sleeper.sleep(3000);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * answer a pairing request according to its pairing variant
	 * 
	 * @param device
	 *            device to pair
	 * @param variant
	 *            pairing variant
	 * @param value
	 *            pin or passkey
	 */
	private void answerPairingRequest(BluetoothDevice device, int variant, String value) {
		String mac = device.getAddress();
		// Chooses the answer by pairing variant: PIN bytes, numeric passkey, automatic
		// confirmation, or out-of-band data.
		if (variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
			Log.i(TAG, "pin code:" + value);
			byte[] pinBytes = convertPinToBytes(value);
			// An empty, null or over-16-byte PIN cannot be sent, so the request is left
			// unanswered.
			if (pinBytes == null) {
				return;
			}
			try {
				setPin(mac, pinBytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY) {
			// Parsing is outside the try, so a non-numeric value throws NumberFormatException out
			// of this method.
			int passkey = Integer.parseInt(value);
			try {
				setPasskey(mac, passkey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
			try {
				setPairingConfirmation(mac, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (variant == BluetoothDevice.PAIRING_VARIANT_CONSENT) {
			try {
				setPairingConfirmation(mac, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (variant != BluetoothDevice.PAIRING_VARIANT_DISPLAY_PASSKEY) {
			if (variant == BluetoothDevice.PAIRING_VARIANT_OOB_CONSENT) {
				try {
					setRemoteOutOfBandData(mac);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.e(TAG, "Incorrect pairing type received");
			}
		}
	}

	private void addErrorLog()
	{

	}

	/**
	 * bluetooth broadcast receiver
	 * 
	 * @description bluetooth broadcast receiver
	 */
	private class BluetoothReceiver extends BroadcastReceiver {

		/**
		 * Runs on the thread that delivers the broadcast; the lock is on the receiver instance, so
		 * it serializes only this receiver's callbacks.
		 */
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {
				String action = intent.getAction();

				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE, -1);
					// Copies each of the four adapter states into bluetoothAdapterState; any other
					// value, including the -1 default, leaves it unchanged.
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Log.i(TAG, "BluetoothAdapter.STATE_OFF");
						bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Log.i(TAG, "BluetoothAdapter.STATE_TURNING_ON");
						bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_ON;
						break;
					case BluetoothAdapter.STATE_ON:
						Log.i(TAG, "BluetoothAdapter.STATE_ON");
						bluetoothAdapterState = BluetoothAdapter.STATE_ON;
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.i(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
						bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_OFF;
						break;
					}
				}

				if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
					// A missing extra stores Integer.MIN_VALUE, which is nonzero, so
					// getExtBondState() returns it without re-querying.
					extBondState = intent.getIntExtra(
							BluetoothDevice.EXTRA_BOND_STATE,
							Integer.MIN_VALUE);
					Log.i(TAG, "BOND STATE:" + extBondState);
				}

				// Found devices go through addBluetoothDevice(), which skips ones already listed
				// under the same address and name.
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {// find device
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					addBluetoothDevice(device);
				} else if (action
						.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
					Log.i(TAG, "bluetooth scan start");
					isDiscovery = true;
				} else if (action
						.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					isDiscovery = false;
					Log.i(TAG, "bluetooth scan finished");
				} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
					Log.i(TAG, "receive "
							+ "android.bluetooth.device.action.PAIRING_REQUEST");
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// The variant is read and logged; this branch does not answer the request.
					final int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
					Log.i(TAG, "type =  "+variant);
				}
			}
		}
	}
}
