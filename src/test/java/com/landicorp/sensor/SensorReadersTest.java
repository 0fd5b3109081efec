/*
 * Registers one reader per sensor type on an activity with five shadow sensors and sends each
 * sensor one distinct event. It checks that each reader kept its own sensor's value, that
 * unregistering leaves no listeners, and that registering again adds five back. It then checks
 * Brightness against the system brightness settings and the window attributes.
 */
package com.landicorp.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorReadersTest {

	@Test
	public void eachReaderKeepsTheLatestValueOfItsOwnSensor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		// Sensor i gets the values {i+1, 10(i+1), 100(i+1)}: the accelerometer gets {1,10,100},
		// the magnetic sensor 20 as y, orientation 3 as x, proximity 4 and light 5. A reader fed
		// another sensor's event would show a different number.
		int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION,
				Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT};
		Sensor[] devices = new Sensor[types.length];
		for (int i = 0; i < types.length; i++) {
			devices[i] = ShadowSensor.newInstance(types[i]);
			sensors.addSensor(devices[i]);
		}
		Accelerometer accelerometer = new Accelerometer(activity);
		Magnetic magnetic = new Magnetic(activity);
		Orientation orientation = new Orientation(activity);
		Proximity proximity = new Proximity(activity);
		Brightness brightness = new Brightness(activity);
		accelerometer.registerAccelerometer();
		magnetic.registerMagnetic();
		orientation.registerOrientation();
		proximity.registerProximity();
		brightness.registerLightSensor();
		for (int i = 0; i < types.length; i++) {
			float v = i + 1;
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(devices[i], new float[] {v, v * 10, v * 100}).build());
		}
		assertEquals(1f, accelerometer.getAccelerometerValueX(), 0f);
		assertEquals(100f, accelerometer.getAccelerometerValueZ(), 0f);
		assertEquals(20f, magnetic.getMagneticValueY(), 0f);
		assertEquals(3f, orientation.getOrientationValueX(), 0f);
		assertEquals(4f, proximity.getProximityValue(), 0f);
		assertEquals(5f, brightness.getLightSensorValue(), 0f);
		accelerometer.unregisterAccelerometer();
		magnetic.unregisterMagnetic();
		orientation.unregisterOrientation();
		proximity.unregisterProximity();
		brightness.unregisterLightSensor();
		// An empty list shows that each unregister removed the listener its register had added.
		assertTrue(sensors.getListeners().isEmpty());
		// registered again, as on the next resume: each gets its sensor's events again
		accelerometer.registerAccelerometer();
		magnetic.registerMagnetic();
		orientation.registerOrientation();
		proximity.registerProximity();
		brightness.registerLightSensor();
		// Five listeners means one per reader after registering again.
		assertEquals(5, sensors.getListeners().size());
		accelerometer.unregisterAccelerometer();
		magnetic.unregisterMagnetic();
		orientation.unregisterOrientation();
		proximity.unregisterProximity();
		brightness.unregisterLightSensor();

		// brightness: the mode is written only on a change; the window takes 0-255 as 0.0-1.0
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		assertFalse(brightness.isAutoBrightness());
		// Starting from manual mode, setAutoBrightness(true) must make isAutoBrightness report
		// true.
		brightness.setAutoBrightness(true);
		assertTrue(brightness.isAutoBrightness());
		// The value saved with saveBrightness is the one getScreenBrightness reads back.
		brightness.saveBrightness(128);
		assertEquals(128, brightness.getScreenBrightness());
		brightness.setBrightness(255);
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
	}
}
