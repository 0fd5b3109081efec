/*
 * Copies one logcat buffer into a date-named file by reading the output of logcat run without -f.
 * startLogcat spawns a thread whose writeLogcat, under the object lock, rejects a second run,
 * creates the file and clears isExit. It then starts the process and hands it to
 * writeProcess2File, which appends each line with a timestamp and switches files when the date
 * changes. stopLogcat only sets isExit. The copying loop sees the flag, closes the writer and
 * reader, and destroys the process.
 */
package com.landicorp.poslog;

import com.landicorp.file.FileCfg;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.system.SystemLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class LogcatDebug {

    public static final String MAIN = "main";
    private String logcatLev = "main";//radio\events\main
    public static final String RADIO = "radio";
    public static final String EVENTS = "events";
    private static final String TAG = "landi_tag_andcomlib_Logcat";

    /**
     * True while idle; writeLogcat clears it under the lock and sets it back if logcat could not
     * be started.
     */
    volatile boolean isExit = true;
    FileCfg fileCfg = new FileCfg();
    String lastFileName;


    //log file store path，default path:sdcard/TestLog_brand_model/,brand and model will be parse
    private String PATH = TestLogger.LOG_FILE_PATH;

    public void setLogcatLev(String lev) {
        logcatLev = lev;
    }

    public String getLogcatLev() {
        return logcatLev;
    }



    public String getLogcatPath() {
        return PATH;
    }


    public void setLogcatPath(String path) {
        PATH = path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * Level "radio" gives PATH + date + "_radio_logcat.txt", "events" gives "_event" before
     * "_logcat.txt", and any other level no suffix.
     */
    private String getLogcatFileName() {

        String lev = "";
        if (logcatLev.equals(RADIO)) {
            lev = "_radio";
        }
        if (logcatLev.equals(EVENTS)) {
            lev = "_event";
        }

        return (PATH.endsWith(File.separator) ? PATH : PATH + File.separator) + SystemLib.getCurrentDate() + lev + "_logcat.txt";
    }


    /**
     * Creates the day's file up front, so a start fails early when the file can't be made.
     */
    private boolean initEnv() {
        Log.i(TAG, "initEnv:" + getLogcatFileName());
        return fileCfg.mkFile(getLogcatFileName());
    }

    private void writeString2File(String msg, OutputStreamWriter writer) {
        if (null == writer) {
            return;
        }

        try {
            writer.write(msg);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private String readStringFromReader(BufferedReader reader) {
        try {
            return reader.readLine();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Append mode keeps earlier lines when the same day's file is reopened after a rollover or
     * restart.
     */
    private OutputStreamWriter getOutputStreamWriter(String file) {
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "utf-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return writer;
    }


    private void closeOutputStreamWriter(OutputStreamWriter writer) {
        try {
            if (null != writer) {

                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void closeBufferedReader(BufferedReader reader) {
        try {
            if (null != reader) {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void writeProcess2File(Process p) {


        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        OutputStreamWriter writer = getOutputStreamWriter(lastFileName);
        String line = null;
        File file = new File(lastFileName);
        // readLine blocks, so after stopLogcat the loop ends only once logcat prints another line
        // or its output ends.
        while (!isExit()) {
            line = readStringFromReader(reader);
            if (null != line) {

                // Also triggers when the current file was deleted, so logging goes on in a fresh
                // file with the same name.
                if (!lastFileName.equals(getLogcatFileName()) || !file.exists()) {

                    // switch the writer to the current day's file
                    closeOutputStreamWriter(writer);
                    fileCfg.mkFile(getLogcatFileName());
                    lastFileName = getLogcatFileName();
                    writer = getOutputStreamWriter(lastFileName);
                    file = new File(lastFileName);

                }
                // Example: the line "D/Tag: hi" is written as "[" + time + "] D/Tag: hi" followed
                // by CRLF.
                writeString2File("[" + SystemLib.getCurrentTime() + "] " + line + "\r\n", writer);

            } else {
                Sleeper.sleep(1);
            }


        }

        closeOutputStreamWriter(writer);
        closeBufferedReader(reader);

        // The process is destroyed only here, after the writer and reader are closed.
        p.destroy();

    }


    private Process excuseLogcatCmd() {
        Process p = null;
        try {

            // Without -f logcat writes to its standard output, which writeProcess2File reads.
            String cmd = "logcat -b " + logcatLev;
            p = Runtime.getRuntime().exec(cmd);


        } catch (IOException e) {
            e.printStackTrace();
        }

        return p;
    }


    private boolean writeLogcat() {

        // The check and the flag change share one lock, so concurrent starts can't both pass. The
        // copy loop runs outside the lock, which keeps stopLogcat's synchronized flag change from
        // waiting on it.
        synchronized (this) {
            if (!isExit()) {
                Log.i(TAG, "a app have start logcat.please stop it first");
                return false;
            }

            if (!initEnv()) {
                return false;
            }
            stop_system(false);
        }
        Log.i(TAG, "start logcat " + logcatLev + ":" + getLogcatFileName());
        lastFileName = getLogcatFileName();


        Process p = excuseLogcatCmd();
        if (null != p) {
            writeProcess2File(p);
        } else {
            // Restores the idle state when exec failed, so a later startLogcat can run.
            stop_system(true);
        }

        return true;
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
        Log.i(TAG, "stop logcat " + logcatLev);
        stop_system(true);

    }

    private void start_system() {
        LogcatThread logcatThread = new LogcatThread();
        new Thread(logcatThread).start();
    }


    class LogcatThread implements Runnable {

        public void run() {
            writeLogcat();
        }

    }


}
