/*
 * Turns the EMV SDK's callback-driven exchange into blocking send and receive calls. send clears
 * both queues, starts the exchange, then polls sendDeque until a callback arrives or the deadline
 * passes. SDK callbacks fill the queues from another thread: onSendOK always goes to sendDeque,
 * progress and reply data always go to receiveDeque, and timeout and error go by isSendCmd.
 * receive polls receiveDeque the same way, taking exactly one queued callback per call, so it is
 * meant to follow send. The subclass's com_mode decides whether this callback is registered once
 * at open or passed with every exchange.
 */
package com.landicorp.test.mpaylib;

import android.util.Log;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.test.mpayresponse.OnErrorResp;
import com.landicorp.test.responseutils.MPAY_CALL_BACK_STATE;
import com.landicorp.test.responseutils.MPAY_RETURN;
import com.landicorp.test.responseutils.MposCallBack;
import com.landicorp.test.responseutils.ResponseUtils;
import com.landicorp.typetrans.TypeTrans;

import java.util.ArrayDeque;
import java.util.List;

/**
 * What BluetoothEmv and AudioRp150 share: an MpayLib over one manager of the EMV SDK. As the
 * CommunicationCallBack it turns each callback into an MposCallBack on sendDeque or receiveDeque,
 * and send/receive poll those queues to turn the asynchronous transfer into blocking calls. The
 * subclass hands over its log tag and manager, and gives its static com_mode through comMode().
 */
abstract class EmvMpayLib<M extends CommunicationManagerBase> extends MpayLib implements CommunicationCallBack {
    private final String tag;
    /**
     * Package-visible so subclasses can call manager methods that take their own SDK types.
     */
    final M manager;
    /**
     * Latest data bytes. onProgress and onReceive set them on the SDK thread, send clears them,
     * and receive() overwrites them with the entry it took.
     */
    private byte[] receive = null;
    /**
     * Holds the most recent onError since the last send, or null; send resets it.
     */
    private OnErrorResp onErrorResp = null;
    /**
     * Taken at the start of send; used only for the cost logged at its end.
     */
    long sendOkTime;
    /**
     * Each queue serves as its own lock: callbacks add under it and waitMposCallBack polls under
     * it, since ArrayDeque is not thread-safe.
     */
    private final ArrayDeque<MposCallBack> sendDeque = new ArrayDeque<>();
    private final ArrayDeque<MposCallBack> receiveDeque = new ArrayDeque<>();
    /** Set only for the duration of send(); it decides which queue timeout and error callbacks go to. */
    boolean isSendCmd = false;

    EmvMpayLib(String tag, M manager) {
        this.tag = tag;
        this.manager = manager;
    }

    /** The subclass's static com_mode, shared by every caller. */
    abstract int comMode();

    @Override
    public OnErrorResp getOnErrorResp() {
        return onErrorResp;
    }

    @Override
    public byte[] getReceive() {
        return receive;
    }

    @Override
    public int getRfCommMethodNum() {
        // A static call on the EMV BluetoothManager, so AudioRp150 answers the same value as
        // BluetoothEmv.
        return BluetoothManager.getRfCommMethodNum();
    }

    /** Mode 1 registers this object as the callback when opening. Any other mode opens without one. */
    @Override
    public int openDevice(String identifiers) {
        Log.i(tag, "openDevice(" + identifiers + ")");
        if (comMode() == COM_MODE_FULL_DUPLEX)
            return manager.openDevice(identifiers, this);
        return manager.openDevice(identifiers);
    }

    @Override
    public int openDeviceWithSetPin(String identifiers, String pin) {
        Log.i(tag, "openDeviceWithSetPin(" + identifiers + ")");
        return manager.openDeviceWithSetpin(identifiers, pin, comMode() == COM_MODE_FULL_DUPLEX ? this : null);
    }

    @Override
    public int cancelExchange() {
        return manager.cancelExchange();
    }

    @Override
    public void closeResource() {
        manager.closeResource();
    }

    @Override
    public void closeDevice() {
        manager.closeDevice();
    }

    @Override
    public int exchangeData(List<Byte> data, long timeout) {
        // Passes no callback of its own, whatever the mode, unlike the private overload that send
        // uses.
        return manager.exchangeData(data, timeout);
    }

    /** Mode 1 sends without a callback (openDevice handed over this one), otherwise with this one. */
    private int exchangeData(List<Byte> cmd, long timeout, int com_mode) {
        if (com_mode == COM_MODE_FULL_DUPLEX)
            return manager.exchangeData(cmd, timeout);
        return manager.exchangeData(cmd, timeout, this);
    }

    // 轮询回调队列，最多等待 timeout + 3 秒
    private MposCallBack waitMposCallBack(ArrayDeque<MposCallBack> deque, long timeout) {
        MposCallBack callBack;
        long blockBegin = System.currentTimeMillis();
        while (true) {
            synchronized (deque) {
                // The lock is held only for the poll, so the SDK thread can add entries while this
                // thread sleeps.
                callBack = deque.poll();
            }
            if (callBack != null) {
                return callBack;
            }
            // Polls every 5 ms instead of waiting on a signal. The deadline exceeds the caller's
            // timeout by 3000 ms, so a callback arriving shortly after that timeout is still
            // taken.
            Sleeper.sleep(5);
            // Example: timeout 2000 gives up once 5000 ms have passed and returns null; timeout 0
            // gives up after 3000 ms.
            if (System.currentTimeMillis() - blockBegin >= timeout + 3 * 1000) {
                return null;
            }
        }
    }

