/*
 * Integer result codes for the FTP transfer and app-update methods. Zero means success and each
 * other value names the step that failed, so callers test for EM_SUCCESS exactly.
 */
package com.landicorp.fileload;

/**
 * Values are distinct, and the methods return them as a plain int.
 */
public class EM_RETURN {
	public final static int EM_SUCCESS = 0;				// 返回执行成功
	public final static int EM_ERROR = 1;				// 返回执行错误
	public final static int EM_CONNECT_ERROR = 2;		// 返回连接服务错误
	public final static int EM_CONNECT_TIMEOUT = 3;		// 返回连接服务超时
	public final static int EM_LOGIN_ERROR = 4;			// 返回登陆服务错误
	public final static int EM_MK_DIR_ERROR = 5;		// 创建目录失败
	public final static int EM_UPLOAD_ERROR = 6;		// 返回上传文件错误
	public final static int EM_FILE_NO_FIND = 7;		// 没找到升级的文件
	public final static int EM_LOGOUT_ERROR = 8;		// 返回登出服务错误
	public final static int EM_DOWNLOAD_ERROR = 9;		// 下载文件失败
	public final static int EM_LAST_VERSION = 10;       // 已经是最后的版本
}
