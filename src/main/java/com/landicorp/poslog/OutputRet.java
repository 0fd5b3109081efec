package com.landicorp.poslog;

import com.landicorp.file.FileCfg;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class OutputRet {

    /**
     * Written after every key:value pair, including the last one on a line.
     */
    public static final String RESULT_SPLIT = " ^!^ ";
    private static final String TAG = "landi_tag_andcomlib_OutputRet";
    static FileCfg fileCfg = new FileCfg();

    /**
     * @param caseName      test case name,
     *                      like  case_id_aaa_result_log.txt, then caseName = id_aaa,
     * @param map           results per name, each a map of key -- value written on one line
     * @param isAppend      true then append write result,else overwrite result file
     * @return result of the last line write, false if map is null or empty
     */
    public static boolean writeOutputResult(String caseName, LinkedHashMap<String, LinkedHashMap<String, String>> map, boolean isAppend) {
        if (map == null) {
            return false;
        }

        boolean isTrue = false;

        String testFileName = getTestFileName(caseName);

        // When not appending, any existing result file is deleted first.
        createOutputResultFile(testFileName, !isAppend);

        for (Map.Entry<String, LinkedHashMap<String, String>> entry : map.entrySet()) {
            String name = "" + entry.getKey();
            Log.i(TAG, "name:" + name);

            // Example: name "t1" with {a=1, b=2} gives "$t1$a:1 ^!^ b:2 ^!^ " followed by CRLF.
            String caseInfo = "$" + name + "$";

            LinkedHashMap<String, String> tmp = entry.getValue();

            for (Map.Entry<String, String> pair : tmp.entrySet()) {
                caseInfo = caseInfo + pair.getKey();
                caseInfo = caseInfo + ":";
                caseInfo = caseInfo + pair.getValue();
                caseInfo = caseInfo + RESULT_SPLIT;
                Log.i(TAG, "key:" + pair.getKey() + ";value:" + pair.getValue());
            }
            caseInfo = caseInfo + "\r\n";

            Log.i(TAG, "caseInfo:" + caseInfo);

            // Only the last write decides the result. An empty map returns false.
            isTrue = fileCfg.writeFile(testFileName, caseInfo, true);
        }

        return isTrue;
    }


    private static boolean createOutputResultFile(String fileName, boolean isDelete) {


        if (fileCfg.isExists(fileName) && isDelete) {
            fileCfg.rmFile(fileName);
        }
        return fileCfg.mkFile(fileName);
    }

    private static String getTestFileName(String caseName) {

        // Example: caseName "id_aaa" gives <testLogPath>/case_id_aaa_result_log.txt.
        return LoggerConfig.getTestLogPath() + File.separator + "case_" + caseName + "_result_log.txt";

    }
}
