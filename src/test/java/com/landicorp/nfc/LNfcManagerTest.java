/*
 * Checks that LNfcManager reports NFC once both the shadow adapter's hardware flag and the package
 * manager's NFC feature are set. It also checks that enable and disable each return true and flip
 * isEnable, with BtPeer.app() supplying the context.
 */
package com.landicorp.nfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.landicorp.bluetooth.BtPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class LNfcManagerTest {

    @Test
    public void managerFindsTurnsOnAndOffTheAdapter() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(BtPeer.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        LNfcManager nfc = new LNfcManager(BtPeer.app());
        assertTrue(nfc.isNfcExists());
        assertTrue(nfc.enable());
        assertTrue(nfc.isEnable());
        assertTrue(nfc.disable());
        assertFalse(nfc.isEnable());
    }
}
