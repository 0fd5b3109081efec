/*
 * Wraps an FTP client for a POS terminal: it connects and logs in, uploads files (creating remote
 * folders first), downloads files, and picks and fetches the newest app package from the server's
 * /app folder. Every method works on the one inherited control connection, so the working
 * directory, file type and buffer size that one call sets stay in force for the next. The usual
 * order is ftpLogin, then any transfer or version query, then ftpLogOut. Most methods report a
 * code from EM_RETURN and keep the text of the last exception for getLastErr.
 */
package com.landicorp.fileload;

import android.os.Environment;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;
import com.landicorp.sdcard.SDCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.TimeZone;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * Extends FTPClient itself rather than holding one, so callers may also call the inherited
 * FTPClient methods directly, and they act on the same session state as the helpers below.
 */
public class FtpUtils extends FTPClient {
    private static final String TAG = "landi_tag_andcomlib_" + FtpUtils.class.getSimpleName();

    private static final String FTP_APP_PATH = "/app";
    /**
     * Static and changeable through setFtpAppDownLoadPath, so a change affects every instance. The
     * value ends with a separator because downApp appends the file name directly to it.
     */
    private static String FTP_APP_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "TestApp/";
    /**
     * Set by downLastVersionApp to the file it chose, or to null when no file matched. It keeps
     * its old value until that method runs again.
     */
    public String lastAppVersionName;

    /**
     * Holds the message of the most recent exception. A later successful call never clears it, so
     * it may describe an earlier failure.
     */
    String errLog;
    String sdCardPath = new SDCard().getSDCardPath();

    public FtpUtils() {
        setLogPrint(true);
    }

    public FtpUtils(boolean isLogPrint) {
        setLogPrint(isLogPrint);
    }

    private static CopyStreamListener createListener() {
        return new CopyStreamListener() {
            private long megsTotal = 0 ;

            public void bytesTransferred(CopyStreamEvent event) {
                bytesTransferred(event.getTotalBytesTransferred(),
                        event.getBytesTransferred(), event.getStreamSize());
            }

            public void bytesTransferred(long totalBytesTransferred,
                                         int bytesTransferred, long streamSize) {
                long megs = totalBytesTransferred / 1024;
                for (long l = megsTotal; l < megs; l++) {
                }
                megsTotal = megs;
            }
        };
    }

    public static String getFtpAppDownLoadPath() {
        return FTP_APP_DOWNLOAD_PATH;
    }

    public static void setFtpAppDownLoadPath(String ftpAppDownLoadPath) {
        FTP_APP_DOWNLOAD_PATH = ftpAppDownLoadPath;
    }

    public String getLastAppVersionName() {
        return lastAppVersionName;
    }

    public synchronized String getLastErr() {
        Log.i(TAG, "getLastErr:" + errLog);
        return errLog;
    }

    private synchronized void setLastErr(String err) {
        Log.i(TAG, "setLastErr:" + err);
        errLog = err;
    }

    /**
     * Only true adds a listener; false leaves any existing one in place. Calling with true twice
     * adds a second listener, and every protocol line is then printed twice.
     */
    public void setLogPrint(boolean b) {
        if (b) {
            addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
        }
    }

    /**
     * Passive mode makes the client open the data connections, and the data timeout bounds each
     * read on a data connection. connect() is called after this, so these settings are already in
     * place for the session.
     */
    private void setPar(int bufSize, int timeout) {
        setControlEncoding("utf-8");
        enterLocalPassiveMode();
        setBufferSize(bufSize);     //设置缓冲区
        setDataTimeout(timeout);       //传输超时时间  milliseconds
    }


