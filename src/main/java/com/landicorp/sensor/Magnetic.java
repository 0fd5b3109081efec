/*
 * Keeps the latest magnetic field reading for polling: registerMagnetic attaches this object as a
 * listener at game rate, onSensorChanged copies the three axes into fields, and the getters return
 * them. A non-null SensorManager marks that a listener is attached, so repeated register or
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

public class Magnetic implements SensorEventListener {
    private static final String TAG = "landi_tag_andcomlib_Magnetic";
    Context context;
    private SensorManager mSensorMgr = null;
    Sensor mSensor = null;
    float magneticValueX;
    float magneticValueY;
    float magneticValueZ;

    public Magnetic(Context context) {
        this.context = context;
    }

    public void registerMagnetic() {
        // Guarded so a second call while registered does not attach another listener.
        if (mSensorMgr == null) {
            mSensorMgr = (SensorManager) context.getSystemService(Service.SENSOR_SERVICE);
            mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterMagnetic() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this);
            // Cleared so that the next register registers again.
            mSensorMgr = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Ignores any event that does not come from the magnetic field sensor.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValueX = event.values[SensorManager.DATA_X];
            magneticValueY = event.values[SensorManager.DATA_Y];
            magneticValueZ = event.values[SensorManager.DATA_Z];
            Log.i(TAG, "X:" + magneticValueX + " ; Y:" + magneticValueY + " ; Z:" + magneticValueZ);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns 0 before the first event, then the last stored value, which is kept after
     * unregistering.
     */
    public float getMagneticValueX() {
        return magneticValueX;
    }

    public float getMagneticValueY() {
        return magneticValueY;
    }

    public float getMagneticValueZ() {
        return magneticValueZ;
    }
}
