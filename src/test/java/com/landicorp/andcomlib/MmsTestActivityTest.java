/*
 * Sends an SMS and an MMS from the MMS/SMS screen and checks what each one carried. setUp creates
 * an MmsCentre and tearDown stops it, and its posts list keeps the bodies posted to it. The test
 * sets a subscriber id, brings the network up as cmwap and writes a picture file to external
 * storage. It then checks the SMS destination and text on the shadow SmsManager. After that it
 * waits for the sendMMS log line, parses the first post as a SendReq, and checks its recipient and
 * first part.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.landicorp.mms.MmsCentre;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;

/** The MMS/SMS screen, opened by an explicit Intent (no home row leads to it). */
@RunWith(RobolectricTestRunner.class)
public class MmsTestActivityTest {

    private MmsCentre centre;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new centre per test keeps posts from one test out of the next.
        centre = new MmsCentre();
    }

    @After
    public void tearDown() {
        centre.stop();
    }

    @Test
    public void buttonsSendTheSmsAndTheMmsWithItsAttachment() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSubscriberId("460001234567890");
        MmsCentre.networkUp(app, "cmwap");
        byte[] picture = "JFIF picture bytes".getBytes();
        // The picture is written to external storage under readCharacteristicNotification.jpg; its
        // bytes are compared with the MMS part below.
        FileOutputStream out = new FileOutputStream(new File(
                Environment.getExternalStorageDirectory(), "readCharacteristicNotification.jpg"));
        out.write(picture);
        out.close();
        Activity screen = AppStart.open(new Intent().setClassName(app, MmsTestActivity.class.getName()));

        screen.findViewById(R.id.sendSMS).performClick();
        ShadowSmsManager.TextSmsParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10086", sms.getDestinationAddress());
        assertEquals("hello", sms.getText());

        screen.findViewById(R.id.sendMMS).performClick();
        String result = null;
        // The MMS result is logged after the click returns; the log is scanned every 20 ms for at
        // most 10 s, keeping the last sendMMS message.
        for (long end = System.currentTimeMillis() + 10000; result == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("landi_tag_gpsTestActivity")) {
                if (item.msg.startsWith("sendMMS:")) {
                    result = item.msg;
                }
            }
        }
        assertEquals("sendMMS:true", result);
        // Only the first post is parsed, so exactly one MMS send is expected.
        SendReq pdu = (SendReq) new PduParser(centre.posts.get(0).body, true).parse();
        assertEquals("15500000000", pdu.getTo()[0].getString());
        // Part 0 must carry the picture bytes unchanged.
        assertArrayEquals(picture, pdu.getBody().getPart(0).getData());
    }
}
