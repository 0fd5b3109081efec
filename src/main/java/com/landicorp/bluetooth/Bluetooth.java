/*
 * Wraps a BluetoothManagerBase for classic Bluetooth and turns some of its asynchronous requests
 * into optionally blocking calls. The inner BluetoothManager overrides the base class's event
 * callbacks to record the adapter state and scan flags and to open one of three
 * ConditionVariables. bluetoothEnable, bondDevice and disBondDevice close a variable, send the
 * request, then block up to TIMEOUT until the matching callback opens it. Nearly every other
 * public method passes its arguments straight to the base class, and test chains connect, send,
 * read and compare into one loopback check.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙工具类
 */
public class Bluetooth {
    private static final String TAG = "landi_tag_andcomlib_bluetooth";
    /**
     * Upper bound in milliseconds (30 000, i.e. 30 s) for each ConditionVariable wait in
     * bluetoothEnable, bondDevice and disBondDevice.
     */
    private static final int TIMEOUT = 30 * 1000;
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_MAC = "extra_mac";
    public static final String EXTRA_RSSI = "extra_rssi";

    /**
     * Socket-creation routes, one of which getCurrentConnectType reports for the current
     * connection.
     */
    public static enum CONNECT_TYPE {
        CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD,
        CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET,
        CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD,
        CONNECT_TYPE_CREATE_RF_COMM_SOCKET
    }

    Context context;
    BluetoothManagerBase bluetoothManagerBase;

    /**
     * Opened by both the turn-on and the turn-off callbacks, so a waiter must read
     * bluetoothAdapterState afterwards to learn which end state was reached.
     */
    ConditionVariable enableConditionVariable = new ConditionVariable();
    /**
     * Opened only when a device reaches BOND_BONDED; disBondConditionVariable below opens only on
     * BOND_NONE.
     */
    ConditionVariable bondConditionVariable = new ConditionVariable();
    ConditionVariable disBondConditionVariable = new ConditionVariable();

    /**
     * Holds one of the BluetoothAdapter STATE_* constants; seeded by the constructor, then written
     * by the callbacks and read by threads woken from enableConditionVariable.
     */
    private int bluetoothAdapterState;

    private boolean isStartScan;

    private boolean isStopScan;

    /**
     * Each callback translates one event from the base class into this object's fields or opens
     * the ConditionVariable a blocked caller waits on.
     */
    class BluetoothManager extends BluetoothManagerBase {
        public BluetoothManager(Context context) {
            super(context);
        }

        @Override
        public void bluetoothTurningOn() {
            bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_ON;
        }

        @Override
        public void bluetoothTurnOn() {
            bluetoothAdapterState = BluetoothAdapter.STATE_ON;
            enableConditionVariable.open();
        }

        @Override
        public void bluetoothTurningOff() {
            bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_OFF;
        }

        @Override
        public void bluetoothTurnOff() {
            bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
            enableConditionVariable.open();
        }

        @Override
        public void discoveryOneDevice(BluetoothDevice bluetoothDevice) {

        }

        @Override
        public void bondStateChange(BOND_STATE state) {
            if (state == BOND_STATE.BOND_BONDED) {
                bondConditionVariable.open();
            }
            if (state == BOND_STATE.BOND_NONE) {
                disBondConditionVariable.open();
            }
        }

        @Override
        public void startDiscovery() {
            isStartScan = true;
            isStopScan = false;
        }

        @Override
        public void completeDiscovery() {
            isStopScan = true;
        }
    }

    /**
     * The base manager must exist before bluetoothStateInit, which queries the adapter through it
     * to seed the state so getBluetoothAdapterState has a value before any callback arrives.
     */
    public Bluetooth(Context context) {
        this.context = context;
        bluetoothManagerBase = new BluetoothManager(context);
        bluetoothStateInit();
    }

    public static boolean checkBluetoothAddress(String mac) {
        return BluetoothAdapter.checkBluetoothAddress(mac);
    }

    private boolean isStartScan() {
        return isStartScan;
    }

    private boolean isStopScan() {
        return isStopScan;
    }

    private void bluetoothStateInit() {
        if (isBluetoothEnable()) {
            bluetoothAdapterState = BluetoothAdapter.STATE_ON;
        } else {
            bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
        }

        if (isDiscoverable()) {
            isStopScan = false;
            isStartScan = true;
        } else {
            isStopScan = true;
            isStartScan = false;
        }
    }

