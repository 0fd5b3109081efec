/*
 * Acts as one shared Bluetooth link object. It forwards pairing, search, open and close calls to
 * BluetoothNativeUtils, and it turns the library's asynchronous CommunicationCallBack events into
 * blocking send and receive calls. Each event is wrapped in an MposCallBack and added to one of
 * two locked queues: send-ok goes to the send queue, progress and reply data go to the receive
 * queue, and timeout or error go to whichever queue the isSendCmd flag selects. send clears both
 * queues, starts the exchange and polls the send queue; receive then polls the receive queue, so
 * each exchange needs send before receive.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothManager;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.test.mpayresponse.OnErrorResp;
import com.landicorp.test.responseutils.MPAY_CALL_BACK_STATE;
import com.landicorp.test.responseutils.MPAY_RETURN;
import com.landicorp.test.responseutils.MposCallBack;
import com.landicorp.test.responseutils.ResponseUtils;
import com.landicorp.typetrans.TypeTrans;

import java.util.ArrayDeque;
import java.util.List;

public class BluetoothNative extends MpayLib implements CommunicationCallBack {
    private final static String TAG = "landi_tag_mpaylib_BluetoothNative";
    /**
     * The only instance, built by getInstance; openDevice calls through this field, which holds
     * the same object as this once it is built.
     */
    private static BluetoothNative bluetoothNative = null;
    BluetoothNativeUtils bluetoothNativeUtils;
    Context context;
    private byte[] receive = null;
    private OnErrorResp onErrorResp = null;
    /**
     * Set to the start time of each send and used only in the callback logs, to show how long each
     * event took after that send began.
     */
    long sendOkTime;
    /**
     * Send-side events: send ok, plus timeout or error while isSendCmd is true. Every access locks
     * the deque itself, because the callback methods add to it while the wait loops poll it.
     */
    private final ArrayDeque<MposCallBack> sendDeque = new ArrayDeque<>();
    /**
     * Receive-side events: progress and reply data, plus timeout or error raised outside send.
     */
    private final ArrayDeque<MposCallBack> receiveDeque = new ArrayDeque<>();

    private BluetoothNative(Context context,int com_mode) {
        this.context = context;
        Log.i(TAG, "BluetoothNative 构造函数");
        bluetoothNativeUtils = new BluetoothNativeUtils(context);
        this.com_mode = com_mode;
    }

    /**
     * The first call builds the instance with this context. Later calls keep that first context
     * and only change the shared mode, so a different context passed later has no effect.
     */
    public static BluetoothNative getInstance(Context context,int com_mode) {

        if (bluetoothNative == null)
            bluetoothNative = new BluetoothNative(context, com_mode);
        else
            setBluetoothNativeComMode(com_mode);
        return bluetoothNative;
    }

    /**
     * Static, so one mode holds for the whole process; the constructor's this.com_mode assignment
     * writes this same field.
     */
    private static int com_mode;

    public static void setBluetoothNativeComMode(int mode) {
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
        return bluetoothNativeUtils.setBluetoothEnable(isEnable, isBlock);
    }

    @Override
    public boolean isBond(String mac) {
        return bluetoothNativeUtils.isBond(mac);
    }

    @Override
    public boolean bondDevice(String mac, boolean isBlock) {
        return bluetoothNativeUtils.bondDevice(mac, isBlock);
    }

    @Override
    public boolean disBondDevice(String mac, boolean isBlock) {
        return bluetoothNativeUtils.disBondDevice(mac, isBlock);
    }

    @Override
    public boolean isBluetoothEnable() {
        return bluetoothNativeUtils.isBluetoothEnable();
    }

    public int searchDevice(CommunicationManagerBase.DeviceSearchListener listener,long timeOut, Context context)
    {
        return bluetoothNativeUtils.searchDevice(listener,timeOut,context);
    }

    public int searchDevice(CommunicationManagerBase.DeviceSearchListener listener,boolean detectAudioDevice, boolean detectBluetoothDevice,long timeOut, Context context)
    {
        return  bluetoothNativeUtils.searchDevice(listener,detectAudioDevice,detectBluetoothDevice,timeOut,context);
    }

    @Override
    public boolean searchDevice(Context context, long timeout, String mac) {
        return bluetoothNativeUtils.searchBluetooth(context, timeout, mac);
    }

    @Override
    public int exchangeData(List<Byte> data, long timeout) {
        return bluetoothNativeUtils.exchangeData(data, timeout);
    }

    @Override
    public int openDevice(String identifier, Object param, Object cb, Object mode) {
        // Only identifier and cb are forwarded, and cb must be a CommunicationCallBack or the cast
        // throws ClassCastException.
        return bluetoothNativeUtils.openDevice(identifier, (CommunicationCallBack) cb);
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
    public int openDevice(String identifiers) {
        // 模式 1 时使用本类作为回调
        if (com_mode == COM_MODE_FULL_DUPLEX)
            return bluetoothNative.openDeviceWithLocalCallBack(identifiers);
        // In the other modes the device opens without a callback, and exchangeData passes this
        // object for each exchange instead, so the events reach the queues in both modes.
        return bluetoothNativeUtils.openDevice(identifiers);
    }

    @Override
    public int openDevice(String identifiers, Object commParameter) {
        return openDevice(identifiers);
    }

    @Override
    public int openDeviceWithSetPin(String identifiers, String pin) {
        if (com_mode == COM_MODE_FULL_DUPLEX)
            return bluetoothNative.openDeviceWithSetPinWithLocalCallBack(identifiers, pin);
        // Same split as openDevice(String): without full duplex the callback is supplied later, on
        // each exchange.
        Log.i(TAG, "call back == null");
        return bluetoothNativeUtils.openDeviceWithSetPin(identifiers, pin, null);
    }

    private int openDeviceWithLocalCallBack(String identifiers) {
        return bluetoothNativeUtils.openDevice(identifiers, this);
    }

    private int openDeviceWithSetPinWithLocalCallBack(String identifiers, String pin) {
        return bluetoothNativeUtils.openDeviceWithSetPin(identifiers, pin, this);
    }

    @Override
    public int cancelExchange() {
        return bluetoothNativeUtils.cancelExchange();
    }

    @Override
    public void closeResource() {
        bluetoothNativeUtils.closeResource();
    }

    /**
     * Makes the same call as closeResource; there is no separate audio path here.
     */
    public void closeAudioResource() {
        bluetoothNativeUtils.closeResource();
    }

    @Override
    public void closeDevice() {
        bluetoothNativeUtils.closeDevice();
    }

    @Override
    public int send(List<Byte> cmd, long timeout) {
        // Reads the mode at call time, so a later getInstance or setBluetoothNativeComMode changes
        // how the next send starts its exchange.
        return send(cmd, timeout, com_mode);
    }

    /**
     * 执行数据接收发送。
     *
     * @param cmd      待发送数据
     * @param timeout  超时时间，单位ms
     * @param com_mode 为 1 时不带回调发送，否则以本类作为回调发送
     */
    private int exchangeData(List<Byte> cmd, long timeout, int com_mode) {
        int ret;
        // In full duplex this object was registered as the callback when the device opened, so the
        // exchange starts without passing it again.
        if (com_mode == COM_MODE_FULL_DUPLEX) {
            ret = bluetoothNativeUtils.exchangeData(cmd, timeout);
        } else {
            ret = bluetoothNativeUtils.exchangeData(cmd, timeout, this);
        }
        return ret;
    }

    // 轮询发送回调队列，最多等待 timeout + 3 秒
    private MposCallBack waitSendMposCallBack(long timeout) {
        MposCallBack callBack;
        // With timeout 5000 the loop gives up once 8000 ms have passed since blockBegin, checking
        // the queue about every 5 ms; an entry already queued is returned on the first pass, with
        // no sleep.
        long blockBegin = System.currentTimeMillis();
        while (true) {
            // Only the poll holds the lock, so the callback methods can still add entries while
            // this loop sleeps.
            synchronized (sendDeque) {
                callBack = sendDeque.poll();
            }
            if (callBack != null) {
                return callBack;
            }
            Sleeper.sleep(5);
            long currentTime = System.currentTimeMillis();
            if (currentTime - blockBegin >= timeout + 3 * 1000) {
                return null;
            }
        }
    }

    // 轮询接收回调队列，最多等待 timeout + 3 秒
    private MposCallBack waitReceiveMposCallBack(long timeout) {
        MposCallBack callBack;
        // Same wait as waitSendMposCallBack, but on the receive queue.
        long blockBegin = System.currentTimeMillis();
        while (true) {
            synchronized (receiveDeque) {
                callBack = receiveDeque.poll();
            }
            if (callBack != null) {
                return callBack;
            }
            Sleeper.sleep(5);
            long currentTime = System.currentTimeMillis();
            if (currentTime - blockBegin >= timeout + 3 * 1000) {
                return null;
            }
        }
    }

    /**
     * Null means nothing arrived within the wait, and a match means success. Any other entry
     * returns its own callback number: an ON_ERROR entry during send makes send return
     * MPAY_CALL_BACK_STATE.ON_ERROR, and the details are then in getOnErrorResp().
     */
    private int getRetFromMposCallBack(MposCallBack callBack, int expectedCallBackNo) {
        int ret;
        if (callBack == null)
            ret = MPAY_RETURN.BLOCK_TIMEOUT; // 无响应
        else if (callBack.callBackNo == expectedCallBackNo)
            ret = MPAY_RETURN.RET_SUCCESS;
        else
            ret = callBack.callBackNo;
        return ret;
    }

    /**
     * Blocks until the library reports the command sent, reports an error or a timeout, or until
     * timeout + 3 s pass. It does not wait for the reply, which receive collects.
     */
    public int send(List<Byte> cmd, long timeout, int com_mode) {
        Log.i(TAG, "send...");
        // Set before the exchange starts, so an onTimeout or onError raised during it lands on the
        // send queue that this method waits on.
        isSendCmd = true;
        long beginTime = System.currentTimeMillis();
        sendOkTime = beginTime;
        // Dropping entries left from an earlier exchange keeps a stale send-ok or a stale reply
        // from being taken as this exchange's result.
        synchronized (sendDeque) {
            sendDeque.clear();
        }
        synchronized (receiveDeque) {
            receiveDeque.clear();
            // Cleared under the receive lock, because onProgress and onReceive set this field
            // under that same lock.
            receive = null;
        }
        // Reset so that getOnErrorResp() reports only an error from this exchange.
        onErrorResp = null;
        int ret;
        ret = exchangeData(cmd, timeout, com_mode);

        // A nonzero code from starting the exchange is returned as is, without waiting for any
        // callback.
        if (ret == 0) {
            long blockBegin = System.currentTimeMillis();

            MposCallBack callBack = waitSendMposCallBack(timeout);
            // -15: 发送成功回调
            ret = getRetFromMposCallBack(callBack, MPAY_CALL_BACK_STATE.ON_SEND_OK);
            long currentTime = System.currentTimeMillis();
            Log.i(TAG, "send ret:" + ret + ";send cost time:" + (currentTime - beginTime) + " ;block time:" + (currentTime - blockBegin));
        }
        // From here on, timeouts and errors go to the receive queue, where receive() will find
        // them.
        isSendCmd = false;
        return ret;
    }

    @Override
    public int send(byte[] cmd, long timeout) {
        List<Byte> cmdList = ResponseUtils.setCmdList(cmd);
        return send(cmdList, timeout, com_mode);
    }

    @Override
    public int receive(long timeOut) {
        Log.i(TAG, "receive...");
        // Takes entries in arrival order, including any queued after send but before this call. An
        // ON_PROGRESS entry is taken like any other, so this returns that callback number with the
        // progress bytes in receive, and the final reply needs a further call.
        MposCallBack mposCallBack = waitReceiveMposCallBack(timeOut);
        // getReceive() gives the bytes of the entry taken here, not those of a later one.
        if (mposCallBack != null && mposCallBack.data != null) {
            receive = mposCallBack.data;
        }
        // -16: 接收成功回调
        int ret = getRetFromMposCallBack(mposCallBack, MPAY_CALL_BACK_STATE.ON_RECEIVE);
        Log.i(TAG, "receive ret:" + ret);
        return ret;
    }

    @Override
    public int getRfCommMethodNum() {
        return bluetoothNativeUtils.getRfCommMethodNum();
    }

    @Override
    public boolean calibrateCommParameter(String identifiers, Object callback) {
        return false;
    }

    @Override
    public void stopCalibrate() {

    }

    /**
     * True only while send runs; it decides which queue onTimeout and onError feed.
     */
    boolean isSendCmd = false;

    @Override
    public void onSendOK() {
        Log.i(TAG, "onSendOK");
        synchronized (sendDeque) {
            // Carries no data; send only checks the callback number.
            sendDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_SEND_OK, null));
        }
    }

    @Override
    public void onProgress(byte[] bytes) {
        Log.i(TAG, "onProgress:" + TypeTrans.byte2HexString(bytes));
        // receive() sets receive again to the bytes of the entry it takes.
        synchronized (receiveDeque) {
            receive = bytes;
            receiveDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_PROGRESS, bytes));
        }
    }

    @Override
    public void onReceive(byte[] bytes) {

        Log.i(TAG, "exchange~onReceive cost time:" + (System.currentTimeMillis() - sendOkTime));
        Log.i(TAG, "onReceive length:" + bytes.length + " ;data:" + TypeTrans.byte2HexString(bytes));
        synchronized (receiveDeque) {
            receive = bytes;
            // Each reply is queued as its own entry, so two replies before one receive() call are
            // handed out one per call.
            receiveDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_RECEIVE, bytes));
        }
    }

    @Override
    public void onTimeout() {
        Log.i(TAG, "onTimeout");
        Log.i(TAG, "exchange~onTimeout cost time:" + (System.currentTimeMillis() - sendOkTime));
        // Timeouts during send must reach the send wait, or send would only end after its own
        // timeout + 3 s.
        if (isSendCmd) {
            synchronized (sendDeque) {
                sendDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_TIMEOUT, null));
            }
        } else {
            synchronized (receiveDeque) {
                receiveDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_TIMEOUT, null));
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.i(TAG, "onError.i = " + errorCode + " ; s = " + errorMessage);
        Log.i(TAG, "exchange~onError cost time:" + (System.currentTimeMillis() - sendOkTime));

        if (isSendCmd) {
            synchronized (sendDeque) {
                // Stored before the entry is queued, so by the time send or receive returns the
                // ON_ERROR number, getOnErrorResp() already holds the code and message.
                onErrorResp = new OnErrorResp(errorCode, errorMessage);
                sendDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_ERROR, null));
            }
        } else {
            synchronized (receiveDeque) {
                onErrorResp = new OnErrorResp(errorCode, errorMessage);
                receiveDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_ERROR, null));
            }
        }
    }
}
