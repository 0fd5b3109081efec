/*
 * Exercises Tcp's socket helpers over loopback: connect, send and receive against an EchoServer,
 * then create, accept and close a server socket. The second test covers timeouts, short reads, a
 * closed peer, a refused connect, an accept with no client and a port already in use. Tcp reports
 * failure through its return values (null, false, or -1 from a receive), and the asserts check
 * those, not exceptions.
 */
package com.landicorp.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TcpTest {

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void clientAndServerExchangeOverLoopback() throws Exception {
        Tcp tcp = new Tcp();
        try (EchoServer server = new EchoServer()) {
            Socket socket = tcp.connectSocket("127.0.0.1", server.port(), 2000);
            assertNotNull(socket);
            assertTrue(tcp.sendMsg(socket, new byte[] {1, 2, 3, 4}));
            byte[] got = new byte[4];
            // The four-argument receive waits up to the last argument for 4 bytes, and the echo
            // returns exactly the four sent.
            assertEquals(4, tcp.receiveMsg(socket, got, 4, 2000));
            assertArrayEquals(new byte[] {1, 2, 3, 4}, got);
            assertTrue(tcp.sendMsg(socket, new byte[] {9}));
            byte[] one = new byte[8];
            // The two-argument receive returns how many bytes came, 1 here, without filling the
            // 8-byte buffer.
            assertEquals(1, tcp.receiveMsg(socket, one));
            assertEquals(9, one[0]);
            assertTrue(tcp.closeSocket(socket));
        }
        ServerSocket server = tcp.createServerSocket(0);
        // The client connects before accept is called; the listen backlog holds the connection
        // until serverSocketAccept takes it.
        try (Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
            Socket accepted = tcp.serverSocketAccept(server, 2000);
            assertTrue(tcp.sendMsg(accepted, new byte[] {42}));
            assertEquals(42, client.getInputStream().read());
            tcp.closeSocket(accepted);
        }
        assertTrue(tcp.serverSocketClose(server));
        assertTrue(server.isClosed());
    }

    /** Short, silent and closed peers; refused connects; accept timeout; port in use. */
    @Test
    public void receiveAndConnectErrorPaths() throws Exception {
        Tcp tcp = new Tcp();
        try (ServerSocket peer = new ServerSocket(0)) {
            Socket socket = tcp.connectSocket("127.0.0.1", peer.getLocalPort(), 2000);
            Socket far = peer.accept();
            // Nothing arrives before the timeout: -1.
            assertEquals(-1, tcp.receiveMsg(socket, new byte[4], 4, 200));
            // Two of four bytes, then silence: the part that came.
            far.getOutputStream().write(new byte[] {5, 6});
            byte[] got = new byte[4];
            // Only 2 of the 4 bytes wanted arrive, so once the 300 wait ends the count 2 is
            // returned and got holds 5 and 6.
            assertEquals(2, tcp.receiveMsg(socket, got, 4, 300));
            assertEquals(6, got[1]);
            // One byte, then the peer closes: the part that came, then -1 at end of stream.
            far.getOutputStream().write(7);
            far.close();
            // One byte arrives and then the stream ends: the first receive returns that 1 byte,
            // and the next sees the end of stream as -1.
            assertEquals(1, tcp.receiveMsg(socket, new byte[4], 4, 2000));
            assertEquals(-1, tcp.receiveMsg(socket, new byte[4]));
            tcp.closeSocket(socket);
            // Sending on a socket that has been closed returns false.
            assertFalse(tcp.sendMsg(socket, new byte[] {1}));
        }
        int closedPort;
        // Binding and then closing a ServerSocket gives a port with no listener, so the connect is
        // refused and returns null.
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        assertNull(tcp.connectSocket("127.0.0.1", closedPort, 2000));
        // Closing a null socket counts as success.
        assertTrue(tcp.closeSocket(null));
        ServerSocket server = tcp.createServerSocket(0);
        // No client connects within 100, so accept returns null; binding the port that is still
        // held fails, which also returns null.
        assertNull(tcp.serverSocketAccept(server, 100));
        assertNull(tcp.createServerSocket(server.getLocalPort()));
        tcp.serverSocketClose(server);
    }
}
