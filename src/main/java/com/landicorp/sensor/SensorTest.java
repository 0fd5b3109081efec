/*
 * Shows live sensor data on a SurfaceView: a ball moved by the accelerometer, a compass whose
 * needles follow the orientation and magnetic readings, and text rows for every stored value. When
 * the surface is created it draws one frame, registers this object as the single listener for five
 * sensor types and starts a drawing thread. onSensorChanged writes the shared fields from sensor
 * callbacks while run reads them through drawFrame roughly every 50 ms. Destroying the surface
 * stops the loop and removes the listener.
 */
package com.landicorp.sensor;

import android.app.Service;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SensorTest extends SurfaceView implements SurfaceHolder.Callback, Runnable, SensorEventListener {
    final int pointViewLeft = 0;
    final int pointViewTop = 0;
    /**
     * Width and height from the constructor; the background, the ball limits and the compass
     * position all derive from them.
     */
    int pointViewRight = 0;
    int pointViewBottom = 0;
    /**
     * Ball radius, one thirtieth of the view width.
     */
    int circle = 0;
    /**
     * Compass radius, a third of the shorter side.
     */
    int compassR = 0;
    Paint accelerometerPaint = null;
    Paint magneticPaint = null;
    Paint orientationPaint = null;
    Paint bgCompassPaint = null;
    Paint mBgPaint = null;
    SurfaceHolder mSurfaceHolder = null;
    Canvas mCanvas = null;
    boolean mIsRunning = false;
    /**
     * Minimum milliseconds between the starts of two frames in run, which caps drawing at about 20
     * frames per second.
     */
    public static final int TIME_IN_FRAME = 50;
    SensorManager mSensorMgr = null;
    Sensor sensorAccelerometer = null;
    Sensor sensorOrientation = null;
    Sensor sensorMagnetic = null;
    Sensor sensorLight = null;
    Sensor sensorProximity = null;
    /**
     * Ball center; starts at the view center and is moved and clamped by accelerometer events.
     */
    float mPosX = 0.0f;
    float mPosY = 0.0f;
    float accelerometerValueX = 0.0f;
    float accelerometerValueY = 0.0f;
    float accelerometerValueZ = 0.0f;
    float orientationValueX = 0.0f;
    float orientationValueY = 0.0f;
    float orientationValueZ = 0.0f;
    float magneticValueX = 0.0f;
    float magneticValueY = 0.0f;
    float magneticValueZ = 0.0f;
    float brightnessValue = 0.0f;
    float proximityValue = 0.0f;

    public SensorTest(Context context, int pointViewW, int pointViewH) {
        super(context);
        this.pointViewRight = pointViewW;
        this.pointViewBottom = pointViewH;
        // Worked example: for a 600 by 400 view, circle is 20, compassR is 133 from integer
        // division of 400 by 3, and the ball starts at 300, 200.
        this.circle = pointViewW / 30;
        if (pointViewW > pointViewH) {
            this.compassR = pointViewH / 3;
        } else {
            this.compassR = pointViewW / 3;
        }
        this.mPosX = this.pointViewRight / 2;
        this.mPosY = this.pointViewBottom / 2;
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.mSurfaceHolder = getHolder();
        this.mSurfaceHolder.addCallback(this);
        this.accelerometerPaint = new Paint();
        this.accelerometerPaint.setColor(Color.BLUE);
        this.mBgPaint = new Paint();
        this.mBgPaint.setColor(Color.YELLOW);
        this.bgCompassPaint = new Paint();
        this.bgCompassPaint.setColor(Color.GRAY);
        this.orientationPaint = new Paint();
        this.orientationPaint.setColor(Color.GREEN);
        this.magneticPaint = new Paint();
        this.magneticPaint.setColor(Color.RED);
        // Fetched once here and reused by every register and unregister call.
        this.mSensorMgr = (SensorManager) context.getSystemService(Service.SENSOR_SERVICE);
    }

    /**
     * Expects mCanvas to hold a canvas already locked by the caller; the compass is centered at
     * right minus compassR and compassR down, so it touches the top and right edges.
     */
    private void drawFrame() {
        this.mCanvas.drawRect(0.0f, 0.0f, this.pointViewRight, this.pointViewBottom, this.mBgPaint);
        this.mCanvas.drawCircle(this.pointViewRight - this.compassR, this.compassR, this.compassR, this.bgCompassPaint);
        // keep the compass rotation from affecting the drawing that follows the restore
        this.mCanvas.save();
        // Rotates around the compass center by the negated orientation X, so the green line drawn
        // straight up from the center turns against the reported angle.
        this.mCanvas.rotate(-this.orientationValueX, this.pointViewRight - this.compassR, this.compassR);
        this.mCanvas.drawLine(this.pointViewRight - this.compassR, this.compassR, this.pointViewRight - this.compassR, 0.0f, this.orientationPaint);
        // Rotations add up, so the red line ends up turned by minus orientation X, minus magnetic
        // X, plus 180 degrees; with both at 30 it sits at 120 degrees.
        this.mCanvas.rotate((-this.magneticValueX) + 180.0f, this.pointViewRight - this.compassR, this.compassR);
        this.mCanvas.drawLine(this.pointViewRight - this.compassR, this.compassR, this.pointViewRight - this.compassR, 0.0f, this.magneticPaint);
        this.mCanvas.restore();
        this.mCanvas.drawCircle(this.mPosX, this.mPosY, this.circle, this.accelerometerPaint);
        // Text rows are 20 pixels apart, from y 20 down to y 220, and reuse the three colored
        // paints.
        this.mCanvas.drawText("AccelerometerX:" + this.accelerometerValueX, 0.0f, 20.0f, this.accelerometerPaint);
        this.mCanvas.drawText("AccelerometerY:" + this.accelerometerValueY, 0.0f, 40.0f, this.accelerometerPaint);
        this.mCanvas.drawText("AccelerometerZ:" + this.accelerometerValueZ, 0.0f, 60.0f, this.accelerometerPaint);
        this.mCanvas.drawText("OrientationX:" + this.orientationValueX, 0.0f, 80.0f, this.orientationPaint);
        this.mCanvas.drawText("OrientationY:" + this.orientationValueY, 0.0f, 100.0f, this.orientationPaint);
        this.mCanvas.drawText("OrientationZ:" + this.orientationValueZ, 0.0f, 120.0f, this.orientationPaint);
        this.mCanvas.drawText("MagneticX:" + this.magneticValueX, 0.0f, 140.0f, this.magneticPaint);
        this.mCanvas.drawText("MagneticY:" + this.magneticValueY, 0.0f, 160.0f, this.magneticPaint);
        this.mCanvas.drawText("MagneticZ:" + this.magneticValueZ, 0.0f, 180.0f, this.magneticPaint);
        this.mCanvas.drawText("Proximity:" + this.proximityValue, 0.0f, 200.0f, this.accelerometerPaint);

        this.mCanvas.drawText("Light::" + this.brightnessValue, 0.0f, 220.0f, this.orientationPaint);
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            this.accelerometerValueX = event.values[0];
            this.accelerometerValueY = event.values[1];
            this.accelerometerValueZ = event.values[2];
            // Moves the ball against X and along Y by two pixels per unit per event; an X of 1.5
            // shifts it 3 pixels left.
            this.mPosX -= this.accelerometerValueX * 2.0f;
            this.mPosY += 2.0f * this.accelerometerValueY;
            // Clamps so the whole ball stays inside the view; with width 600 and circle 20, mPosX
            // stays between 20 and 580.
            if (this.mPosX < this.circle) {
                this.mPosX = this.circle;
            } else if (this.mPosX > this.pointViewRight - this.circle) {
                this.mPosX = this.pointViewRight - this.circle;
            }
            if (this.mPosY < this.circle) {
                this.mPosY = this.circle;
            } else if (this.mPosY > this.pointViewBottom - this.circle) {
                this.mPosY = this.pointViewBottom - this.circle;
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            this.orientationValueX = event.values[0];
            this.orientationValueY = event.values[1];
            this.orientationValueZ = event.values[2];
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            this.magneticValueX = event.values[0];
            this.magneticValueY = event.values[1];
            this.magneticValueZ = event.values[2];
        }
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            this.proximityValue = event.values[0];
        }
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            this.brightnessValue = event.values[0];
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Draws frames until mIsRunning is cleared by stop.
     */
    public void run() {
        while (this.mIsRunning) {
            long startTime = System.currentTimeMillis();
            synchronized (this.mSurfaceHolder) {
                this.mCanvas = this.mSurfaceHolder.lockCanvas();
                // lockCanvas can return null when the surface is not available; the frame is then
                // skipped and the loop only waits.
                if (this.mCanvas != null) {
                    drawFrame();
                    this.mSurfaceHolder.unlockCanvasAndPost(this.mCanvas);
                }
            }
            long endTime = System.currentTimeMillis();
            int diffTime = (int) (endTime - startTime);
            // Spins with yield until more than TIME_IN_FRAME ms have passed since the frame began;
            // a frame that took 20 ms waits about 31 ms more.
            while (diffTime <= TIME_IN_FRAME) {
                diffTime = (int) (System.currentTimeMillis() - startTime);
                Thread.yield();
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Draws the first frame on the calling thread before any sensor is registered, so it shows
        // all zero values.
        this.mCanvas = this.mSurfaceHolder.lockCanvas();
        drawFrame();
        this.mSurfaceHolder.unlockCanvasAndPost(this.mCanvas);
        registerSensors();
        start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
        unregisterSensors();
    }

    public void start() {
        // Guarded so a second call while running does not start a second drawing thread.
        if (!this.mIsRunning) {
            this.mIsRunning = true;
            new Thread(this).start();
        }
    }

    public void stop() {
        // Clearing the flag lets run exit after its current frame; the listener is also removed
        // from every sensor.
        this.mIsRunning = false;
        if (this.mSensorMgr != null) {
            this.mSensorMgr.unregisterListener(this);
        }
    }

    private void accelerometerRegister() {
        this.sensorAccelerometer = this.mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // All sensors share this one listener, and onSensorChanged sorts events by type.
        this.mSensorMgr.registerListener(this, this.sensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    private void orientationRegister() {
        this.sensorOrientation = this.mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        this.mSensorMgr.registerListener(this, this.sensorOrientation, SensorManager.SENSOR_DELAY_GAME);
    }

    private void magneticRegister() {
        this.sensorMagnetic = this.mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.mSensorMgr.registerListener(this, this.sensorMagnetic, SensorManager.SENSOR_DELAY_GAME);
    }

    private void lightRegister() {
        this.sensorLight = this.mSensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT);
        this.mSensorMgr.registerListener(this, this.sensorLight, SensorManager.SENSOR_DELAY_GAME);
    }

    private void proximityRegister() {
        this.sensorProximity = this.mSensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        this.mSensorMgr.registerListener(this, this.sensorProximity, SensorManager.SENSOR_DELAY_GAME);
    }

    public void registerSensors() {
        // Each helper asks for the default sensor of its type and registers this listener at game
        // rate.
        accelerometerRegister();
        orientationRegister();
        magneticRegister();
        magneticRegister();
        lightRegister();
        proximityRegister();
    }

    public void unregisterSensors() {
        // One call removes this listener from every sensor it was registered for.
        this.mSensorMgr.unregisterListener(this);
    }
}
