/*
 * Drives MpayLib through each of its transport types, 1 to 5, under Robolectric, checking the
 * return codes of open, send, receive, exchange, close, Bluetooth handling and audio calibration.
 * setUp clears the static singleton fields of the transports and their reader managers. It then
 * reports a headset as plugged in and turns Bluetooth on, so each test starts with no instances
 * and both links available. Successful exchanges are checked against reply(), which is the command
 * echoed with 90 00 appended. getInstance and setComMode act on shared static state, so the order
 * of calls inside a test matters: later calls reach the instance picked last.
 */
package com.landicorp.test.mpaylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.test.responseutils.ResponseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** MpayLib's five transports against the stand-in readers. */
@RunWith(RobolectricTestRunner.class)
public class MpayLibTest {
    /**
     * The address used for every Bluetooth open, bond and search.
     */
    static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * A four-byte command; its expected reply is these bytes followed by 90 00.
     */
    static final byte[] CMD = {0x00, (byte) 0xA4, 0x04, 0x00};
    Context ctx;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must run before any getInstance call in the test; otherwise an instance left by an
        // earlier test would be handed back.
        resetTransports();
        ctx = RuntimeEnvironment.getApplication();
        plugReader(ctx, true);
        // Bluetooth is on at the start of every test; managesBluetooth turns it off itself.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** The transports and the readers behind them are process-wide singletons: each test starts without. */
    public static void resetTransports() throws Exception {
        // Besides the MpayLib subclasses, the reader managers of each SDK family are listed,
        // because they keep singletons of their own.
        Class<?>[] singletons = {MpayLib.class, AudioEmv.class, BluetoothEmv.class, AudioNative.class,
                BluetoothNative.class, AudioRp150.class, com.landicorp.emv.comm.api.AudioJackManager.class,
                com.landicorp.emv.comm.api.BluetoothManager.class, com.landicorp.rp150x.comm.api.AudioJackManager.class,
                com.landicorp.robert.comm.api.AudioJackManager.class, com.landicorp.liu.comm.api.BluetoothManager.class};
        for (Class<?> type : singletons) {
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Clears static non-final fields whose type the class can be assigned to, that is
                // fields typed as the class itself or as a supertype such as Object. Final
                // constants are skipped, and static fields of unrelated types keep their values.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType().isAssignableFrom(type)) {
                    // Such fields are usually private, so access checks are switched off before
                    // null is written.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void plugReader(Context ctx, boolean plugged) {
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Reports a wired headset as attached or detached.
        audio.setWiredHeadsetOn(plugged);
        // Sets music volume to half the maximum using integer division, for example 7 when the
        // maximum is 15. The flags argument 0 asks for no UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
    }

    static byte[] reply(byte[] cmd) {
        // copyOf pads the array with two zero bytes. For CMD, once the next line sets the first
        // pad byte, the six-byte reply is 00 A4 04 00 90 00.
        byte[] reply = Arrays.copyOf(cmd, cmd.length + 2);
        reply[cmd.length] = (byte) 0x90;
        return reply;
    }

    static String idFor(int type) {
        // Audio types open with an empty id; only the two Bluetooth types need the reader's
        // address.
        return type == MpayLib.COM_TYPE_EMV_BLUETOOTH || type == MpayLib.COM_TYPE_NATIVE_BLUETOOTH ? MAC : "";
    }

    static void assertExchange(MpayLib mpay) {
        // One full round trip: send and receive both return 0, and the received bytes equal the
        // command plus 90 00.
        assertEquals(0, mpay.send(CMD, 1000));
        assertEquals(0, mpay.receive(1000));
        assertArrayEquals(reply(CMD), mpay.getReceive());
    }

    @Test
    public void picksTransportAndMode() {
        assertTrue(MpayLib.getInstance(ctx, MpayLib.COM_TYPE_EMV_AUDIO, 1) instanceof AudioEmv);
        assertTrue(MpayLib.getInstance(ctx, MpayLib.COM_TYPE_EMV_BLUETOOTH, 1) instanceof BluetoothEmv);
        assertTrue(MpayLib.getInstance(ctx, MpayLib.COM_TYPE_NATIVE_AUDIO, 1) instanceof AudioNative);
        assertTrue(MpayLib.getInstance(ctx, MpayLib.COM_TYPE_RP150_AUDIO, 1) instanceof AudioRp150);
        MpayLib mpay = MpayLib.getInstance(ctx, MpayLib.COM_TYPE_NATIVE_BLUETOOTH, MpayLib.COM_MODE_HALF_DUPLEX);
        assertTrue(mpay instanceof BluetoothNative);
        assertTrue(MpayLib.isEmvJar());
        assertTrue(MpayLib.getLibVersion().contains(
                "RP150AudioJackManager:" + com.landicorp.rp150x.comm.api.AudioJackManager.getLibVersion()));

        // Mode 2 gives the reader no callback at open, so the plain exchange has none to answer.
        assertEquals(0, mpay.openDevice(MAC));
        assertEquals(CommunicationManagerBase.ERROR_NO_CALLBACK, mpay.exchangeData(Arrays.asList((byte) 1), 1000));
        assertEquals(0, mpay.send(CMD, 1000));
        assertEquals(0, mpay.receive(1000));
        // setComMode reaches the transport picked last; mode 1 hands over the callback at open.
        MpayLib.setComMode(MpayLib.COM_MODE_FULL_DUPLEX);
        assertEquals(0, mpay.openDevice(MAC));
        assertEquals(0, mpay.exchangeData(Arrays.asList((byte) 1), 1000));
        assertEquals(0, mpay.receive(1000));
        // An unknown type keeps the instance picked before.
        assertSame(mpay, MpayLib.getInstance(ctx, 9, 1));
    }

    @Test
    public void opensAndClosesEachTransport() {
        // Each pass tries four open forms on the same instance, closing between them.
        for (int type = 1; type <= 5; type++) {
            MpayLib mpay = MpayLib.getInstance(ctx, type, 1);
            String id = idFor(type);
            assertEquals(0, mpay.openDevice(id, null));
            assertExchange(mpay);
            mpay.closeDevice();
            // Once the link is closed, send returns 3, the same code seen elsewhere when the link
            // is not open.
            assertEquals("closed link, type " + type, 3, mpay.send(CMD, 1000));
            assertEquals(0, mpay.openDeviceWithSetPin(id, "1234"));
            assertExchange(mpay);
            mpay.closeResource();
            // The four-argument form registers the callback it is given.
            assertEquals(0, mpay.openDevice(id, null, mpay, null));
            // exchangeData takes the command as a List of Byte; receive then waits for its result.
            assertEquals(0, mpay.exchangeData(ResponseUtils.setCmdList(CMD), 1000));
            assertEquals(0, mpay.receive(1000));
            mpay.closeResource();
            // After closeResource, the callback registered by the four-argument open is gone, so
            // exchangeData answers ERROR_NO_CALLBACK.
            assertEquals(CommunicationManagerBase.ERROR_NO_CALLBACK, mpay.exchangeData(ResponseUtils.setCmdList(CMD), 1000));
            assertEquals(0, mpay.openDevice(id));
            assertExchange(mpay);
            mpay.closeDevice();
        }
    }

    @Test
    public void sendsAndReceivesBlocking() {
        MpayLib mpay = MpayLib.getInstance(ctx, MpayLib.COM_TYPE_EMV_AUDIO, MpayLib.COM_MODE_HALF_DUPLEX);
        assertEquals(0, mpay.openDevice(""));
        // send also accepts the List form built by setCmdList.
        assertEquals(0, mpay.send(ResponseUtils.setCmdList(CMD), 1000));
        assertEquals(0, mpay.receive(1000));
        assertArrayEquals(reply(CMD), mpay.getReceive());
        // The reply ends in 90 00, which isExcRet9000 accepts.
        assertTrue(ResponseUtils.isExcRet9000(mpay.getReceive()));
    }

    @Test
    public void sendAndReceiveOutcomes() throws Exception {
        // A reply longer than a frame comes first as progress (4), then whole (0).
        MpayLib mpay = MpayLib.getInstance(ctx, MpayLib.COM_TYPE_NATIVE_BLUETOOTH, 2);
        assertEquals(0, mpay.openDevice(MAC));
        byte[] longCmd = new byte[300];
        assertEquals(0, mpay.send(longCmd, 2000));
        // Once both have arrived, each receive hands back the bytes of its own entry.
        Thread.sleep(300);
        // The first entry holds the first 256 bytes of the 302-byte reply with code 4; the second
        // holds all 302 bytes with code 0.
        assertEquals(4, mpay.receive(2000));
        assertArrayEquals(Arrays.copyOf(reply(longCmd), 256), mpay.getReceive());
        assertEquals(0, mpay.receive(2000));
        assertArrayEquals(reply(longCmd), mpay.getReceive());

        // The audio link moves 1200 bytes a second: 240 bytes take 200 ms each way.
        mpay = MpayLib.getInstance(ctx, MpayLib.COM_TYPE_NATIVE_AUDIO, 2);
        byte[] slowCmd = new byte[240];
        assertEquals("not open: error in send", 3, mpay.send(slowCmd, 1000));
        // getOnErrorResp keeps the last error report, here ERROR_NOT_OPEN.
        assertEquals(CommunicationManagerBase.ERROR_NOT_OPEN, mpay.getOnErrorResp().errorCode);
        assertEquals(0, mpay.openDevice(""));
        // A 100 ms limit is half the 200 ms the bytes need, so send returns 2; a 300 ms limit
        // leaves enough room.
        assertEquals("not sent in time", 2, mpay.send(slowCmd, 100));
        assertEquals(0, mpay.send(slowCmd, 300));
        assertEquals("sent, no reply in time", 2, mpay.receive(300));
        // A nonzero start of the exchange comes back as is; a cancelled one ends in error.
        assertEquals(0, mpay.send(slowCmd, 2000));
        // A second send while the 240-byte one is still in progress returns ERROR_BUSY.
        assertEquals(CommunicationManagerBase.ERROR_BUSY, mpay.send(CMD, 2000));
        assertEquals(0, mpay.cancelExchange());
        assertEquals(3, mpay.receive(2000));
        assertEquals(CommunicationManagerBase.ERROR_CANCELLED, mpay.getOnErrorResp().errorCode);
        // Nothing pending: no callback within timeout + 3 s.
        assertEquals(5, mpay.receive(0));
    }

    @Test
    public void managesBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starts with Bluetooth off so that setBluetoothEnable has a change to make.
        adapter.disable();
        MpayLib mpay = MpayLib.getInstance(ctx, MpayLib.COM_TYPE_NATIVE_BLUETOOTH, 1);
        assertFalse(mpay.isBluetoothEnable());
        assertTrue(mpay.setBluetoothEnable(true, false));
        assertTrue(mpay.isBluetoothEnable());

        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // The shadow lets createBond succeed for this device; bondDevice depends on that to report
        // a bond.
        shadowOf(device).setCreatedBond(true);
        assertFalse(mpay.isBond(MAC));
        assertTrue(mpay.bondDevice(MAC, false));
        assertTrue(mpay.isBond(MAC));
        assertTrue(mpay.disBondDevice(MAC, false));
        assertFalse(mpay.isBond(MAC));
        // These getters must return the same values as the statics of the liu BluetoothManager.
        assertEquals(com.landicorp.liu.comm.api.BluetoothManager.getNeedPair(), mpay.getNeedPair());
        assertEquals(com.landicorp.liu.comm.api.BluetoothManager.getSleepTime(), mpay.getSleepTime());
        assertEquals(com.landicorp.liu.comm.api.BluetoothManager.getRfCommMethodNum(), mpay.getRfCommMethodNum());

        // Covers the three outcomes of searchDevice: the device is found, discovery ends without
        // it, or the 300 ms timeout runs out first.
        assertTrue("found", search(mpay, 5000, device, false));
        assertFalse("discovery ended", search(mpay, 5000, null, true));
        assertFalse("time ran out", search(mpay, 300, null, false));
    }