    /**
     * Returns EM_SUCCESS only when the socket opens and the server's greeting reply is a positive
     * completion. The server time zone is set to the device's own zone, which the library uses
     * when it reads the dates in directory listings.
     */
    public int __ftpConnect(String ip, int port, int timeout) {
        FTPClientConfig ftpClientConfig = new FTPClientConfig();
        ftpClientConfig.setServerTimeZoneId(TimeZone.getDefault().getID());
        configure(ftpClientConfig);
		setConnectTimeout(timeout); //设置连接超时时间  milliseconds
        // 900000 ms is a 15-minute limit on each data read, and 4096 bytes is the transfer buffer.
        // __downLoadFile later lowers the buffer to 1024.
        setPar(4096, 900000); //设置 两个socket 缓存数据大小，传输超时时间  milliseconds

        int errCode = 0;
        try {
            connect(ip, port); //连接FTP服务器
            errCode = getReplyCode(); //检查连接的应答是否为成功应答

            // A socket can connect while the server still refuses service, for example with a 4xx
            // greeting. Such a connection is dropped here, so the caller never holds a half-open
            // session.
            if (!FTPReply.isPositiveCompletion(errCode)) {
                //断开
                disconnect();
                Log.i(TAG, "登录FTP服务失败！");
                errCode = EM_RETURN.EM_CONNECT_ERROR; //FTP服务异常
            } else {
                errCode = EM_RETURN.EM_SUCCESS;
            }

        } catch (IOException e) {
            setLastErr(e.getMessage());
            // A timeout is detected either from the exception type or from that exact message
            // text. Any other IOException is reported as a plain connect error.
            if (e instanceof SocketTimeoutException || "Connection timed out".equals(e.getMessage())) {
                errCode = EM_RETURN.EM_CONNECT_TIMEOUT; //连接超时
            } else {
                errCode = EM_RETURN.EM_CONNECT_ERROR;
            }
            e.printStackTrace();
        }
        return errCode;
    }


    /**
     * Returns the result of the USER/PASS exchange. Binary file type is set right after it, so
     * transfers are not changed by line-ending conversion.
     */
    public boolean __ftpLogin(String userName, String userPassword) {
        boolean isOk = false;
        try {
            isOk = login(userName, userPassword);
            if (!isOk) {
                disconnect();
            }
            setFileType(FTP.BINARY_FILE_TYPE);// 设置传输文件的类型为二进制类型
            FTPClientConfig conf = new FTPClientConfig("WINDOWS");
            conf.setServerLanguageCode("zh");
        } catch (IOException e) {
            e.printStackTrace();
            setLastErr(e.getMessage());
        }
        return isOk;
    }


    /**
     * @param server         设置待连的Ftp服务器地址
     * @param port           设置Ftp服务器的端口
     * @param userID         用户名
     * @param upwd           密码
     * @param connectTimeOut 连接超时时间 milliseconds
     * @return 登录成功返回0,否则返回错误码
     */
    public int ftpLogin(String server, int port, String userID, String upwd, int connectTimeOut) {
        // Installs a new progress listener on each login, replacing the one from any earlier
        // session.
        int iRet = 0;
        //设置进度条
        setCopyStreamListener(createListener());

        // A connect failure code is returned unchanged, so the caller can tell a timeout or a
        // connect error apart from EM_LOGIN_ERROR.
        iRet = __ftpConnect(server, port, connectTimeOut);
        if (iRet == EM_RETURN.EM_SUCCESS) {
            if (__ftpLogin(userID, upwd)) {
                iRet = EM_RETURN.EM_SUCCESS;
            } else {
                iRet = EM_RETURN.EM_LOGIN_ERROR; //FTP登录失败
            }
        }

        return iRet;
    }


    public boolean __ftpDisconnect() {
        boolean isOk = false;
        try {
            disconnect();
            isOk = true;
        } catch (IOException e) {
            e.printStackTrace();
            setLastErr(e.getMessage());
            Log.i(TAG, "关闭FTP服务器的连接异常！");
        }
        return isOk;
    }

    /**
     * 功能:向FTP服务器注销用户
     */
    public boolean __ftpLogOut() {
        boolean retValue = false;
        if (isConnected()) {
            try {
                retValue = logout();
                if (retValue) {
                    Log.i(TAG, "成功退出服务器");
                }
            } catch (IOException e) {
                e.printStackTrace();
                setLastErr(e.getMessage());
                Log.i(TAG, "退出FTP服务器异常！");
            }
        }
        return retValue;
    }


