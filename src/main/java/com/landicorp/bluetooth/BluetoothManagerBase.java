/*
 * Wraps an Android BluetoothAdapter for classic SPP use: radio on/off, discovery with a
 * deduplicated result list, bonding through reflection, client connects with fallback socket
 * types, an insecure server socket, and polling byte I/O. One registered receiver turns system
 * broadcasts into the abstract hooks and into shared state, the scan lists and the ACL disconnect
 * flag, that other methods read. All connect attempts share connectBlockTimeout: a busy or
 * timed-out failure raises it for every later attempt until initConnectBlockTimeout resets it. A
 * blocking close depends on ACL events from the receiver.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.typetrans.TypeTrans;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 经典蓝牙(SPP)封装基类。适配器、扫描、配对等广播事件只通过末尾的抽象钩子通知子类，
 * 钩子只在 registerBluetoothReceiver 之后才会被调用。
 */
public abstract class BluetoothManagerBase {
    private static final String TAG = "landi_tag_andcomlib_BluetoothBase";
    /**
     * Service record name that createBluetoothServerSocket advertises together with MY_UUID.
     */
    private static final String SERVICE_NAME = "Bluetooth";
    /**
     * Wait limit in ms for a read without an explicit timeout, and for a blocking close.
     */
    private static final int DEFAULT_TIMEOUT = 5 * 1000;
    /**
     * Wait in ms placed before each connect attempt after a "timed out" or "busy" failure.
     */
    private static final int BUSY_CONNECT_BLOCK_TIMEOUT = 3 * 1000;
    /**
     * RFCOMM channel connectBluetooth falls back to when the service-record lookup fails.
     */
    private static final int DEFAULT_CHANNEL = 6;

    // 定义一个Android UUID (SPP)
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Mirrors the three BluetoothDevice bond constants. The receiver maps each constant to one
     * value and ignores any other state, so bondStateChange never gets an unknown value.
     */
    public static enum BOND_STATE {
        BOND_NONE,
        BOND_BONDING,
        BOND_BONDED
    }

    /**
     * Used both to look up the adapter and to register the receiver, so it has to stay valid while
     * the receiver is registered.
     */
    Context context;
    /**
     * Taken once in the constructor and used for all radio, discovery, device lookup and server
     * calls.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null exactly while registered; register and unregister check it so that repeated calls
     * do nothing.
     */
    private BluetoothReceiver mReceiver = null;

    /**
     * Filled by ACTION_FOUND; both lists hold the same devices in the same order. Guarded by this.
     */
    private final List<BluetoothDevice> scanDeviceList = new ArrayList<BluetoothDevice>();
    private final ArrayList<Map<String, String>> scanDeviceMapList = new ArrayList<Map<String, String>>();

    /**
     * Milliseconds that connect sleeps before each attempt made by connectBluetooth. It is 0 until
     * a timed-out or busy failure sets it to 3000, and a later success does not lower it. It is
     * volatile so that a value written on one thread is seen on another.
     */
    private volatile int connectBlockTimeout = 0;
    /**
     * Written at the start of each create method, before its socket is even created, so it always
     * names the attempt in progress or the last one made.
     */
    private volatile Bluetooth.CONNECT_TYPE currentConnectType = null;
    /**
     * Written by the receiver on ACL events for any device, and cleared by the blocking close just
     * before it starts waiting.
     */
    private volatile boolean aclDisConnectState = false;
    /**
     * Read by the receiver on every pairing request, so a change applies from the next request on.
     */
    private volatile boolean autoSetPin = false;
    /**
     * Sent as UTF-8 bytes for PIN-variant pairing, and the fallback that getLandiPin returns.
     */
    private volatile String pinCode = "0000";

