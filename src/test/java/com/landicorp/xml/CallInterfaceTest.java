package com.landicorp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** CallInterface calls its listener's connect and then disconnect on a thread of its own. */
public class CallInterfaceTest {

    /** Records each call. */
    static class Recorder implements InterfaceTest {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile Thread thread;

        @Override
        public void connect(String msg) {
            thread = Thread.currentThread();
            calls.add("connect " + msg);
        }

        @Override
        public void disconnect(String msg) {
            calls.add("disconnect " + msg);
            done.countDown();
        }
    }

    @Test
    public void startTransCallsTheListenerSetLastOnAThread() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        CallInterface call = new CallInterface(first);
        call.setLinster(second);
        call.startTrans("hello");
        assertTrue(second.done.await(5, TimeUnit.SECONDS));
        second.thread.join(5000);
        assertEquals("[connect hello, disconnect hello]", second.calls.toString());
        assertNotSame(Thread.currentThread(), second.thread);
        assertTrue(first.calls.isEmpty());
    }
}
