/*
 * Checks that configuration survives a round trip through the command line. The first main call
 * takes options plus positional repository URLs and working copies, and writes them as XML. The
 * second call reads that file with -config and writes it out again. The resulting copy is then
 * decoded and compared field by field.
 */
package de.oblelor.deskapps.mergetool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

    @TempDir
    Path dir;

    @Test
    void writeConfigWritesWhatConfigReadsBack() throws Exception {
        String written = dir.resolve("written.xml").toString();
        String copy = dir.resolve("copy.xml").toString();
        // The three positional arguments become two merge vectors: trunk paired with wc, and lib
        // alone. The assertions expect lib's working copy to default to ".".
        MergeTool.main(new String[] { "-taskfile", "tasks.csv", "-tasks", "3,4", "-writeConfig", written,
                "file:///repo/trunk", "wc", "file:///repo/lib" });
        // The copy is written from the configuration that -config reads.
        MergeTool.main(new String[] { "-config", written, "-writeConfig", copy });
        TestSupport.edt(() -> null);

        MergeToolConfig c = new MergeToolConfigSerializer().decodeXml(copy);
        assertEquals("tasks.csv", c.getTaskFilePath());
        assertEquals("3,4", c.getTasksCommaSep());
        // No executable is given on either command line, yet "svn" is expected in the copy.
        assertEquals("svn", c.getVcsExecutable());
        assertEquals(2, c.getMergeVectors().size());
        assertEquals(new MergeVector(0, "file:///repo/trunk", "wc"), c.getMergeVectors().get(0));
        // Vector indexes follow argument order, 0 and then 1.
        assertEquals(new MergeVector(1, "file:///repo/lib", "."), c.getMergeVectors().get(1));
    }
}
