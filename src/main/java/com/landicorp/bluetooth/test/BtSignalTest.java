/*
 * Measures how reliably a scan finds one fixed device, repeating scan rounds for up to 12 hours or
 * until destory runs. Each round starts a scan, waits up to 30 s for isDiscoverable to turn true,
 * then polls the scan results once a second until the target appears, the scan ends or 30 s pass.
 * It logs the last RSSI or "not found", then waits for the scan state to clear before the next
 * round. isExitTest and rssi are shared between the rounds and the helper methods.
 */
package com.landicorp.bluetooth.test;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.testframe.LandiTestView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 功能：蓝牙搜索信号稳定性测试
 */
public class BtSignalTest extends LandiTestView {
    private static final String TAG = "landi_tag_BtSignalTest";
    Bluetooth bluetooth;
    String mac = "00:18:32:FD:A8:DA";
    /**
     * Set by destory; both test and isScanDevice check it.
     */
    boolean isExitTest = false;
    private static final int TIMEOUT = 30 * 1000;
    /**
     * Written by isContainDevice on a match and read when a round is logged.
     */
    int rssi;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, i.e. 12 hours.
     */
    long excTimes = 12 * 60 * 60 * 1000;


    /**
     * Polls every 50 ms; it returns true once isDiscoverable reports true and false after timeout
     * ms, e.g. 30000 gives at most about 600 polls.
     */
    private boolean blockStartScan(int timeout) {
        boolean result = false;
        long beginTime = System.currentTimeMillis();

        while (true) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - beginTime > timeout) {
                break;
            }

            if (bluetooth.isDiscoverable()) {
                result = true;
                break;
            }

            Sleeper.sleep(50);
        }

        return result;
    }

    /**
     * Mirror of blockStartScan: it waits for isDiscoverable to report false.
     */
    private boolean blockStopScan(int timeout) {
        boolean result = false;
        long beginTime = System.currentTimeMillis();

        while (true) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - beginTime > timeout) {
                break;
            }

            if (!bluetooth.isDiscoverable()) {
                result = true;
                break;
            }

            Sleeper.sleep(50);
        }

        return result;
    }

    /**
     * 判断搜索设备集合中是否包含该设备
     */
    private boolean isContainDevice(ArrayList<Map<String, String>> bluetoothDeviceList, String mac) {
        boolean result = false;

        if (bluetoothDeviceList == null || bluetoothDeviceList.size() == 0) {
            return result;
        }

        for (Map<String, String> deviceInfo : bluetoothDeviceList) {
            // Every entry must hold EXTRA_MAC, and a matching entry must hold an integer
            // EXTRA_RSSI.
            if (deviceInfo.get(Bluetooth.EXTRA_MAC).equals(mac)) {
                rssi = Integer.parseInt(deviceInfo.get(Bluetooth.EXTRA_RSSI));
                result = true;
                break;
            }
        }

        return result;
    }


    /**
     * 在超时前等待搜索到指定设备
     */
    private boolean isScanDevice(long timeout) {
        boolean result = false;
        long beginTime = System.currentTimeMillis();
        ArrayList<Map<String, String>> bluetoothDeviceList;

        while (true) {
            bluetoothDeviceList = bluetooth.getScanBluetoothDevice();
            result = this.isContainDevice(bluetoothDeviceList, this.mac);
            // Stops when the device is found, the scan has ended, timeout has passed or the test
            // is exiting; a scan still running is cancelled, so a find ends the round early.
            if (result || !bluetooth.isDiscoverable() || System.currentTimeMillis() - beginTime > timeout || isExitTest) {
                if (bluetooth.isDiscoverable()) {
                    bluetooth.cancelDiscovery();
                }
                break;
            }

            Sleeper.sleep(1000);
        }


        return result;
    }

    @Override
    public String getCaseName() {
        return "蓝牙信号稳定性测试";
    }

    @Override
    public void init() {
        bluetooth = new Bluetooth(this);
        bluetooth.registerBluetoothReceiver();
    }

    @Override
    public void test()
    {
        int i = 0;
        long beginTime = System.currentTimeMillis();

        // One search round at a time, until excTimes has passed or the screen is left.
        while(!isExitTest && System.currentTimeMillis() - beginTime < excTimes)
        {
        	i++;
        	bluetooth.scanBluetoothDevices();
        	// Short-circuits, so if the scan does not start within 30 s the round is logged as not
        	// found without polling.
        	boolean isFound = blockStartScan(TIMEOUT) && isScanDevice(TIMEOUT);
        	showMessage("#######excuseTime" + i + "######### " + mac + (isFound ? " rssi:" + rssi : " not found"), false);
        	// Waits for the scan to end so the next round starts fresh; its result is ignored.
        	blockStopScan(TIMEOUT);
		}

    }




    @Override
    public LinkedHashMap<String, LinkedHashMap<String, String>> result() {
        return null;
    }

    /**
     * The test loop ends at its next check of the flag.
     */
    @Override
    public void destory() {
        isExitTest = true;
        bluetooth.unregisteredBluetoothReceiver();
    }

}