    /**
     * 功能:向FTP服务器注销用户，关闭连接
     */
    public boolean ftpLogOut() {
        // Disconnect is attempted even when logout failed, so the socket is always closed. The
        // result is true only if both steps succeed.
        boolean retValue = __ftpLogOut();
        if (!__ftpDisconnect()) {
            retValue = false;
        }
        return retValue;
    }


    /**
     * 递归创建远程服务器目录
     *
     * @param remote 远程服务器文件路径，相对路径或绝对路径
     * @return 目录创建是否成功
     */
    public boolean mkDirAndChangeWorkDir(String remote) {
        boolean isOk = true;
        // A path with no slash creates nothing and leaves the working directory as it is. Example:
        // "a/b/c.txt" gives the directory "a/b/", the folders a and b are created or entered, and
        // the session ends up inside a/b.
        if (remote.contains("/")) {
            String remoteFileName = remote.substring(remote.lastIndexOf("/") + 1);
            Log.i(TAG, "remoteFileName:" + remoteFileName);
            String directory = remote.substring(0, remote.lastIndexOf("/") + 1);
            Log.i(TAG, "directory:" + directory);
            try {
                // Trying the whole directory in one step avoids creating folders one by one when
                // it already exists. If that step succeeds, the session is already inside it.
                if (!directory.equalsIgnoreCase("/") && !changeWorkingDirectory(directory)) {
                    int start = 0;
                    int end = 0;

                    // For an absolute path, the walk starts at index 1 from the root, so the first
                    // segment is not the empty text before the leading slash.
                    if (directory.startsWith("/")) {
                        start = 1;
                        changeWorkingDirectory("/"); //绝对路径从根目录开始创建
                    }

                    // Trace for "a/b/": end=1 gives "a"; then start=2, end=3 gives "b"; then
                    // start=4 and indexOf returns -1, so end > start fails and the loop stops.
                    end = directory.indexOf("/", start);
                    do {
                        String subDirectory = remote.substring(start, end);
                        Log.i(TAG, "changeWorkingDirectory:" + subDirectory);
                        if (!changeWorkingDirectory(subDirectory)) {
                            if (!makeDirectory(subDirectory)) {
                                Log.i(TAG, "创建目录失败");
                                isOk = false;
                                return isOk;
                            } else {
                                changeWorkingDirectory(subDirectory);
                            }
                        }
                        start = end + 1;
                        end = directory.indexOf("/", start);

                    } while (end > start);
                }
            } catch (IOException e) {
                e.printStackTrace();
                isOk = false;
                setLastErr(e.getMessage());
            }
        }
        return isOk;
    }

    /**
     * Closes the stream whether or not storeFile succeeds or throws. Any exception becomes a false
     * result, and getLastErr is not updated.
     */
    private boolean __upLoadDo(String remoteFileName, InputStream input) {
        boolean isOk;
        try {
            isOk = storeFile(remoteFileName, input);
        } catch (Exception e) {
            isOk = false;
            e.printStackTrace();
        }
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isOk;
    }

    long beginTime;
    long currentTime;