    /** No callback gives 5, the expected number gives 0, anything else passes its number through. */
    private int getRetFromMposCallBack(MposCallBack callBack, int expectedCallBackNo) {
        if (callBack == null)
            return MPAY_RETURN.BLOCK_TIMEOUT; // 无响应
        if (callBack.callBackNo == expectedCallBackNo)
            return MPAY_RETURN.RET_SUCCESS;
        // Any other callback, such as ON_TIMEOUT, ON_ERROR or ON_PROGRESS, returns its own state
        // number, so callers compare the result against those MPAY_CALL_BACK_STATE values.
        return callBack.callBackNo;
    }

    @Override
    public int send(List<Byte> cmd, long timeout) {
        Log.i(tag, "send...");
        // Set before the exchange starts so an onTimeout or onError fired during it lands on
        // sendDeque. Cleared at the end so later ones reach receiveDeque.
        isSendCmd = true;
        sendOkTime = System.currentTimeMillis();
        // Clearing both queues discards callbacks left over from an earlier exchange. Otherwise
        // they would be taken as this send's result or as the next receive's reply.
        synchronized (sendDeque) {
            sendDeque.clear();
        }
        synchronized (receiveDeque) {
            receiveDeque.clear();
            receive = null;
        }
        onErrorResp = null;
        int ret = exchangeData(cmd, timeout, comMode());
        // A non-zero start result is returned as is, and no callback is awaited.
        if (ret == 0) {
            // -15: 发送成功回调
            ret = getRetFromMposCallBack(waitMposCallBack(sendDeque, timeout), MPAY_CALL_BACK_STATE.ON_SEND_OK);
        }
        Log.i(tag, "send ret:" + ret + ";send cost time:" + (System.currentTimeMillis() - sendOkTime));
        isSendCmd = false;
        return ret;
    }

    @Override
    public int send(byte[] cmd, long timeout) {
        // Converts the array with ResponseUtils.setCmdList and takes the same path, including the
        // queue clearing.
        return send(ResponseUtils.setCmdList(cmd), timeout);
    }

    @Override
    public int receive(long timeOut) {
        Log.i(tag, "receive...");
        // Does not clear receiveDeque, so a reply that arrived between send and this call is
        // returned first. Each call removes only one entry.
        MposCallBack mposCallBack = waitMposCallBack(receiveDeque, timeOut);
        // getReceive() gives the bytes of the entry taken here, not those of a later one.
        if (mposCallBack != null && mposCallBack.data != null) {
            receive = mposCallBack.data;
        }
        // -16: 接收成功回调
        int ret = getRetFromMposCallBack(mposCallBack, MPAY_CALL_BACK_STATE.ON_RECEIVE);
        Log.i(tag, "receive ret:" + ret);
        return ret;
    }

    @Override
    public void onSendOK() {
        Log.i(tag, "onSendOK");
        synchronized (sendDeque) {
            sendDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_SEND_OK, null));
        }
    }

    @Override
    public void onProgress(byte[] bytes) {
        Log.i(tag, "onProgress:" + TypeTrans.byte2HexString(bytes));
        synchronized (receiveDeque) {
            receive = bytes;
            // Progress entries are taken by receive just like replies, so a receive can return the
            // ON_PROGRESS number with partial bytes available through getReceive().
            receiveDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_PROGRESS, bytes));
        }
    }

    @Override
    public void onReceive(byte[] bytes) {
        // bytes.length is read for the log first, so a null array throws here before anything is
        // queued.
        Log.i(tag, "onReceive length:" + bytes.length + " ;data:" + TypeTrans.byte2HexString(bytes));
        synchronized (receiveDeque) {
            receive = bytes;
            receiveDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_RECEIVE, bytes));
        }
    }

    @Override
    public void onTimeout() {
        Log.i(tag, "onTimeout");
        // Routing depends on isSendCmd at the moment of the callback. A timeout fired after send
        // returned goes to receiveDeque and ends the next receive with ON_TIMEOUT.
        ArrayDeque<MposCallBack> deque = isSendCmd ? sendDeque : receiveDeque;
        synchronized (deque) {
            deque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_TIMEOUT, null));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.i(tag, "onError.i = " + errorCode + " ; s = " + errorMessage);
        ArrayDeque<MposCallBack> deque = isSendCmd ? sendDeque : receiveDeque;
        synchronized (deque) {
            // Stored under the same lock before the entry is queued, so a caller that gets the
            // ON_ERROR result can read the code and message through getOnErrorResp().
            onErrorResp = new OnErrorResp(errorCode, errorMessage);
            deque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_ERROR, null));
        }
    }
}
