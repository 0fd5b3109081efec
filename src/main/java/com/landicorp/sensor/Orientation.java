/*
 * Keeps the latest orientation reading for polling: registerOrientation attaches this object as a
 * listener at game rate, onSensorChanged copies the X, Y and Z values into fields, and the getters
 * return them. The SensorManager field serves as the registration flag, so repeated register or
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

public class Orientation implements SensorEventListener {
    private static final String TAG = "landi_tag_andcomlib_Orientation";
    Context context;
    private SensorManager mSensorMgr = null;
    Sensor mSensor = null;
    float orientationValueX;
    float orientationValueY;
    float orientationValueZ;

    public Orientation(Context context) {
        this.context = context;
    }

    public void registerOrientation() {
        // Guarded by the null manager so repeated calls register only once.
        if (mSensorMgr == null) {
            mSensorMgr = (SensorManager) context.getSystemService(Service.SENSOR_SERVICE);
            mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterOrientation() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this);
            // Cleared so that the next register registers again.
            mSensorMgr = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only orientation events update the stored values.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            orientationValueX = event.values[SensorManager.DATA_X];
            orientationValueY = event.values[SensorManager.DATA_Y];
            orientationValueZ = event.values[SensorManager.DATA_Z];
            Log.i(TAG, "X:" + orientationValueX + " ; Y:" + orientationValueY + " ; Z:" + orientationValueZ);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns 0 until the first event, then the most recent value, which is kept after
     * unregistering.
     */
    public float getOrientationValueX() {
        return orientationValueX;
    }

    public float getOrientationValueY() {
        return orientationValueY;
    }

    public float getOrientationValueZ() {
        return orientationValueZ;
    }
}
