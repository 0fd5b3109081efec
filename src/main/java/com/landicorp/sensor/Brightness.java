/*
 * Reads and writes screen brightness through system settings and the current window, and
 * separately tracks the ambient light sensor. The settings methods go through the Context's
 * ContentResolver and work without registering anything. The light value is only updated between
 * registerLightSensor and unregisterLightSensor, with the SensorManager field marking whether a
 * listener is attached.
 */
package com.landicorp.sensor;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.landicorp.poslog.Log;

public class Brightness implements SensorEventListener {
    private final String TAG = "landi_tag_andcomlib_Brightness";
    private float lightSensorValue = 0.0f;
    SensorManager sensorManager;
    Sensor lightSensor;
    Context context;

    public Brightness(Context context) {
        this.context = context;
    }

    /**
     * Returns false both when the mode is manual and when the setting cannot be found; the
     * exception is printed, not rethrown.
     */
    public boolean isAutoBrightness() {
        boolean autoMaticBrightness = false;
        try {
            autoMaticBrightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isAutoBrightness:" + autoMaticBrightness);
        return autoMaticBrightness;
    }

    public int getScreenBrightness() {
        // Stays -1 when the setting is missing, so a caller can tell that case apart from a real
        // level.
        int brightness = -1;
        try {
            brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "getScreenBrightness:" + brightness);
        return brightness;
    }

    public void setBrightness(int bright) {
        // The Context must be an Activity or the cast throws ClassCastException; only this
        // window's brightness changes, not the stored system setting.
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        // Scales a 0 to 255 level into the window's 0 to 1 range, e.g. 128 becomes about 0.502 and
        // 255 becomes 1.0.
        lp.screenBrightness = bright * (1f / 255f);
        ((Activity) context).getWindow().setAttributes(lp);
    }

    public void setAutoBrightness(boolean isEnable) {
        boolean currentStatus = isAutoBrightness();
        // Writes only when the requested mode differs from the current one, so an unchanged mode
        // causes no settings write.
        if (currentStatus != isEnable) {
            if (isEnable) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        }
    }

    public void saveBrightness(int bright) {
        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, bright);
        // Notifies observers of the brightness URI so that anything watching that setting sees the
        // new value.
        context.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            lightSensorValue = event.values[0];
            Log.i(TAG, "lightSensorValue:" + lightSensorValue);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns 0.0 until a light event arrives after registering.
     */
    public float getLightSensorValue() {
        return lightSensorValue;
    }

    public void registerLightSensor() {
        // Guarded by the null manager so repeated calls register only once.
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Service.SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterLightSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Cleared so that the next register registers again.
            sensorManager = null;
        }
    }
}
