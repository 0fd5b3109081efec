/*
 * Supplies the device side of an MMS send for the tests. Beside the server, the static helpers set
 * the shadow MMS network state and play the connectivity broadcast while a send runs on another
 * thread. Creating an instance rewrites MMS's static proxy and MMSC URL fields, so every carrier's
 * send is routed here. The posts and status are shared with the server's handler thread, which is
 * why the list is copy-on-write and status is volatile. stop() must be called before another
 * instance binds the same port.
 */
package com.landicorp.mms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The carriers' MMS centres for the tests: one HTTP server on 127.0.0.1 that MMS reaches as its
 * proxy (MMSSender fixes the proxy port at 80), the centre of each carrier told apart by its path.
 * It records each post and answers with {@link #status}.
 */
public class MmsCentre {

    /** A post the centre received: the request target, its content type and body. */
    public static class Post {
        public final String target;
        public final String contentType;
        public final byte[] body;

        Post(String target, String contentType, byte[] body) {
            this.target = target;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * Filled on the server's handler thread and read by the tests, in arrival order.
     */
    public final List<Post> posts = new CopyOnWriteArrayList<Post>();
    /**
     * Read as each request is answered, so a change affects only later posts.
     */
    public volatile int status = 200;
    private final HttpServer server;

    public MmsCentre() throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::answer);
        server.start();
        // The static fields are overwritten by every instance and are not put back by stop().
        MMS.mmsProxy_cm = MMS.mmsProxy_uni = MMS.mmsProxy_ct = "127.0.0.1";
        MMS.mmscUrl_cm = "http://127.0.0.1/cm";
        MMS.mmscUrl_uni = "http://127.0.0.1/uni";
        MMS.mmscUrl_ct = "http://127.0.0.1/ct";
    }

    private void answer(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        // Reads the body to its end, so the full PDU is recorded even when it spans several
        // 4096-byte reads.
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        posts.add(new Post(exchange.getRequestURI().toString(),
                exchange.getRequestHeaders().getFirst("Content-Type"), body.toByteArray()));
        // A length of -1 sends the status with no response body.
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    /** The carrier's MMS network (APN name apn) as the connectivity service reports it. */
    public static NetworkInfo mmsNetwork(String apn, boolean connected) {
        // Builds a TYPE_MOBILE_MMS NetworkInfo with subtype 0, marked available, whose detailed
        // and coarse states agree. Its extra info carries the APN name, e.g. "cmwap".
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE_MMS, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        info.setExtraInfo(apn);
        return info;
    }

    /** Brings the MMS network up at once, so startUsingNetworkFeature finds it active. */
    public static void networkUp(Context context, String apn) {
        // Replaces what getNetworkInfo(TYPE_MOBILE_MMS) returns, so a send that checks the network
        // already finds it connected.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, mmsNetwork(apn, true));
    }

    /**
     * Plays the device while a send runs on another thread: once a connectivity receiver is
     * registered, the network of apn comes up (or, with connects false, stays down while a stale
     * broadcast says it is up) and the broadcast goes out; the main looper runs. Bounded at 20 s.
     */
    public static <T> T await(Context context, Future<T> send, String apn, boolean connects)
            throws Exception {
        // Loops every 20 ms until the send is done or 20 s have passed. The broadcast goes out at
        // most once, and only after a receiver is registered, since an earlier one would reach
        // nobody. It always says connected, even when connects is false. The main looper is idled
        // on every pass so the receiver runs. The final get waits at most 1 s more and rethrows
        // any exception from the send.
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        boolean sent = false;
        for (long end = System.currentTimeMillis() + 20000; !send.isDone()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (!sent && !shadowOf((Application) context.getApplicationContext())
                    .getReceiversForIntent(connectivity).isEmpty()) {
                if (connects) {
                    networkUp(context, apn);
                }
                context.sendBroadcast(new Intent(connectivity)
                        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mmsNetwork(apn, true)));
                sent = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return send.get(1, TimeUnit.SECONDS);
    }
}
