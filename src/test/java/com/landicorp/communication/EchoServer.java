package com.landicorp.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/** A TCP peer on 127.0.0.1 that sends back every byte it reads, one thread per client. */
public class EchoServer implements AutoCloseable {

    private final ServerSocket server;
    /** Clients accepted so far. */
    public final AtomicInteger clients = new AtomicInteger();

    public EchoServer() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back; 50 is the backlog of
        // pending connections.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.incrementAndGet();
                    Thread echo = new Thread(() -> echo(client));
                    echo.setDaemon(true);
                    echo.start();
                }
            } catch (IOException closed) {
                // close() ends the loop
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void echo(Socket client) {
        // try-with-resources closes the client socket both at end of stream and when an
        // IOException ends the loop.
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buf = new byte[256];
            // Each chunk read, up to 256 bytes, is written back and flushed at once, so a reader
            // waiting on a few bytes gets them without the client sending more.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException gone) {
            // the client went away
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
