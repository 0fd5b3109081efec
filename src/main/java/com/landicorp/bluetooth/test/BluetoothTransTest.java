/*
 * Activity for trying Bluetooth operations by hand against one fixed address. A list of six
 * actions maps click positions to connect, disconnect, send, receive, repeated send and receive,
 * and bond, and each click runs its action on a new thread. The threads share the bluetoothSocket
 * and socket fields that the connect action sets. The Bluetooth receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.landicorp.bluetooth.test;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landicorp.andcomlib.R;
import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.file.FileCfg;
import com.landicorp.file.TestPreference;
import com.landicorp.testframe.LogView;
import com.landicorp.testframe.ShowLogHandler;

import java.util.ArrayList;
import java.util.List;

public class BluetoothTransTest extends Activity
{
    private static final String TAG = "landi_tag_andcomlib_BluetoothTransTest";
    ListView listView;
    LogView logView;
    ShowLogHandler showLogHandler;
    TestPreference testPreference;
    int writeResultTime = 0;

    /**
     * Every action that needs a remote device uses this address.
     */
    String mac = "8C:DE:52:3C:6D:8B";
    String pin;
    int mode;
    Bluetooth bluetooth;
    /**
     * Connect assigns the same result to both fields; disconnect and send&receive use this one,
     * while send and receive use socket. Both are null until a connect runs.
     */
    BluetoothSocket bluetoothSocket;
    BluetoothSocket socket;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        testPreference = new TestPreference(this);

        initView();
        setListener();
        bluetooth = new Bluetooth(this);
        bluetooth.registerBluetoothReceiver();
    }

    private void initView()
    {
        listView = (ListView) findViewById(R.id.lv_test_castList);
        // Click positions index into getData, so its order must match the switch cases below.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, getData()));
        logView = (LogView) findViewById(R.id.lv_test_showMessage);
        showLogHandler = new ShowLogHandler(logView);

    }

    private void setListener()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each action runs on its own new thread, keeping blocking Bluetooth calls off the
                // main thread; several clicks can run at once on the same socket.
                switch (position)
                {
                    case 0:
                        // 连接
                        new Thread()
                        {
                            public void run()
                            {
                                super.run();
                                // The result is null on failure, which the message shows as
                                // "connect false".
                                bluetoothSocket = bluetooth.createInsecureRfcommSocketToServiceRecord(mac, 3000);
                                showMessage("connect " + (bluetoothSocket != null), false);
                                socket = bluetoothSocket;
                            }
                        }.start();
                        break;
                    case 1:
                        // 断开
                        new Thread()
                        {
                            public void run()
                            {
                                super.run();
                                // The fields keep their value after the socket is closed.
                                bluetooth.closeBluetoothSocket(bluetoothSocket);
                            }
                        }.start();
                        break;
                    case 2:
                        // 发送
                        new Thread()
                        {
                            public void run()
                            {
                                super.run();
                                // A fresh 512-byte buffer is built per click; the send result is
                                // discarded.
                                bluetooth.send(socket, FileCfg.createBuf(512, 1));
                            }
                        }.start();
                        break;
                    case 3:
                        // 接收
                        new Thread()
                        {
                            public void run()
                            {
                                super.run();
                                // The returned length is not used.
                                byte[] receiveBuf = new byte[10 * 1024];
                                bluetooth.read(socket, receiveBuf);
                            }
                        }.start();
                        break;
                    case 4:
                        // 发送接收
                        new Thread()
                        {
                            public void run()
                            {
                                super.run();
                                byte[] receiveBuf = new byte[512];
                                byte[] sendBuf = FileCfg.createBuf(512, 1);
                                int len = 0;
                                boolean isTrue = false;
                                // 100 send rounds; a read happens only after a successful send,
                                // and its length is logged but the data is not compared.
                                for (int i = 0; i < 100; i++)
                                {
                                    isTrue = bluetooth.send(bluetoothSocket, sendBuf);
                                    showMessage("send data " + isTrue, false);
                                    if (isTrue)
                                    {
                                        len = bluetooth.read(bluetoothSocket, receiveBuf);
                                        showMessage("receive length " + len, false);
                                    }
                                }
                            }
                        }.start();

                        break;
                    // This case has no break and falls through to default, which only breaks.
                    case 5:
                        // 绑定
                        new Thread()
                        {
                            public void run()
                            {
                                bluetooth.bondDevice(mac, false);
                            }
                        }.start();

                    default:
                        break;
                }
            }
        });
    }

    /**
     * The list order fixes each action's click position, from connect at 0 to bond at 5.
     */
    private List<String> getData()
    {
        List<String> data = new ArrayList<String>();
        data.add("connect");
        data.add("disconnect");
        data.add("send");
        data.add("receive");
        data.add("send&receive");
        data.add("bond");

        return data;
    }

    /**
     * Forwards to the log handler; every call in this class passes false for isWriteFile.
     */
    public void showMessage(String strMsg, boolean isWriteFile)
    {
        showLogHandler.showMessage(strMsg, isWriteFile);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        bluetooth.unregisteredBluetoothReceiver();
    }
}
