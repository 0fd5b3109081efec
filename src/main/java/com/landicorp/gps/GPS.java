/*
 * Wraps the platform LocationManager so callers can read the latest GPS fix and satellite counts
 * through plain getters. The constructor registers a GPS status listener at once, while location
 * fixes arrive only after startGps() requests updates. Both inner listeners write into this
 * object's fields, and the getters read those fields, so each getter returns zero or null until
 * the matching callback has run. setGpsOpen switches the GPS provider on or off either by writing
 * the secure setting itself or by handing the request to ServiceConfig, depending on
 * AndComLib.isSystemPermission().
 */
package com.landicorp.gps;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import com.landicorp.aidl_do.ServiceConfig;
import com.landicorp.config.AndComLib;
import com.landicorp.poslog.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class GPS {
    private static final String TAG = "landi_tag_andcomlib_gps";

    //更新间隔
    private static final int TIME = 1000;
    //更新最小距离
    private static final float METER = 0.0f;

    Context context;
    LocationManager locationManager = null;

    /**
     * Recounted from scratch on every GPS_EVENT_SATELLITE_STATUS, so both describe only the most
     * recent satellite report.
     */
    int fixNum = 0;
    int satelliteNum = 0;

    /**
     * Stays null until the first satellite status event; getAllSatellites passes that null
     * straight to callers.
     */
    Iterable<GpsSatellite> allSatellites = null;

    /**
     * Copied from the newest Location in onLocationChanged and kept after stopGps(); all read zero
     * before the first fix. The long nanosecond count from Location is stored here as a float.
     */
    float Accuracy;
    double Altitude;
    float Bearing;
    float ElapsedRealtimeNanos;
    double Latitude;
    double Longitude;
    float Speed;
    long Time;

    /**
     * One instance of each listener per GPS object, so the same references can be registered and
     * later passed to removeUpdates.
     */
    MyLocationListener myLocationListener = new MyLocationListener();
    MyGpsStatusListener myGpsStatusListener = new MyGpsStatusListener();

    public GPS(Context mContext) {
        this.context = mContext;
        //获得系统的定位服务
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //添加GPS状态监听
        locationManager.addGpsStatusListener(myGpsStatusListener);

    }

    public long getTime() {
        return Time;
    }

    public float getSpeed() {
        return Speed;
    }

    public float getElapsedRealtimeNanos() {
        return ElapsedRealtimeNanos;
    }

    public float getBearing() {
        return Bearing;
    }

    public double getAltitude() {
        return Altitude;
    }

    public float getAccuracy() {
        return Accuracy;
    }

    public Iterable<GpsSatellite> getAllSatellites() {
        return allSatellites;
    }

    /**
     * getPrn on the platform satellite returns an int, which is widened to float here.
     */
    public float getSnr(GpsSatellite ns) {
        return ns.getSnr();
    }

    public float getPrn(GpsSatellite ns) {
        return ns.getPrn();
    }

    public int getSatelliteNum() {
        return satelliteNum;
    }

    /**
     * Number of satellites that reported usedInFix() in the last status event.
     */
    public int getFixNum() {

        return fixNum;

    }

    public boolean isGpsOpen() {
        return Settings.Secure.isLocationProviderEnabled(
                context.getContentResolver(),
                LocationManager.GPS_PROVIDER);
    }

    /**
     * Does nothing when the provider already has the requested state; otherwise uses the direct
     * settings write when AndComLib.isSystemPermission() is true, and setGpsOpen_aidl on
     * ServiceConfig's service otherwise.
     */
    public void setGpsOpen(boolean setOpen){
        if (isGpsOpen() != setOpen) {
            if (AndComLib.isSystemPermission())
                setGpsOpen_system(setOpen);
            else
                ServiceConfig.getServiceDo().setGpsOpen_aidl( setOpen );
        }
    }

    /**
     * Checks the current state again before writing, so no setting is written if it already
     * matches by the time this runs.
     */
    private void setGpsOpen_system(boolean setOpen){
        boolean isOpen = isGpsOpen();
        if ((isOpen == setOpen)){
            //不需要改变
        }
        else {
            Log.i(TAG, setOpen?"set Gps open":"set Gps close" );
            Settings.Secure.setLocationProviderEnabled(
                    context.getContentResolver(),
                    LocationManager.GPS_PROVIDER,
                    setOpen);
        }
    }

    //位置监听
    class MyLocationListener implements LocationListener {
        /**
         * 位置发生改变后调用
         */
        public void onLocationChanged(Location location) {
            // Each fix overwrites every location field, so readers always see values from the same
            // Location.
            Log.d(TAG, "gps provider onLocationChanged Longitude:" + location.getLongitude());
            Log.d(TAG, "gps provider onLocationChanged Latitude:" + location.getLatitude());
            Accuracy = location.getAccuracy();
            Altitude = location.getAltitude();
            Bearing = location.getBearing();
            ElapsedRealtimeNanos = location.getElapsedRealtimeNanos();
            Latitude = location.getLatitude();
            Longitude = location.getLongitude();
            Speed = location.getSpeed();
            Time = location.getTime();
            Log.i(TAG, "精度:" + Accuracy + ";高度:" + Altitude);
            Log.i(TAG, "方向:" + Bearing + ";###:" + ElapsedRealtimeNanos);
            Log.i(TAG, "纬度:" + Latitude + "经度:" + Longitude);
            // The one-argument call resolves to the listener's own getTime(long), not the outer
            // no-argument getter; that method only logs and returns an empty string, so nothing
            // follows the label in this line.
            Log.i(TAG, "速度:" + Speed + "时间戳:" + getTime(Time));

        }

        /**
         * provider 被disable时触发此函数。
         * 比如GPS被关闭
         */
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled provider:" + provider);
        }

        /**
         * provider 被enable时触发此函数。
         * 比如GPS被打开
         */
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled provider:" + provider);
        }

        /**
         * provider的在可用、暂时不可用和无服务三个状态直接切换时触发此函数
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            //获取Location Provider的状态。包括可用的、临时不可用和服务区外状态。
            //LocationProvider.OUT_OF_SERVICE: 当前的位置提供者已经发现没有可用的位置提供者。
            //LocationProvider.TEMPORARILY_UNAVAILABLE：位置服务目前已经失效，这种情况下还不确定什么时候让恢复。但是当类的状态再次更新时，这个事件就会被触发。
            Log.d(TAG, "onStatusChanged provider:" + provider + "status:" + String.valueOf(status));
            // Only logs; a status value outside these three cases is ignored.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    Log.i(TAG, "当前GPS状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.i(TAG, "当前GPS状态为暂停服务状态");
                    break;
                case LocationProvider.AVAILABLE:
                    Log.i(TAG, "当前GPS状态为可见状态");
                    break;
            }
        }

        /**
         * Formats with the device's default time zone. The Date getters logged below count the
         * year from 1900, the month from 0 to 11, and getDay gives the day of the week, not of the
         * month.
         */
        public String getTime(long time) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
            SimpleDateFormat formatter1 = new SimpleDateFormat("MM");
            SimpleDateFormat formatter2 = new SimpleDateFormat("dd");
            SimpleDateFormat formatter3 = new SimpleDateFormat("HH");
            SimpleDateFormat formatter4 = new SimpleDateFormat("mm");
            SimpleDateFormat formatter5 = new SimpleDateFormat("ss");
            Date curDate = new Date(time);
            Log.i(TAG, "++++++++++++++++" + formatter.format(curDate) + ":" + formatter1.format(curDate) + ":" + formatter2.format(curDate) + ":"
                    + formatter3.format(curDate) + ":" + formatter4.format(curDate) + ":" + formatter5.format(curDate));
            Log.i(TAG, "getYear:" + curDate.getYear());
            Log.i(TAG, "getMonth:" + curDate.getMonth());
            Log.i(TAG, "getDay:" + curDate.getDay());
            Log.i(TAG, "getHours:" + curDate.getHours());
            Log.i(TAG, "getMinutes:" + curDate.getMinutes());
            Log.i(TAG, "getSeconds:" + curDate.getSeconds());

            String str = "";
            return str;
        }
    }

    /**
     * Replaced on every status event and read only inside onGpsStatusChanged.
     */
    private GpsStatus gpsStatus;

    //状态监听
    class MyGpsStatusListener implements GpsStatus.Listener {
        public void onGpsStatusChanged(int event) {

            // Passing null makes LocationManager allocate a new GpsStatus on each event.
            gpsStatus = locationManager.getGpsStatus(null); //取当前状态

            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.i(TAG, "GPS status: GPS_EVENT_FIRST_FIX");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    Log.i(TAG, "GPS status: GPS_EVENT_SATELLITE_STATUS");
                    // Swaps in the new satellite list that getAllSatellites and GpsExpand later
                    // iterate.
                    allSatellites = gpsStatus.getSatellites();
                    //卫星数量
                    Iterator<GpsSatellite> items = allSatellites.iterator();
                    // Counts are reset before the loop so satellites from an earlier report are
                    // not added again.
                    fixNum = 0;
                    satelliteNum = 0;
                    while (items.hasNext()) {
                        GpsSatellite satellite = items.next();
                        if (satellite.usedInFix())
                            fixNum++;
                        satelliteNum++;
                        satellite.getAzimuth();
                        satellite.getElevation();
                        satellite.getPrn();
                        satellite.getSnr();
                        Log.i(TAG, "###getPrn" + satellite.getPrn() + ";getSnr:" + satellite.getSnr() + "######");
                    }

                    // Reached when satellites are listed but none is used in a fix, or when the
                    // list is empty.
                    if (fixNum == 0) {
                        Log.i(TAG, "失去信号");
                    }
                    Log.i(TAG, "卫星数：" + satelliteNum + " 已连接卫星数：" + fixNum);
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.i(TAG, "GPS status: GPS_EVENT_STARTED");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.i(TAG, "GPS status: GPS_EVENT_STOPPED");
                    break;
            }
        }
    }

    /**
     * Asks for a fix every 1000 ms with a minimum distance of 0 m, so updates come even when the
     * device does not move; the status listener is added again here.
     */
    public void startGps() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIME,
                METER, myLocationListener);
        locationManager.addGpsStatusListener(myGpsStatusListener);
    }

    /**
     * Removes only the location listener; the stored fields keep the last fix.
     */
    public void stopGps() {
        Log.i(TAG, "stopGps");
        locationManager.removeUpdates(myLocationListener);

    }

    public double getLongitude() {
        return Longitude;
    }

    public double getLatitude() {
        return Latitude;
    }
}
