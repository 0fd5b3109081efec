package com.landicorp.test.mpaylib;

import android.content.Context;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.test.mpayresponse.OnErrorResp;
import com.landicorp.test.responseutils.MposCallBack;
import com.landicorp.test.responseutils.ResponseUtils;
import com.landicorp.typetrans.TypeTrans;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Singleton that adapts the EMV BluetoothManager to MpayLib, as BluetoothNative does for the
 * native one; Bluetooth switching, bonding and search go through BluetoothNativeUtils. As the
 * CommunicationCallBack it turns each callback into an MposCallBack on sendDeque or receiveDeque,
 * and send/receive poll those queues to turn the asynchronous transfer into blocking calls.
 */
public class BluetoothEmv extends MpayLib implements CommunicationCallBack {
    private final static String TAG = "landi_tag_mpaylib_BluetoothEmv";
    private static BluetoothEmv bluetoothEmv = null;
    BluetoothManager bluetoothManager;
    BluetoothNativeUtils bluetoothUtils;
    Context context;
    private byte[] receive = null;
    private OnErrorResp onErrorResp = null;
    long sendOkTime;
    private final ArrayDeque<MposCallBack> sendDeque = new ArrayDeque<>();
    private final ArrayDeque<MposCallBack> receiveDeque = new ArrayDeque<>();
    /** Static, so every caller shares one mode. */
    private static int com_mode;
    /** Set only for the duration of send(); it decides which queue timeout and error callbacks go to. */
    boolean isSendCmd = false;

    private BluetoothEmv(Context context, int com_mode) {
        this.context = context;
        Log.i(TAG, "BluetoothEmv 构造函数");
        bluetoothManager = BluetoothManager.getInstance(context);
        bluetoothUtils = new BluetoothNativeUtils(context);
        BluetoothEmv.com_mode = com_mode;
    }

    /** The first call fixes the context; later calls only update the static com_mode. */
    public static BluetoothEmv getInstance(Context context, int com_mode) {
        if (bluetoothEmv == null)
            bluetoothEmv = new BluetoothEmv(context, com_mode);
        else
            setBluetoothEmvComMode(com_mode);
        return bluetoothEmv;
    }

    public static void setBluetoothEmvComMode(int mode) {
        com_mode = mode;
    }

    @Override
    public OnErrorResp getOnErrorResp() {
        return onErrorResp;
    }

    @Override
    public byte[] getReceive() {
        return receive;
    }

    @Override
    public boolean setBluetoothEnable(boolean isEnable, boolean isBlock) {
        return bluetoothUtils.setBluetoothEnable(isEnable, isBlock);
    }

    @Override
    public boolean isBond(String mac) {
        return bluetoothUtils.isBond(mac);
    }

    @Override
    public boolean bondDevice(String mac, boolean isBlock) {
        return bluetoothUtils.bondDevice(mac, isBlock);
    }

    @Override
    public boolean disBondDevice(String mac, boolean isBlock) {
        return bluetoothUtils.disBondDevice(mac, isBlock);
    }

    @Override
    public boolean isBluetoothEnable() {
        return bluetoothUtils.isBluetoothEnable();
    }

    @Override
    public boolean searchDevice(Context context, long timeout, String mac) {
        return bluetoothUtils.searchBluetooth(context, timeout, mac);
    }

    @Override
    public int getNeedPair() {
        return BluetoothManager.getNeedPair();
    }

    @Override
    public int getSleepTime() {
        return BluetoothManager.getSleepTime();
    }

    @Override
    public int getRfCommMethodNum() {
        return BluetoothManager.getRfCommMethodNum();
    }

    /** Mode 1 registers this object as the callback when opening. Any other mode opens without one. */
    @Override
    public int openDevice(String identifiers) {
        Log.i(TAG, "openDevice(" + identifiers + ")");
        if (com_mode == 1)
            return bluetoothManager.openDevice(identifiers, this);
        return bluetoothManager.openDevice(identifiers);
    }

    @Override
    public int openDevice(String identifiers, Object commParameter) {
        return openDevice(identifiers);
    }

    @Override
    public int openDevice(String identifier, Object param, Object cb, Object mode) {
        return bluetoothManager.openDevice(identifier, (CommunicationCallBack) cb);
    }

    @Override
    public int openDeviceWithSetPin(String identifiers, String pin) {
        Log.i(TAG, "openDeviceWithSetPin(" + identifiers + ")");
        return bluetoothManager.openDeviceWithSetpin(identifiers, pin, com_mode == 1 ? this : null);
    }

