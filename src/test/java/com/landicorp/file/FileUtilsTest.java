/*
 * Exercises FileCfg and LTFile on real files under a JUnit temporary folder, with Robolectric
 * mounting shadow external storage for the SD card checks. For FileCfg it covers text writes with
 * append and charset, byte buffers, the compare and LRC helpers, listing files sorted by size,
 * in-place replacement and removal. For LTFile it covers the streams it keeps open per file name
 * and its folder handling.
 */
package com.landicorp.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Reads the whole file as UTF-8, so the multibyte "二" written with utf-8 compares equal.
	 */
	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void fileCfgWritesReadsListsAndRemoves() throws Exception {
		FileCfg cfg = new FileCfg();
		String root = tmp.getRoot() + "/a";
		String text = root + "/b/c.txt";
		assertTrue(cfg.writeFile(text, "one", false));
		assertTrue(cfg.writeFile(text, "二", true, "utf-8"));
		assertEquals("one二", read(text));
		// Append false truncates the file, so the earlier "one二" is gone.
		assertTrue(cfg.writeFile(text, "x", false));
		assertEquals("x", read(text));
		// With DATA_BUF_00_TO_FF, byte i holds i modulo 256: index 255 is 0xFF and index 256 wraps
		// back to 0.
		byte[] buf = FileCfg.createBuf(300, FileCfg.DATA_BUF_00_TO_FF);
		assertEquals((byte) 0xFF, buf[255]);
		assertEquals(0, buf[256]);
		assertTrue(cfg.writeFile(root + "/big.bin", buf, false));
		byte[] back = new byte[300];
		assertEquals(300, cfg.readFile(root + "/big.bin", back, 300));
		assertTrue(FileCfg.cmpBuf(buf, back));
		byte[] inverted = new byte[300];
		for (int i = 0; i < 300; i++) {
			inverted[i] = (byte) ~buf[i];
		}
		// With the true flag, cmpBuf accepts a buffer holding the bitwise complement of each byte;
		// without it the same pair counts as different.
		assertTrue(FileCfg.cmpBuf(buf, inverted, true));
		assertFalse(FileCfg.cmpBuf(buf, inverted, false));
		// The LRC of 0x01 and 0x03 comes out as 0x02, which is their XOR; their sum would be 4.
		assertEquals(0x02, FileCfg.getLRC(new byte[] {0x01, 0x03}));
		assertEquals(300, cfg.getFileLength(root + "/big.bin"));
		// Reading a missing file returns zero bytes rather than throwing.
		assertEquals(0, cfg.readFile(root + "/none.bin", back, 300));

		ArrayList<File> files = new ArrayList<File>();
		FileCfg.getDirectoryFile(root, files);
		// The two files under root are c.txt (1 byte, "x") and big.bin (300 bytes); c.txt comes
		// first, so the order here is ascending by size.
		File[] bySize = FileCfg.maxFileList(files);
		assertEquals(2, bySize.length);
		assertEquals("c.txt", bySize[0].getName());
		cfg.replaceTest(text, "x", "y");
		// replaceTest writes the replaced line back with a CRLF ending, so "x" becomes "y\r\n".
		assertEquals("y\r\n", read(text));

		// rmFile refuses a folder and mkFile refuses a bare name with no folder; rmDir removes the
		// whole tree and fails a second time because root is gone.
		assertFalse(cfg.rmFile(root));
		assertFalse(cfg.mkFile("bare.txt"));
		assertTrue(cfg.rmDir(root));
		assertFalse(cfg.isExists(root));
		assertFalse(cfg.rmDir(root));
		// the SD card tests
		assertTrue(cfg.fileTest(RuntimeEnvironment.getApplication()));
		assertTrue(cfg.createRemoveFile(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void ltFileKeepsOneStreamPerName() throws Exception {
		LTFile file = new LTFile();
		String name = tmp.getRoot() + "/lt.txt";
		// LTFile holds an open stream for each file name, and the writes below go through it.
		assertTrue(file.openFile(name, false));
		file.writeFile(name, "ab", true);
		file.writeFile(name, new byte[] {'c'}, true);
		// a second open of the same name keeps the first streams
		file.openFile(name, false);
		file.writeFile(name, "d", true);
		// "d" lands after "abc", so the second open neither truncated the file nor replaced the
		// stream.
		assertEquals("abcd", read(name));
		assertTrue(file.mkDir(tmp.getRoot() + "/d/e"));
		assertTrue(file.createNewFile(tmp.getRoot() + "/d/e/f"));
		// deleteFile fails on a folder that is not empty, while rmDir below removes it together
		// with its contents.
		assertFalse(file.deleteFile(tmp.getRoot() + "/d"));
		// Neither creating nor opening a file works when its parent folder is missing.
		assertFalse(file.createNewFile(tmp.getRoot() + "/none/g"));
		assertFalse(file.openFile(tmp.getRoot() + "/none/g", false));
		assertTrue(file.rmDir(tmp.getRoot() + "/d"));
		assertFalse(file.isExists(tmp.getRoot() + "/d"));
	}
}
