/*
 * Simulates the world around the Bluetooth helpers under Robolectric. A BtPeer thread takes each
 * RFCOMM link that ShadowRfcommLink queues as connected and echoes whatever the code writes to it.
 * Once the code closes that link, the thread queues an ACL-disconnected broadcast in SYSTEM.
 * Static helpers build system broadcasts and shadow GATT devices and services, and they drive the
 * main looper. send() delivers broadcasts at once, while until() keeps delivering SYSTEM and
 * repeated broadcasts until a condition holds. bounded() frees a caller stuck on a call whose
 * callback never comes.
 */
package com.landicorp.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.landicorp.shadows.ShadowRfcommLink;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The world around the code under test: an echo device at one MAC, answering on every RFCOMM link
 * the code opens to it, and the system broadcasts the host does not send by itself.
 */
public class BtPeer extends Thread {
    /** Broadcasts the system sends on the next turn of until(). */
    static final Queue<Intent> SYSTEM = new ConcurrentLinkedQueue<Intent>();

    /**
     * The only MAC whose links are echoed; links to other devices are taken off the queue and
     * dropped.
     */
    private final String mac;
    /**
     * Volatile so that a close() from the test thread is seen by the echo thread at its next poll
     * or byte check.
     */
    private volatile boolean stop;
    /** The link served last. */
    public volatile BluetoothSocket link;

    /** Starts an echo device at mac. */
    public BtPeer(String mac) {
        this.mac = mac;
        // Links queued before this peer starts are discarded, so a link must connect, or be queued
        // again, after the constructor runs.
        ShadowRfcommLink.CONNECTED.clear();
        // A daemon thread cannot keep the JVM alive if a test never calls close().
        setDaemon(true);
        start();
    }

    /** Echoes each link until the code closes it; the system then reports the ACL link down. */
    @Override
    public void run() {
        byte[] buf = new byte[1024];
        while (!stop) {
            try {
                // The short poll timeout means the stop flag is checked at least every 20 ms while
                // no link is waiting.
                BluetoothSocket link = ShadowRfcommLink.CONNECTED.poll(20, TimeUnit.MILLISECONDS);
                if (link == null || !mac.equals(link.getRemoteDevice().getAddress())) {
                    continue;
                }
                this.link = link;
                // farIn holds what the code wrote to the link and farOut feeds what the code will
                // read, so copying one into the other echoes.
                ShadowRfcommLink far = Shadow.extract(link);
                while (!stop && link.isConnected()) {
                    int n = far.farIn().available();
                    if (n > 0) {
                        // Takes what is available, capped at the 1024-byte buffer, so a burst of
                        // 1500 bytes is echoed as 1024 and then 476.
                        n = far.farIn().read(buf, 0, Math.min(n, buf.length));
                        far.farOut().write(buf, 0, n);
                    } else {
                        // The short sleep keeps the loop from spinning while the link is quiet.
                        Thread.sleep(2);
                    }
                }
                // Queued rather than sent, so the broadcast reaches receivers only on a turn of
                // until().
                SYSTEM.add(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, link.getRemoteDevice()));
            } catch (Exception e) {
                // An error on one link is printed and the loop goes back to polling, so the peer
                // keeps serving later links.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only sets the flag: the thread ends on its own within one poll or sleep, and the last link
     * is not closed here.
     */
    public void close() {
        stop = true;
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        return ((android.bluetooth.BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static Intent state(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    public static Intent bond(BluetoothDevice device, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    public static Intent found(BluetoothDevice device, short rssi) {
        return new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
    }

    /**
     * A BLE device at the GATT connections the code makes to it: it offers a service of this UUID
     * with the library's notify (read) and write characteristics.
     */
    public static void gattDevice(BluetoothDevice device, UUID service) {
        // The interceptor runs for each GATT connection to this device, so every connection gets a
        // fresh service with notifications allowed on its read characteristic.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService offered = service(service);
            shadowOf(gatt).addDiscoverableService(offered);
            shadowOf(gatt).allowCharacteristicNotification(offered.getCharacteristic(BluetoothLeManagerBase.READ_UUID));
        });
    }

    /** A service of this UUID with the library's notify (read) and write characteristics. */
    public static BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeManagerBase.READ_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor is the one a client writes to switch notifications
        // on.
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeManagerBase.DES_CLIENT_CHR_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeManagerBase.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /**
     * Runs a call that may wait on a ConditionVariable on this thread: if it has not returned
     * after 10 s, the virtual clock jumps a minute and the thread is interrupted, ending the wait.
     */
    public static void bounded(Runnable call) {
        Thread caller = Thread.currentThread();
        // A daemon timer, so a pending task cannot hold the JVM open.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, so the caller was captured beforehand; this
                // interrupt is what reaches it while call.run() is blocked.
                ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
                caller.interrupt();
            }
        }, 10000);
        try {
            call.run();
        } finally {
            timer.cancel();
            // Clears an interrupt that landed after the call returned, so the flag does not carry
            // over into the rest of the test.
            Thread.interrupted();
        }
    }

    /** The system sends these broadcasts and the main looper delivers them. */
    public static void send(Intent... intents) {
        for (Intent intent : intents) {
            app().sendBroadcast(intent);
        }
        // Idling the main looper delivers the broadcasts now, so their effects can be checked as
        // soon as send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, sending the system's broadcasts and the given ones again on each turn,
     * until done holds; fails after 30 s.
     */
    public static void until(String what, BooleanSupplier done, Intent... repeat) {
        // The deadline uses real time rather than the shadow clock, so waits on real threads such
        // as BtPeer are bounded too.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The condition is read after idling, so broadcasts sent on the previous turn have
            // already been handled.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Repeated broadcasts go out again on every 5 ms turn until done holds.
            for (Intent intent : repeat) {
                app().sendBroadcast(intent);
            }
            // Drains everything BtPeer queued since the last turn, in order.
            for (Intent intent; (intent = SYSTEM.poll()) != null; ) {
                app().sendBroadcast(intent);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt during the wait fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