    @Override
    public int cancelExchange() {
        return bluetoothManager.cancelExchange();
    }

    @Override
    public void closeResource() {
        bluetoothManager.closeResource();
    }

    @Override
    public void closeDevice() {
        bluetoothManager.closeDevice();
    }

    @Override
    public boolean calibrateCommParameter(String identifiers, Object callback) {
        return false;
    }

    @Override
    public void stopCalibrate() {

    }

    @Override
    public int exchangeData(List<Byte> data, long timeout) {
        return bluetoothManager.exchangeData(data, timeout);
    }

    /** Mode 1 sends without a callback (openDevice handed over this one), otherwise with this one. */
    private int exchangeData(List<Byte> cmd, long timeout, int com_mode) {
        if (com_mode == 1)
            return bluetoothManager.exchangeData(cmd, timeout);
        return bluetoothManager.exchangeData(cmd, timeout, this);
    }

    // 轮询回调队列，最多等待 timeout + 3 秒
    private MposCallBack waitMposCallBack(ArrayDeque<MposCallBack> deque, long timeout) {
        MposCallBack callBack;
        long blockBegin = System.currentTimeMillis();
        while (true) {
            synchronized (deque) {
                callBack = deque.poll();
            }
            if (callBack != null) {
                return callBack;
            }
            Sleeper.sleep(5);
            if (System.currentTimeMillis() - blockBegin >= timeout + 3 * 1000) {
                return null;
            }
        }
    }

    /** No callback gives 5, the expected number gives 0, anything else passes its number through. */
    private int getRetFromMposCallBack(MposCallBack callBack, int exceptCallBackNo) {
        if (callBack == null)
            return 5; // 无响应
        if (callBack.callBackNo == exceptCallBackNo)
            return 0;
        return callBack.callBackNo;
    }

    @Override
    public int send(List<Byte> cmd, long timeout) {
        Log.i(TAG, "send...");
        isSendCmd = true;
        sendOkTime = System.currentTimeMillis();
        sendDeque.clear();
        receiveDeque.clear();
        receive = null;
        onErrorResp = null;
        int ret = exchangeData(cmd, timeout, com_mode);
        if (ret == 0) {
            // -15: 发送成功回调
            ret = getRetFromMposCallBack(waitMposCallBack(sendDeque, timeout), -15);
        }
        Log.i(TAG, "send ret:" + ret + ";send cost time:" + (System.currentTimeMillis() - sendOkTime));
        isSendCmd = false;
        return ret;
    }

    @Override
    public int send(byte[] cmd, long timeout) {
        return send(ResponseUtils.setCmdList(cmd), timeout);
    }

    @Override
    public int receive(long timeOut) {
        Log.i(TAG, "receive...");
        // -16: 接收成功回调
        int ret = getRetFromMposCallBack(waitMposCallBack(receiveDeque, timeOut), -16);
        Log.i(TAG, "receive ret:" + ret);
        return ret;
    }

    @Override
    public void onSendOK() {
        Log.i(TAG, "onSendOK");
        synchronized (sendDeque) {
            sendDeque.add(new MposCallBack(-15, null));
        }
    }

    @Override
    public void onProgress(byte[] bytes) {
        Log.i(TAG, "onProgress:" + TypeTrans.byte2HexString(bytes));
        synchronized (receiveDeque) {
            receive = bytes;
            receiveDeque.add(new MposCallBack(4, bytes));
        }
    }

    @Override
    public void onReceive(byte[] bytes) {
        Log.i(TAG, "onReceive length:" + bytes.length + " ;data:" + TypeTrans.byte2HexString(bytes));
        synchronized (receiveDeque) {
            receive = bytes;
            receiveDeque.add(new MposCallBack(-16, bytes));
        }
    }

    @Override
    public void onTimeout() {
        Log.i(TAG, "onTimeout");
        ArrayDeque<MposCallBack> deque = isSendCmd ? sendDeque : receiveDeque;
        synchronized (deque) {
            deque.add(new MposCallBack(2, null));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.i(TAG, "onError.i = " + errorCode + " ; s = " + errorMessage);
        ArrayDeque<MposCallBack> deque = isSendCmd ? sendDeque : receiveDeque;
        synchronized (deque) {
            onErrorResp = new OnErrorResp(errorCode, errorMessage);
            deque.add(new MposCallBack(3, null));
        }
    }
}
