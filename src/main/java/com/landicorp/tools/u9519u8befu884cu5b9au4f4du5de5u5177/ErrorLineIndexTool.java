/*
 * Scans a log file for the first line whose text after "landi_tag" holds a count pair like
 * "pass:3/ 7", and prints that line's number when total minus success equals errorTime.
 * findErrorLine reads lines, numbering them in the static lineNo. It filters them with isContain
 * and hands candidates to getLine, which parses both counts. writeFile is not called from main.
 */
package com.landicorp.tools.u9519u8befu884cu5b9au4f4du5de5u5177;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ErrorLineIndexTool {

	public static void main(String[] args) {
		
		
		findErrorLine(fileName,indexParam,errorTime);
		
		System.out.println("Hello World!");
	}
	
	static String fileName="D:\\log\\2014-08-10_logcat.txt";
	static String indexParam="";
	static int errorTime=4;
	/**
	 * Static and not reset inside findErrorLine, so a second call continues numbering from the
	 * first.
	 */
	static long lineNo=0;
	
	
	public static void findErrorLine(String fileName,String indexParam,int errorTime)
	{
		try {
			BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(fileName),"UTF-8"));
			String line=null;
			
			while(null != ((line=reader.readLine())))
			{
				lineNo++;
				
				if(!isContain(line, indexParam))
				{
					continue;
				}
				
				System.out.println("line:"+line);
				// The first match ends the scan; the reader is closed before returning.
				if(getLine(line,indexParam,errorTime))
				{
					System.out.println("#########line no:"+lineNo+"###########");
					reader.close();
					return;
				}
			}
			
			System.out.println("#########no find the index param###########");
			
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Accepts a line only if the text after the first "landi_tag" (up to any second one) has a ':'
	 * and splits on '/' into exactly two parts; "x:3/" splits into one part because trailing empty
	 * strings are dropped.
	 */
	private static boolean isContain(String line,String param)
	{
		if(line.contains("landi_tag"))
		{
			String tail=line.split("landi_tag")[1];
			if(tail.contains("/")
					&&tail.contains(":"))
			{
				if(tail.split("/").length==2)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	private static boolean getLine(String line,String param,int errorTime)
	{
		// Example: "landi_tag_X: pass:3/ 7 times" gives begin "_X: pass:3" and end " 7 times".
		line=line.split("landi_tag")[1];
		String begin=line.split("/")[0];
		String end=line.split("/")[1];
		String sumDigits="";
		
		int colonIndex=begin.lastIndexOf(":");			
		// Takes the text after the last ':' in begin, "3" in the example; spaces or other
		// characters there make parseInt throw NumberFormatException, which the IOException
		// handlers do not catch.
		int successTime=Integer.parseInt(begin.substring(colonIndex+1));
		
		// For " 7 times" the leading space is skipped, "7" is collected and the following space
		// stops the loop, so sumTime is 7; since 7 - 3 = 4, the default errorTime matches.
		for(int i=0;i<end.length();i++)
		{
			// skip leading spaces before the total count
			if(sumDigits.isEmpty() && end.charAt(i)==' ')
			{
				continue;
			}
			else if(Character.isDigit(end.charAt(i)))
			{
				sumDigits+=end.charAt(i);
			}
			else
			{
				break;
			}
		}
		// If no digit follows the '/', sumDigits is empty and parseInt throws.
		int sumTime=Integer.parseInt(sumDigits);
		
		if(sumTime-successTime==errorTime)
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}

	public static boolean writeFile(File fileName, String msgBuf, boolean isAppend) {
		OutputStreamWriter writer = null;
		FileOutputStream outputStream = null;
		boolean isTestSuccess = true;
		try {
			outputStream = new FileOutputStream(fileName,isAppend);
			writer = new OutputStreamWriter(outputStream,"utf-8");
			writer.write(msgBuf);
			writer.flush();
		} catch (Exception e) {
			isTestSuccess = false;
			e.printStackTrace();
		} finally{
			try {
				if(writer != null)writer.close();
				if(outputStream != null)outputStream.close();
			} catch (IOException e) {
				isTestSuccess=false;
				e.printStackTrace();
			}
		}
		return isTestSuccess;
	}
	
	

}
