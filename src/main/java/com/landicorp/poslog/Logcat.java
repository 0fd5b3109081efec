/*
 * Records one logcat buffer to a date-named file by running logcat with -f on a background thread.
 * startLogcat spawns a thread whose writeLogcat does its setup under the object lock: it refuses a
 * second run, kills other listed logcat processes, creates the directory and clears isExit. It
 * then enters writeLogcatDo, which polls every 50 ms. That loop replaces the logcat process when
 * the date in the file name changes, the file is missing or no process runs. stopLogcat destroys
 * the current process and sets isExit, which ends the loop.
 */
package com.landicorp.poslog;

import com.landicorp.file.FileCfg;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.system.SystemLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Logcat {

    public static final String MAIN = "main";
    private String logcatLev = "main";
    public static final String RADIO = "radio";
    public static final String EVENTS = "events";
    private static final String TAG = "landi_tag_andcomlib_Logcat";

    /**
     * True while no capture runs; writeLogcat clears it under the object lock and stopLogcat sets
     * it to end the loop.
     */
    volatile boolean isExit = true;
    FileCfg fileCfg = new FileCfg();
    String lastFileName;
    /**
     * Current logcat process, shared with the stopping thread through the synchronized getter and
     * setter.
     */
    Process p = null;
    int name_index = 0;
    /**
     * Pids that ps still listed after five kill attempts; killLogcatPid skips them on later
     * starts.
     */
    List<String> shellLogcat = new ArrayList<String>();

    //log file store path，default path:sdcard/TestLog_brand_model/,brand and model will be parse
    private String PATH = TestLogger.LOG_FILE_PATH;

    public String getLogcatLev() {
        return logcatLev;
    }


    public void setLogcatLev(String lev) {
        logcatLev = lev;
    }


    public String getLogcatPath() {
        return PATH;
    }


    public void setLogcatPath(String path) {
        // Stores the path with a trailing separator, for example "/sdcard/logs" becomes
        // "/sdcard/logs/".
        PATH = path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * Builds PATH + current date + suffix + "_logcat.txt". Level "radio" adds "_radio", "events"
     * adds "_event", and any other level, "main" included, adds nothing. A new date gives a new
     * name, which makes writeLogcatDo roll over to a new file.
     */
    private String getLogcatFileName() {

        String lev = "";
        if (logcatLev.equals(RADIO)) {
            lev = "_radio";
        }
        if (logcatLev.equals(EVENTS)) {
            lev = "_event";
        }

        // The separator is checked here too because the default PATH from TestLogger has none at
        // its end.
        return (PATH.endsWith(File.separator) ? PATH : PATH + File.separator) + SystemLib.getCurrentDate() + lev + "_logcat.txt";
    }


    private boolean initEnv() {
        Log.i(TAG, "initEnv:" + PATH);
        return fileCfg.mkDir(PATH);
    }


    private synchronized Process getCurrentProcess() {
        return p;
    }

    private synchronized void setCurrentProcess(Process process) {
        p = process;
    }


    /**
     * The local p starts null, so the first pass always starts logcat, through either the
     * missing-file branch or the null branch.
     */
    private void writeLogcatDo() {
        Process p = null;
        boolean isChange = false;
        while (!isExit()) {
            String curFileName = getLogcatFileName();
            if (!lastFileName.equals(curFileName)) {
                Log.i(TAG, "====> lastFileName != currentFileName");
                lastFileName = curFileName;
                isChange = true;

            }
            // A missing file covers both a log deleted while logcat runs and a file logcat has not
            // yet created.
            if (isChange || !fileCfg.isExists(lastFileName)) {


                if (isChange) {
                    Log.i(TAG, "++++++++++++date change++++++++++++++++++++++++++");
                } else {
                    Log.i(TAG, "++++++++++++file no exits++++++++++++++++++++++++++");
                }
                // The old process is destroyed before the new one starts, so the two do not run
                // side by side.
                destoryProcess(getCurrentProcess());
                p = excuseLogcatCmd();
                setCurrentProcess(p);
                isChange = false;


            }
            if (null == p) {
                Log.i(TAG, "#######logcat process == null##################");
                p = excuseLogcatCmd();
                setCurrentProcess(p);
                // When starting failed, the loop retries at once, skipping the 50 ms pause.
                continue;
            } else {
                Sleeper.sleep(50);
            }


        }
        // A process started while stopLogcat ran is ended here.
        destoryProcess(getCurrentProcess());
    }

    private Process excuseLogcatCmd() {
        Log.i(TAG, "-------------excuseLogcatCmd start------------------------");
        Process p = null;
        try {    // -b main -v time -f  ;
            lastFileName = getLogcatFileName();
            boolean isTrue = initEnv();

            if (!isTrue) {
                Log.i(TAG, "===> excuseLogcatCmd initEnv error");
                return null;
            }

            // The buffer follows logcatLev, as does the file suffix. With -f, logcat writes the
            // file itself.
            String cmd = "logcat -b " + logcatLev + " -v time -f " + lastFileName;
            Log.i(TAG, "logcat cmd:" + cmd);
            p = Runtime.getRuntime().exec(cmd);


        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Waiting 1000 ms gives logcat time to create the file before the loop's existence check
        // would treat it as missing and restart it.
        Sleeper.sleep(1000);
        Log.i(TAG, "===========excuseLogcatCmd end=============================");

        return p;
    }


    private synchronized void destoryProcess(Process p) {

        if (null == p) {
            return;
        }

        Log.i(TAG, "destory logcat process");
        p.destroy();
        p = null;
    }

    private boolean writeLogcat() {

        // The idle check, the kill and the flag change share one lock, so of two threads started
        // together only one passes. The long-running loop runs outside the lock.
        synchronized (this) {
            if (!isExit()) {
                Log.i(TAG, "a app have start logcat.please stop it first");
                return false;
            }

            killLogcatPid();
            if (!initEnv()) {
                Log.i(TAG, "init file env error");
                return false;
            }

            stop_system(false);
        }
        // Set before the loop so its first comparison has a name to compare against.
        lastFileName = getLogcatFileName();
        Log.i(TAG, "start logcat " + logcatLev + ":" + lastFileName);
        writeLogcatDo();


        return true;
    }


    private void killLogcatPid() {
        // kill every logcat pid that has not already proved unkillable
        List<String> logcatPidList = getPid("logcat");
        for (String pid : logcatPidList) {

            if (shellLogcat.contains(pid)) {
                continue;
            }

            killPid(Integer.parseInt(pid));
        }

    }

    /**
     * Tries up to five times to kill the pid, re-reading ps after each try; isKill ends false only
     * if the pid still appears in that listing. For example, a pid 1234 still listed after the
     * fifth try is added to shellLogcat. An empty listing leaves isKill at its previous value.
     */
    private void killPid(int pid) {

        boolean isKill = true;
        for (int i = 0; i < 5; i++) {
            Log.i(TAG, "====> logcat pid:" + pid);
            android.os.Process.killProcess(pid);
            List<String> logcatPidList = getPid("logcat");
            for (String listedPid : logcatPidList) {
                if (pid == Integer.parseInt(listedPid)) {
                    isKill = false;
                    break;
                } else {
                    isKill = true;
                }
            }

            if (isKill) {
                break;
            }

        }


        if (!isKill) {
            shellLogcat.add("" + pid);
        }
    }


    /**
     * get server pid
     *
     * @param server
     * @return
     */
    private List<String> getPid(String server) {
        List<String> logcatPidList = new ArrayList<String>();
        try {
            // Reads ps output line by line and keeps only lines that contain the server name but
            // neither "shell" nor "root".
            Process p = Runtime.getRuntime().exec("ps");
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            logcatPidList.clear();
            while ((line = in.readLine()) != null) {

                if (line.contains(server)) {
                    Log.i(TAG, "PS:" + line);

                    if (line.contains("shell") || line.contains("root")) {
                        continue;
                    }

                    byte[] pidByte = new byte[6];
                    // Takes the pid from the fixed byte columns 10 to 15 of the line and trims
                    // spaces, so it depends on the column layout of ps. A line shorter than 16
                    // bytes throws here; the outer catch then ends the scan and returns the pids
                    // found so far.
                    System.arraycopy(line.getBytes(), 10, pidByte, 0, 6);
                    String pidStr = new String(pidByte);
                    pidStr = pidStr.trim();

                    logcatPidList.add(pidStr);


                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logcatPidList;
    }


    private synchronized boolean isExit() {
        return isExit;
    }


    private synchronized void stop_system(boolean exit) {

        isExit = exit;
    }

    public void startLogcat() {
        start_system();
    }

    public void stopLogcat() {

        destoryProcess(getCurrentProcess());
        Log.i(TAG, "stop logcat " + logcatLev);
        isExit = true;

    }

    private void start_system() {
        // Each call spawns a new thread; while a capture runs, that thread's writeLogcat returns
        // false at once.
        LogcatThread logcatThread = new LogcatThread();
        new Thread(logcatThread).start();
    }


    class LogcatThread implements Runnable {

        public void run() {
            writeLogcat();
        }

    }


}