    public int getType(BluetoothDevice bluetoothDevice) {
        // -1 is returned if the base class throws; otherwise its value is passed through.
        int type = -1;
        try {
            type = bluetoothManagerBase.getType(bluetoothDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    public void registerBluetoothReceiver() {
        bluetoothManagerBase.registerBluetoothReceiver();
    }

    public void unregisteredBluetoothReceiver() {
        bluetoothManagerBase.unregisteredBluetoothReceiver();
    }

    public int getBluetoothAdapterState() {
        Log.i(TAG, "getBluetoothAdapterState:" + bluetoothAdapterState);
        return bluetoothAdapterState;
    }

    /**
     * 打开或关闭蓝牙
     *
     * @param isEnable 决定打开或关闭蓝牙，true打开蓝牙，false关闭蓝牙
     * @param isBlock  true一直阻塞等待直到该方法返回，false立即返回<p/>
     *                 在一些敏感的环境中，比如说在打开或者关闭蓝牙的时候，不能再其他地方操作蓝牙
     *                 这时用isBlock，可以使调用该方法的线程一直阻塞，直到该方法返回
     * @return 打开或关闭结果，true：打开或关闭成功
     */
    public boolean bluetoothEnable(boolean isEnable, boolean isBlock) {
        // Requests a change only when the adapter is in the opposite state: with isEnable true and
        // the adapter off, the condition is true and a request is sent; with the adapter already
        // on, it returns true at once without a request.
        boolean isTrue;
        if (this.bluetoothManagerBase.isBluetoothEnable() == !isEnable) {
            // Reset before the request so an open left by an earlier state change cannot make
            // block return before this change has happened.
            enableConditionVariable.close();
            isTrue = this.bluetoothManagerBase.setBluetoothEnable(isEnable);
            // Without blocking, or when the request was refused, the result is just the request's
            // return value.
            if (isBlock && isTrue) {
                // block returns false after 30 s with no state callback, which makes the whole
                // call fail; when it returns true the recorded state decides, e.g. asking for on
                // but ending in STATE_OFF gives false.
                if (enableConditionVariable.block(TIMEOUT)) {
                    if (isEnable) {
                        isTrue = bluetoothAdapterState == BluetoothAdapter.STATE_ON;
                    } else {
                        isTrue = bluetoothAdapterState == BluetoothAdapter.STATE_OFF;
                    }
                } else {
                    isTrue = false;
                }
                // Left closed so the next blocking call starts from a reset variable.
                enableConditionVariable.close();
            }
        } else {
            isTrue = true;
        }
        Log.i(TAG, "bluetoothEnable(" + isEnable + "," + isBlock + ")  = " + isTrue);
        return isTrue;
    }

    /**
     * 获取当前蓝牙的使能状态
     *
     * @return true使能打开，false使能关闭
     */
    public boolean isBluetoothEnable() {
        return this.bluetoothManagerBase.isBluetoothEnable();
    }

    /**
     * 获取蓝牙mac地址
     *
     * @return 6个16进制两个一组中间冒号分隔的大写字符串，如：11:22:33:AA:BB:CC
     */
    public String getLocalMac() {
        return this.bluetoothManagerBase.getLocalMac();
    }

    /**
     * 获取蓝牙名称
     *
     * @return
     */
    public String getLocalName() {
        return this.bluetoothManagerBase.getLocalName();
    }

    /**
     * 扫描机器附近的蓝牙设备
     *
     * @return true扫描请求发送成功，false失败
     */
    public boolean scanBluetoothDevices() {
        // Cleared so that the startDiscovery callback marks this request's scan as started.
        isStartScan = false;
        return this.bluetoothManagerBase.scanBluetoothDevices();
    }

    /**
     * 取消蓝牙设备的扫描
     *
     * @return true取消成功 ，false取消失败
     */
    public boolean cancelDiscovery() {
        return this.bluetoothManagerBase.cancelDiscovery();
    }

    /**
     * 判断蓝牙的可见性
     *
     * @return true可见，false不可见
     */
    public boolean isDiscoverable() {
        return this.bluetoothManagerBase.isDiscoverable();
    }

    /**
     * 以Map封装的形式返回新扫描出来的没有绑定过的蓝牙设备
     *
     * @return 返回新扫描出来的没有绑定过的蓝牙设备
     */
    public ArrayList<Map<String, String>> getScanBluetoothDevice() {
        return this.bluetoothManagerBase.getScanBluetoothDevice();
    }

    /**
     * 以List的方式返回新扫描出来的没有绑定过的蓝牙设备
     *
     * @return 返回新扫描出来的没有绑定过的蓝牙设备
     */
    public List<BluetoothDevice> getScanBluetoothDevices() {
        return this.bluetoothManagerBase.getScanBluetoothDevices();
    }

    /**
     * 获取蓝牙可见性的剩余时间
     *
     * @return 获取蓝牙可见性的剩余时间
     */
    public int getDiscoverableTimeout() {
        return this.bluetoothManagerBase.getDiscoverableTimeout();
    }

    /**
     * 获取扫描到的某个蓝牙设备的mac地址
     *
     * @param bluetoothDevice 基本的蓝牙设备
     * @return
     */
    public String getMacAddress(BluetoothDevice bluetoothDevice) {
        return this.bluetoothManagerBase.getMacAddress(bluetoothDevice);
    }

    /**
     * 获取扫描到的某个蓝牙设备的名称
     *
     * @param bluetoothDevice 基本的蓝牙设备
     * @return
     */
    public String getBluetoothDeviceName(BluetoothDevice bluetoothDevice) {
        return this.bluetoothManagerBase.getBluetoothDeviceName(bluetoothDevice);
    }

    /**
     * 获取蓝牙的绑定状态
     *
     * @param bluetoothDevice 基本的蓝牙设备
     * @return
     */
    public int getBluetoothBondState(BluetoothDevice bluetoothDevice) {
        return this.bluetoothManagerBase.getBluetoothBondState(bluetoothDevice);
    }

    /**
     * 请求与目标设备绑定
     *
     * @param macAddress bluetooth address of the remote device  6个并防止大写的16进制字符串，每两个为一组中间用冒号分隔
     * @param isBlock    true一直阻塞等待直到该方法返回，false立即返回<p/>
     *                   在一些敏感的环境中，比如在绑定的时候，不能在其他地方操作蓝牙
     *                   这时用isBlock，可以使调用该方法的线程一直阻塞，直到该方法返回
     * @return true配对请求已发送， false失败
     */
    public boolean bondDevice(String macAddress, boolean isBlock) {
        boolean isTrue;
        // An address already bonded returns true without sending a request.
        if (this.bluetoothManagerBase.isBond(macAddress)) {
            isTrue = true;
        } else {
            // Closed first so an earlier BOND_BONDED event cannot satisfy this wait.
            bondConditionVariable.close();
            isTrue = this.bluetoothManagerBase.bondDevice(macAddress);
            if (isBlock) {
                // In blocking mode the request's return value is replaced: the result is only
                // whether a BOND_BONDED event arrived within TIMEOUT.
                isTrue = bondConditionVariable.block(TIMEOUT);
                bondConditionVariable.close();
            }
        }
        return isTrue;
    }

    /**
     * 请求与目标设备解除绑定
     *
     * @param macAddress bluetooth address of the remote device  6个并防止大写的16进制字符串，每两个为一组中间用冒号分隔
     * @param isBlock    true一直阻塞等待直到该方法返回，false立即返回
     * @return true解除配对请求已发送， false失败
     */
    public boolean disBondDevice(String macAddress, boolean isBlock) {
        boolean isTrue;
        // Mirror of bondDevice: only a bonded address triggers a request, and an unbonded one
        // returns true at once.
        if (this.bluetoothManagerBase.isBond(macAddress)) {
            disBondConditionVariable.close();
            isTrue = this.bluetoothManagerBase.disBondDevice(macAddress);
            if (isBlock) {
                // In blocking mode the result is whether a BOND_NONE event arrived within TIMEOUT.
                isTrue = disBondConditionVariable.block(TIMEOUT);
                disBondConditionVariable.close();
            }
        } else {
            isTrue = true;
        }
        return isTrue;
    }

    /**
     * 判断与目标设备的绑定状态
     *
     * @param mac bluetooth address of the remote device  6个并防止大写的16进制字符串，每两个为一组中间用冒号分隔
     * @return true已经配对 false未配对
     */
    public boolean isBond(String mac) {
        return this.bluetoothManagerBase.isBond(mac);
    }

    /**
     * 获取与目标设备的绑定状态
     *
     * @param bluetoothDevice 基本的蓝牙设备
     * @return
     */
    public int getBondState(BluetoothDevice bluetoothDevice) {
        return this.bluetoothManagerBase.getBondState(bluetoothDevice);
    }

    /**
     * Resolves the address through getRemoteDevice and defers to the BluetoothDevice overload.
     */
    public int getBondState(String mac) {
        BluetoothDevice bluetoothDevice = this.bluetoothManagerBase.getRemoteDevice(mac);
        return getBondState(bluetoothDevice);
    }

    /**
     * 获取远程BluetoothDevice对象
     *
     * @param address 6个并防止大写的16进制字符串，每两个为一组中间用冒号分隔
     * @return
     */
    public BluetoothDevice getRemoteDevice(String address) {
        return this.bluetoothManagerBase.getRemoteDevice(address);
    }

    /**
     * 蓝牙连接SPP服务器，该API作为蓝牙SPP客户端，连接到一个远程的SPP服务端
     *
     * @param macAddress 6个并防止大写的16进制字符串，每两个为一组中间用冒号分隔
     * @return null为连接失败，BluetoothSocket为连接成功
     */
    public BluetoothSocket connectBluetooth(String macAddress) {
        return this.bluetoothManagerBase.connectBluetooth(macAddress);
    }

    /**
     * 去连接远程蓝牙设备
     *
     * @param macAddress 6个并防止大写的16进制字符串，每两个为一组中间用冒号分隔
     * @param sleep      传给底层连接方法的等待参数
     * @return
     */
    public BluetoothSocket createRfcommSocketToServiceRecord(String macAddress, int sleep) {
        // Both ToServiceRecord variants resolve the address first and connect to the base class's
        // MY_UUID service record, passing sleep through unchanged.
        BluetoothDevice bluetoothDevice = this.bluetoothManagerBase.getRemoteDevice(macAddress);
        return this.bluetoothManagerBase.createRfcommSocketToServiceRecord(bluetoothDevice, BluetoothManagerBase.MY_UUID, sleep);
    }

    /**
     * 去连接远程蓝牙设备
     *
     * @param macAddress 6个并防止大写的16进制字符串，每两个为一组中间用冒号分隔
     * @param sleep      传给底层连接方法的等待参数
     * @return
     */
    public BluetoothSocket createInsecureRfcommSocketToServiceRecord(String macAddress, int sleep) {
        BluetoothDevice bluetoothDevice = this.bluetoothManagerBase.getRemoteDevice(macAddress);
        return this.bluetoothManagerBase.createInsecureRfcommSocketToServiceRecord(bluetoothDevice, BluetoothManagerBase.MY_UUID, sleep);
    }

    /**
     * 去连接远程蓝牙设备
     *
     * @param macAddress 6个并防止大写的16进制字符串，每两个为一组中间用冒号分隔
     * @param channel    连接的信道
     * @param sleep      传给底层连接方法的等待参数
     * @return
     */
    public BluetoothSocket createInsecureRfcommSocket(String macAddress, int channel, int sleep) {
        // Connects by explicit RFCOMM channel number instead of a service UUID.
        BluetoothDevice bluetoothDevice = this.bluetoothManagerBase.getRemoteDevice(macAddress);
        return this.bluetoothManagerBase.createInsecureRfcommSocket(bluetoothDevice, channel, sleep);
    }

    /**
     * 初始化连接的阻塞时间
     */
    public void initConnectBlockTimeout() {
        this.bluetoothManagerBase.initConnectBlockTimeout();
    }

    /**
     * 获取连接的阻塞时间
     */
    public int getConnectBlocTimeout() {
        return this.bluetoothManagerBase.getConnectBlocTimeout();
    }

    /**
     * 关闭蓝牙连接
     *
     * @param socket 连接对象
     * @return true成功，false失败
     */
    public boolean closeBluetoothSocket(BluetoothSocket socket) {
        return this.bluetoothManagerBase.closeBluetoothSocket(socket);
    }

    /**
     * @param socket  需要关闭的socket
     * @param isBlock true阻塞等待关闭成功，false无需等待
     * @return 是否关闭成功
     */
    public boolean closeBluetoothSocket(BluetoothSocket socket, boolean isBlock) {
        return this.bluetoothManagerBase.closeBluetoothSocket(socket, isBlock);
    }

    /**
     * 关闭监听远程蓝牙设备的接口
     *
     * @param server 连接对象
     * @return true成功，false失败
     */
    public boolean closeBluetoothServerSocket(BluetoothServerSocket server) {
        return this.bluetoothManagerBase.closeBluetoothServerSocket(server);
    }

    /**
     * 打开监听远程蓝牙设备接口
     *
     * @return BluetoothServerSocket为连接成功
     */
    public BluetoothServerSocket createBluetoothServerSocket() {
        return this.bluetoothManagerBase.createBluetoothServerSocket();
    }

    /**
     * 获取acl断开连接的状态
     *
     * @return true为acl断开连接
     */
    public boolean getAclDisConnectState() {
        return bluetoothManagerBase.getAclDisConnectState();
    }

    /**
     * 获取当前成功的 connect 连接对象
     *
     * @return 当前成功的 connect 连接对象
     */
    public BluetoothSocket listenBluetooth(BluetoothServerSocket server) {
        return this.bluetoothManagerBase.listenBluetooth(server);
    }

    /**
     * 获取连接方式
     *
     * @return 获取连接方式
     */
    public CONNECT_TYPE getCurrentConnectType() {
        return this.bluetoothManagerBase.getCurrentConnectType();
    }

    /**
     * 发送信息
     *
     * @param socket  连接对象
     * @param sendMsg socket 连接发送的内容
     * @return true:发送成功 false:发送失败
     */
    public boolean send(BluetoothSocket socket, byte[] sendMsg) {
        return this.bluetoothManagerBase.sendMsg(socket, sendMsg);
    }

    /**
     * 接受信息的函数
     *
     * @param socket     连接对象
     * @param receiveMsg socket接收到的信息
     * @param timeout    接受信息的超时时间
     * @return 成功和接受的数据大小
     */
    public int read(BluetoothSocket socket, byte[] receiveMsg, int timeout) {
        return this.bluetoothManagerBase.readMsg(socket, receiveMsg, timeout);
    }

    public int read(BluetoothSocket socket, byte[] buf) {
        return this.bluetoothManagerBase.readMsg(socket, buf);
    }

    /**
     * 接受信息的函数
     *
     * @param socket     连接对象
     * @param receiveMsg socket接收到的信息
     * @param length     要接收多少数据就会返回
     * @param timeout    接受信息的超时时间
     * @return 成功和接受的数据大小
     */
    public int read(BluetoothSocket socket, byte[] receiveMsg, int length, int timeout) {
        return this.bluetoothManagerBase.readMsg(socket, receiveMsg, length, timeout);
    }

    /**
     * 获取是否自动绑定
     *
     * @return 是否自动绑定
     */
    public boolean isAutoSetPin() {
        return this.bluetoothManagerBase.isAutoSetPin();
    }

    /**
     * 设置自动绑定
     *
     * @param isAutoSetPin 是否绑定
     */
    public void enableAutoSetPin(boolean isAutoSetPin) {
        this.bluetoothManagerBase.enableAutoSetPin(isAutoSetPin);
    }

    /**
     * 设置绑定的密码
     *
     * @param pinCode
     */
    public void setPinCode(String pinCode) {
        this.bluetoothManagerBase.setPinCode(pinCode);
    }

    /**
     * 获取蓝牙匹配码
     *
     * @param name
     * @return
     */
    public String getLandiPin(String name) {
        // Delegates with a fixed second argument of 0.
        return this.bluetoothManagerBase.getLandiPin(name, 0);
    }

    /**
     * Loopback check: connects to mac, sends sendMsg, reads back the same number of bytes within
     * 10 s and compares them with FileCfg.cmpBuf, logging the connect time and a successful
     * compare.
     */
    public boolean test(String mac, byte[] sendMsg) {
        int len = sendMsg.length;
        // Sized to the message so the length-bounded read below asks for exactly len bytes.
        byte[] readMsg = new byte[len];
        long beginTime = System.currentTimeMillis();
        // Both timestamps bracket only the connect call, so the logged time excludes send and
        // read.
        BluetoothSocket socket = connectBluetooth(mac);
        long currentTime = System.currentTimeMillis();
        // A null socket means the connect failed, and nothing is sent.
        if (socket != null) {
            Log.i(TAG, "connect Time = " + (currentTime - beginTime));
            boolean isTrue = send(socket, sendMsg);
            if (isTrue) {
                int length = read(socket, readMsg, len, 10 * 1000);
                // The comparison runs only when all len bytes arrived; a short read skips it.
                if (length == len) {
                    isTrue = FileCfg.cmpBuf(sendMsg, readMsg);
                    if (isTrue) {
                        Log.i(TAG, "cmpBuf success");
                    }
                }
                // The socket is closed on both branches after a successful connect.
                closeBluetoothSocket(socket);
                return true;
            } else {
                closeBluetoothSocket(socket);
                return false;
            }
        } else {
            return false;
        }
    }
}
