/*
 * Builds a small .xls workbook with jxl in a temporary folder, passes its path to
 * JexcelSample.readXLSX, and compares every message logged under the sample's tag, in order, with
 * one expected string. The first sheet places its cells so that one position between them stays
 * empty, and the second sheet has no cells at all.
 */
package com.landicorp.test;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** JexcelSample logs every cell of every sheet of a workbook jxl reads. */
@RunWith(RobolectricTestRunner.class)
public class JexcelSampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void readXlsxLogsEachSheetAndCell() throws Exception {
        File file = new File(tmp.getRoot(), "test.xls");
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        WritableSheet cases = workbook.createSheet("cases", 0);
        cases.addCell(new Label(0, 0, "name"));
        cases.addCell(new jxl.write.Number(1, 0, 5));
        cases.addCell(new Label(1, 1, "蓝牙"));
        // A sheet without cells logs only its name line.
        workbook.createSheet("empty", 1);
        workbook.write();
        workbook.close();

        // Dropping earlier messages leaves only those from readXLSX in the list.
        ShadowLog.clear();
        new JexcelSample().readXLSX(file.getPath());
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("landi_tag_andcomlib_JexcelSample")) {
            logged.add(item.msg);
        }
        // Positions print as [row,col]. Number(1, 0, 5) is column 1 of row 0, so it shows as
        // [0,1]5, with no decimal part. The unfilled cell at row 1, column 0 prints as [1,0] with
        // nothing after it.
        assertEquals("[sheet:cases, [0,0]name, [0,1]5, [1,0], [1,1]蓝牙, sheet:empty]", logged.toString());
    }
}