    public BluetoothManagerBase(Context context) {
        this.context = context;
        android.bluetooth.BluetoothManager bluetoothManager =
                (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Only the adapter is fetched here; nothing is registered, so no hooks fire until
        // registerBluetoothReceiver is called.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Registers at most once. Without it none of the hooks fire and the scan lists stay empty.
     */
    public void registerBluetoothReceiver() {
        if (mReceiver == null) {
            Log.i(TAG, "registerBluetoothReceiver...");
            mReceiver = new BluetoothReceiver();
            IntentFilter filter = new IntentFilter();
            // Receivers of ordered broadcasts such as pairing requests run in priority order, and
            // a high priority lets this receiver abort the broadcast before lower-priority ones
            // see it.
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST); // 自动设置pin码
            context.registerReceiver(mReceiver, filter);
        }
    }

    public void unregisteredBluetoothReceiver() {
        if (mReceiver != null) {
            Log.i(TAG, "unregisteredBluetoothReceiver...");
            // Must receive the same receiver object that was registered; clearing mReceiver lets a
            // later register call create a fresh one.
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Read once up front. Adapter-level actions carry no device, so it is null for them,
            // and only the found and pairing branches use it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                Log.i(TAG, "ACTION_STATE_CHANGED:" + state);
                // Any other value, including the -1 default, falls through without calling a hook.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothTurnOff();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothTurningOn();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothTurnOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bluetoothTurningOff();
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.i(TAG, "bluetooth scan start");
                // The startDiscovery hook is only a notice that a scan began; it does not start
                // one.
                startDiscovery();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "bluetooth scan finished");
                completeDiscovery();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (device != null) {
                    // Short.MIN_VALUE marks a missing RSSI and ends up in the map as the string
                    // "-32768".
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    // The list is updated before the hook runs, so discoveryOneDevice can already
                    // see the device in getScanBluetoothDevice, unless the device is bonded,
                    // because addScanDevice skips those while the hook still fires.
                    addScanDevice(device, rssi);
                    discoveryOneDevice(device);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The ERROR default and any unknown state fall through the switch and call no
                // hook.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                Log.i(TAG, "BOND STATE:" + state);
                switch (state) {
                    case BluetoothDevice.BOND_NONE:
                        bondStateChange(BOND_STATE.BOND_NONE);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        bondStateChange(BOND_STATE.BOND_BONDING);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        bondStateChange(BOND_STATE.BOND_BONDED);
                        break;
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.i(TAG, "ACL connected");
                // A single shared flag covers every remote device, so an ACL event from any of
                // them overwrites it.
                aclDisConnectState = false;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.i(TAG, "ACL disconnected");
                aclDisConnectState = true;
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // With the variant missing, the default MIN_VALUE is not PAIRING_VARIANT_PIN, so
                // autoPair confirms instead of sending a PIN.
                int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
                Log.i(TAG, "PAIRING_REQUEST type = " + type + ", autoSetPin = " + autoSetPin);
                if (autoSetPin && device != null) {
                    autoPair(device, type);
                    // 不再弹出系统配对对话框
                    if (isOrderedBroadcast()) {
                        abortBroadcast();
                    }
                }
            }
        }
    }

    /**
     * PIN variant gets pinCode, every other variant is simply confirmed.
     */
    private void autoPair(BluetoothDevice device, int type) {
        boolean isTrue;
        try {
            // Any exception, such as a missing permission or a null pinCode, is caught and
            // reported as false. The result is only logged and never returned to anyone.
            if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                isTrue = device.setPin(pinCode.getBytes("UTF-8"));
            } else {
                isTrue = device.setPairingConfirmation(true);
            }
        } catch (Exception e) {
            isTrue = false;
            e.printStackTrace();
        }
        Log.i(TAG, "autoPair:" + isTrue);
    }