    /** Runs searchDevice on a thread while discovery finds the device, or ends, or neither. */
    private boolean search(final MpayLib mpay, final long timeout, BluetoothDevice found, boolean end) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Stops any discovery left from the previous search and gives the adapter 100 ms, so the
        // loop below sees only the discovery this search starts.
        adapter.cancelDiscovery();
        Thread.sleep(100);
        // searchDevice returns only once it has an answer, so it runs on its own thread while this
        // thread plays the adapter's part.
        FutureTask<Boolean> task = new FutureTask<>(() -> mpay.searchDevice(ctx, timeout, MAC));
        new Thread(task).start();
        // Up to 300 rounds of 20 ms, about 6 s, which is longer than the 5 s searches need.
        for (int i = 0; i < 300 && !task.isDone(); i++) {
            // Found events are sent only while discovery runs, as a real adapter would send them.
            if (adapter.isDiscovering() && found != null) {
                ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            }
            if (adapter.isDiscovering() && end) {
                adapter.cancelDiscovery();
            }
            // Idling the main looper delivers the broadcasts to receivers registered on it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The task is already done or ends within 1 s; a longer wait throws TimeoutException and
        // fails the test.
        return task.get(1, TimeUnit.SECONDS);
    }

    /** Records a calibration of either SDK family. */
    static class Calibration implements com.landicorp.robert.comm.api.CalibrateParamCallback,
            com.landicorp.emv.comm.api.CalibrateParamCallback {
        /**
         * Counted down once by either onComplete overload, so await can block until calibration
         * ends.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * These fields are written by the callbacks and read by the test thread after await.
         */
        volatile double progress;
        volatile int ret;
        volatile Object param;

        public void onProgress(double percentage) {
            progress = percentage;
        }

        public void onInformation(String information) {
        }

        public void onComplete(int ret, CommParameter commParameter) {
            complete(ret, commParameter);
        }

        /**
         * Each SDK family reports completion with its own CommParameter type; both overloads store
         * it as Object.
         */
        public void onComplete(int ret, com.landicorp.emv.comm.api.CommParameter commParameter) {
            complete(ret, commParameter);
        }

        private void complete(int ret, Object param) {
            this.ret = ret;
            this.param = param;
            done.countDown();
        }

        int await() throws InterruptedException {
            // Fails after 5 s instead of blocking forever when no completion arrives.
            assertTrue("calibration completes", done.await(5, TimeUnit.SECONDS));
            return ret;
        }
    }

    @Test
    public void calibratesAudio() throws Exception {
        // Calibration is run on the three audio types.
        for (int type : new int[]{MpayLib.COM_TYPE_EMV_AUDIO, MpayLib.COM_TYPE_NATIVE_AUDIO, MpayLib.COM_TYPE_RP150_AUDIO}) {
            MpayLib mpay = MpayLib.getInstance(ctx, type, 1);
            Calibration calibration = new Calibration();
            assertTrue(mpay.calibrateCommParameter("", calibration));
            assertEquals(0, calibration.await());
            // A finished calibration reports 100 percent as its last progress.
            assertEquals(100.0, calibration.progress, 0.001);
            assertNotNull(calibration.param);

            calibration = new Calibration();
            assertTrue(mpay.calibrateCommParameter("", calibration));
            // Stopping right after the start must still complete the callback, with a nonzero
            // code.
            mpay.stopCalibrate();
            assertTrue("stopped, type " + type, calibration.await() != 0);
        }
    }
}
