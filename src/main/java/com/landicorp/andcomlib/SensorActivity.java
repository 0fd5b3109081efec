/*
 * Shows a full-screen SensorTest view sized to the display width and height from ProductInfo. It
 * also holds a polling loop that reads four sensors once a second, formats their values as text
 * and posts that text to a Handler for display. The worker thread and the Handler pass the text in
 * a Bundle under the TAG key, and isUpdate decides how long the loop keeps going.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.landicorp.sensor.Accelerometer;
import com.landicorp.sensor.Magnetic;
import com.landicorp.sensor.Orientation;
import com.landicorp.sensor.Proximity;
import com.landicorp.sensor.SensorTest;
import com.landicorp.system.ProductInfo;

public class SensorActivity extends Activity{
	private static final String TAG = "landi_tag_andcomlib_SensorActivity";
	SensorTest sensorTest;
	TextView sensorStatus;
	
	/**
	 * Read by updateThread at the top of each pass, so clearing it ends the loop only after the
	 * current sleep and send finish.
	 */
	boolean isUpdate;
	
	Accelerometer accelerometer;
	Magnetic magnetic;
	Proximity proximity;
	Orientation orientation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorTest = new SensorTest(this, ProductInfo.getSrcWidth(this), ProductInfo.getSrcHeight(this));
		setContentView(sensorTest);
	}
	
	
	/**
	 * Handles messages on the thread that created the activity, so sensorStatus is only touched
	 * there; a missing string under TAG would be shown as "null" plus the line break.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String messageStr = bundle.getString(TAG);
			
			//update the current sensor state
			messageStr += "\r\n";
			sensorStatus.setText(messageStr);
			sensorStatus.invalidate();
		};
	};
	
	class updateThread extends Thread {
		@Override
		public void run() {
			// sensorStatus and the four sensor fields must hold objects before this loop runs,
			// since each pass reads them without checks.
			while (isUpdate) {
				// The sleep comes before the read, so the first text appears about one second
				// after start; an interrupt is only printed and the loop carries on.
				try {
					//sleep 1s
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				Bundle b = new Bundle();
				String sensorMsg;
				
				//get the current sensor values
				sensorMsg = "Accelerometer" + accelerometer.getAccelerometerValueX() + ";\r\n " + "magnetic：" +         
						magnetic.getMagneticValueX() + ";\r\n " + "proximity " + proximity.getProximityValue() + ";\r\n " + "orientation " +         
						orientation.getOrientationValueX();
					
				b.putString(TAG, sensorMsg);
				msg.setData(b);

				//send to Handler to update the UI
				handler.sendMessage(msg);
			}
		}
	}
}
