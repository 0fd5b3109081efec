/*
 * Provides a Bluetooth server side for tests, in two forms. serverBluetooth opens a server socket
 * and serves one client at a time, echoing each chunk it reads until the stream ends or a read
 * throws, then closes that client and listens again. The loop stops when the exit flag is set,
 * when listening returns no socket, or when closing a client fails. serverBluetooth1 accepts one
 * client and sends it a fixed 4104-byte framed packet ten times. Both methods store the server
 * socket in the shared field that cancelServerListen closes and clears.
 */
package com.landicorp.bluetooth.test;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.typetrans.TypeTrans;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 功能：蓝牙测试服务器
 */
public abstract class BluetoothTestServer
{
    private static final String TAG = "landi_tag_andcomlib_bluetoothTestServer";
    Bluetooth bluetooth;
    Context context;
    BluetoothServerSocket server = null;
    /**
     * Checked only at the top of the accept loop, so setting it does not interrupt a blocked
     * listen or an ongoing echo session.
     */
    private boolean isExitTest = false;

    /**
     * 写测试日志
     */
    public abstract void writeLog(String message);

    public BluetoothTestServer(Context context)
    {
        this.context = context;
        bluetooth = new Bluetooth(context);

    }

    public boolean getExitTestFlag()
    {
        return isExitTest;
    }

    public void setExitTestFlag(boolean isExits)
    {
        this.isExitTest = isExits;
    }

    /**
     * Logs whether the close succeeded and clears the field, whatever the result.
     */
    public void cancelServerListen()
    {
        if (server != null)
        {
            Log.i(TAG, "close server : " + bluetooth.closeBluetoothServerSocket(server));
            server = null;
        }
    }

    public void serverBluetooth()
    {
        byte[] buf = new byte[1024];
        InputStream input;
        BluetoothSocket socket;
        int len;

        server = bluetooth.createBluetoothServerSocket();
        if (server == null)
        {
            return;
        }

        while (!isExitTest)
        {
            writeLog("开始蓝牙侦听...");
            // A null accept result ends the method at once.
            socket = bluetooth.listenBluetooth(server);
            if (socket == null)
            {
                return;
            }
            writeLog("有设备接入");
            try
            {
                input = socket.getInputStream();
                while (true)
                {
                    try
                    {
                        // Any exception from the blocking read is treated as the peer
                        // disconnecting and ends this client's session.
                        len = input.read(buf);
                    }
                    catch (Exception ex)
                    {
                        writeLog("对方主动断开");
                        ex.printStackTrace();
                        break;
                    }
                    if (len != -1)
                    {
                        writeLog("接收到长度为 " + len + " 长度数据");

                        // Only len bytes are copied, so the echo matches what arrived, e.g. 20
                        // bytes read into the 1024-byte buffer send back 20.
                        byte[] tempBuf = new byte[len];
                        System.arraycopy(buf, 0, tempBuf, 0, len);
                        Log.i(TAG, "receive length:" + len + ";buf = " + Arrays.toString(tempBuf));

                        //send data
                        Log.i(TAG, "sendMsg:" + bluetooth.send(socket, tempBuf));
                    }
                    else
                    {
                        // 输入流已结束
                        break;
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // When a client socket cannot be closed, serving stops and the server socket is
            // closed.
            if (!bluetooth.closeBluetoothSocket(socket))
            {
                break;
            }
        }
        bluetooth.closeBluetoothServerSocket(server);
    }

    /**
     * 发送指定长度数据
     */
    public void serverBluetooth1()
    {
        BluetoothSocket socket;
        server = bluetooth.createBluetoothServerSocket();

        if (server == null)
        {
            return;
        }
        writeLog("开始蓝牙侦听...");
        socket = bluetooth.listenBluetooth(server);
        if (socket == null)
        {
            return;
        }
        writeLog("有设备接入");

        // Waits 5000 ms after the client connects before sending.
        Sleeper.sleep(5000);

        // Frame of 4104 bytes: header at indices 0 to 5, 4096 data bytes at 6 to 4101, the LRC at
        // 4102 and a trailing byte at 4103.
        byte[] buf = new byte[4096 + 8];
        buf[0] = 0x02;
        buf[1] = 0x44;
        buf[2] = 0x00;
        buf[3] = 0x01;
        buf[4] = 0x00;
        buf[5] = 0x00;
        byte[] dataBuf = FileCfg.createBuf(4096, 1);
        System.arraycopy(dataBuf, 0, buf, 6, 4096);
        byte[] lrcBuf = new byte[4102];
        // The LRC input is indices 1 through 4102; index 4102 is still zero here, as the LRC is
        // only stored there afterwards.
        System.arraycopy(buf, 1, lrcBuf, 0, 4102);
        byte lrc = FileCfg.getLRC(lrcBuf);
        buf[4102] = lrc;
        buf[4103] = 0x03;
        Log.i(TAG, TypeTrans.byte2HexString(buf));

        if (socket != null)
        {
            // Ten sends 2000 ms apart, with the send results unchecked.
            for (int i = 0; i < 10; i++)
            {
                bluetooth.send(socket, buf);
                Sleeper.sleep(2000);
            }

        }
        Sleeper.sleep(5000);
        bluetooth.closeBluetoothSocket(socket);
        bluetooth.closeBluetoothServerSocket(server);
    }

}
