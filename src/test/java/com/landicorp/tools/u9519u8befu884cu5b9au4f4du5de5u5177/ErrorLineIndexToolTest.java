/*
 * Runs ErrorLineIndexTool in its own JVM on a log file written under the name the tool reads, then
 * compares its whole console output. The tool echoes each tagged line it accepts with a line:
 * prefix. It then reports the first line that meets its count, numbered among all lines of the
 * file, or says that none did. Every run ends with Hello World!.
 */
package com.landicorp.tools.u9519u8befu884cu5b9au4f4du5de5u5177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** ErrorLineIndexTool run with `java` in a folder holding its log file, under the name in its code. */
public class ErrorLineIndexToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String runOn(String... log) throws Exception {
        // The file goes in the temporary root, which is also the tool's working directory, so the
        // tool's relative file name finds it.
        Files.write(new File(tmp.getRoot(), ErrorLineIndexTool.fileName).toPath(),
                String.join("\n", log).getBytes(StandardCharsets.UTF_8));
        String classes = new File(ErrorLineIndexTool.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                ErrorLineIndexTool.class.getName()).directory(tmp.getRoot()).redirectErrorStream(true).start();
        assertTrue("tool did not end", p.waitFor(30, TimeUnit.SECONDS));
        // Line endings are normalised so the expected text holds on any platform.
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    @Test
    public void printsTaggedLinesAndTheLineWhereErrorsReachTheCount() throws Exception {
        String out = runOn("I/landi_tag_bt( 12): ok:10/ 12 ok",
                "I/other( 12): ok:1/ 5",
                "I/landi_tag_bt( 12): ok:7/ 11 ok",
                "I/landi_tag_bt( 12): ok:8/ 12 ok");
        assertEquals("line:I/landi_tag_bt( 12): ok:10/ 12 ok\n"
                + "line:I/landi_tag_bt( 12): ok:7/ 11 ok\n"
                + "#########line no:3###########\n"
                + "Hello World!\n", out);
    }

    @Test
    public void saysSoWhenNoLineReachesTheCount() throws Exception {
        // Lines without one '/' and a ':' after the tag are not counted as tagged.
        String out = runOn("I/landi_tag_bt( 12): ok:10/ 12 ok", "I/landi_tag_bt: 7/11/12", "I/landi_tag_bt 7/11");
        // Only the first line is accepted, and it does not reach the count, so the tool reports no
        // index.
        assertEquals("line:I/landi_tag_bt( 12): ok:10/ 12 ok\n"
                + "#########no find the index param###########\n"
                + "Hello World!\n", out);
    }
}
