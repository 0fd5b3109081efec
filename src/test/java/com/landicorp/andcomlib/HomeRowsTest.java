/*
 * Checks that every home row with a target screen opens that screen, using one launched home
 * activity. For each label, AppStart.tap gives the intent the row fires, whose component must name
 * the expected class. AppStart.open must then start an activity of exactly that class. Rows that
 * act in place and return no intent are left to LogRowsTest.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.landicorp.bluetooth.test.BluetoothTransTest;
import com.landicorp.communication.test.OutFiledTestActivity;
import com.landicorp.test.Beam;
import com.landicorp.test.THandlerThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/** Each home row with a target opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeRowsTest {

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        // LinkedHashMap keeps the rows in the order listed, so a failure reports the first broken
        // row.
        Map<String, Class<?>> targets = new LinkedHashMap<String, Class<?>>();
        targets.put("Local Adb", LocalAdbTest.class);
        targets.put("SD卡测试", SDCardActivity.class);
        targets.put("U盘测试", UDiskActivity.class);
        targets.put("蓝牙测试", BluetoothActivity.class);
        targets.put("照相测试", CameraActivity.class);
        targets.put("文件测试", FileActivity.class);
        targets.put("多媒体测试", MediaActivity.class);
        targets.put("传感器测试", SensorActivity.class);
        targets.put("系统测试", SystemActivity.class);
        targets.put("FTP测试", FtpTestActivity.class);
        targets.put("Test", TestActivity.class);
        targets.put("BLE", BluetoothLeActivity.class);
        targets.put("蓝牙连接测试", BluetoothTransTest.class);
        targets.put("NFC", Beam.class);
        targets.put("FTP", FtpUtilsTestActivity.class);
        targets.put("ServerTest", ServerTestActivity.class);
        targets.put("外场测试", OutFiledTestActivity.class);
        targets.put("THandlerThread", THandlerThread.class);
        Activity home = AppStart.launch();
        for (Map.Entry<String, Class<?>> row : targets.entrySet()) {
            Intent started = AppStart.tap(home, row.getKey());
            // The row label is the assertion message, naming the row whose intent points
            // elsewhere.
            assertEquals(row.getKey(), row.getValue().getName(), started.getComponent().getClassName());
            Activity opened = AppStart.open(started);
            // Exact class equality, so a subclass of the expected screen would fail.
            assertEquals(row.getValue(), opened.getClass());
        }
    }
}
