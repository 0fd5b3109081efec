package com.landicorp.file;

import com.landicorp.poslog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Holds one output and one input stream per file name. Entries are keyed by the exact string
 * passed to openFile, so writeFile must use the same spelling.
 */
public class LTFile {
	private static final String TAG = "landi_tag_andcomlib_LTFile";
	
	HashMap<String, FileOutputStream> writeMap = new HashMap<String, FileOutputStream>();
	HashMap<String, FileInputStream> readMap = new HashMap<String, FileInputStream>();
	
	/**
	 * Determine whether the file exists
	 * 
	 * @param file
	 * @return true : exists; false : not exists
	 */
	public boolean isExists(File file) {
		return file.exists();
	}
	
	
	public boolean isExists(String name) {
		File file = new File(name);
		
		return isExists(file);
	}
	
	
	/**
	 * Make directory
	 * 
	 * @param path
	 * @return true if the directory exists or was created; false if path is null or creation failed
	 */
	public boolean mkDir(String path) {
		boolean isTrue = false;
		if (null != path) {
			File file = new File(path);
			
			if (file.exists()) {
				isTrue = true;
			} else {
				// An existing path counts as success even if it is a regular file.
				isTrue = file.mkdirs();
			}
		}
		
		return isTrue;
	}
	
	/**
	 * Delete directory and the sub file
	 * 
	 * @param path
	 * @return true if the directory and all its contents were deleted
	 */
	public boolean rmDir(String path) {
		// Make sure the path ends with a separator
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
	
		boolean isTrue = true;
		File dirFile = new File(path);
		/* Fail if the directory does not exist or is not a directory */
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		File[] files = dirFile.listFiles();
	
		for (File file : files) {
			if (file.isFile()) {
				// Delete the sub file
				isTrue = deleteFile(file.getAbsolutePath());
				if (!isTrue) {
					break;
				}
			}
	
			else {
				// Delete the sub directory
				isTrue = rmDir(file.getAbsolutePath());
				if (!isTrue) {
					break;
				}
			}
		}
		if (!isTrue) {
			return false;
		}
	
		// Delete current directory
		return dirFile.delete();
	}
	
	/**
	 * Create new file
	 * 
	 * @param fileName
	 * @return true : create success; false : create fail 
	 */
	public boolean createNewFile(String fileName) {
		File file = new File(fileName);
		
		return createNewFile(file);
	}
	
	public boolean createNewFile(File file) {
		try {
			// An existing file counts as success. Errors such as a missing parent directory return
			// false.
			return  file.exists() ? true : file.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Delete file
	 * 
	 * @param path : absolute path
	 * @return boolean value : true delete success; false delete fail (not permission maybe)
	 */
	public boolean deleteFile(String path) {
		File file = new File(path);
		
		return deleteFile(file);
	}
	
	public boolean deleteFile(File file) {
		boolean isTestSuccess = false;
		// Directories and missing paths are never deleted and give false. Every attempt is logged.
		if (file.isFile() && file.exists()) {
			isTestSuccess = file.delete();
		}
		
		Log.i(TAG, "rmFile " + file.getAbsolutePath() + " " + isTestSuccess);
		return isTestSuccess;
	}
	
	
	/**
	 * open file
	 * 
	 * @param fileName
	 * 
	 * @param isAppend
	 * 
	 * @return false when the file cannot be created or opened
	 */
	public boolean openFile(String fileName, boolean isAppend) {
		// A name already open keeps its first streams and append mode, and later calls change
		// nothing.
		if (!writeMap.containsKey(fileName) && !readMap.containsKey(fileName)) {
			FileOutputStream out = null;
			FileInputStream in = null;
			
			File file = new File(fileName);
			
			boolean isTrue = isExists(file) ? true : createNewFile(file);
			if (isTrue) {
				try {
					// With isAppend false this truncates an existing file. The input stream then
					// reads only data written after opening.
					out = new FileOutputStream(file, isAppend);
					in = new FileInputStream(fileName);
					
					// Both streams are stored only after both opened, so the two maps always hold
					// the same names.
					writeMap.put(fileName, out);
					readMap.put(fileName, in);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}
			}
			return isTrue;
		}
		
		return true;
	}
	
	/**
	 *write data to file
	 * 
	 * @param file
	 * 			    indentify the file write & read
	 * 
	 * @param msgBuf
	 * 				the data need to write to file
	 * 
	 * @param isAppend
	 * 				  not used; append mode is set when the file is opened
	 * @return always true
	 */
	public boolean writeFile(String file, String msgBuf, boolean isAppend) {
		OutputStreamWriter writer = null;
		FileOutputStream out = writeMap.get(file);
		
		try {
			writer = new OutputStreamWriter(out, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			writer.write(msgBuf);
			// The writer is flushed but not closed, since closing it would also close the shared
			// stream in writeMap.
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	public boolean writeFile(String file, byte[] msgBuf, boolean isAppend) {
		// openFile must come first with the same name. Otherwise out is null and write throws
		// NullPointerException, which is not caught here.
		FileOutputStream out = writeMap.get(file);
		
		try {
			out.write(msgBuf);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	
	public boolean readFile() {
		return true;
	}	
	
	
	public boolean closeFile(String fileName) {
		return true;
	}
}
