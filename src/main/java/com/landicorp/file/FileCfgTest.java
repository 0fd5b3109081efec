/*
 * JUnit 3 tests that run a FileCfg helper against real paths under /mnt/sdcard. They cover random
 * bounds, directory listing, ordering by size, buffer creation and comparison, an LRC value, and
 * file create, delete, write and read. Most tests build their own files or directories, assert on
 * what FileCfg reports, then remove them with rmDir or rmFile, so a failed assertion can leave
 * files behind for later runs. JUnit 3 builds a new instance for each test method, so each test
 * gets a fresh FileCfg.
 */
package com.landicorp.file;

import java.io.File;
import java.util.ArrayList;

import junit.framework.TestCase;

import org.junit.Test;

public class FileCfgTest extends TestCase {
	FileCfg fileCfg = new FileCfg();
	
	public void testRandomInt() throws Exception {
		// Draws 100 values and fails if any equals the bound 10, so results are expected to stay
		// below the bound; no lower limit is checked.
		for (int i = 0; i < 100; i++) {
			int result = fileCfg.randomInt(10);
			
			if (result == 10) {
				assertTrue(false);
			}
		}
		
		assertTrue(true);
	}
	
	public void testGetDirectoryFile() throws Exception {
		String path = "/mnt/sdcard/FileTest";
		int fileCount = 10;
		boolean isTrue = fileCfg.mkDir(path);
		assertEquals(true, isTrue);
		
		for (int i = 0; i < fileCount; i++) {
			isTrue = fileCfg.mkFile(path + "/" + "test" + i);
			assertTrue("mkfile " + i + " error", isTrue);
		}
		
		ArrayList<File> absolutePathList = new ArrayList<File>();
		// getDirectoryFile fills the list passed in; exactly ten entries are expected, in test0 to
		// test9 order, so the check also depends on the order in which entries are listed.
		fileCfg.getDirectoryFile(path, absolutePathList);
		assertEquals(fileCount, absolutePathList.size());
		
		for (int i = 0; i < fileCount; i++) {
			assertEquals(path + "/" + "test" + i, absolutePathList.get(i).getAbsolutePath());
		}
		
		// rmDir must delete the directory together with the ten files inside it.
		assertEquals(true, fileCfg.rmDir(path));
	}
	
	public void testMaxFileList() throws Exception {
		String path = "/mnt/sdcard/FileTest";
		String fileName = "";
		int fileCount = 10;
		// Clears any leftover directory first so that earlier files cannot change the count or the
		// order.
		fileCfg.rmDir(path);
		boolean isTrue = fileCfg.mkDir(path);
		assertEquals(true, isTrue);
		
		for (int i = 0; i < fileCount; i++) {
			fileName = path + "/" + "test" + i;
			isTrue = fileCfg.mkFile(fileName);
			assertTrue("mkfile " + i + " error", isTrue);
			
			// File i gets (10 - i) * 1024 bytes of type-2 data, so test0 holds 10240 bytes and
			// test9 holds 1024.
			isTrue = fileCfg.writeFile(fileName, FileCfg.createBuf((fileCount - i) * 1024, 2), false);
			assertEquals(true, isTrue);
		}
		
		ArrayList<File> absolutePathList = new ArrayList<File>();
		fileCfg.getDirectoryFile(path, absolutePathList);
		File[] files = fileCfg.maxFileList(absolutePathList);
		// A plain assert is only checked when assertions are enabled; otherwise a null result
		// surfaces as a NullPointerException on the next line.
		assert files != null;
		assertEquals(files.length, fileCount);
		
		// Expects files[i] to be test(9 - i): files[0] is test9 (1 KB) and files[9] is test0 (10
		// KB), so maxFileList is expected to return the files smallest first.
		for (int i = fileCount - 1; i >= 0; i--) {
			String exp = path + "/" + "test" + (fileCount - 1 - i);
			String act = files[i].getAbsolutePath();
			assertTrue(exp.equals(act));
		}
		
		assertEquals(true, fileCfg.rmDir(path));
	}
	
	public void testCreateBuf() throws Exception {
		int length = 1024;
		// Expects type 3 to fill the buffer with 0x00 and type 1 with 0xFF, while type 4 must give
		// data that differs from all 0xFF.
		byte[] exp = fileCfg.createBuf(length, 3);
		byte[] act = new byte[length];
		for (int i = 0; i < length; i++) {
			act[i] = 0;
		}
		assertTrue(fileCfg.cmpBuf(exp, act));
		
		exp = fileCfg.createBuf(length, 1);
		for (int i = 0; i < length; i++) {
			act[i] = (byte) 0xFF;
		}
		assertTrue(fileCfg.cmpBuf(exp, act));
		
		exp = fileCfg.createBuf(length, 4);
		assertFalse(fileCfg.cmpBuf(exp, act));
	}
	
	public void testCmpBuf() throws Exception {
		int dataLength = 1024;
		int type = 1;
		byte[] data1 = fileCfg.createBuf(dataLength, type);
		byte[] data2 = fileCfg.createBuf(dataLength, type);
		assertTrue(fileCfg.cmpBuf(data1, data2));
		
		data2 = fileCfg.createBuf(dataLength, 3);
		assertFalse(fileCfg.cmpBuf(data1, data2));
		
		// A 1023-byte buffer must compare unequal to a 1024-byte one even though every shared byte
		// matches.
		data2 = fileCfg.createBuf(dataLength - 1, 1);
		assertFalse(fileCfg.cmpBuf(data1, data2));
	}
	
