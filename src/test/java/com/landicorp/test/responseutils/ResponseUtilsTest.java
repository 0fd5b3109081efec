/*
 * Checks the static helpers of ResponseUtils: the 90 00 status test on a reply, the conversion of
 * a command between byte[] and List<Byte> in both directions, and getLocalIpAddress, whose result
 * depends on the host running the test.
 */
package com.landicorp.test.responseutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResponseUtilsTest {

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void checksRepliesAndConvertsCommands() throws Exception {
        // Only the last two bytes decide the result, so any prefix is allowed. However, 90 00
        // followed by another byte is not a success, and arrays that are too short, or null, give
        // false rather than throwing.
        assertTrue(ResponseUtils.isExcRet9000(new byte[]{0x6F, (byte) 0x90, 0x00}));
        assertTrue(ResponseUtils.isExcRet9000(new byte[]{(byte) 0x90, 0x00}));
        assertFalse(ResponseUtils.isExcRet9000(new byte[]{(byte) 0x90, 0x00, 0x01}));
        assertFalse(ResponseUtils.isExcRet9000(new byte[]{0x00}));
        assertFalse(ResponseUtils.isExcRet9000(null));

        byte[] cmd = {0x01, (byte) 0xFF, 0x00};
        // Bytes keep their signed value, so 0xFF appears in the list as -1; the round trip back to
        // an array restores the original bytes.
        assertEquals(Arrays.asList((byte) 0x01, (byte) -1, (byte) 0x00), ResponseUtils.setCmdList(cmd));
        assertArrayEquals(cmd, ResponseUtils.getCmdArray(ResponseUtils.setCmdList(cmd)));

        // The host may have no address but loopback; any it gives is IPv4 and not loopback.
        String ip = ResponseUtils.getLocalIpAddress();
        if (ip != null) {
            InetAddress address = InetAddress.getByName(ip);
            assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
        }
    }
}
