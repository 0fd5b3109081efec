/*
 * Lists four service commands and maps each tapped row to one Activity call on MyTestServer:
 * start, stop, bind or unbind. A single MyConnect instance is used for both binding and unbinding,
 * and its callbacks only write a log line. The row order from getData fixes which switch case each
 * tap reaches. A ShowLogHandler is built over the LogView after initView has looked that view up.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landicorp.poslog.Log;
import com.landicorp.server.test.MyTestServer;
import com.landicorp.testframe.LogView;
import com.landicorp.testframe.ShowLogHandler;

import java.util.ArrayList;
import java.util.List;

public class ServerTestActivity extends Activity {
	private static final String TAG = "landi_tag_andcomlib_ServerTestActivity";
	LogView logview_show;
	ListView lv_cmdSend;
	ShowLogHandler showHandler;
	/**
	 * One shared connection object, so unbindService receives the same instance that bindService
	 * registered.
	 */
	MyConnect myConnect;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_test_activity_layout);
		myConnect = new MyConnect();
		// initView must run before ShowLogHandler is built, because it is what assigns
		// logview_show.
		initView();
		showHandler = new ShowLogHandler(logview_show);
		setListen();
	}
	private void initView() {
		logview_show = (LogView) findViewById(R.id.logview_server_test_activity_showMessage);
		lv_cmdSend = (ListView) findViewById(R.id.lv_server_test_activity_testCase);
		lv_cmdSend.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, getData()));
	}

	private void setListen(){
		lv_cmdSend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow getData's order: 0 start, 1 stop, 2 bind, 3 unbind; any other
				// position does nothing.
				switch (position) {
				case 0:
					startService(new Intent(ServerTestActivity.this, MyTestServer.class));
					break;
				case 1:
					stopService(new Intent(ServerTestActivity.this, MyTestServer.class));
					break;
				case 2:
					// BIND_AUTO_CREATE creates the service if it is not running; the binder handed
					// to MyConnect is only logged, never kept.
					bindService(new Intent(ServerTestActivity.this, MyTestServer.class), myConnect,BIND_AUTO_CREATE);
					break;
				case 3:
					try {
						unbindService(myConnect);	
					} catch (Exception e) {
						// not bound: nothing to unbind
					}
					
					break;
				default:
					break;
				}
				
			}
		});
	}
	
	class MyConnect implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected");
			
		}
	}

	/**
	 * The order of these labels sets the list positions that setListen switches on, so reordering
	 * them means changing the switch as well.
	 */
	private List<String> getData() {
		List<String> data = new ArrayList<String>();
		data.add("startService");
		data.add("stopService");
		data.add("bindService");
		data.add("unBindService");
		return data;
	}
}
