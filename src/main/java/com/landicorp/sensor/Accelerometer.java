/*
 * Keeps the latest accelerometer reading for polling: registerAccelerometer attaches this object
 * as a listener, onSensorChanged copies the three axis values into fields, and the getters return
 * them. The SensorManager field doubles as the registration flag, so repeated register or
 * unregister calls do nothing.
 */
package com.landicorp.sensor;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.landicorp.poslog.Log;

public class Accelerometer implements SensorEventListener {
    private static final String TAG = "landi_tag_andcomlib_Accelerometer";
    Context context;
    private SensorManager mSensorMgr = null;
    Sensor mSensor = null;
    float accelerometerValueX;
    float accelerometerValueY;
    float accelerometerValueZ;

    public Accelerometer(Context context) {
        this.context = context;
    }

    public void registerAccelerometer() {
        // Registers at game rate only while no manager is held, so a second call cannot attach a
        // second listener.
        if (mSensorMgr == null) {
            mSensorMgr = (SensorManager) context.getSystemService(Service.SENSOR_SERVICE);
            mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterAccelerometer() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this);
            // Cleared so that the next register registers again.
            mSensorMgr = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events may overwrite the stored axes.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValueX = event.values[SensorManager.DATA_X];
            accelerometerValueY = event.values[SensorManager.DATA_Y];
            accelerometerValueZ = event.values[SensorManager.DATA_Z];
            Log.i(TAG, "X:" + accelerometerValueX + " ; Y:" + accelerometerValueY + " ; Z:" + accelerometerValueZ);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns 0 until the first event after registering, then the last value seen, which stays
     * after unregistering.
     */
    public float getAccelerometerValueX() {
        return accelerometerValueX;
    }

    public float getAccelerometerValueY() {
        return accelerometerValueY;
    }

    public float getAccelerometerValueZ() {
        return accelerometerValueZ;
    }
}
