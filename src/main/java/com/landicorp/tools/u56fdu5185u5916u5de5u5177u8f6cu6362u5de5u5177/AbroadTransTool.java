/*
 * Rewrites a copied Android project in place so it builds under a second package name: manifest
 * package references, Java package lines, imports, R and logger references, a native flag, the app
 * name string and one config value. main gathers every regular file under the source tree, then
 * runs fixed source/target pairs through transTest. transTest reads a file as UTF-8, replaces
 * every literal occurrence on matching lines and writes the whole text back over the same file
 * through writeFile. Each call works on the output of the previous one, and all paths are relative
 * to the working directory.
 */
package com.landicorp.tools.u56fdu5185u5916u5de5u5177u8f6cu6362u5de5u5177;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class AbroadTransTool {

	public static void main(String[] args) {
		
		ArrayList<File> fileList=new ArrayList<File>();
		//manifest
		transTest(new File("../LandiAbroadTest/AndroidManifest.xml"), "\"com.landicorp.landiandtest\"", "\"com.landicorp.landiandtestabroad\"");
		// The trailing dot limits this to dotted names under the old package, and it cannot
		// rematch the new name from the previous call, because there the old name is followed by
		// "abroad", not a dot.
		transTest(new File("../LandiAbroadTest/AndroidManifest.xml"), "com.landicorp.landiandtest.", "com.landicorp.landiandtestabroad.");
		getDirectoryFile("../LandiAbroadTest/src/", fileList);
		System.out.println("#########file no:"+fileList.size());
		// Each file gets five passes, and every pass rereads and rewrites the file even when
		// nothing matches, so all collected files (not only .java) are rewritten.
		for(int i=0;i<fileList.size();i++)
		{
			transTest(fileList.get(i), sourcePackage, targetPackage);
			transTest(fileList.get(i), sourceImport, targetImport);
			transTest(fileList.get(i), sourceR, targetR);
			transTest(fileList.get(i), source, target);
			transTest(fileList.get(i), sourceLog, targetLog);
		}
		// A missing file only prints a stack trace inside transTest, so the remaining steps still
		// run.
		transTest(new File("../LandiAbroadTest/src/com/landicorp/utils/LandiAndTest.java"), "NATIVE = true", "NATIVE = false");
		transTest(new File("../LandiAbroadTest/res/values/strings.xml"), "LandiAndTest", "LandiAbroadTest");
		transTest(new File("../LandiAbroadTest/src/com/landicorp/xml/LandiAndTestConfig.xml"), "<AudioCtsRP150>false</AudioCtsRP150>", "<AudioCtsRP150>true</AudioCtsRP150>");
		System.out.println("Hello World!");
	}


	/**
	 * Both this and source map to the same target package.
	 */
	static String sourceImport="com.landicorp.robert.comm.adapter";
	static String targetImport="com.landicorp.emv.comm.api";
	static String sourcePackage="package com.landicorp.landiandtest;";
	static String targetPackage="package com.landicorp.landiandtestabroad;";
	
	static String sourceR="com.landicorp.landiandtest.R";
	static String targetR="com.landicorp.landiandtestabroad.R";
	
	static String source="com.landicorp.robert.comm.api";
	static String target="com.landicorp.emv.comm.api";
	static String sourceLog="import com.landicorp.robert.comm.control.Logger;";
	static String targetLog="import com.landicorp.util.Logger;";
	
	public static void getDirectoryFile(String directory,
			ArrayList<File> fileList) {
		File root = new File(directory);

		File[] files = root.listFiles();

		// listFiles returns null when the path is not a readable directory, so a missing root
		// leaves fileList unchanged.
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				/*递归调用*/
				getDirectoryFile(file.getAbsolutePath(),fileList);
			} else {

				fileList.add(file);
			}
		}
	}
	public static void transTest(File fileName,String source,String target)
	{
		try {
			// Input is decoded as UTF-8, and writeFile encodes as UTF-8 too, so non-ASCII text
			// survives the round trip.
			BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(fileName),"UTF-8"));
			String line=null;
			StringBuilder strBuf=new StringBuilder();
			
			while(null != ((line=reader.readLine())))
			{
				if(line.contains(source))
				{
					System.out.println("fileName:"+fileName+";source:"+source+";target:"+target);
					// String.replace is literal, not a regex, and replaces every occurrence on the
					// line; the dots in the package names match only dots.
					strBuf.append(line.replace(source, target)+"\r\n");
				}
				else
				{
					// Every line is rejoined with CRLF, so LF files become CRLF and a file without
					// a final newline gains one.
					strBuf.append(line+"\r\n");
				}
			}
			
			reader.close();
			
			// isAppend false truncates the file, replacing it with the buffered text; the boolean
			// result is not checked.
			writeFile(fileName, strBuf.toString(), false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns false if opening, writing or closing fails; the writer is closed before the
	 * underlying stream.
	 */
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
