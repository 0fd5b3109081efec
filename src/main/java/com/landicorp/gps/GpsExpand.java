/*
 * Maps integer command ids onto actions of its own GPS instance and reports each outcome as an
 * integer result code. Up and down turn the GPS provider on or off, and a cold start does both in
 * that order. The info command copies the current readings from GPS into a new ET_GPS_INFO_STRUCT,
 * converting coordinates to degrees, minutes and seconds and the fix time to UTC fields, and
 * returns it in the caller's array. Several ids are accepted but answered with EM_ERRPARAM.
 */
package com.landicorp.gps;

import android.content.Context;
import android.location.GpsSatellite;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;

public class GpsExpand {

    /**
     * Command ids accepted by EA_ucGpsExpand.
     */
    public static final int EM_START_COLD = 1;
    public static final int EM_START_WARM = 2;
    public static final int EM_START_HOT = 3;
    public static final int EM_CMD_GPSGETINFO = 7;
    public static final int EM_CMD_GPSUP = 8;
    public static final int EM_CMD_GPSDOWN = 9;
    public static final int EM_CMD_GPSRST = 10;
    public static final int EM_CMD_AGPS = 11;
    public static final int EM_CMD_SETPROTO = 0x20;//32

    /**
     * Result codes returned by EA_ucGpsExpand.
     */
    public static final int EM_SUCCESS = 0;
    public static final int EM_ERROR = 1;
    public static final int EM_ERRPARAM = 139;//0x8b

    Context context;
    GPS gps;

    /**
     * Building GPS here registers its status listener as soon as this object is created.
     */
    public GpsExpand(Context context){
        this.context = context;
        this.gps = new GPS(this.context);
    }

    /**
     * Extend GPS函数接口
     * @param ulGpsId:GPS功能项标识符，取值如下：
     * 1	Gps冷启动<0x01>
     * 2	Gps暖启动<0x02>  暂不支持
     * 3	Gps热启动<0x03>  暂不支持
     * 7	GPS获取卫星信息<0x07>
     * 8	GpsUp<0x08>
     * 9	GpsDown<0x09>
     * 10	硬复位GPS重新运行<0x0A> 暂不支持
     * 11	AGPS 命令<0x0B>  暂不支持
     * 32	协议版本命令<0x20>  暂不支持
     * @param argp: 参数；7 时为 Object[1]，[0] 返回 ET_GPS_INFO_STRUCT
     * @return
     * RET_OK                      0       ///< 指令执行成功
     * RET_ERR                     1       ///< 执行指令时系统出错，或标识符未知
     * RET_ERRPARAM                139     ///< 参数输入有误
     */
    public int EA_ucGpsExpand(int ulGpsId, Object argp){
        // Starts as EM_ERROR, so an id missing from the switch, such as 4, returns 1.
        int iRet = EM_ERROR;
        switch (ulGpsId){
            case EM_START_COLD:
                if(startCold()){
                    iRet = EM_SUCCESS;
                } else {
                    iRet = EM_ERROR;
                }
                break;
            case EM_START_WARM:
                // Unsupported commands answer EM_ERRPARAM (139), not EM_ERROR.
                iRet = EM_ERRPARAM;
                break;
            case EM_START_HOT:
                iRet = EM_ERRPARAM;
                break;
            case EM_CMD_GPSGETINFO:
                // For id 7, argp must be an Object[] with at least one slot; any other argument
                // makes the cast or the store throw.
                ET_GPS_INFO_STRUCT info = getGpsInfo();
                if (info != null) {
                    ((Object[]) argp)[0] = info;
                    iRet = EM_SUCCESS;
                }else {
                    iRet = EM_ERROR;
                }
                break;
            case EM_CMD_GPSUP:
                if (gpsUp()){
                    iRet = EM_SUCCESS;
                } else {
                    iRet = EM_ERROR;
                }
                break;
            case EM_CMD_GPSDOWN:
                if(gpsDown()){
                    iRet = EM_SUCCESS;
                }else {
                    iRet = EM_ERROR;
                }
                break;
            case EM_CMD_GPSRST:
                iRet = EM_ERRPARAM;
                break;
            case EM_CMD_AGPS:
                iRet = EM_ERRPARAM;
                break;
            case EM_CMD_SETPROTO:
                iRet = EM_ERRPARAM;
                break;
        }
        return  iRet;
    }

    /**
     * Always returns true, so a cold start always reports EM_SUCCESS. Because setGpsOpen skips a
     * change that is already in place, the down step does nothing when GPS is already off.
     */
    private boolean startCold(){
        gpsDown();
        gpsUp();
        return true;
    }

    private boolean gpsUp(){
        this.gps.setGpsOpen(true);
        return true;
    }

    private boolean gpsDown(){
        this.gps.setGpsOpen(false);
        return true;
    }

