// Host stand-in (a Robolectric shadow) for the radio link of an RFCOMM socket; see the class comment.
package com.landicorp.shadows;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the radio link of an RFCOMM socket. Robolectric gives each socket a pair of piped
 * streams bound to the threads that last used them and nobody at their far end; on a device any
 * thread may use a socket's streams. Here each socket carries two byte channels that any thread may
 * use, and every socket that connects is handed to the peer a test plays (CONNECTED), which talks
 * through farIn()/farOut(). Closing either end of a channel ends the reads at the other end.
 */
@Implements(BluetoothSocket.class)
public class ShadowRfcommLink extends ShadowBluetoothSocket {

    /** Sockets in the order they connected. */
    public static final BlockingQueue<BluetoothSocket> CONNECTED = new LinkedBlockingQueue<BluetoothSocket>();

    @RealObject
    private BluetoothSocket socket;
    private final Channel toCode = new Channel();
    private final Channel fromCode = new Channel();

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        CONNECTED.add(socket);
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return toCode.in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return fromCode.out;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        toCode.close();
        fromCode.close();
    }

    /** What the code under test wrote to the socket. */
    public InputStream farIn() {
        return fromCode.in;
    }

    /** Bytes the code under test will read from the socket. */
    public OutputStream farOut() {
        return toCode.out;
    }

    /** One direction of the link. */
    static final class Channel {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private boolean closed;

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Channel.this) {
                    while (pending.size() == 0 && !closed) {
                        try {
                            Channel.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    // Once the channel is closed and drained this returns -1, whereas Android's
                    // BluetoothSocket streams throw IOException when the socket is closed instead
                    // of returning -1.
                    if (pending.size() == 0) {
                        return -1;
                    }
                    byte[] all = pending.toByteArray();
                    int n = Math.min(len, all.length);
                    System.arraycopy(all, 0, b, off, n);
                    pending.reset();
                    pending.write(all, n, all.length - n);
                    return n;
                }
            }

            @Override
            public int available() {
                synchronized (Channel.this) {
                    return pending.size();
                }
            }

            @Override
            public void close() {
                Channel.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Channel.this) {
                    if (closed) {
                        throw new IOException("socket closed");
                    }
                    pending.write(b, off, len);
                    Channel.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Channel.this.close();
            }
        };
    }
}
