/*
 * Provides blocking helpers over java.net sockets for a client connection, a listening server, and
 * byte transfer. Most methods catch their own exceptions, print the stack trace and signal failure
 * through the return value (null, false or -1) rather than throwing, so callers must check
 * results. Sockets returned here belong to the caller, who must close them with closeSocket or
 * serverSocketClose.
 */
package com.landicorp.communication;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * TCP通讯
 *   *下面这些权限在应用程序清单中的设置:
 *   <pre>
 *   <uses-permission android:name="android.permission.INTERNET" />
 *   <uses-permission android:name="android.permission.ACCESS_WIFI_STATE" />
 *   </pre>
 * 
 */
public class Tcp {
	private static final String TAG = "landi_tag_andcomlib_Tcp";
	
	/**
	 * 建立TCP/IP连接
	 */
	public Socket connectSocket(String strAddress, int nPort, int nTimeOutInMs) {
		// A port outside 0 to 65535 makes InetSocketAddress throw before the try, so that error is
		// not turned into null.
		Socket socket = new Socket();
		SocketAddress sockaddr = new InetSocketAddress(strAddress, nPort);
		try 
		{
			// A timeout of 0 waits without limit. Any failure, including a timeout, returns null.
			socket.connect(sockaddr, nTimeOutInMs);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();		
			socket = null;
		}				
		Log.i(TAG, "connect ip:" + strAddress + " port:" + nPort + ((socket == null)?" error":" success"));
		return socket;
	}
	
	/**
	 * 关闭Socket连接
	 */
	public boolean closeSocket(Socket socket) {
		boolean bRet = true;
		// A null socket counts as already closed and returns true.
		if(socket == null)
			return bRet;
		try 
		{
			socket.close();
		} 
		catch (Exception e) 
		{
			bRet = false;
			e.printStackTrace();
		}
		Log.i(TAG, "close socket " + bRet);
		return bRet;
	}
	
	/**
	 * 发送数据报文
	 */
	public synchronized boolean sendMsg(Socket socket, byte[] msg) {
		// The method is synchronized on this Tcp object, so threads sending through one instance
		// do not interleave their write-and-flush pairs.
		boolean bRet = true;
		try 
		{
			socket.getOutputStream().write(msg);//发送数据
			socket.getOutputStream().flush();
		} 
		catch (Exception e) 
		{			 
			bRet = false;
			e.printStackTrace(); 
		}
		Log.i(TAG, "sendMsg " + bRet);
		return bRet;
	}
	
	/**
	 * 接收数据报文
	 */
	public int receiveMsg(Socket socket, byte[] data) {
		int iLength = -1;
		try 
		{
			// Does a single read, so a message may arrive in pieces. It returns the bytes read, 0
			// for an empty array, or -1 at end of stream or on error.
			iLength = socket.getInputStream().read(data);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return iLength;
	}
	
	/**
	 * 接收数据报文
	 */
	public int receiveMsg(Socket socket, byte[] Msg, int iMsgLen, int timeoutInMs) {
		// Collects exactly iMsgLen bytes into Msg from index 0. For 10 bytes arriving as 4 then 6,
		// the second read asks for 6 and lands at Msg[4]. End of stream or a timeout returns the
		// count so far, or -1 if nothing arrived.
		int iLen = 0;
		int iTempLength = 0;
		byte[] temp = new byte[iMsgLen];

		try {
			// The timeout applies to each read separately and stays set on the socket after this
			// method returns.
			socket.setSoTimeout(timeoutInMs);
			while (iLen != iMsgLen) {
				iTempLength = socket.getInputStream().read(temp, 0,
						iMsgLen - iLen);

				if (iTempLength == -1) {
					iLen = iLen == 0 ? -1 : iLen;
					break;
				}

				else if (iTempLength != 0) {
					System.arraycopy(temp, 0, Msg, iLen, iTempLength);
					iLen += iTempLength;
				}
				Sleeper.sleep(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
			iLen = iLen == 0 ? -1 : iLen;
		}

		Log.i(TAG, "receiveMsg end . length = " + iLen);
		return iLen;
	}
	
	
	/**
	 * 创建服务器
	 */
	public ServerSocket createServerSocket(int nPort) {
		ServerSocket ss;
		try 
		{
			ss = new ServerSocket(nPort);	
		} 
		catch (IOException e) 
		{
			e.printStackTrace();	
			ss = null;
		}
		Log.i(TAG, "createServerSocket " + ss);
		return ss;
	}
	
	/**
	 * 等待客户端的连接
	 * @param serverSocket 服务器socket
	 * @param timeout 超时（0表示无限等待）
	 */
	public Socket serverSocketAccept(ServerSocket serverSocket, int timeout) {
		Socket socket = null;		
		try 
		{
			serverSocket.setSoTimeout(timeout);			
			// A timeout of 0 blocks until a client connects; a timeout or any error returns null.
			socket = serverSocket.accept();	
		} 
		catch (IOException e) 
		{	e.printStackTrace();		
			
		}
		Log.i(TAG, "serverSocketAccept " + socket);			
		return socket;
	}
	
	/**
	 * 关闭服务器创建的连接
	 */
	public boolean serverSocketClose(ServerSocket serverSocket) {
		boolean bRet = true;
		try 
		{
			serverSocket.close();	
		} 
		catch (IOException e) 
		{
			bRet = false;
			e.printStackTrace();
		}
		Log.i(TAG, "serverSocketClose " + bRet);		
		return bRet;
	}

}
