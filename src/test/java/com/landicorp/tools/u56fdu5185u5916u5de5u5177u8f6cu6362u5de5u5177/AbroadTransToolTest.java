/*
 * Runs AbroadTransTool in a separate JVM on a small project written under a temporary
 * LandiAbroadTest folder, then reads back each file to check how the tool rewrote it. The tool
 * starts in a sibling work folder and reaches the project by a relative path, so both folders must
 * share the temporary root. A second run on the converted files must change nothing, which shows
 * that the rewrites do not apply again to their own output.
 */
package com.landicorp.tools.u56fdu5185u5916u5de5u5177u8f6cu6362u5de5u5177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** AbroadTransTool run with `java` from a folder beside a copy of the project, ../LandiAbroadTest. */
public class AbroadTransToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the tool as its user does: its own JVM, started in folder dir; gives what it printed. */
    static String run(File dir) throws Exception {
        // The child JVM gets the class path location that the tool's own class was loaded from.
        String classes = new File(AbroadTransTool.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
        // Using java.home runs the same Java as the test. Stderr is merged into stdout, so any
        // stack trace appears in the returned text.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                AbroadTransTool.class.getName()).directory(dir).redirectErrorStream(true).start();
        // A tool that waits or loops fails the test after 30 s instead of hanging it.
        assertTrue("tool did not end", p.waitFor(30, TimeUnit.SECONDS));
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    File file(String path, String... lines) throws Exception {
        // Every file lands under LandiAbroadTest, the folder the tool reaches as
        // ../LandiAbroadTest from work.
        File file = new File(tmp.getRoot(), "LandiAbroadTest/" + path);
        file.getParentFile().mkdirs();
        // Lines are joined with \n and have no final newline; the expected strings show the tool
        // writing each line back followed by \r\n.
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void convertsTheCopiedProject() throws Exception {
        // Only the fully qualified activity name gets the new package; the relative .Other name
        // stays as it is.
        File manifest = file("AndroidManifest.xml", "<manifest package=\"com.landicorp.landiandtest\">",
                "<activity android:name=\"com.landicorp.landiandtest.MainActivity\"/>",
                "<activity android:name=\".Other\"/>");
        // The three robert imports cover the moves checked below: both adapter and api become
        // emv.comm.api, and control.Logger becomes util.Logger.
        File main = file("src/com/landicorp/landiandtest/MainActivity.java",
                "package com.landicorp.landiandtest;",
                "import com.landicorp.landiandtest.R;",
                "import com.landicorp.robert.comm.adapter.CommunicationManagerBase;",
                "import com.landicorp.robert.comm.api.CommParameter;",
                "import com.landicorp.robert.comm.control.Logger;");
        // The tool switches this NATIVE flag from true to false.
        File native_ = file("src/com/landicorp/utils/LandiAndTest.java", "static boolean NATIVE = true;");
        File strings = file("res/values/strings.xml", "<string name=\"app_name\">LandiAndTest</string>");
        // Of the two tags, only AudioCtsRP150 is set to true; Other keeps false.
        File config = file("src/com/landicorp/xml/LandiAndTestConfig.xml",
                "<AudioCtsRP150>false</AudioCtsRP150>", "<Other>false</Other>");
        // The work folder only gives the tool its starting directory.
        File work = tmp.newFolder("work");

        String out = run(work);
        assertTrue(out, out.contains("#########file no:3"));
        // The output reports the package swap as a source and target pair.
        assertTrue(out, out.contains(";source:com.landicorp.robert.comm.api;target:com.landicorp.emv.comm.api"));
        assertEquals("<manifest package=\"com.landicorp.landiandtestabroad\">\r\n"
                + "<activity android:name=\"com.landicorp.landiandtestabroad.MainActivity\"/>\r\n"
                + "<activity android:name=\".Other\"/>\r\n", read(manifest));
        String converted = "package com.landicorp.landiandtestabroad;\r\n"
                + "import com.landicorp.landiandtestabroad.R;\r\n"
                + "import com.landicorp.emv.comm.api.CommunicationManagerBase;\r\n"
                + "import com.landicorp.emv.comm.api.CommParameter;\r\n"
                + "import com.landicorp.util.Logger;\r\n";
        assertEquals(converted, read(main));
        assertEquals("static boolean NATIVE = false;\r\n", read(native_));
        assertEquals("<string name=\"app_name\">LandiAbroadTest</string>\r\n", read(strings));
        assertEquals("<AudioCtsRP150>true</AudioCtsRP150>\r\n<Other>false</Other>\r\n", read(config));

        // A second run finds nothing left to change.
        assertTrue(run(work).contains("#########file no:3"));
        assertEquals(converted, read(main));
        // Names that are already converted, such as landiandtestabroad, must not gain a second
        // suffix.
        assertTrue(read(manifest).contains("\"com.landicorp.landiandtestabroad.MainActivity\""));
    }
}
