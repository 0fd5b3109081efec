/*
 * Appends timestamped test messages to a per-day file in a directory named after the device.
 * testLog sends the message to the log, then under the class lock rebuilds the day's file name and
 * appends "[time]tag:msg" plus CRLF.
 */
package com.landicorp.poslog;

import android.os.Build;
import android.os.Environment;

import com.landicorp.file.FileCfg;
import com.landicorp.system.SystemLib;

import java.io.File;

public class TestLogger {


    private static final String TAG = "landi_tag_andcomlib_TestLogger";
    /**
     * Computed once at class load; the Logcat classes take it as their default PATH.
     */
    static String LOG_FILE_PATH = getDefaultPath();
    static String LOG_FILE_NAME;
    static FileCfg fileCfg = new FileCfg();

    static String getDefaultPath() {
        String brand = Build.BRAND;
        String model = Build.MODEL;

        // Slashes would add directory levels, so they become underscores. For example, brand "A/B"
        // and model "X 1" give .../TestLog_A_B_X_1 once spaces are replaced too.
        if (brand.contains("/")) {
            Log.i(TAG, "--->brand contain '/'");
            brand = brand.replace("/", "_");
        }

        if (model.contains("/")) {
            Log.i(TAG, "--->model contain '/'");
            model = model.replace("/", "_");
        }


        String tmp = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "TestLog_" + brand + "_" + model;
        tmp = pathNameReplace(tmp);
        return tmp;
    }


    private static boolean createLogFile() {
        // The name is rebuilt on every write, so messages move to a new file when the date
        // changes.
        LOG_FILE_NAME = LOG_FILE_PATH + File.separator + SystemLib.getCurrentDate() + "_log.txt";
        return fileCfg.mkFile(LOG_FILE_NAME);
    }

    public static synchronized boolean testLog(String tag, String msg) {
        Log.i(tag, msg);
        return writeLogToFile(tag, msg);
    }


    private static synchronized boolean writeLogToFile(String tag, String msg) {

        boolean isTrue = createLogFile();
        if (isTrue) {
            isTrue = fileCfg.writeFile(LOG_FILE_NAME, "[" + SystemLib.getCurrentTime() + "]" + tag + ":" + msg + "\r\n", true);
        } else {
            Log.i(TAG, "createLogFile error.fileName:" + LOG_FILE_NAME);
        }

        return isTrue;

    }


    private static String pathNameReplace(String path) {

        // replace changes every space at once, so the loop returns on its second pass at most.
        do {
            Log.i(TAG, "----->pathNameReplace:" + path);
            if (!path.contains(" ")) {
                return path;
            }
            path = path.replace(" ", "_");
        } while (true);

    }


}
