/*
 * Wraps one FtpUtils object in login, single operation and logout sequences against a server fixed
 * at construction, returning EM_RETURN codes. Every public operation logs in with the stored
 * address, port, user and password, does its transfer, listing or version download, and logs out
 * only if the login succeeded. uploadPath also fills two counters, the summed upload time and the
 * retry count, which the getters expose afterwards. All calls on one instance share the same
 * ftpUtils session, so operations must run one at a time.
 */
package com.landicorp.fileload;

import android.content.Context;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;
import com.landicorp.system.AppInfo;
import com.landicorp.system.SystemLib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;

public class FileLoad {
	// --------------------------参数信息---------------------------
	private final static String TAG = "landi_tag_andcomlib_" + "FileLoad";

	/**
	 * One session object shared by every method; each operation opens and closes its own login on
	 * it.
	 */
	FtpUtils ftpUtils = new FtpUtils(true);

	/**
	 * Sum of per-file upload times from the latest uploadPath, reset at its start and added to
	 * only for files that succeeded.
	 */
	long uploadTime = 0;
	/**
	 * Counts successful re-logins made to retry a file; nothing here resets it, so it accumulates
	 * across uploadPath calls.
	 */
	int reUpload = 0;

	String serverIP;
	int port;
	String user;
	String password;
	String lastVersionFileName; // 服务器上已命名的最新版本文件
	
	/**
	 * 包含FileLoad初始化参数的构造
	 * @param serverIP 服务器地址
	 * @param port 服务器端口
	 * @param user 服务器登录用户名
	 * @param password 服务器登录用户密码
	 */
	public FileLoad(String serverIP, int port, String user, String password) {
		super();
		this.serverIP = serverIP;
		this.port = port;
		this.user = user;
		this.password = password;
	}
	
	/**
	 * 包含FileLoad初始化参数的构造
	 * @param param FTP参数对象
	 */
	public FileLoad(FtpParam param) {
		super();
		this.serverIP = param.getIp();
		this.port = param.getPort();
		this.user = param.getUser();
		this.password = param.getPassword();
	}
	
	/**
	 * 上传本地文件到服务器
	 * @param localFile 本地文件绝对路径
	 * @param remoteFile 服务器文件绝对路径
	 * @param timeout 连接服务器超时时间，单位毫秒
	 * @return 网络升级返回值 
	 */
    public int uploadFile(String localFile, String remoteFile, int timeout){
    	// The password is masked so credentials never reach the log.
    	Log.i(TAG, "ip:" + serverIP+" ; port:"+ port + " ; user:" + user + " ; password:******" + " ; localFile:"+localFile+" ; remoteFile:"+remoteFile+ " ; timeout:"+timeout);
    	int iRet = ftpUtils.ftpLogin(serverIP, port, user, password, timeout);
    	// On a failed login the login code is returned and no logout is attempted; on success the
    	// upload code is returned and the logout result is ignored.
    	if(iRet == EM_RETURN.EM_SUCCESS){
    		iRet = ftpUtils.upLoadFile(localFile, remoteFile);
        	ftpUtils.ftpLogOut();
    	}
    	return iRet;
    }
    
    /**
	 * 下载服务器文件到本地
	 * @param localFile 本地文件绝对路径
	 * @param remoteFile 服务器文件绝对路径
	 * @param timeout 连接服务器超时时间，单位毫秒
	 * @return 网络下载返回值 
	 */
    public int downLoadFile(String localFile, String remoteFile, int timeout){
    	Log.i(TAG, "ip:" + serverIP+" ; port:"+ port + " ; user:" + user + " ; password:******" + " ; localFile:"+localFile+" ; remoteFile:"+remoteFile+ " ; timeout:"+timeout);	
    	int iRet = ftpUtils.ftpLogin(serverIP, port, user, password, timeout);
    	if(iRet == EM_RETURN.EM_SUCCESS){
    		iRet = ftpUtils.downLoadFile(localFile, remoteFile);
        	ftpUtils.ftpLogOut();
    	}
    	return iRet;
    }
    
    /**
	 * 获取指定路径所有文件信息
	 * @param pathName 路径名
	 * @param timeout 连接服务器超时时间，单位毫秒
	 * @return FTP文件信息对象数组 
	 */
    public FTPFile[] getFtpFiles(String pathName, int timeout){
       	int iRet = EM_RETURN.EM_ERROR;
    	// Stays null when login fails, so a null result means no listing was made.
    	FTPFile[] ftpFiles = null;
    	iRet = ftpUtils.ftpLogin(serverIP, port, user, password, timeout);
    	if(iRet == EM_RETURN.EM_SUCCESS){
    		ftpFiles = ftpUtils.getFtpFiles(pathName);
        	ftpUtils.ftpLogOut();
    	}
    	return ftpFiles;
    }