    /**
     * Returns EM_MK_DIR_ERROR before it opens the local file if the remote folders cannot be
     * prepared. It returns EM_FILE_NO_FIND when the local file cannot be opened.
     */
    public int upLoadFile(String localFile, String remoteFile) {
        int ret;
        boolean isOk;
        FileInputStream input = null;
        Log.i(TAG, "localFile:" + localFile + " ; remoteFile:" + remoteFile);
        isOk = mkDirAndChangeWorkDir(remoteFile);
        if (isOk) {
            try {
                input = new FileInputStream(localFile);
                // The two timestamps bracket only the store call, so getUpLoadTime leaves out the
                // folder creation and the file opening.
                beginTime = System.currentTimeMillis();
                // mkDirAndChangeWorkDir has moved into a relative path's folders: only the name is left
                isOk = __upLoadDo(remoteFile.startsWith("/") ? remoteFile : remoteFile.substring(remoteFile.lastIndexOf("/") + 1), input);
                currentTime = System.currentTimeMillis();
                if (isOk) {
                    ret = EM_RETURN.EM_SUCCESS;
                } else {
                    ret = EM_RETURN.EM_UPLOAD_ERROR; //上传异常
                }
            } catch (FileNotFoundException e) {
                ret = EM_RETURN.EM_FILE_NO_FIND; //本地文件不存在
                e.printStackTrace();
                setLastErr(e.getMessage());
            } finally {
                if (null != input) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            ret = EM_RETURN.EM_MK_DIR_ERROR; //创建目录失败
        }

        return ret;
    }


    /**
     * Copies the remote data to the local file in 1 KB chunks. It returns EM_SUCCESS only when the
     * server's final reply after the data stream is positive.
     */
    public int __downLoadFile(String remoteFile, String localFile) {
        int ret = 0;
        InputStream in = null;
        FileOutputStream out = null;

        try {
            // This buffer size stays on the client after the download ends, so later transfers use
            // 1024 instead of the 4096 set at connect.
            setBufferSize(1024);
            setFileType(FTP.BINARY_FILE_TYPE);// 设置传输文件的类型为二进制类型
            in = retrieveFileStream(remoteFile);
            // A null stream means the server would not open the data transfer, for example for a
            // missing file. That case is reported as EM_FILE_NO_FIND, and no local output stream
            // is opened.
            if (in != null) {
                byte[] buf = new byte[1024];
                int len = -1;
                out = new FileOutputStream(localFile);
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                // The data stream must be closed before completePendingCommand reads the reply
                // that ends the transfer. Without that reply, the next command on this connection
                // would read the old reply.
                ret = completePendingCommand() ? EM_RETURN.EM_SUCCESS : EM_RETURN.EM_DOWNLOAD_ERROR; //读取传输结束的应答
            } else {
                ret = EM_RETURN.EM_FILE_NO_FIND; //服务器文件不存在
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = EM_RETURN.EM_FILE_NO_FIND;
        } catch (IOException e) {
            e.printStackTrace();
            ret = EM_RETURN.EM_DOWNLOAD_ERROR; //下载远程文件异常
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Arguments are in the order local then remote, which is the reverse of __downLoadFile. The
     * local file is prepared through FileCfg.mkFile first, and a false result from it becomes
     * EM_MK_DIR_ERROR without contacting the server.
     */
    public int downLoadFile(String localFile, String remoteFile) {
        int ret;
        FileCfg fileCfg = new FileCfg();
        boolean isOk;
        Log.i(TAG, "localFile:" + localFile + " ; remoteFile:" + remoteFile);
        isOk = fileCfg.mkFile(localFile);
        if (isOk) {
            ret = __downLoadFile(remoteFile, localFile);
        } else {
            ret = EM_RETURN.EM_MK_DIR_ERROR;
        }
        return ret;
    }

    /**
     * 下载App
     *
     * @param appNameVersion app名称 如N900_AXXXX5_V1.0.0Build20190909.apk
     * @return 返回错误码
     */
    public int downApp(String appNameVersion) {
        // Rejects names that could lead outside the two app folders. For example, "../x.apk" is
        // refused with EM_MK_DIR_ERROR before any path is built.
        if (!isPlainFileName(appNameVersion)) {
            Log.i(TAG, "invalid app file name:" + appNameVersion);
            return EM_RETURN.EM_MK_DIR_ERROR;
        }
        // Saves to the local download folder under the same file name it has under /app on the
        // server.
        return downLoadFile(FTP_APP_DOWNLOAD_PATH + appNameVersion, FTP_APP_PATH + File.separator + appNameVersion);
    }

    /**
     * A name passes only if it is non-null, has no slash or backslash, is not "." or "..", and
     * File.getName returns it unchanged.
     */
    private static boolean isPlainFileName(String name) {
        return name != null
                && !name.contains("/")
                && !name.contains("\\")
                && !name.equals(".")
                && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    /**
     * 下载最后版本app
     *
     * @param appName        应用程序名称 不含版本信息 如 N900_AXXXX5_
     * @param currentVersion 当前版本号 如3.2
     * @return 返回错误码
     */
    public int downLastVersionApp(String appName, String currentVersion) {
        // Changes the working directory to /app as a side effect. A null listing, from a failed
        // change or an I/O error, is reported as EM_ERROR.
        Log.i(TAG, "downLastVersionApp appName:" + appName + ";currentVersion:" + currentVersion);
        FTPFile[] ftpFiles = getFtpFiles(FTP_APP_PATH);
        if (ftpFiles == null) {
            Log.i(TAG, "ftp login error.check the wifi connect");
            return EM_RETURN.EM_ERROR;
        }
        String lastAppName = getLastVersionFileName(ftpFiles, appName);
        lastAppVersionName = lastAppName;
        if (lastAppName != null) {
            String lastVersion = getVersion(lastAppName);
            Log.i(TAG, "currentVersion:" + currentVersion + " ;lastVersion:" + lastVersion);
            int result = compareVersion(currentVersion, lastVersion);
            // A result of zero or more means the local version is not older. If the chosen file
            // has no readable version, lastVersion is null and compareVersion("3.2", null) returns
            // 1, so nothing is downloaded.
            if (result >= 0) {
                android.util.Log.i(TAG, "current version is the last");
                return EM_RETURN.EM_LAST_VERSION; //app是最新版本
            }
            return downApp(lastAppName);
        }
        return EM_RETURN.EM_FILE_NO_FIND;
    }

    /**
     * 是否升级app
     *
     * @param appName        应用程序名称 不含版本信息 如 N900_AXXXX5_
     * @param currentVersion 当前版本号 如3.2
     * @return 服务器上有更新版本时返回true
     */
    public boolean isUpdateApp(String appName, String currentVersion) {
        // Uses the same selection as downLastVersionApp but downloads nothing. It returns true
        // only when a matching file exists and its version is strictly greater than
        // currentVersion.
        FTPFile[] ftpFiles = getFtpFiles(FTP_APP_PATH);

        if (ftpFiles == null) {
            Log.i(TAG, "ftp login error.check the wifi connect");
            return false;
        }

        String lastAppName = getLastVersionFileName(ftpFiles, appName);

        if (lastAppName != null) {
            String lastVersion = getVersion(lastAppName);
            Log.i(TAG, "currentVersion:" + currentVersion + " ;lastVersion:" + lastVersion);
            int result = compareVersion(currentVersion, lastVersion);
            if (result >= 0) {
                android.util.Log.i(TAG, "current version is the last");
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Returns null when the directory cannot be entered or the listing throws. On success the
     * session is left inside pathName.
     */
    public FTPFile[] getFtpFiles(String pathName) {
        FTPFile[] files = null;
        try {
            Log.i(TAG, "changeWorkingDirectory:" + pathName);
            boolean result = changeWorkingDirectory(pathName);
            Log.i(TAG, "changeWorkingDirectory " + pathName + " :" + result);
            if (!result) {
                return files;
            }
            Log.i(TAG, "getFtpFiles pathName:" + pathName);
            files = listFiles();
            Log.i(TAG, "getFtpFiles end");
            if (files != null) {
                for (FTPFile file : files) {
                    Log.i(TAG, file.getName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return files;
    }


    /**
     * Returns the first matching file whose version text equals version exactly, so "1.0" does not
     * match a file versioned "1.0.0".
     */
    private String getVersionFileName(FTPFile[] ftpFiles, String appName, String version) {
        appName = setAppName(appName);
        for (FTPFile ftpFile : ftpFiles) {
            String fileName = ftpFile.getName();
            if (fileName.contains(appName)) {
                String fileNameVersion = getVersion(fileName);
                if (version.equals(fileNameVersion)) {
                    return fileName;
                }
            }
        }
        Log.i(TAG, appName + " " + version + " is not found");
        return null;
    }

    /**
     * Keeps only the text before the first "-" or "_" and adds "_". For example, "N900_AXXXX5_"
     * becomes "N900_", so any file containing "N900_" matches. A name with "." but no "-" or "_"
     * is returned unchanged.
     */
    private String setAppName(String appName) {
        String name = appName;
        if (appName.contains("-")) {
            return appName.split("-")[0] + "_";
        } else if (appName.contains("_")) {
            return appName.split("_")[0] + "_";
        } else if (appName.contains(".")) {
            Log.i(TAG, "appName contains '.'");
        } else {
            name = appName + "_";
        }
        return name;
    }


    private String getLastVersionFileName(FTPFile[] ftpFiles, String appName) {
        appName = setAppName(appName);
        // Seeded with the prefix itself, which has no version, so getVersion gives null.
        // compareVersion then ranks it below any versioned file, so the first match replaces it.
        String lastVersion = appName;
        boolean isExistFile = false;
        for (FTPFile ftpFile : ftpFiles) {
            String fileName = ftpFile.getName();
            if (fileName.contains(appName)) {
                isExistFile = true;
                int result = compareVersion(getVersion(lastVersion), getVersion(fileName));
                // When two versions compare equal, the name that is greater ignoring case wins.
                // This also lets an unversioned match replace the seed, because the prefix sorts
                // before any longer name that starts with it.
                if (result < 0 || (result == 0 && lastVersion.compareToIgnoreCase(fileName) < 0)) {
                    lastVersion = fileName;
                }
            }
        }
        if (isExistFile) {
            Log.i(TAG, "lastVersion:" + lastVersion);
            return lastVersion;
        } else {
            Log.i(TAG, appName + " is not exists in ftp server");
        }
        return null;
    }

    /**
     * 按数字逐段比较版本号, 如 1.10 大于 1.9; 没有版本号的最小
     */
    private static int compareVersion(String version, String other) {
        // Null ranks lowest: (null, "1.0") gives -1, ("1.0", null) gives 1, and two nulls give 0.
        if (version == null || other == null) {
            return (version == null ? 0 : 1) - (other == null ? 0 : 1);
        }
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        // Missing trailing segments count as "0", so "3.2" and "3.2.0" are equal. In "1.10"
        // against "1.9", the second segment gives 10 > 9, so the result is positive.
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            String part = i < parts.length ? parts[i] : "0";
            String otherPart = i < otherParts.length ? otherParts[i] : "0";
            // BigInteger compares numeric segments of any length without overflow. If either
            // segment is not all digits, the two are compared as plain text.
            int result = part.matches("\\d+") && otherPart.matches("\\d+")
                    ? new BigInteger(part).compareTo(new BigInteger(otherPart)) : part.compareTo(otherPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Takes the first "_"-separated part that contains "V", "." and "Build". For example,
     * "N900_AXXXX5_V1.0.0Build20190909.apk" yields "1.0.0", the text between the first V and
     * "Build" in that part.
     */
    private String getVersion(String fileName) {
        final String SPLIT = "_";// 分割字符串
        String[] parts = fileName.split(SPLIT);
        for (String part : parts) {
            if (part.contains("V") && part.contains(".") && part.contains("Build")) {
                return part.substring(part.indexOf("V") + 1, part.indexOf("Build"));
            }
        }
        return null;
    }

    /**
     * Returns the text after "Build" only when it occurs exactly once, for example "20190909.apk"
     * from the name above. Otherwise it returns null.
     */
    private String getBuildTime(String fileName) {
        final String SPLIT = "Build";// 分割字符串
        String[] parts = fileName.split(SPLIT);
        if (parts != null && parts.length == 2) {
            return parts[1];
        }
        return null;
    }

    /**
     * Gives 0 before any upload. If the local file failed to open, it still gives the time of the
     * previous upload, because the timestamps are not updated then.
     */
    public long getUpLoadTime() {
        return currentTime - beginTime;
    }
}