	public void testCmpBuf1() throws Exception {
		int dataLength = 1024;
		int type = 1;
		byte[] data1 = fileCfg.createBuf(dataLength, type);
		byte[] data2 = fileCfg.createBuf(dataLength, type);
		// On two identical buffers, the third argument decides the result: false reports equal and
		// true reports unequal.
		assertTrue(fileCfg.cmpBuf(data1, data2, false));
		assertFalse(fileCfg.cmpBuf(data1, data2, true));
	}
	
	public void testGetLRC() throws Exception {
		byte[] data = fileCfg.createBuf(1024, 3);
		// Both the all-0x00 and the all-0xFF 1024-byte buffers are expected to give an LRC of 0.
		assertEquals(fileCfg.getLRC(data), 0);
		data = fileCfg.createBuf(1024, 1);
		assertEquals(fileCfg.getLRC(data), 0);
	}
	
	@Test
	public void testIsExists() throws Exception {
		String file = "/mnt/sdcard/11221122.txt";
		boolean isTrue = fileCfg.mkFile(file);
		assertTrue(isTrue);
		
		assertTrue(fileCfg.isExists(file));
		isTrue = fileCfg.rmFile(file);
		assertTrue(isTrue);
		assertFalse(fileCfg.isExists(file));
	}
	
	public void testIsExists1() throws Exception {
		String file = "/mnt/sdcard/11221122.txt";
		File file1 = new File(file);
		boolean isTrue = fileCfg.mkFile(file1);
		assertTrue(isTrue);
		
		assertTrue(fileCfg.isExists(file1));
		isTrue = fileCfg.rmFile(file1);
		assertTrue(isTrue);
		assertFalse(fileCfg.isExists(file1));
			
	}
	
	public void testMkDir() throws Exception {
		String path = "/mnt/sdcard/11111111111";
		boolean isTrue = fileCfg.mkDir(path);
		assertTrue(isTrue);
		isTrue = fileCfg.isExists(path);
		assertTrue(isTrue);
		File file = new File(path);
		isTrue = file.isDirectory();
		assertTrue(isTrue);
		assertTrue(fileCfg.rmDir(path));
	}
	
	public void testRmDir() throws Exception {
		String path = "/mnt/sdcard/11111111111";
		
		boolean isTrue = fileCfg.mkDir(path);
		assertTrue(isTrue);
		assertTrue(fileCfg.rmDir(path));
		isTrue = fileCfg.isExists(path);
		assertFalse(isTrue);
	}
	
	public void testMkFile() throws Exception {
		String fileName = "/mnt/sdcard/test11112222.txt";
		// Deletes any leftover file first, ignoring the result, so that mkFile and isExists test a
		// fresh creation.
		fileCfg.rmFile(fileName);
		boolean isTrue = fileCfg.mkFile(fileName);
		assertTrue(isTrue);
		isTrue = fileCfg.isExists(fileName);
		assertTrue(isTrue);
		assertTrue(fileCfg.rmFile(fileName));
	}
	
	public void testMkFile1() throws Exception {
		String file = "/mnt/sdcard/test11112222.txt";
		File fileName = new File(file);
		fileCfg.rmFile(fileName);
		boolean isTrue = fileCfg.mkFile(fileName);
		assertTrue(isTrue);
		isTrue = fileCfg.isExists(fileName);
		assertTrue(isTrue);
		assertTrue(fileCfg.rmFile(file));
	}
	
	public void testRmFile() throws Exception {
		String file = "/mnt/sdcard/test11112222.txt";
		File fileName = new File(file);
		fileCfg.rmFile(fileName);
		
		boolean isTrue = fileCfg.mkFile(fileName);
		assertTrue(isTrue);
		isTrue = fileCfg.isExists(fileName);
		assertTrue(isTrue);
		assertTrue(fileCfg.rmFile(fileName));
		
		isTrue = fileCfg.isExists(fileName);
		assertFalse(isTrue);
	}
	
	public void testRmFile1() throws Exception {
		String fileName = "/mnt/sdcard/test11112222.txt";	
		fileCfg.rmFile(fileName);
		
		boolean isTrue = fileCfg.mkFile(fileName);
		assertTrue(isTrue);
		isTrue = fileCfg.isExists(fileName);
		assertTrue(isTrue);
		assertTrue(fileCfg.rmFile(fileName));
		
		isTrue = fileCfg.isExists(fileName);
		assertFalse(isTrue);
	}
	
	public void testWriteFile() throws Exception {
		String fileName = "/mnt/sdcard/FileTest/aabbcc.txt";
		fileCfg.rmFile(fileName);
		byte[] buf = fileCfg.createBuf(1024, 1);
		assertTrue(fileCfg.mkFile(fileName));
		boolean isTrue = fileCfg.writeFile(fileName, buf, false);
		assertTrue(isTrue);
		
		assertEquals(1024L, fileCfg.getFileLength(fileName));
		assertTrue(fileCfg.rmDir("/mnt/sdcard/FileTest"));
	}
	
	public void testReadFile() throws Exception {
		String fileName = "/mnt/sdcard/FileTest/aabbcc.txt";
		byte[] buf = fileCfg.createBuf(1024, 1);
		// Writes without calling mkFile first, so writeFile is expected to succeed on its own.
		boolean isTrue = fileCfg.writeFile(fileName, buf, false);
		assertTrue(isTrue);
		
		assertEquals(1024L, fileCfg.getFileLength(fileName));
		
		byte[] read = new byte[1024]; 
		// readFile returns the number of bytes read; 1024 is expected for a 1024-byte file read
		// into a 1024-byte buffer.
		int length = fileCfg.readFile(fileName, read, 1024);
		assertEquals(length, 1024);
		fileCfg.cmpBuf(buf, read);
		
		assertTrue(fileCfg.rmDir("/mnt/sdcard/FileTest"));
	}
}
