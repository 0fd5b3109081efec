/*
 * Holds the FTP server address, port, user and password, all set once in the constructor and only
 * read afterwards.
 */
package com.landicorp.fileload;

/**
 * FTP服务器参数: address, port and the account FileLoad logs in with.
 */
public class FtpParam {

	private String ip;
	private int port;
	private String user;
	private String password;

	public FtpParam(String ip, int port, String user, String password) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