    /**
     * Bonded devices are left out; a device found again only refreshes its name and RSSI.
     */
    private synchronized void addScanDevice(BluetoothDevice device, short rssi) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return;
        }
        String mac = device.getAddress();
        Map<String, String> map = null;
        // A linear search by MAC keeps the lists aligned: index i of scanDeviceList matches index
        // i of scanDeviceMapList. A device seen twice keeps its first position and takes the newer
        // name and RSSI.
        for (int i = 0; i < scanDeviceList.size(); i++) {
            if (scanDeviceList.get(i).getAddress().equals(mac)) {
                map = scanDeviceMapList.get(i);
                break;
            }
        }
        if (map == null) {
            map = new HashMap<String, String>();
            scanDeviceList.add(device);
            scanDeviceMapList.add(map);
        }
        // getName can return null, and the map then holds a null name.
        map.put(Bluetooth.EXTRA_NAME, device.getName());
        map.put(Bluetooth.EXTRA_MAC, mac);
        map.put(Bluetooth.EXTRA_RSSI, String.valueOf(rssi));
        Log.i(TAG, "found:" + map);
    }

    public int getType(BluetoothDevice bluetoothDevice) {
        return bluetoothDevice.getType();
    }

    public boolean isBluetoothEnable() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * @return 开启/关闭请求是否发送成功，不等待结果
     */
    public boolean setBluetoothEnable(boolean isEnable) {
        // The state change arrives later through ACTION_STATE_CHANGED and the turn-on/turn-off
        // hooks, and only when the receiver is registered.
        boolean isTrue = isEnable ? bluetoothAdapter.enable() : bluetoothAdapter.disable();
        Log.i(TAG, "setBluetoothEnable(" + isEnable + ") = " + isTrue);
        return isTrue;
    }

    public String getLocalMac() {
        return bluetoothAdapter.getAddress();
    }

    public String getLocalName() {
        return bluetoothAdapter.getName();
    }

    /**
     * Clears the previous results, then starts discovery.
     */
    public boolean scanBluetoothDevices() {
        // The lock covers both clears so that addScanDevice cannot slip in between them and leave
        // the lists with different lengths.
        synchronized (this) {
            scanDeviceList.clear();
            scanDeviceMapList.clear();
        }
        // The lists are already empty if startDiscovery fails, so the earlier results are lost
        // either way.
        boolean isTrue = bluetoothAdapter.startDiscovery();
        Log.i(TAG, "scanBluetoothDevices:" + isTrue);
        return isTrue;
    }

    public boolean cancelDiscovery() {
        return bluetoothAdapter.cancelDiscovery();
    }

    /**
     * 名称沿用旧接口：实际返回的是是否正在扫描(isDiscovering)，不是可见性。
     */
    public boolean isDiscoverable() {
        return bluetoothAdapter.isDiscovering();
    }

    /**
     * @return copy of the scan results; each map holds Bluetooth.EXTRA_NAME, EXTRA_MAC and
     * EXTRA_RSSI (decimal string, Short.MIN_VALUE when the broadcast carried none)
     */
    public synchronized ArrayList<Map<String, String>> getScanBluetoothDevice() {
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map<String, String> map : scanDeviceMapList) {
            // Each map is copied, so changes made by the caller never reach the internal entries.
            list.add(new HashMap<String, String>(map));
        }
        return list;
    }

    public synchronized List<BluetoothDevice> getScanBluetoothDevices() {
        // Shallow copy: the list is new, but the BluetoothDevice objects are shared.
        return new ArrayList<BluetoothDevice>(scanDeviceList);
    }

    /**
     * Older platforms have a hidden int getDiscoverableTimeout(), newer ones return a Duration.
     *
     * @return 可见性超时时间(秒)，失败返回-1
     */
    public int getDiscoverableTimeout() {
        int timeout = -1;
        try {
            Method method = bluetoothAdapter.getClass().getMethod("getDiscoverableTimeout");
            Object result = method.invoke(bluetoothAdapter);
            if (result instanceof Integer) {
                timeout = (Integer) result;
            } else if (result instanceof Duration) {
                // A Duration of 120 seconds gives 120. getSeconds drops any fractional part, and
                // the int cast would wrap values above Integer.MAX_VALUE.
                timeout = (int) ((Duration) result).getSeconds();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeout;
    }

    public String getMacAddress(BluetoothDevice bluetoothDevice) {
        return bluetoothDevice.getAddress();
    }

    public String getBluetoothDeviceName(BluetoothDevice bluetoothDevice) {
        return bluetoothDevice.getName();
    }

    public int getBluetoothBondState(BluetoothDevice bluetoothDevice) {
        return bluetoothDevice.getBondState();
    }

    public int getBondState(BluetoothDevice bluetoothDevice) {
        return bluetoothDevice.getBondState();
    }

    public boolean isBond(String mac) {
        // Throws just like getRemoteDevice on a malformed MAC instead of returning false.
        return getBondState(getRemoteDevice(mac)) == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Throws IllegalArgumentException on a malformed address.
     */
    public BluetoothDevice getRemoteDevice(String mac) {
        return bluetoothAdapter.getRemoteDevice(mac);
    }

    /**
     * @return 配对请求是否发送成功；已配对直接返回true
     */
    public boolean bondDevice(String mac) {
        BluetoothDevice device = getRemoteDevice(mac);
        boolean isTrue;
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            isTrue = true;
        } else {
            // true only means the request was accepted. The real outcome arrives as
            // ACTION_BOND_STATE_CHANGED through bondStateChange.
            isTrue = invokeBooleanMethod(device, "createBond");
        }
        Log.i(TAG, "bondDevice(" + mac + ") = " + isTrue);
        return isTrue;
    }

    /**
     * @return 解除配对请求是否发送成功；未配对直接返回true
     */
    public boolean disBondDevice(String mac) {
        BluetoothDevice device = getRemoteDevice(mac);
        boolean isTrue;
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            isTrue = true;
        } else {
            isTrue = invokeBooleanMethod(device, "removeBond");
        }
        Log.i(TAG, "disBondDevice(" + mac + ") = " + isTrue);
        return isTrue;
    }

    private boolean invokeBooleanMethod(BluetoothDevice device, String name) {
        try {
            Method method = device.getClass().getMethod(name);
            // A null result fails to unbox inside the try and is reported as false, the same as a
            // missing method.
            return (Boolean) method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries, in order, an insecure service-record socket, an insecure socket on channel 6 and a
     * secure service-record socket, each after waiting getConnectBlocTimeout() ms.
     *
     * @return 连接成功的socket，全部失败返回null
     */
    public BluetoothSocket connectBluetooth(String mac) {
        // A malformed MAC throws here, before any connect attempt is made.
        BluetoothDevice device = getRemoteDevice(mac);
        Log.i(TAG, "connectBluetooth name:" + device.getName() + " ; mac:" + device.getAddress());
        // Each attempt reads connectBlockTimeout when it is called. If the first attempt fails
        // with "timed out", the second sleeps 3000 ms, and so does the third if the second fails
        // too.
        BluetoothSocket socket = createInsecureRfcommSocketToServiceRecord(device, MY_UUID, connectBlockTimeout);
        if (socket == null) {
            socket = createInsecureRfcommSocket(device, DEFAULT_CHANNEL, connectBlockTimeout);
        }
        if (socket == null) {
            socket = createRfcommSocketToServiceRecord(device, MY_UUID, connectBlockTimeout);
        }
        return socket;
    }

    /**
     * @param sleep 连接前等待的毫秒数
     */
    public BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid, int sleep) {
        // Set before the socket is created, so even a failed creation leaves this type recorded.
        currentConnectType = Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD;
        BluetoothSocket socket = null;
        try {
            // If creation fails the socket stays null, and connect returns null right away with no
            // sleep.
            socket = device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return connect(socket, sleep);
    }

    /**
     * @param sleep 连接前等待的毫秒数
     */
    public BluetoothSocket createInsecureRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid, int sleep) {
        currentConnectType = Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD;
        BluetoothSocket socket = null;
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return connect(socket, sleep);
    }

    /**
     * createInsecureRfcommSocket(int) is hidden, so it is reached by reflection.
     *
     * @param sleep 连接前等待的毫秒数
     */
    public BluetoothSocket createInsecureRfcommSocket(BluetoothDevice device, int channel, int sleep) {
        currentConnectType = Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET;
        BluetoothSocket socket = null;
        try {
            Method method = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
            // Reflection or invocation failures leave the socket null and fall through to connect,
            // which returns null.
            socket = (BluetoothSocket) method.invoke(device, channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connect(socket, sleep);
    }

    /**
     * Closes the socket on failure. A "timed out" or "busy" failure raises the wait used by
     * connectBluetooth until initConnectBlockTimeout resets it.
     */
    private BluetoothSocket connect(BluetoothSocket socket, int sleep) {
        // A socket that failed to be created returns here, before discovery is cancelled and
        // before any sleep.
        if (socket == null) {
            return null;
        }
        // Discovery is cancelled before every attempt because an active scan slows a classic
        // connection down.
        bluetoothAdapter.cancelDiscovery();
        if (sleep > 0) {
            Sleeper.sleep(sleep);
        }
        Log.i(TAG, "connect(" + currentConnectType + ")...");
        try {
            // Blocks until the link is up or the platform gives up with an IOException.
            socket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed socket is closed here and never handed back, so every retry goes through a
            // newly created one.
            closeBluetoothSocket(socket);
            String msg = e.getMessage();
            // Matches the message text only; a null message never raises the wait.
            if (msg != null && (msg.contains("timed out") || msg.contains("busy"))) {
                connectBlockTimeout = BUSY_CONNECT_BLOCK_TIMEOUT;
            }
            Log.w(TAG, "connect fail:" + msg);
            return null;
        }
        Log.i(TAG, "connect success");
        return socket;
    }

    public void initConnectBlockTimeout() {
        connectBlockTimeout = 0;
    }

    /**
     * Returns the wait in milliseconds that the next connectBluetooth attempt will use: 0 or 3000.
     */
    public int getConnectBlocTimeout() {
        return connectBlockTimeout;
    }

    /**
     * @return 最近一次尝试的连接方式，尚未连接过返回null
     */
    public Bluetooth.CONNECT_TYPE getCurrentConnectType() {
        return currentConnectType;
    }

    /**
     * @return true关闭成功；socket为null返回false
     */
    public boolean closeBluetoothSocket(BluetoothSocket socket) {
        if (socket == null) {
            return false;
        }
        try {
            socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "closeBluetoothSocket fail");
            return false;
        }
    }

    /**
     * With isBlock, a socket that was connected is only reported closed once the ACL link is seen
     * to drop within DEFAULT_TIMEOUT ms; that needs the receiver to be registered.
     */
    public boolean closeBluetoothSocket(BluetoothSocket socket, boolean isBlock) {
        if (socket == null) {
            return false;
        }
        // Sampled before closing because isConnected is false afterwards, and a socket that never
        // connected would produce no ACL drop to wait for.
        boolean wasConnected = socket.isConnected();
        // Cleared first, so only a disconnect seen after this point ends the wait.
        aclDisConnectState = false;
        boolean isTrue = closeBluetoothSocket(socket);
        if (isTrue && isBlock && wasConnected) {
            long beginTime = System.currentTimeMillis();
            // Polls every 50 ms. A drop after 1200 ms returns true after about 1200 to 1250 ms.
            // With no event it gives up after 5000 ms and returns false even though close
            // succeeded.
            while (!aclDisConnectState && System.currentTimeMillis() - beginTime < DEFAULT_TIMEOUT) {
                Sleeper.sleep(50);
            }
            isTrue = aclDisConnectState;
        }
        Log.i(TAG, "closeBluetoothSocket(" + isBlock + ") = " + isTrue);
        return isTrue;
    }

    public boolean closeBluetoothServerSocket(BluetoothServerSocket server) {
        if (server == null) {
            return false;
        }
        try {
            server.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Insecure SPP server socket registered under MY_UUID.
     *
     * @return null on failure
     */
    public BluetoothServerSocket createBluetoothServerSocket() {
        try {
            return bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, MY_UUID);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Blocks until a client connects or the server socket is closed.
     *
     * @return null on failure
     */
    public BluetoothSocket listenBluetooth(BluetoothServerSocket server) {
        if (server == null) {
            return null;
        }
        Log.i(TAG, "listenBluetooth...");
        try {
            // Returns null, not a socket, if the server socket is closed from another thread while
            // this call is blocked.
            BluetoothSocket socket = server.accept();
            Log.i(TAG, "socket accept success");
            return socket;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when the last ACL event seen was a disconnect.
     */
    public boolean getAclDisConnectState() {
        return aclDisConnectState;
    }

    public boolean sendMsg(BluetoothSocket socket, byte[] sendMsg) {
        if (socket == null || sendMsg == null) {
            Log.w(TAG, "sendMsg: socket or data is null");
            return false;
        }
        try {
            // A failure in either write or flush returns false, and part of the data may already
            // have been sent.
            socket.getOutputStream().write(sendMsg);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "sendMsg error.");
            return false;
        }
        // The whole payload is logged in hex on success.
        Log.i(TAG, "sendMsg success." + TypeTrans.byte2HexString(sendMsg));
        return true;
    }

    /**
     * Same as readMsg(socket, buf, timeout) with a DEFAULT_TIMEOUT ms timeout.
     */
    public int readMsg(BluetoothSocket socket, byte[] buf) {
        return readMsg(socket, buf, DEFAULT_TIMEOUT);
    }

    /**
     * Returns as soon as some data (at most buf.length bytes) has arrived.
     *
     * @param timeout 毫秒
     * @return 接收长度，超时为0，未收到数据前出错为-1
     */
    public int readMsg(BluetoothSocket socket, byte[] buf, int timeout) {
        // A null buffer still reaches read, which returns -1.
        return read(socket, buf, buf == null ? 0 : buf.length, timeout, true);
    }

    /**
     * Returns once length bytes (at most buf.length) have arrived or timeout ms have passed.
     *
     * @return 接收长度，未收到数据前出错为-1
     */
    public int readMsg(BluetoothSocket socket, byte[] buf, int length, int timeout) {
        // A length larger than buf is cut to buf.length, and a length of 0 or less skips the loop
        // and returns 0.
        return read(socket, buf, length, timeout, false);
    }

    private int read(BluetoothSocket socket, byte[] buf, int length, int timeout, boolean returnOnData) {
        if (socket == null || buf == null) {
            Log.w(TAG, "read: socket or buffer is null");
            return -1;
        }
        length = Math.min(length, buf.length);
        int iLen = 0;
        long beginTime = System.currentTimeMillis();
        try {
            InputStream inputStream = socket.getInputStream();
            // Polls available() instead of calling a plain blocking read, so the timeout holds.
            // Asked for 10 bytes that arrive as 4 and then 6, the call loops until it has all 10;
            // with returnOnData set it returns 4 after the first chunk.
            while (iLen < length && System.currentTimeMillis() - beginTime < timeout) {
                int available = inputStream.available();
                if (available > 0) {
                    // Reads at most what is available and at most the space left, so the read call
                    // itself should not block.
                    int readLen = inputStream.read(buf, iLen, Math.min(available, length - iLen));
                    if (readLen < 0) {
                        break; // 流已关闭
                    }
                    iLen += readLen;
                    if (returnOnData) {
                        break;
                    }
                } else {
                    // The 10 ms poll interval limits how much the timeout can be overrun while the
                    // loop waits for data.
                    Sleeper.sleep(10);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Data already received wins over the error: partial data returns its count, and only
            // an error before any data yields -1.
            if (iLen == 0) {
                iLen = -1;
            }
        }
        Log.i(TAG, "receive length:" + iLen);
        // Only the received prefix is copied for logging; buf beyond iLen is left untouched.
        if (iLen > 0) {
            byte[] data = new byte[iLen];
            System.arraycopy(buf, 0, data, 0, iLen);
            Log.i(TAG, "receive:" + TypeTrans.byte2HexString(data));
        }
        return iLen;
    }

    public boolean isAutoSetPin() {
        return autoSetPin;
    }

    /**
     * When enabled, the receiver answers pairing requests itself with the pin set by setPinCode.
     */
    public void enableAutoSetPin(boolean isAutoSetPin) {
        this.autoSetPin = isAutoSetPin;
    }

    public void setPinCode(String pinCode) {
        // A null pin makes autoPair fail and getLandiPin return null.
        this.pinCode = pinCode;
    }

    /**
     * @param type 0：取设备名后四位作为匹配码；其他：返回 setPinCode 设置的匹配码
     * @return 名称为空或不足四位时返回 setPinCode 设置的匹配码
     */
    public String getLandiPin(String name, int type) {
        // "POS-A1B2" gives "A1B2". "abc" is shorter than four characters and gets pinCode.
        if (type == 0 && name != null && name.length() >= 4) {
            return name.substring(name.length() - 4);
        }
        return pinCode;
    }

    /**
     * All hooks are called from onReceive, which runs on the main thread because the receiver was
     * registered without a handler.
     */
    public abstract void bluetoothTurningOn();

    public abstract void bluetoothTurnOn();

    public abstract void bluetoothTurningOff();

    public abstract void bluetoothTurnOff();

    /**
     * Called after addScanDevice, including for bonded devices that were kept out of the scan
     * lists.
     */
    public abstract void discoveryOneDevice(BluetoothDevice bluetoothDevice);

    /**
     * Carries only the new state, not which device changed, so a subclass tracking one device has
     * to work that out itself.
     */
    public abstract void bondStateChange(BOND_STATE state);

    /**
     * Fires for ACTION_DISCOVERY_STARTED no matter who started the scan, not only after
     * scanBluetoothDevices.
     */
    public abstract void startDiscovery();

    /**
     * By the time this fires, the scan lists hold every non-bonded device reported by the finished
     * scan.
     */
    public abstract void completeDiscovery();
}
