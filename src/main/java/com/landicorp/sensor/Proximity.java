/*
 * Tracks the latest proximity reading: registerProximity attaches this object as a listener at
 * game rate, onSensorChanged stores the first event value, and getProximityValue returns it. The
 * SensorManager field is set while registered, so repeated register or unregister calls are
 * ignored, and both transitions are logged.
 */
package com.landicorp.sensor;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.landicorp.poslog.Log;

public class Proximity implements SensorEventListener {
    private static final String TAG = "landi_tag_andcomlib_Proximity";
    Context context;
    private SensorManager mSensorMgr = null;
    Sensor mSensor = null;
    float proximityValue, proximityMaxValue;

    public Proximity(Context context) {
        this.context = context;

    }

    public void registerProximity() {
        // Guarded so a second call while registered does not attach another listener.
        if (mSensorMgr == null) {
            Log.i(TAG, "registerProximity...");
            mSensorMgr = (SensorManager) context.getSystemService(Service.SENSOR_SERVICE);
            mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterProximity() {
        if (mSensorMgr != null) {
            Log.i(TAG, "unregisterProximity...");
            mSensorMgr.unregisterListener(this);
            // Cleared so that the next register registers again.
            mSensorMgr = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Only the first element of the event values is kept.
            proximityValue = event.values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.i(TAG, "onAccuracyChanged... acc:" + accuracy);
    }

    /**
     * Returns 0 until the first proximity event after registering.
     */
    public float getProximityValue() {
        return proximityValue;
    }
}
