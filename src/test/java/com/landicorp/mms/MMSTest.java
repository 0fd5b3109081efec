/*
 * Tests MMS against an MmsCentre on loopback, whose constructor makes it every carrier's proxy and
 * MMSC URL. SMS goes through the shadow SmsManager. An MMS send runs in one of two ways: on a
 * worker thread while MmsCentre.await plays the connectivity side on the test thread, or inline
 * once networkUp has already made the MMS network active. The SIM's subscriber id picks the
 * carrier. Each test checks the recorded posts, that the connectivity receiver is gone and that
 * the MMS network is left disconnected. The centre is stopped after each test so the next one can
 * bind the same port.
 */
package com.landicorp.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MMSTest {

    /**
     * The part data parsed back out of the posted PDU is compared with these bytes.
     */
    private static final byte[] PICTURE = "GIF89a picture bytes".getBytes();

    private Application app;
    private ConnectivityManager connectivity;
    private MmsCentre centre;
    private String attachment;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        centre = new MmsCentre();
        File file = new File(app.getCacheDir(), "picture.gif");
        FileOutputStream out = new FileOutputStream(file);
        out.write(PICTURE);
        out.close();
        // The attachment is handed to sendMMS as a file: URI string of a file in the cache dir.
        attachment = Uri.fromFile(file).toString();
    }

    @After
    public void tearDown() {
        centre.stop();
    }

    /**
     * Sets the subscriber id that TelephonyManager reports, and the tests also pass null here.
     */
    private void simImsi(String imsi) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSubscriberId(imsi);
    }

    /**
     * Runs sendMMS on a new thread inside a FutureTask, because the send waits for a connectivity
     * broadcast that only await, on the test thread, sends and lets the main looper deliver.
     */
    private FutureTask<Boolean> sendOnWorker(final MMS mms) {
        FutureTask<Boolean> send = new FutureTask<Boolean>(() ->
                mms.sendMMS("15500000000", attachment, "彩信测试"));
        new Thread(send).start();
        return send;
    }

    /**
     * Reads the MMS network state from the shadow ConnectivityManager, and a true value after a
     * send means the network was left up.
     */
    private boolean mmsNetworkConnected() {
        return connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected();
    }

    /**
     * True while any receiver for CONNECTIVITY_ACTION is still registered with the application.
     */
    private boolean receiverLeft() {
        return !shadowOf(app).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty();
    }

    @Test
    public void sendSmsGoesThroughSmsManagerWithSentAndDeliveredIntents() {
        new MMS(app).sendSMS("10086", "hello");

        ShadowSmsManager.TextSmsParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10086", sms.getDestinationAddress());
        assertEquals("hello", sms.getText());
        // The sent and delivery PendingIntents wrap intents with the actions SMS_SEND_ACTION and
        // SMS_DELIVERED_ACTION.
        assertEquals("SMS_SEND_ACTION", shadowOf(sms.getSentIntent()).getSavedIntent().getAction());
        assertEquals("SMS_DELIVERED_ACTION",
                shadowOf(sms.getDeliveryIntent()).getSavedIntent().getAction());
    }

    @Test
    public void sendMmsPostsThePduThroughTheCarriersProxyOnceItsNetworkIsUp() throws Exception {
        simImsi("460001234567890");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on first, and after the send it must be off.
        wifi.setWifiEnabled(true);

        // await is true only if the send finished within its 20 s bound and returned true.
        assertTrue(MmsCentre.await(app, sendOnWorker(new MMS(app)), "cmwap", true));

        assertFalse(wifi.isWifiEnabled());
        assertEquals(1, centre.posts.size());
        MmsCentre.Post post = centre.posts.get(0);
        assertEquals("http://127.0.0.1/cm", post.target);
        assertEquals("application/vnd.wap.mms-message", post.contentType);
        // The posted body must parse back to a SendReq with the recipient, the subject, and a
        // first part of type image/gif holding PICTURE.
        SendReq pdu = (SendReq) new PduParser(post.body, true).parse();
        assertEquals("15500000000", pdu.getTo()[0].getString());
        assertEquals("彩信测试", pdu.getSubject().getString());
        PduPart part = pdu.getBody().getPart(0);
        assertEquals("image/gif", new String(part.getContentType()));
        assertArrayEquals(PICTURE, part.getData());
        assertFalse(receiverLeft());
        assertFalse(mmsNetworkConnected());
    }

    @Test
    public void eachImsiPrefixPicksItsCarriersCentreAndOthersSendNothing() throws Exception {
        // Each row holds an IMSI, the APN name the network reports, and the centre path that a
        // send under that IMSI must post to.
        String[][] carriers = {{"460021234567890", "cmwap", "/cm"},
                {"460011234567890", "3gwap", "/uni"}, {"460031234567890", "ctwap", "/ct"}};
        for (String[] carrier : carriers) {
            simImsi(carrier[0]);
            MmsCentre.networkUp(app, carrier[1]);
            assertTrue(carrier[0], new MMS(app).sendMMS("15500000000", attachment, "t"));
            assertEquals("http://127.0.0.1" + carrier[2],
                    centre.posts.get(centre.posts.size() - 1).target);
        }
        // An IMSI outside the table and a null id both make sendMMS return false without posting,
        // so the count stays at the three from the loop above.
        for (String imsi : new String[] {"310260000000000", null}) {
            simImsi(imsi);
            MmsCentre.networkUp(app, "cmwap");
            assertFalse(new MMS(app).sendMMS("15500000000", attachment, "t"));
        }
        assertEquals(3, centre.posts.size());
    }

    @Test
    public void failedSendsReturnFalseAndReleaseReceiverAndNetwork() throws Exception {
        simImsi("460001234567890");
        // With status 500 the post still reaches the centre (count 1), yet sendMMS returns false
        // and the MMS network is still released.
        centre.status = 500;
        MmsCentre.networkUp(app, "cmwap");
        assertFalse(new MMS(app).sendMMS("15500000000", attachment, "t"));
        assertEquals(1, centre.posts.size());
        assertFalse(mmsNetworkConnected());

        // The connectivity broadcast comes, but the route to the proxy is refused.
        centre.status = 200;
        // With connects false the network stays down and the send returns false without a second
        // post, but it still removes its receiver.
        assertFalse(MmsCentre.await(app, sendOnWorker(new MMS(app)), "cmwap", false));
        assertFalse(receiverLeft());
        assertEquals(1, centre.posts.size());
        assertFalse(mmsNetworkConnected());
    }
}
