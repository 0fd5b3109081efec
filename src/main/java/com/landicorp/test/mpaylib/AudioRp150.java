package com.landicorp.test.mpaylib;

import android.content.Context;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.poslog.Log;
import com.landicorp.rp150x.comm.api.AudioJackManager;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.test.mpayresponse.OnErrorResp;
import com.landicorp.test.responseutils.MposCallBack;
import com.landicorp.test.responseutils.ResponseUtils;
import com.landicorp.typetrans.TypeTrans;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Audio link to the RP150 reader with one shared instance, as AudioEmv is for the EMV reader. As
 * the CommunicationCallBack it turns each callback into an MposCallBack on sendDeque or
 * receiveDeque, and send/receive poll those queues to turn the asynchronous transfer into
 * blocking calls.
 */
public class AudioRp150 extends MpayLib implements CommunicationCallBack {
    private final static String TAG = "landi_tag_mpaylib_AudioRp150";
    private static AudioRp150 audioRp150 = null;
    AudioJackManager audioJackManager;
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

    private AudioRp150(Context context, int com_mode) {
        this.context = context;
        Log.i(TAG, "AudioRp150 构造函数");
        audioJackManager = AudioJackManager.getInstance(context);
        AudioRp150.com_mode = com_mode;
    }

    /** The first call fixes the context; later calls only update the static com_mode. */
    public static AudioRp150 getInstance(Context context, int com_mode) {
        if (audioRp150 == null)
            audioRp150 = new AudioRp150(context, com_mode);
        else
            setAudioRP150ComMode(com_mode);
        return audioRp150;
    }

    public static void setAudioRP150ComMode(int mode) {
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
    public int getNeedPair() {
        return 0;
    }

    @Override
    public int getSleepTime() {
        return 0;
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
            return audioJackManager.openDevice(identifiers, this);
        return audioJackManager.openDevice(identifiers);
    }

    /** Throws ClassCastException unless the argument is a com.landicorp.emv.comm.api.CommParameter. */
    @Override
    public int openDevice(String identifiers, Object commParameter) {
        if (com_mode == 1)
            return audioJackManager.openDevice(identifiers, (CommParameter) commParameter, this, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
        return audioJackManager.openDevice(identifiers, (CommParameter) commParameter);
    }

    @Override
    public int openDevice(String identifier, Object param, Object cb, Object mode) {
        return audioJackManager.openDevice(identifier, (CommParameter) param, (CommunicationCallBack) cb, (CommunicationManagerBase.CommunicationMode) mode);
    }

    @Override
    public int openDeviceWithSetPin(String identifiers, String pin) {
        return audioJackManager.openDeviceWithSetpin(identifiers, pin, com_mode == 1 ? this : null);
    }

    @Override
    public int cancelExchange() {
        return audioJackManager.cancelExchange();
    }

    @Override
    public void closeResource() {
        audioJackManager.closeResource();
    }

    @Override
    public void closeDevice() {
        audioJackManager.closeDevice();
    }

    /** Throws ClassCastException unless the argument is a com.landicorp.emv.comm.api.CalibrateParamCallback. */
    @Override
    public boolean calibrateCommParameter(String identifiers, Object callback) {
        return audioJackManager.calibrateCommParameter(identifiers, (CalibrateParamCallback) callback);
    }

    @Override
    public void stopCalibrate() {
        audioJackManager.stopCalibrate();
    }

    @Override
    public int exchangeData(List<Byte> data, long timeout) {
        return audioJackManager.exchangeData(data, timeout);
    }

    /** Mode 1 sends without a callback (openDevice handed over this one), otherwise with this one. */
    private int exchangeData(List<Byte> cmd, long timeout, int com_mode) {
        if (com_mode == 1)
            return audioJackManager.exchangeData(cmd, timeout);
        return audioJackManager.exchangeData(cmd, timeout, this);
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
