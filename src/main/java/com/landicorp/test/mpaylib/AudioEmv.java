/*
 * Runs request/response exchanges with a card device through the com.landicorp.emv.comm API, using
 * AudioEmvUtils for the transport. It turns the device's asynchronous callbacks into blocking
 * calls. send() clears the shared state, starts an exchange, then polls sendDeque until a send
 * outcome arrives. receive() polls receiveDeque for data or an error. The callback methods fill
 * the two deques, and the isSendCmd flag decides which deque gets timeouts and errors. The static
 * com_mode picks whether callbacks are bound once at open or passed with each exchange.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;
import android.util.Log;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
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

public class AudioEmv extends MpayLib implements CommunicationCallBack {
    private static final String TAG = "landi_tag_mpaylib_MpayAudio";
    /**
     * Single shared instance; getInstance creates it once and keeps the first Context for the life
     * of the process.
     */
    private static AudioEmv mpayAudio = null;
    Context context;
    /**
     * Last bytes delivered by onProgress or onReceive, or the entry taken by receive(); send()
     * resets it to null under the receiveDeque lock.
     */
    private byte[] receive = null;
    /**
     * Code and message of the last onError, read through getOnErrorResp(); set to null at the
     * start of each send().
     */
    private OnErrorResp onErrorResp = null;
    AudioEmvUtils mpayAudioUtils;
    long sendOkTime;
    /**
     * Static, so a later getInstance or setAudioEmvComMode changes the mode of the existing
     * instance, and the next call reads the new value.
     */
    static int com_mode;

    private AudioEmv(Context context, int com_mode) {
        this.context = context;
        Log.i(TAG, "AudioEmv 构造函数");
        mpayAudioUtils = new AudioEmvUtils(context);
        AudioEmv.com_mode = com_mode;

    }

    /**
     * If the instance already exists, the context argument is ignored and only com_mode is
     * updated.
     */
    public static AudioEmv getInstance(Context context, int com_mode) {
        if (mpayAudio == null) {
            mpayAudio = new AudioEmv(context, com_mode);
        } else {
            setAudioEmvComMode(com_mode);
        }
        return mpayAudio;
    }
    public static void setAudioEmvComMode(int mode){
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
    public int openDevice(String identifiers) {
        // mode 1: the device reports back through this instance's callbacks
        if(com_mode == COM_MODE_FULL_DUPLEX) {
            // Goes through the static instance, which is this object when it was obtained from
            // getInstance; this registers the instance as the callback for the whole connection.
            return mpayAudio.openDeviceWithLocalCallBack(identifiers);
        } else {
            return mpayAudioUtils.openDevice(identifiers);
        }
    }

    @Override
    public int openDevice(String identifiers, Object commParameter) {
        // The cast throws ClassCastException if the argument is not an emv-package CommParameter.
        return openDevice(identifiers, (CommParameter) commParameter);
    }

    @Override
    public int openDeviceWithSetPin(String mac, String pinCode) {
        // The instance is passed as the callback only in full-duplex mode; otherwise null is
        // passed and callbacks arrive per exchange.
        return mpayAudioUtils.openDeviceWithSetPin(mac, pinCode, com_mode == COM_MODE_FULL_DUPLEX ? this : null);
    }

    public int openDevice(String identifiers, CommParameter commParameter) {
        if(com_mode == COM_MODE_FULL_DUPLEX) {
            // Full-duplex opening also forces MODE_DUPLEX, whatever mode the caller might want.
            return mpayAudio.openDeviceWithLocalCallBack(identifiers, commParameter, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
        } else {
            return mpayAudioUtils.openDevice(identifiers, commParameter);
        }
    }

    private int openDeviceWithLocalCallBack(String identifiers, CommParameter commParameter, CommunicationManagerBase.CommunicationMode mode) {
        return mpayAudioUtils.openDevice(identifiers, commParameter, this, mode);
    }

    private int openDeviceWithLocalCallBack(String identifiers) {
        return mpayAudioUtils.openDevice(identifiers, this);
    }

    @Override
    public int cancelExchange() {
        return  mpayAudioUtils.cancelExchange();
    }


    @Override
    public void closeResource() {
        mpayAudioUtils.closeResource();
    }
    /**
     * Same effect as closeResource(); it is public for callers that hold the concrete type.
     */
    public void closeAudioResource() {
        mpayAudioUtils.closeResource();
    }

    @Override
    public void closeDevice() {
        mpayAudioUtils.closeDevice();
    }

    @Override
    public int send(List<Byte> cmd, long timeout) {
        return send(cmd, timeout, com_mode);
    }


    private boolean calibrateCommParameter(String identifiers, CalibrateParamCallback callback) {
        return mpayAudioUtils.calibrateCommParameter(identifiers, callback);
    }

    @Override
    public void stopCalibrate() {
        mpayAudioUtils.stopCalibrate();
    }

    @Override
    public boolean setBluetoothEnable(boolean isEnable, boolean isBlock) {
        // The Bluetooth pairing and search operations below do nothing here and always report
        // false.
        return false;
    }

    @Override
    public boolean isBond(String mac) {
        return false;
    }

    @Override
    public boolean bondDevice(String mac, boolean isBlock) {
        return false;
    }

    @Override
    public boolean disBondDevice(String mac, boolean isBlock) {
        return false;
    }

    @Override
    public boolean isBluetoothEnable() {
        return false;
    }

    @Override
    public boolean searchDevice(Context context, long timeout, String mac) {
        return false;
    }

    @Override
    public int exchangeData(List<Byte> data, long timeout) {
        return mpayAudioUtils.exchangeData(data, timeout);
    }

    @Override
    public int openDevice(String identifier, Object param, Object cb, Object mode) {
        // Raw pass-through with casts; a wrong argument type fails with ClassCastException before
        // the transport is reached.
        return mpayAudioUtils.openDevice(identifier, (CommParameter) param, (CommunicationCallBack) cb, (CommunicationManagerBase.CommunicationMode) mode);
    }

    @Override
    public int getNeedPair() {
        return 0;
    }

    @Override
    public int getSleepTime() {
        return 0;
    }

    /**
     * sendDeque collects send-phase outcomes and receiveDeque collects data and receive-phase
     * outcomes; each is locked on itself, so the callbacks and the waiting caller can use them
     * together.
     */
    private final ArrayDeque<MposCallBack> sendDeque = new ArrayDeque<>();
    private final ArrayDeque<MposCallBack> receiveDeque = new ArrayDeque<>();

    /**
     * In full-duplex mode the callback was bound at open, so the exchange is started without one;
     * in the other mode this instance is handed over for this exchange only.
     */
    private int exchangeData(List<Byte> cmd, long timeout, int com_mode) {
        int iRet = 0;
        if(com_mode == COM_MODE_FULL_DUPLEX) {
            iRet = mpayAudioUtils.exchangeData(cmd, timeout);
        } else {
            iRet = mpayAudioUtils.exchangeData(cmd, timeout, this);
        }
        return iRet;
    }

    /**
     * Polls rather than waits, and returns the oldest entry or null; the do-while makes at least
     * one poll even when timeout is zero or negative.
     */
    private MposCallBack waitSendMposCallBack(long timeout) {

        long blockBegin = System.currentTimeMillis();
        MposCallBack mposCallBack;
        do {
            synchronized (sendDeque) {
                mposCallBack = sendDeque.poll();
                if (mposCallBack != null) {
                    return mposCallBack;
                }
            }
            // The lock is released before sleeping, so callbacks can add entries between polls.
            Sleeper.sleep(5);
        } while (System.currentTimeMillis() - blockBegin < (timeout + 3000));
        return null;

    }

    private MposCallBack waitReceiveMposCallBack(long timeout) {

        long blockBegin = System.currentTimeMillis();
        MposCallBack mposCallBack;
        do {
            synchronized (receiveDeque) {
                mposCallBack = receiveDeque.poll();
                if (mposCallBack != null) {
                    return mposCallBack;
                }
            }
            Sleeper.sleep(5);
        } while (System.currentTimeMillis() - blockBegin < (timeout + 3000));
        return null;

    }

    // 5 when no callback arrived in time, 0 when the expected one arrived, otherwise its number
    private int getRetFromMposCallBack(MposCallBack callBack, int expect) {
        int iRet;
        if (callBack == null) {
            iRet = MPAY_RETURN.BLOCK_TIMEOUT;
        } else if (callBack.callBackNo == expect) {
            iRet = MPAY_RETURN.RET_SUCCESS;
        } else {
            iRet = callBack.callBackNo;
        }
        return iRet;
    }

    /**
     * Returns the exchange's error code if starting it fails; otherwise it returns 0 on
     * ON_SEND_OK, the callback number on a timeout or error entry, or BLOCK_TIMEOUT when nothing
     * came.
     */
    public int send(List<Byte> cmd, long timeout, int com_mode) {
        Log.i(TAG, "send...");
        // While this is true, onTimeout and onError post to sendDeque, so send() sees them instead
        // of a later receive().
        isSendCmd = true;
        long beginTime = System.currentTimeMillis();
        sendOkTime = beginTime;
        // Old entries from an earlier exchange are dropped first, so they cannot be read as the
        // outcome of this command.
        synchronized (sendDeque) {
            sendDeque.clear();
        }
        synchronized (receiveDeque) {
            receiveDeque.clear();
            receive = null;
        }
        onErrorResp = null;
        int iRet = exchangeData(cmd, timeout, com_mode);
        // Waits only when the exchange started; a nonzero start result is returned as is.
        if (iRet == 0) {
            long blockBegin = System.currentTimeMillis();
            MposCallBack callBack = waitSendMposCallBack(timeout);
            iRet = getRetFromMposCallBack(callBack, MPAY_CALL_BACK_STATE.ON_SEND_OK);
            long currentTime = System.currentTimeMillis();
            Log.i(TAG, "send ret:" + iRet + ";send cost time:" + (currentTime - beginTime) + " ;block time:" + (currentTime - blockBegin));
        }
        // Reset so that timeouts and errors after the send phase go to receiveDeque for receive().
        isSendCmd = false;
        return iRet;
    }

    @Override
    public int send(byte[] cmd, long timeout) {

        return send(ResponseUtils.setCmdList(cmd), timeout, com_mode);
    }
    /**
     * Takes one entry per call; a progress entry yields ON_PROGRESS as the return value, so each
     * chunk and the final reply come back through separate calls.
     */
    @Override
    public int receive(long timeout) {
        Log.i(TAG, "receive...");
        MposCallBack mposCallBack = waitReceiveMposCallBack(timeout);
        // getReceive() gives the bytes of the entry taken here, not those of a later one.
        if (mposCallBack != null && mposCallBack.data != null) {
            receive = mposCallBack.data;
        }
        int iRet = getRetFromMposCallBack(mposCallBack, MPAY_CALL_BACK_STATE.ON_RECEIVE);
        Log.i(TAG, "receive ret:" + iRet);
        return iRet;
    }

    @Override
    public int getRfCommMethodNum() {
        // Read from the static Bluetooth manager; it does not depend on this instance's state.
        return BluetoothManager.getRfCommMethodNum();
    }

    @Override
    public boolean calibrateCommParameter(String identifiers, Object callback) {
        return calibrateCommParameter(identifiers, (CalibrateParamCallback) callback);
    }

    /**
     * Written by send() and read by the callbacks; it selects the deque that gets timeout and
     * error entries.
     */
    boolean isSendCmd = false;

    /**
     * Carries no data; it only completes the wait in send().
     */
    public void onSendOK() {
        Log.i(TAG, "onSendOK");
        synchronized (sendDeque) {
            sendDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_SEND_OK, null));
        }
    }

    public void onProgress(byte[] bytes) {
        Log.i(TAG, "onProgress:" + TypeTrans.byte2HexString(bytes));
        synchronized (receiveDeque) {
            // receive() sets receive again to the bytes of the entry it takes.
            receive = bytes;
            receiveDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_PROGRESS, bytes));
        }

    }

    /**
     * Data replies always go to receiveDeque, even during the send phase, so they stay queued for
     * the next receive().
     */
    public void onReceive(byte[] bytes) {
        Log.i(TAG, "exchange~onReceive cost time:" + (System.currentTimeMillis() - sendOkTime));
        Log.i(TAG, "onReceive length:" + bytes.length + " ;data:" + TypeTrans.byte2HexString(bytes));
        synchronized (receiveDeque) {
            receive = bytes;
            receiveDeque.add(new MposCallBack(MPAY_CALL_BACK_STATE.ON_RECEIVE, bytes));
        }
    }

    public void onTimeout() {
        Log.i(TAG, "onTimeout");
        Log.i(TAG, "exchange~onTimeout cost time:" + (System.currentTimeMillis() - sendOkTime));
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

    /**
     * onErrorResp is set under the same lock as the queued entry, so a caller that takes ON_ERROR
     * can read the matching details.
     */
    public void onError(int errorCode, String errorMessage) {
        Log.i(TAG, "onError.i = " + errorCode + " ; s = " + errorMessage);
        Log.i(TAG, "exchange~onError cost time:" + (System.currentTimeMillis() - sendOkTime));

        if (isSendCmd) {
            synchronized (sendDeque) {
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
