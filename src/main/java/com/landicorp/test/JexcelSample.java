/*
 * Opens a workbook file with the jxl library and logs every cell's row, column and text, sheet by
 * sheet.
 */
package com.landicorp.test;

import com.landicorp.poslog.Log;

import java.io.File;
import java.io.IOException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * 读取Excel表格, logging every cell of every sheet.
 */
public class JexcelSample {
	private static final String TAG = "landi_tag_andcomlib_JexcelSample";

	public void readXLSX(String path) throws BiffException, IOException {
		Workbook workbook = Workbook.getWorkbook(new File(path));
		try {
			for (Sheet sheet : workbook.getSheets()) {
				Log.i(TAG, "sheet:" + sheet.getName());
				for (int row = 0; row < sheet.getRows(); row++) {
					// getRow yields only that row's cells, so the logged column is taken from each
					// cell itself.
					for (Cell cell : sheet.getRow(row)) {
						Log.i(TAG, "[" + row + "," + cell.getColumn() + "]" + cell.getContents());
					}
				}
			}
		} finally {
			// Closing in finally releases the workbook even when reading or logging throws partway
			// through.
			workbook.close();
		}
	}
}
