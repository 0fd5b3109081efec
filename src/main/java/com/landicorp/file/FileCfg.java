/*
 * Static helpers and instance methods for a file-system self test. The static helpers build byte
 * buffers, compare them, draw random numbers, compute an XOR check byte, and gather or sort files
 * by size. The instance methods create and delete directories and files, and write and read bytes
 * or text. createRemoveFile, writeTest, fileTest and replaceTest chain these steps. For example,
 * fileTest makes a directory and file, writes a buffer of random length, reads it back and
 * compares it. Failures are mostly logged or printed and turned into a false or zero result rather
 * than thrown.
 */
package com.landicorp.file;

import android.content.Context;

import com.landicorp.poslog.Log;
import com.landicorp.sdcard.SDCard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class FileCfg {
	
	public static final int DATA_BUF_FF = 1 ;
	public static final int DATA_BUF_00_TO_FF = 2 ;
	public static final int DATA_BUF_00 = 3 ;
	public static final int DATA_BUF_RADON = 4 ;
	
	
	private static final String TAG = "landi_tag_andcomlib_FileCfg" ;

	public FileCfg(){
	
	}
	
	/*
	 * 函数功能:获取文件目录下的文件列表
	 */
	public static void getDirectoryFile(String directory,ArrayList<File> absolutePathList){//用递归的方法,获得目录下的所有的文件并装入到一个ArrayList当中
		// Recurses depth first; files are appended in listing order. A path that is not a readable
		// directory adds nothing.
		File root = new File(directory);
		File[] files = root.listFiles() ;
		if(files==null){
			return;
		}
		for(File file:files){
			if(file.isDirectory()){
				getDirectoryFile(file.getAbsolutePath(),absolutePathList);
			}else{
				absolutePathList.add(file);
			}
		}
	}
	/*
	 * 把ArrayLis中的文件列表放到数组中
	 * 并对数组进行排序,以便从小到大放入放入文件数组
	 */
	public static File[] maxFileList (ArrayList<File> absolutePathList){
		int length = absolutePathList.size() ;
		File[] files = new File[length] ;
		for(int i=0;i<length;i++){
			files[i] = absolutePathList.get(i) ;
		}
		// Sorts by byte length in ascending order with pairwise swaps, so the largest file ends up
		// last; an empty list gives an empty array.
		for(int i=0;i<files.length-1;i++)
		{for(int j=i+1;j<files.length;j++)
			if(files[i].length()>files[j].length())
			{
				File temp = files[i];
				files[i]  = files[j];
				files[j]  = temp;
			}}	
		
		for(int i=0 ; i<length;i++){
			Log.i(TAG,"file: "+files[i].getAbsolutePath()+" ;length:"+files[i].length());
		}
		return files ;
	}

	
	
	/*
	 * 函数功能:创建数据
	 * 参数: int length#要创建的数据任务长度,int mode#指定创建的内容
	 *
	 * */
	public static byte[] createBuf(int length,int mode){
		byte[] buf = new byte[length];
		// An unknown mode falls through and leaves the buffer all zero. For DATA_BUF_00_TO_FF the
		// values wrap: index 256 holds 0x00 and index 299 holds 0x2B.
		switch(mode){
		case DATA_BUF_FF:
			for(int i=0;i<buf.length;i++){
				buf[i] = (byte) 0xFF;
			}
			break;
		case DATA_BUF_00_TO_FF:
			for(int y=0;y<buf.length;y++){
				buf[y] = (byte) (y%256);
			}
			break;
		case DATA_BUF_00:
			for(int i=0;i<buf.length;i++){
				buf[i] = 0x00;
			}
			break;
		case DATA_BUF_RADON:
			for(int i=0;i<buf.length;i++){
				// Math.random()*10*256 lies in [0,2560), and the modulo brings it into [0,256)
				// before the cast to byte.
				buf[i] = (byte)( Math.random()*10*256%256);
			}
			break;
		}
		return buf;
	}
	/*
	 * 函数功能:产生随机数
	 * 根据参数限定的范围内产生随机数并返回
	 * */
	public static int randomInt(int max){
		Random  ran = new Random();
		// Returns a value from 0 to max-1; a max of zero or less makes nextInt throw
		// IllegalArgumentException.
		return ran.nextInt(max);
	}
	/*
	 * 函数功能：产生随机数
	 * 根据参数给定的范围产生随机数并返回
	 * */
	public static int range(int min,int max){
		// The result lies in [min, max); for example, range(5,8) returns 5, 6 or 7, and max must
		// be greater than min.
		int intRange = randomInt(max-min);
		return intRange+=min ;
	}
	
	
	/*
	 * 函数功能:比较两个字节数组的数据是否相同
	 * 参数1:byte[] 往文件里写入的byte[] ， 参数2:byte[] 从文件里面读取的byte[]
	 * */
	public static boolean cmpBuf(byte[] sendBuf,byte[] receiveBuf){
		return Arrays.equals(sendBuf, receiveBuf);
	}
	/*
	 *  函数功能:比较两个字节数组的数据是否相同
	 *  重载的方法，增加的第三个参数,是代表要不要对发送的数据进行按位取反的操作
	 * */
	public static boolean cmpBuf(byte[] sendBuf,byte[] receiveBuf, boolean isReverse){
		// The inverted copy is always built, even when isReverse is false. For example, a sent
		// 0x0F is expected to be received as 0xF0 when inverted.
		int length=sendBuf.length;
		
		byte[] buf=new byte[length];
		for(int i=0;i<length;i++){
			byte tmp=(byte) ~sendBuf[i];
			buf[i]=tmp;
		}
		if(isReverse){
			return cmpBuf(buf,receiveBuf);
		}else{
			return cmpBuf(sendBuf,receiveBuf);
		}
	}
	/*
	 * 函数功能：计算一个字节数组的LRC校验值并返回
	 * 参数：计算LRC所用的字节数组
	 * */
	public static byte getLRC(byte [] buf) {
		byte bLRC = 0;
		// XOR of all bytes; {0x01,0x02,0x04} gives 0x07 and an empty array gives 0.
		for (byte aBuf : buf) {
			bLRC ^= aBuf;
		}
		return bLRC;
	}	
	
	public boolean isExists(String name)
	{
		File file = new File (name);
		return isExists(file);
	}
	
	public boolean isExists(File file){
		return file.exists(); 
	}
	
	public boolean mkDir(String path)
	{
		boolean isTrue ;
		if (path != null)
		{
		
			File file =new File(path);
			// Returns true whenever something already exists at the path, without checking that it
			// is a directory.
			isTrue = file.exists(); // if the dir exists,it will return directly 
			if (!isTrue)
			{
				isTrue = file.mkdirs();
			}
		}else
		{
			isTrue = false;
		}
		
		return isTrue;
	}
	
	public boolean rmDir(String path)
	{
		File []files = null;
		boolean isTrue ; 
		// A trailing separator is added before the checks; the path must not be null.
		if (!path.endsWith(File.separator))
		{
			path =path+File.separator ;
		}
		
		File dirFile = new File (path);
		
		if ((!dirFile.exists())||(!dirFile.isDirectory()))
		{
			return false;
		}
		
		files = dirFile.listFiles();
		
		if (files == null) return false;
		
		// Contents are deleted depth first, and the first failure returns false, leaving whatever
		// was not yet deleted in place.
		for (File file:files)
		{
			if (file.isFile()){
				isTrue = rmFile(file.getAbsolutePath());
				if (!isTrue){
					return false;
				}
			}
			else
				{
				isTrue = rmDir(file.getAbsolutePath());
				if (!isTrue)
				{
					return false;
				}
			}
		}
		
		isTrue = dirFile.delete(); 
		
		return isTrue;
	}
	
	public boolean mkFile(String fileName)
	{
		File file = new File (fileName);
		return mkFile(file);
	}
	
	public boolean mkFile(File file)
	{
		boolean isTrue = false;
		// getParent is null for a bare name with no directory part, so mkDir returns false and the
		// file is not created.
		String  path = file.getParent();
		if (!mkDir(path))
		{
			Log.i(TAG,"make parent dir :"+path+" error");
			return false;
		}
		
		try
		{
			isTrue = file.exists(); // if the file exists,it will return directly 
			if (!isTrue)
			{
				isTrue = file.createNewFile();
			}
		}catch (Exception e) {
			e.printStackTrace();
			isTrue = false;
		}
		
		return isTrue;
	}
	
	public boolean rmFile(String path){
		File file = new File (path);
		return rmFile(file);
	}
	
	public boolean rmFile(File file)
	{
		boolean isTestSuccess = false;
		
		// Only regular files are deleted; a directory or a missing path gives false, and the
		// result is logged either way.
		if (file.isFile())
		{
			if (file.exists())
			{
				isTestSuccess = file.delete();
			}
		}
		Log.i(TAG,"rmFile "+file.getAbsolutePath()+" "+isTestSuccess);
		return isTestSuccess;
	}
	
	public boolean writeFile(String fileName,String msgBuf,boolean isAppend){
		return writeFile(fileName, msgBuf, isAppend,"utf-8");
	}
	
	public boolean writeFile(String fileName,String msgBuf,boolean isAppend,String encode){
		FileOutputStream outputStream = null ;
		OutputStreamWriter writer = null;
		
		boolean isTestSuccess = true ;
		// A missing file is created first, together with its parent directories, through mkFile.
		if (!isExists(fileName))
		{
			Log.i(TAG,"when write "+fileName+" .the file is not exists");
			isTestSuccess = mkFile(fileName);
			if (!isTestSuccess)
			{
				Log.i(TAG,"mkFile "+fileName+" error");
				return false;
			}
		}
		
		try {
			outputStream = new FileOutputStream(fileName,isAppend);
			writer = new OutputStreamWriter(outputStream, encode);
			writer.write(msgBuf);
			writer.flush();
		}catch (Exception e) {
			isTestSuccess = false;
			e.printStackTrace();
		}
		finally{
			// The writer is closed before the stream under it, and a failure while closing also
			// makes the result false.
			try {
				if (writer != null)
				{
					writer.close();
				}
				if (outputStream != null)
				{
					outputStream.close();
				}
			} catch (IOException e) {
				isTestSuccess = false;
				e.printStackTrace();
			}
		}
		
		return isTestSuccess;
	}
	
	public boolean writeFile(String fileName,byte[] msgBuf,boolean isAppend){
		FileOutputStream out = null ;
		boolean isTestSuccess = true ;
		if (!isExists(fileName))
		{
			Log.i(TAG,"when write "+fileName+" .the file is not exists");
			isTestSuccess = mkFile(fileName);
			if (!isTestSuccess)
			{
				Log.i(TAG,"mkFile "+fileName+" error");
				return false;
			}
		}
		
		try {
			out = new FileOutputStream(fileName,isAppend);
			out.write(msgBuf);
			out.flush();
		}catch (Exception e) {
			isTestSuccess = false;
			e.printStackTrace();
		}
		finally{
			try {
				if (out != null)
				{
					out.close();
				}
			} catch (IOException e) {
				isTestSuccess = false;
				e.printStackTrace();
			}
		}
		
		return isTestSuccess;
	}
	
	public long getFileLength(String fileName){
		File file =new File(fileName);
		return file.length();
	}
	
	public int readFile(String fileName,byte [] buffer,int len) {
		FileInputStream in = null ;
		int readLen = 0 ;
		try {
			in = new FileInputStream(fileName);
			// A single read call, so fewer than len bytes may come back. It returns -1 at end of
			// file, and 0 if opening, reading or closing fails.
			readLen = in.read(buffer, 0, len);
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
					if (in != null)
					{
						in.close();
					}
				
			}catch (Exception e) {
				readLen = 0;
				e.printStackTrace();
			}
		}
		return readLen;
	}
	
	public boolean createRemoveFile(Context context){
		String dirPath = null;
		dirPath=new SDCard().getSDCardPath();
		// The SD card path is joined as is, so it must end with a separator.
		String tmpStr = dirPath+"fileTest/";
		boolean isTrue = mkDir(tmpStr);
		Log.i(TAG,"mkDir:"+isTrue);
		if (isTrue)
		{
			isTrue = mkFile(tmpStr+"test.txt");
			Log.i(TAG,"mkFile:"+isTrue);
			if (isTrue)
			{
				// The directory is deleted with its test file and then rebuilt by the second
				// mkFile, since mkFile recreates missing parents.
				isTrue = rmDir(tmpStr);
				if (isTrue)
				{
					isTrue = mkFile(tmpStr+"test.txt");
					Log.i(TAG, "mkFile:"+isTrue);
					return isTrue ;
				}
			}
		}
		return false ;
	}

	/*
	 * 函数功能:测试向文件写入数据频度过快是否会出错
	 * 	参数:time 写入次数
	 */
	public void writeTest(int time){
		int excuseTime = 0 ;
		int errorTime = 0 ;
		String dirPath = "/mnt/sdcard/fileTest/debug.txt";
		while(excuseTime < time)
		{
			// The counter is increased inside the message, so entries are numbered from 1. The
			// loop ends early at the third failed write.
			boolean isTrue = writeFile(dirPath, "#########excuseTime:"+(++excuseTime)+"#############",true);
			Log.i(TAG,"writeTest "+excuseTime+":"+isTrue);
			if (!isTrue)
			{
				errorTime ++;
				if (errorTime==3) return ;
			}
		}		
	}
	
	/*
	 * 函数功能:文件IO读写测试
	 * 参数1 Context
	 * 返回值:true 成功, false 失败
	 */
	public boolean fileTest(Context context){
		String dirPath = null;
		dirPath=new SDCard().getSDCardPath();
		String fileName = dirPath+"fileTest/"+"log.txt";
		Log.i(TAG, "file test name:"+fileName);
		boolean isTestSuccess = true;
		boolean testResult = true;
		// The length is random in 0..1023; with 0, both buffers are empty and the test passes if
		// the file can be created.
		int length = randomInt(1024);
		byte[] recBuf = new byte[length] ;
		
		isTestSuccess = mkDir(dirPath+"fileTest/");
		
		if (!isTestSuccess)
		{
			Log.e(TAG, "mkDir:"+dirPath+"fileTest/"+" error!!!");
			return false;
		}
		isTestSuccess = mkFile(fileName);
		
		if (!isTestSuccess)
		{
			Log.e(TAG, "mkFile "+fileName+" err!");
			return false;
		}
		byte[] buf = createBuf(length, DATA_BUF_FF);
		// A failed write or read does not stop the test; each later check still runs and adds to
		// testResult.
		isTestSuccess = writeFile(fileName,buf,false);
		
		if (!isTestSuccess)
		{
			Log.e(TAG,"writeFile:"+length+" err!");
			testResult = false;
		}
	
		int recLength = readFile(fileName, recBuf,length);
		if (recLength!=length){
			Log.e(TAG, "readFile err! exp"+length+ " act:"+recLength);
			testResult = false;
		}
		
		isTestSuccess = cmpBuf(buf,recBuf);
		if (!isTestSuccess)
		{
			Log.e(TAG, "cmp err!");
			testResult = false;
		}
		return testResult ;
	}

	/*test  replace */
	public void replaceTest(String fileName,String source,String replace) throws IOException {
		StringBuffer stringBuffer = null ;
		BufferedWriter writer = null ;
		String buf = null ;
		File file = new File(fileName);
		Log.i(TAG,"EXISTS:" +file.exists()+" ; length :"+file.length());
		stringBuffer = new StringBuffer();/*建立一个StringBuffer对象*/
		BufferedReader reader = new BufferedReader(new FileReader(fileName));/*创建一个BufferReader对象 读取文件指定的文本文件*/
		Log.i(TAG,"TEST:"+file.length());
		while ((buf=reader.readLine())!=null)
		{
			Log.i(TAG,buf);
			// A line containing source is replaced as a whole by replace, not just the matching
			// part. Every line is rejoined with \r\n.
			if (buf.contains(source)){
				Log.i(TAG,"contains the source buf");
				stringBuffer.append(replace+"\r\n");
			}else{
			Log.i(TAG,"dis contains the source buf");
				stringBuffer.append(buf+"\r\n");
			}
		}
		 // The whole file is rewritten only after every line has been read into the buffer.
		 writer = new BufferedWriter(new FileWriter(fileName));/*修改文本的数据*/
		 writer.write(stringBuffer.toString());
		 reader.close();
		 writer.close();
	}

}
