package com.landicorp.emv.comm.api;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's EMV comm SDK class com.landicorp.emv.comm.api.CommunicationManagerBase,
 * the base of its audio and Bluetooth managers. Here it plays the reader at the far end of the link:
 * each exchange answers through the callback it was given, onSendOK once the command has crossed
 * the link, then the reply (the command followed by 90 00), each full frame of FRAME_LENGTH bytes
 * but the last through onProgress and the whole reply through onReceive. The link moves
 * bytesPerSecond bytes a second; what is not through within the exchange's timeout ends in
 * onTimeout, an exchange on a closed link or one cancelled ends in onError.
 */
public abstract class CommunicationManagerBase {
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
        return "EMV-COMM-1.0";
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
