package com.landicorp.andcomlib;

public final class R {
    public static final class array {
        public static final int landi_device = 0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_landilog = 0x7f020000;
        public static final int ic_launcher = 0x7f020001;
    }
    public static final class id {
        public static final int bluetoothResultView = 0x7f07000b;
        public static final int bondDevice = 0x7f070003;
        public static final int btn_camera_pic = 0x7f07000f;
        public static final int btn_camera_preview = 0x7f07000e;
        public static final int btn_closeDevice = 0x7f070031;
        public static final int btn_fileTest = 0x7f070011;
        public static final int btn_ftp_simple_test_connect = 0x7f07001c;
        public static final int btn_ftp_simple_test_disconnect = 0x7f07001d;
        public static final int btn_ftp_simple_test_download = 0x7f070021;
        public static final int btn_ftp_simple_test_login = 0x7f07001e;
        public static final int btn_ftp_simple_test_logout = 0x7f07001f;
        public static final int btn_ftp_simple_test_upload = 0x7f070020;
        public static final int btn_ftp_start = 0x7f070018;
        public static final int btn_ftp_wifi_connect = 0x7f070019;
        public static final int btn_openDevice = 0x7f070030;
        public static final int btn_startAudio = 0x7f07002b;
        public static final int btn_startRecorder = 0x7f070029;
        public static final int btn_statVideo = 0x7f07002d;
        public static final int btn_stopAudio = 0x7f07002c;
        public static final int btn_stopRecorder = 0x7f07002a;
        public static final int btn_stopVideo = 0x7f07002e;
        public static final int cancelAlarm = 0x7f070040;
        public static final int cancelDiscovery = 0x7f070006;
        public static final int communicationTest = 0x7f070009;
        public static final int disBondDevice = 0x7f070004;
        public static final int disableBluetooth = 0x7f070002;
        public static final int disableKeyguard = 0x7f07003c;
        public static final int discoveryBluetooth = 0x7f070008;
        public static final int edt_ftp_file = 0x7f070017;
        public static final int edt_ftp_ip = 0x7f070013;
        public static final int edt_ftp_password = 0x7f070016;
        public static final int edt_ftp_port = 0x7f070014;
        public static final int edt_ftp_user = 0x7f070015;
        public static final int enableBluetooth = 0x7f070001;
        public static final int enableKeyguard = 0x7f07003b;
        public static final int et_deviceMac = 0x7f070000;
        public static final int et_fileTestState = 0x7f070012;
        public static final int et_fileTestTime = 0x7f070010;
        public static final int et_ftp_show = 0x7f07001a;
        public static final int et_ftp_simple_test_ip = 0x7f07001b;
        public static final int et_ftp_simple_test_show = 0x7f070022;
        public static final int et_test_list_show_showResult = 0x7f07000d;
        public static final int getScrOffTimeout = 0x7f07003e;
        public static final int getSystemInfo = 0x7f07003a;
        public static final int goSleep = 0x7f070041;
        public static final int gprResultView = 0x7f070023;
        public static final int listView = 0x7f070028;
        public static final int logview_server_test_activity_showMessage = 0x7f070039;
        public static final int logview_shengpay_trace_showMessage = 0x7f070033;
        public static final int lv_server_test_activity_testCase = 0x7f070038;
        public static final int lv_shengpay_trace_trace = 0x7f070032;
        public static final int lv_test_castList = 0x7f070044;
        public static final int lv_test_list_show_castList = 0x7f07000c;
        public static final int lv_test_showMessage = 0x7f070045;
        public static final int mmsResultView = 0x7f070034;
        public static final int promt = 0x7f070036;
        public static final int readSMS = 0x7f070025;
        public static final int releaseWakeLock = 0x7f070042;
        public static final int scanBluetooth = 0x7f070005;
        public static final int scrollView = 0x7f070035;
        public static final int sendMMS = 0x7f070026;
        public static final int sendSMS = 0x7f070024;
        public static final int sensor_status = 0x7f070037;
        public static final int serverBluetooth = 0x7f07000a;
        public static final int setAlarmTime = 0x7f07003f;
        public static final int setScrOffTimeout = 0x7f07003d;
        public static final int stateBluetooth = 0x7f070007;
        public static final int stopGps = 0x7f070027;
        public static final int sv_testView_showMessage = 0x7f070047;
        public static final int systemResultView = 0x7f070043;
        public static final int tv_testView_caseName = 0x7f070046;
        public static final int tv_testView_showMessage = 0x7f070048;
        public static final int udiskStatus = 0x7f07004a;
        public static final int udiskTestStart = 0x7f070049;
        public static final int videoView_video = 0x7f07002f;
    }
    public static final class layout {
        public static final int bluetooth_layout = 0x7f030000;
        public static final int bluetoothle_layout = 0x7f030001;
        public static final int camera_layout = 0x7f030002;
        public static final int dail_layout = 0x7f030003;
        public static final int file_layout = 0x7f030004;
        public static final int ftp_layout = 0x7f030005;
        public static final int ftp_simple_test_layout = 0x7f030006;
        public static final int gps_layout = 0x7f030007;
        public static final int main = 0x7f030008;
        public static final int media_layout = 0x7f030009;
        public static final int mipos_lib_test = 0x7f03000a;
        public static final int mms_layout = 0x7f03000b;
        public static final int nfc_test_layout = 0x7f03000c;
        public static final int sdcard_layout = 0x7f03000d;
        public static final int sensor_layout = 0x7f03000e;
        public static final int server_test_activity_layout = 0x7f03000f;
        public static final int system_layout = 0x7f030010;
        public static final int test_layout = 0x7f030011;
        public static final int test_view_layout = 0x7f030012;
        public static final int udisk_layout = 0x7f030013;
    }
    public static final class string {
        public static final int MAC = 0x7f050000;
        public static final int UdiskHelp = 0x7f050021;
        public static final int app_name = 0x7f050020;
        public static final int beginGps = 0x7f050018;
        public static final int bondDevice = 0x7f050008;
        public static final int button_scan = 0x7f050012;
        public static final int cancelAlarm = 0x7f050029;
        public static final int cancelDiscovery = 0x7f050007;
        public static final int communicationTest = 0x7f05000a;
        public static final int defaultMac = 0x7f050001;
        public static final int disBondDevice = 0x7f050009;
        public static final int disableBluetooth = 0x7f050003;
        public static final int disableGps = 0x7f050017;
        public static final int disableKeyguard = 0x7f050025;
        public static final int discoveryBluetooth = 0x7f050005;
        public static final int enableBluetooth = 0x7f050002;
        public static final int enableGps = 0x7f050016;
        public static final int enableKeyguard = 0x7f050024;
        public static final int fileTest = 0x7f050014;
        public static final int fileTestInfo = 0x7f050013;
        public static final int fileTestTime = 0x7f050015;
        public static final int getScrOffTimeout = 0x7f050026;
        public static final int getSystemInfo = 0x7f050023;
        public static final int goSleep = 0x7f05002a;
        public static final int none_found = 0x7f05000f;
        public static final int none_paired = 0x7f05000e;
        public static final int releaseWakeLock = 0x7f05002b;
        public static final int scanBluetooth = 0x7f050006;
        public static final int scanning = 0x7f05000c;
        public static final int select_device = 0x7f05000d;
        public static final int sendMMS = 0x7f05001f;
        public static final int sendSMS = 0x7f05001e;
        public static final int serverBluetooth = 0x7f05000b;
        public static final int setAlarmTime = 0x7f050028;
        public static final int setScrOffTimeout = 0x7f050027;
        public static final int startAudio = 0x7f05001b;
        public static final int startRecorder = 0x7f05001a;
        public static final int stateBluetooth = 0x7f050004;
        public static final int stopAudio = 0x7f05001d;
        public static final int stopGps = 0x7f050019;
        public static final int stopRecorder = 0x7f05001c;
        public static final int title_other_devices = 0x7f050011;
        public static final int title_paired_devices = 0x7f050010;
        public static final int udiskTestStart = 0x7f050022;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001;
        public static final int Transparent = 0x7f060002;
    }
}