	 /**
	* 上传指定路径下的所有文件
	* @param localPath 本地路径
	* @param remotePath 远程服务器路径
	* @param timeout 连接服务器超时时间，单位毫秒
	* @return 0 成功，其他错误
	*/
     public int uploadPath(String localPath, String remotePath, int timeout){
     	uploadTime = 0;
     	int iRet = EM_RETURN.EM_SUCCESS;
     	Log.i(TAG, "localPath:" + localPath +";remotePath:"+remotePath);
     	File file = new File(localPath);
     	if(file.isDirectory()){
     		ArrayList<File> fileList = new ArrayList<File>();
     		// The files gathered from localPath are passed through maxFileList, and that array
     		// sets which files are sent and in what order.
     		FileCfg.getDirectoryFile(localPath,fileList);
     		File[] fileArray= FileCfg.maxFileList(fileList);
     		int fileNo = fileArray.length;
     		// Login happens once for the whole batch; with zero files it still logs in and out and
     		// returns EM_SUCCESS.
     		iRet = ftpUtils.ftpLogin(serverIP, port, user, password, timeout);
     		if(iRet == EM_RETURN.EM_SUCCESS){
         		for(int i=0; i<fileNo; i++) {
         			// 每个文件最多尝试两次，失败时重新登录后重试
         			for(int j=0;j<2;j++) {
         				// Remote name is remotePath plus the text from the last '/' of the local
         				// path, e.g. "/sdcard/log/a.txt" with "/up" gives "/up/a.txt". Subfolders
         				// are flattened, and a remotePath ending in '/' yields a double slash.
         				iRet = ftpUtils.upLoadFile(fileArray[i].getAbsolutePath(), remotePath+ fileArray[i].getAbsolutePath().substring(fileArray[i].getAbsolutePath().lastIndexOf("/")));
         				Log.i(TAG, "uploadFile result:" + iRet);
         				// Stops after a success or after the second attempt (j == 1), whatever its
         				// result.
         				if( j==1 || iRet == EM_RETURN.EM_SUCCESS) {
         					break;
         				} else {
         					 // Logs out and in again before the retry; if that login fails, its
         					 // error code ends the loop and the whole batch.
         					 ftpUtils.ftpLogOut();
         					 iRet = ftpUtils.ftpLogin(serverIP, port, user, password, timeout);
         					 if(iRet != EM_RETURN.EM_SUCCESS) {
         						 break;
         					 }
         					 reUpload++;
         				}
         			}
         			// The first file that fails both attempts aborts the rest, and files already
         			// sent stay on the server.
         			if(iRet != EM_RETURN.EM_SUCCESS) {
         				break;
         			}
         			uploadTime += ftpUtils.getUpLoadTime();
         		}
         	}
     	}else {
        	Log.i(TAG, "path:" + localPath + " isn't a path.or path is not exits");
        	return EM_RETURN.EM_ERROR;
    	}
     	// Runs even when the batch login failed.
     	ftpUtils.ftpLogOut();
     	return iRet;
     }
     
     public long getUploadTime_Path(){
    	 return uploadTime;
     }
	
	public long getUploadTime_File(){
		// Reports only the most recent single upload on ftpUtils, which after uploadPath is its
		// last file.
		return ftpUtils.getUpLoadTime();
	}
	
	public int getReUploadTime() {
		return reUpload;
	}
    
	/**
	 * Downloads a newer build of this app by name and current version over a login with a fixed
	 * 5000 ms timeout, then installs it only when autoInstall is set and the download returned
	 * EM_SUCCESS. The returned code never reflects the install step.
	 */
	public int updateApp(Context context, boolean  autoInstall){
		   AppInfo appInfo = new AppInfo(context);
    	   String appName = appInfo.getAppName();
           String appVersion = appInfo.getAppVersion();
           Log.i(TAG, "updateApp appName:" + appName + " ;currentVersion:" + appVersion);
    	   int iRet = ftpUtils.ftpLogin(serverIP, port, user, password, 5000);
           if(iRet == EM_RETURN.EM_SUCCESS){
        	   iRet = ftpUtils.downLastVersionApp(appName, appVersion);
        	   ftpUtils.ftpLogOut();
           }
           if(autoInstall && iRet == EM_RETURN.EM_SUCCESS) {
        	    String lastAppVersionName = ftpUtils.getLastAppVersionName();
        	    SystemLib systemLib = new SystemLib(context);
        	    // The file is expected at the static download path joined to the name ftpUtils
        	    // recorded, so the path must end with a separator.
        	    systemLib.installAPK(context,FtpUtils.getFtpAppDownLoadPath()+lastAppVersionName);
           }
           return iRet;
    }
    
    /**
     * Static and delegated to FtpUtils, so the path is not tied to any one FileLoad instance.
     */
    public static void setFtpAppDownLoadPath(String path){
    	FtpUtils.setFtpAppDownLoadPath(path);
    }
    
    public static String getFtpAppDownLoadPath(){
    	return FtpUtils.getFtpAppDownLoadPath();
    }
	
	/**
	 * Returns false both when abort reports failure and when it throws IOException.
	 */
	public boolean aboat() {
		boolean isTrue = false;
		try {
			isTrue = ftpUtils.abort();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isTrue;
	}
	
}
