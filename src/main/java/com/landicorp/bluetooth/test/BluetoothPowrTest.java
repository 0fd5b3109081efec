/*
 * Runs an endless Bluetooth round-trip test against one remote address and counts each kind of
 * failure. initTest must run first: it stores the address, enables Bluetooth, bonds and opens the
 * socket that test and recoveryConnect reuse. test sends the same 20-byte buffer each round,
 * expects exactly 20 bytes back within 5000 ms and compares them, and any failure triggers a
 * reconnect. The counters are shared by test, recoveryConnect and showResult, and every line of
 * output goes through the subclass's showMessage.
 */
package com.landicorp.bluetooth.test;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.file.FileCfg;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.system.LTBattery;
import com.landicorp.system.SystemLib;

public abstract class BluetoothPowrTest
{
    Bluetooth bluetooth;
    Context context;
    BluetoothSocket socket;
    LTBattery battery;
    String mac;
    /**
     * Outcome counters; only initCount, at the start of test, sets them back to zero.
     */
    int sendSuccess = 0;
    int sendError = 0;
    int receiveSuccess = 0;
    int receiveError = 0;
    int reConnect = 0;
    int cmpSuccess = 0;
    int cmpError = 0;
    long costTime = 0;

    private void initCount()
    {
        sendSuccess = 0;
        sendError = 0;
        receiveSuccess = 0;
        receiveError = 0;
        reConnect = 0;
        cmpSuccess = 0;
        cmpError = 0;
        costTime = 0;
    }

    /**
     * Only builds the helpers; broadcast receivers stay unregistered until register or initTest
     * runs.
     */
    public BluetoothPowrTest(Context _context)
    {
        context = _context;
        bluetooth = new Bluetooth(context);
        battery = new LTBattery(context);
    }

    public abstract void showMessage(String strMsg, boolean isWriteFile);

    public void register()
    {
        battery.register();
        bluetooth.registerBluetoothReceiver();

    }

    public void unreigster()
    {
        bluetooth.unregisteredBluetoothReceiver();
        battery.unregister();
    }

    /**
     * Each step returns early on failure and prints no message, leaving socket as it was, e.g. if
     * enabling Bluetooth fails, bonding and connecting are never tried.
     */
    public void initTest(String _mac)
    {
        mac = _mac;
        // Starts true so that an adapter already enabled and a device already bonded both pass the
        // checks below.
        boolean isTrue = true;
        battery.register();

        if (!bluetooth.isBluetoothEnable())
        {
            isTrue = bluetooth.bluetoothEnable(true, true);
        }

        if (!isTrue)
        {
            return;
        }

        if (!bluetooth.isBond(_mac))
        {
            isTrue = bluetooth.bondDevice(_mac, true);
        }

        if (!isTrue)
        {
            return;
        }

        // On failure socket stays null and only the message below reports it; mac is kept so
        // recoveryConnect can retry later.
        socket = bluetooth.connectBluetooth(_mac);
        if (socket != null)
        {
            showMessage("环境准备成功", true);
        }
        else
        {
            showMessage("环境准备失败", true);
        }

        showMessage("当前电量：" + battery.getBatteryPercent() + " % ;电压:" + battery.getBatteryV(), true);
    }

    /**
     * 每5分钟输出一次测试结果
     */
    public void testCase2()
    {
        showMessage("测试开始", true);
        long beginTime = System.currentTimeMillis();
        // Spins with no sleep and never returns; it changes no counters and only reports their
        // current values.
        while (true)
        {
            long currentTime = System.currentTimeMillis();
            if (currentTime - beginTime >= 60 * 5 * 1000)
            {
                // The window restarts from the report time, so reports come about every 300000 ms
                // (60 * 5 * 1000).
                beginTime = System.currentTimeMillis();
                showResult(true);
            }
        }
    }

    public void test()
    {
        // Created once and reused, so every round compares against the same 20 bytes.
        byte[] sendBuf = FileCfg.createBuf(20, 1);
        byte[] receiveBuf = new byte[20];
        int i = 0;
        boolean isTrue = false;

        initCount();

        showMessage("测试开始时间:" + SystemLib.getCurrentTime(), true);

        while (true)
        {
            // i counts every round, failed ones included.
            i++;
            showMessage("交易次数：" + i, true);

            showMessage("发送数据中...", true);
            isTrue = bluetooth.send(socket, sendBuf);
            if (isTrue)
            {
                sendSuccess++;
                int len = bluetooth.read(socket, receiveBuf, 20, 5000);
                // Any length other than exactly 20, e.g. a 12-byte partial read, counts as a
                // receive error.
                if (len == 20)
                {
                    showMessage("接收数据成功", true);
                    receiveSuccess++;
                    isTrue = FileCfg.cmpBuf(sendBuf, receiveBuf);
                    if (isTrue)
                    {
                        cmpSuccess++;
                        showMessage("数据比较成功，3秒后进行下一次测试", true);
                    }
                    else
                    {
                        cmpError++;
                        showMessage("数据比较出错", true);
                        recoveryConnect(); //数据比较错误认为是链路出错
                    }
                }
                else
                {
                    receiveError++;
                    showMessage("接收数据异常。", true);
                    recoveryConnect(); // 接收错误认为是链路出错
                }
            }
            else
            {
                showMessage("发送失败", true);
                sendError++;
                recoveryConnect(); //发送错误认为是链路出错
            }
            // Totals are printed after every round, then there is a 3000 ms pause before the next
            // send.
            showResult(true);
            Sleeper.sleep(3000);
        }
    }

    /**
     * Totals are success plus error, e.g. sendSuccess 8 and sendError 2 print 10. A receive is
     * only attempted after a successful send, so the receive total always equals sendSuccess and
     * the compare total equals receiveSuccess.
     */
    private void showResult(boolean isWrite)
    {
        showMessage("发送总次数：" + (sendSuccess + sendError), isWrite);
        showMessage("发送失败次数：" + sendError, isWrite);

        showMessage("接收总次数：" + (receiveError + receiveSuccess), isWrite);
        showMessage("接收失败次数：" + receiveError, isWrite);

        showMessage("数据比较总次数：" + (cmpError + cmpSuccess), isWrite);
        showMessage("数据比较失败次数：" + cmpError, isWrite);

        showMessage("重新连接次数次数：" + reConnect, isWrite);

        showMessage("当前时间：" + SystemLib.getCurrentTime(), isWrite);

        // Always written with true, whatever isWrite is.
        showMessage("当前电量：" + battery.getBatteryPercent() + " % ;电压:" + battery.getBatteryV(), true);
    }

    /**
     * 如果发送和接收失败，认为链路出错，测试正常进行下去，交易次数不变
     *
     * @return 重新连接是否成功
     */
    private boolean recoveryConnect()
    {

        // Counts attempts, not successful reconnects.
        reConnect++;
        boolean isTrue;
        showMessage("失败，断开重新连接", true);
        // The old socket, if any, is closed before it is replaced, even when it still reports
        // connected.
        if (socket != null)
        {
            bluetooth.closeBluetoothSocket(socket);
            Sleeper.sleep(3000); //等待三秒后在重新连接
        }

        // The result may be null.
        socket = bluetooth.connectBluetooth(mac);
        // The pause happens even when connecting returned null, so a retry takes about 6 s when an
        // old socket was closed first.
        Sleeper.sleep(3000);
        isTrue = socket != null;

        return isTrue;
    }

}