    /**
     * Until the first satellite status event getAllSatellites returns null, and the info holds no
     * satellites.
     */
    private ET_GPS_INFO_STRUCT getGpsInfo(){
        ET_GPS_INFO_STRUCT info = new ET_GPS_INFO_STRUCT();
        Iterable<GpsSatellite> allSatellites = this.gps.getAllSatellites();

        Iterator<GpsSatellite> items = allSatellites == null
                ? Collections.<GpsSatellite>emptyList().iterator() : allSatellites.iterator();
        // Starts with 20 slots and doubles when more satellites are seen. Unused slots stay null.
        ET_GPS_SATEL_STRUCT[] satels = new ET_GPS_SATEL_STRUCT[20];

        int fixNum = 0;
        int satelliteNum = 0;

        while (items.hasNext()) {
            ET_GPS_SATEL_STRUCT satel = new ET_GPS_SATEL_STRUCT();
            GpsSatellite satellite = items.next();

            if (satellite.usedInFix())
                fixNum++;
            satel.number = satellite.getPrn();
            satel.SNR = satellite.getSnr();
            // With 20 slots, the 21st satellite copies the array into 40 slots, the 41st into 80,
            // and so on.
            if (satelliteNum == satels.length) {
                satels = Arrays.copyOf(satels, satels.length * 2);
            }
            satels[satelliteNum] = satel;
            satelliteNum++;
        }

        info.total_satel = satelliteNum;
        info.used_satel = fixNum;
        info.speed = this.gps.getSpeed();
        // Altitude is narrowed from double to float.
        info.height = (float)this.gps.getAltitude();
        info.latitude_value = changeGpsLoc(this.gps.getLatitude());
        info.longtitude_value = changeGpsLoc(this.gps.getLongitude());
        info.utc_time = getGpsTime(this.gps.getTime());
        info.utc_data = getGpsDate(this.gps.getTime());
        info.satel = satels;

        // 'A' needs both coordinates non-zero, so the zero defaults before the first fix give 'B',
        // and so does a latitude of exactly 0.0.
        if ((this.gps.getLatitude() != 0) && (this.gps.getLongitude() != 0)) {
            info.status = 'A';
        }else{
            info.status = 'B';
        }
        return info;
    }

    /**
     * Splits decimal degrees by truncating each part. For 31.5125: degree 31, then 0.5125 × 60 =
     * 30.75 gives minute 30, then 0.75 × 60 = 45 gives seconds 45. For -31.5125, all three parts
     * come out negative: -31, -30, -45.
     */
    private ET_GPS_LOC_STRUCT changeGpsLoc(double data){
        ET_GPS_LOC_STRUCT loc = new ET_GPS_LOC_STRUCT();
        loc.degree = (int)data;
        data = (data - loc.degree)*60;
        loc.minute = (int)data;
        data = (data-loc.minute)*60;
        loc.seconds = (int)data;
        return loc;
    }

    /**
     * The time of day in UTC, whatever the device's time zone.
     */
    private ET_GPS_TIME_STRUCT getGpsTime(long time) {
        // A time of 3723000 ms gives hour 1, minute 2, seconds 3.
        ET_GPS_TIME_STRUCT gpsTime = new ET_GPS_TIME_STRUCT();

        Calendar curDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        curDate.setTimeInMillis(time);
        gpsTime.hour = curDate.get(Calendar.HOUR_OF_DAY);
        gpsTime.minute = curDate.get(Calendar.MINUTE);
        gpsTime.seconds = curDate.get(Calendar.SECOND);
        return gpsTime;
    }

    /**
     * The UTC date: the year counts from 1900, the month runs 0 to 11, and data holds the day of
     * the month.
     */
    private ET_GPS_DATA_STRUCT getGpsDate(long time) {
        ET_GPS_DATA_STRUCT gpsDate = new ET_GPS_DATA_STRUCT();

        Calendar curDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        curDate.setTimeInMillis(time);
        // Subtracting 1900 and keeping Calendar's 0-based month matches the conventions of
        // java.util.Date's getYear and getMonth.
        gpsDate.year = curDate.get(Calendar.YEAR) - 1900;
        gpsDate.month = curDate.get(Calendar.MONTH);
        gpsDate.data = curDate.get(Calendar.DAY_OF_MONTH);
        return gpsDate;
    }


    /**
     * Snapshot built by getGpsInfo; status, the value fields, speed, height, the satellite counts
     * and the list are filled, while latitude, longtitude, azimuth and reserved keep their
     * defaults.
     */
    class ET_GPS_INFO_STRUCT{
        char status;
        char latitude;  ///< 北纬/南纬标识位：'N''S'
        char longtitude;  ///< 东经/西经标识位：'E''W'
        ET_GPS_LOC_STRUCT latitude_value;        ///< 纬度值
        ET_GPS_LOC_STRUCT longtitude_value;        ///< 经度值
        float speed;  ///< 地面速度
        float azimuth;  ///< 方位角
        float height;  ///< 海拔高度
        int total_satel;  ///< 可视卫星数
        int used_satel;  ///< 定位卫星数
        ET_GPS_TIME_STRUCT utc_time;        ///< UTC时间 UTC time
        ET_GPS_DATA_STRUCT utc_data;        ///< UTC日期 UTC data
        ET_GPS_SATEL_STRUCT[] satel;          ///< 卫星号及其他信息
        char reserved;  ///< 备用字节
    }

    /**
     * seconds is a float but changeGpsLoc stores only whole values in it.
     */
    class ET_GPS_LOC_STRUCT{
        int degree;  ///< 经纬度-度
        int minute;  ///< 经纬度-分
        float seconds;  ///< 经纬度-秒
    }

    /**
     * number holds the satellite's PRN and SNR its signal-to-noise ratio, both copied from
     * GpsSatellite.
     */
    class ET_GPS_SATEL_STRUCT{
        int number;  ///< GPS卫星号
        float SNR;  ///< GPS信噪比
    }

    /**
     * data holds the day of the month, from 1 to 31.
     */
    class ET_GPS_DATA_STRUCT{
        int year;
        int month;
        int data;
    }

    class ET_GPS_TIME_STRUCT{
        int hour;
        int minute;
        int seconds;
    }
}
