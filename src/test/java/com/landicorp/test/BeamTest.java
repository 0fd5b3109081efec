/*
 * Tests the Beam activity in two device states. Without NFC it shows a toast and finishes during
 * setup. With the hardware flag and feature set and an NDEF_DISCOVERED launch intent, it sets a
 * push message and makes itself the push callback. It also logs the launch message's payload and
 * logs payloads from later NDEF broadcasts through a receiver that must be gone after destroy.
 */
package com.landicorp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;

import com.landicorp.bluetooth.BtPeer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeamTest {

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void withoutNfcTheScreenSaysSoAndCloses() {
        Beam beam = Robolectric.buildActivity(Beam.class).setup().get();
        assertEquals("NFC is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(beam.isFinishing());
    }

    @Test
    public void beamPushesItsMessageAndShowsWhatItReceives() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(BtPeer.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClassName(BtPeer.app(), Beam.class.getName())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {text("first payload")});
        ActivityController<Beam> controller = Robolectric.buildActivity(Beam.class, discovered).setup();
        Beam beam = controller.get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(beam);
        assertEquals("com.landicorp.andcomlib",
                new String(shadowOf(adapter).getNdefPushMessage().getRecords()[0].getPayload()));
        assertSame(beam, shadowOf(adapter).getNdefPushMessageCallback());
        // createNdefMessage accepts a null event and builds a two-record message.
        assertEquals(2, beam.createNdefMessage(null).getRecords().length);
        assertTrue(logged("first payload"));

        BtPeer.app().sendBroadcast(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {text("second payload")}));
        // Idling the main looper lets the registered receiver handle the broadcast before the log
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("second payload"));
        controller.pause().stop().destroy();
        // After pause, stop and destroy no receiver may remain registered with the application.
        assertTrue(shadowOf(BtPeer.app()).getRegisteredReceivers().isEmpty());
    }

    /**
     * Wraps the payload's bytes, in the platform charset, in one text/plain MIME record.
     */
    static NdefMessage text(String payload) {
        return new NdefMessage(new NdefRecord[] {NdefRecord.createMime("text/plain", payload.getBytes())});
    }

    static boolean logged(String text) {
        // Matches whole messages logged under Beam's tag, so a partial payload does not count.
        return ShadowLog.getLogsForTag("landi_tag_andcomlib_Beam").stream().anyMatch(l -> l.msg.equals(text));
    }
}
