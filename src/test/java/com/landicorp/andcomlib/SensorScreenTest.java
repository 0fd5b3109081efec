/*
 * Opens the sensor screen from the home list, gives Robolectric's sensor manager an accelerometer
 * and a light sensor, and drives the screen's drawing surface by calling its holder's callbacks
 * directly. One reading goes to each sensor, then the test polls the holder for a posted canvas
 * until the expected text appears. It checks the drawn text, the background rect and the ball's
 * place. surfaceCreated must run before the events are sent. surfaceDestroyed runs in finally, and
 * after it the screen's sensor listener must be gone.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.landicorp.shadows.ShadowDrawingSurfaceView;
import com.landicorp.system.ProductInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The shadowed surface view is what makes the holder castable to DrawingHolder, and that holder
 * exposes the last canvas the screen posted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurfaceView.class)
public class SensorScreenTest {

	@Before
	public void mountSdCard() {
		// Each test opens its screen with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void sensorScreenDrawsTheReadings() throws Exception {
		// launch gives the home screen, tap picks the labelled row, and open returns the activity
		// it starts; the cast fails if another screen opens.
		SensorActivity screen = (SensorActivity) AppStart.open(AppStart.tap(AppStart.launch(), "传感器测试"));
		// The manager comes from the screen's own context, so its listeners are the ones the
		// screen registers.
		ShadowSensorManager sensors = shadowOf((SensorManager) screen.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		// The shadow manager lists no sensors until they are added, and events can only be sent
		// for sensors it knows.
		sensors.addSensor(accelerometer);
		sensors.addSensor(light);
		ShadowDrawingSurfaceView.DrawingHolder holder = (ShadowDrawingSurfaceView.DrawingHolder)
				screen.sensorTest.getHolder();
		// The sensor view must be the direct root of the content area, not wrapped in another
		// layout.
		assertEquals(screen.sensorTest, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
		// No real surface is ever created under Robolectric, so every registered callback is told
		// by hand, as the system would when the view is shown.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		try {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {3f, 3f, 9.8f}).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {120f}).build());
			ShadowCanvas frame = null;
			// Frames are posted from another thread, so the test polls every 20 ms for up to 5 s.
			// It stops at a frame with exactly 11 text draws whose 11th shows the light reading.
			// An earlier frame drawn before both events arrived fails this check and is passed
			// over. If no frame matches, the asserts below run on the last frame polled.
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				Canvas canvas = holder.getPosted();
				// getPosted returns null until the screen has posted its first frame.
				frame = canvas == null ? null : (ShadowCanvas) Shadow.extract(canvas);
				if (frame != null && frame.getTextHistoryCount() == 11 && frame.getDrawnTextEvent(10).text.equals("Light::120.0")) {
					break;
				}
				Thread.sleep(20);
			}
			// The expected geometry is measured from the screen size ProductInfo reports, not from
			// fixed numbers.
			int width = ProductInfo.getSrcWidth(screen);
			int height = ProductInfo.getSrcHeight(screen);
			assertEquals("AccelerometerX:3.0", frame.getDrawnTextEvent(0).text);
			assertEquals("Light::120.0", frame.getDrawnTextEvent(10).text);
			// the background fills the screen, the ball starts in its middle and rolls 6 px each way
			assertEquals(height, frame.getDrawnRect(0).bottom, 0f);
			// For a 480 x 800 screen, an X and Y reading of 3 each puts the second circle at (240
			// - 6, 400 + 6) = (234, 406).
			assertEquals(width / 2 - 6, frame.getDrawnCircle(1).centerX, 0f);
			assertEquals(height / 2 + 6, frame.getDrawnCircle(1).centerY, 0f);
			assertTrue(sensors.hasListener(screen.sensorTest));
		} finally {
			// This runs in finally so the surface is torn down even when an assert above fails.
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceDestroyed(holder);
			}
		}
		// Destroying the surface must leave no listener at all registered with the sensor manager.
		assertTrue(sensors.getListeners().isEmpty());
	}
}
