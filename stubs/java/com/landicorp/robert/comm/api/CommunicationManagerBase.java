/*
 * Stand-in for the maker's comm SDK base (com.landicorp.robert.comm.api.CommunicationManagerBase):
 * its nested types, the search listener and the communication mode; the device search; and, as the
 * base of the audio and Bluetooth managers (the EMV and RP150 SDK stand-ins' managers hand their
 * calls on to these), the reader at the far end of the link: each exchange answers through the
 * callback it was given, onSendOK once the command has crossed the link, then the reply (the
 * command followed by 90 00), each full frame of FRAME_LENGTH bytes but the last through
 * onProgress and the whole reply through onReceive. The link moves bytesPerSecond bytes a second;
 * what is not through within the exchange's timeout ends in onTimeout, an exchange on a closed link
 * or one cancelled ends in onError.
 */
package com.landicorp.robert.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.robert.comm.adapter.CommParameter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CommunicationManagerBase {

    /** Told of each device a search finds, then once that the search is over. */
    public interface DeviceSearchListener {

        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }

    public enum CommunicationMode {
        MODE_DUPLEX
    }

    public static final int FRAME_LENGTH = 256;
    /** exchangeData: no callback given and none left by openDevice */
    public static final int ERROR_NO_CALLBACK = -1;
    /** exchangeData: an exchange is still running; cancelExchange: none is running */
    public static final int ERROR_BUSY = -2;
    /** onError codes */
    public static final int ERROR_NOT_OPEN = -3;
    public static final int ERROR_CANCELLED = -4;

    private static final int DONE = 0;
    private static final int TIMEOUT = 1;
    private static final int CLOSED = 2;
    private static final int CANCELLED = 3;

    private final int bytesPerSecond;
    private final Object lock = new Object();
    private String identifier;
    private CommunicationCallBack openCallBack;
    private boolean exchanging;
    private boolean cancelled;

    protected CommunicationManagerBase(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public static String getLibVersion() {
        return "COMM-1.0";
    }

    /**
     * Searches on a thread of its own and returns 0 at once, or -1 when Bluetooth discovery does
     * not start. With detectAudioDevice, a reader on the headset jack (a wired headset plugged in)
     * is reported first; with detectBluetoothDevice, discovery runs through the project's
     * Bluetooth and each device it finds is reported once, until discovery ends or timeout ms
     * pass. Then discoverComplete.
     */
    @SuppressWarnings("deprecation")
    public static int searchDevices(final DeviceSearchListener listener, boolean detectAudioDevice,
            final boolean detectBluetoothDevice, final long timeout, Context context) {
        final Bluetooth bluetooth = new Bluetooth(context);
        if (detectBluetoothDevice) {
            bluetooth.registerBluetoothReceiver();
            if (!bluetooth.scanBluetoothDevices()) {
                bluetooth.unregisteredBluetoothReceiver();
                return -1;
            }
        }
        final boolean audio = detectAudioDevice
                && ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
        new Thread() {
            public void run() {
                if (audio) {
                    listener.discoverOneDevice(new DeviceInfo("Audio jack", "AUDIOJACK", DeviceInfo.DevType.AUDIOJACK));
                }
                long end = System.currentTimeMillis() + timeout;
                Set<String> reported = new HashSet<String>();
                while (detectBluetoothDevice) {
                    for (BluetoothDevice device : bluetooth.getScanBluetoothDevices()) {
                        if (reported.add(device.getAddress())) {
                            listener.discoverOneDevice(new DeviceInfo(device.getName(), device.getAddress(),
                                    DeviceInfo.DevType.BLUETOOTH));
                        }
                    }
                    if (!bluetooth.isDiscoverable() || System.currentTimeMillis() >= end) {
                        bluetooth.cancelDiscovery();
                        bluetooth.unregisteredBluetoothReceiver();
                        break;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        end = 0;
                    }
                }
                listener.discoverComplete();
            }
        }.start();
        return 0;
    }

    /**
     * 0 when the device named by identifier can be reached, otherwise the error openDevice returns.
     */
    protected abstract int connect(String identifier);

    public int openDevice(String identifier) {
        return openDevice(identifier, (CommunicationCallBack) null);
    }

    /**
     * cb, when given, answers every exchange that brings no callback of its own.
     */
    public int openDevice(String identifier, CommunicationCallBack cb) {
        int ret = connect(identifier);
        if (ret == 0) {
            synchronized (lock) {
                this.identifier = identifier;
                openCallBack = cb;
            }
        }
        return ret;
    }

    public int openDevice(String identifier, CommParameter param, CommunicationCallBack cb, CommunicationMode mode) {
        return openDevice(identifier, cb);
    }

    public int openDeviceWithSetpin(String identifier, String pin, CommunicationCallBack cb) {
        return openDevice(identifier, cb);
    }

    /** Ends the link; a running exchange reports ERROR_NOT_OPEN. */
    public void closeDevice() {
        synchronized (lock) {
            identifier = null;
            lock.notifyAll();
        }
    }

    public void closeResource() {
        closeDevice();
        synchronized (lock) {
            openCallBack = null;
        }
    }

    /** A running exchange reports ERROR_CANCELLED. */
    public int cancelExchange() {
        synchronized (lock) {
            if (!exchanging) {
                return ERROR_BUSY;
            }
            cancelled = true;
            lock.notifyAll();
            return 0;
        }
    }

    public int exchangeData(List<Byte> cmd, long timeout) {
        CommunicationCallBack cb;
        synchronized (lock) {
            cb = openCallBack;
        }
        return exchangeData(cmd, timeout, cb);
    }

    /**
     * Starts the exchange and returns 0; its outcome comes through cb. Returns ERROR_NO_CALLBACK or
     * ERROR_BUSY without starting one.
     */
    public int exchangeData(List<Byte> cmd, final long timeout, final CommunicationCallBack cb) {
        final byte[] data = new byte[cmd.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = cmd.get(i);
        }
        synchronized (lock) {
            if (cb == null) {
                return ERROR_NO_CALLBACK;
            }
            if (exchanging) {
                return ERROR_BUSY;
            }
            exchanging = true;
            cancelled = false;
        }
        new Thread() {
            public void run() {
                answer(data, timeout, cb);
            }
        }.start();
        return 0;
    }

    private void answer(byte[] cmd, long timeout, CommunicationCallBack cb) {
        long deadline = System.currentTimeMillis() + timeout;
        // The reply is built from the command itself, with 90 00 appended, and no bytes reach a
        // device; the SDK's manager instead sends the command over the open link and passes on
        // what the reader answers.
        byte[] reply = Arrays.copyOf(cmd, cmd.length + 2);
        reply[cmd.length] = (byte) 0x90;
        int state = transfer(cmd.length, deadline);
        if (state == DONE) {
            cb.onSendOK();
        }
        for (int from = 0; state == DONE && from < reply.length; from += FRAME_LENGTH) {
            int to = Math.min(reply.length, from + FRAME_LENGTH);
            state = transfer(to - from, deadline);
            if (state == DONE && to < reply.length) {
                cb.onProgress(Arrays.copyOfRange(reply, from, to));
            }
        }
        synchronized (lock) {
            exchanging = false;
        }
        if (state == DONE) {
            cb.onReceive(reply);
        } else if (state == TIMEOUT) {
            cb.onTimeout();
        } else if (state == CLOSED) {
            cb.onError(ERROR_NOT_OPEN, "device not open");
        } else {
            cb.onError(ERROR_CANCELLED, "exchange cancelled");
        }
    }

    /** Waits while count bytes cross the link, or until the deadline, a close or a cancel. */
    private int transfer(int count, long deadline) {
        long done = System.currentTimeMillis() + count * 1000L / bytesPerSecond;
        synchronized (lock) {
            while (true) {
                if (identifier == null) {
                    return CLOSED;
                }
                if (cancelled) {
                    return CANCELLED;
                }
                long now = System.currentTimeMillis();
                long until = Math.min(done, deadline);
                if (now >= until) {
                    return done <= deadline ? DONE : TIMEOUT;
                }
                try {
                    lock.wait(until - now);
                } catch (InterruptedException e) {
                    return CANCELLED;
                }
            }
        }
    }
}
