/*
 * Runs the example extract in a child JVM against one local node and checks its exit status and
 * printed records. Two parameter files differ only in the abendOnPartitionUpdate and
 * abendOnPartitionDelete settings, and two more differ only in stopOnActiveLogReadError. Because
 * runExtract fails unless the extract stops with status 0, the first run also shows that
 * partition-level changes let the capture stop cleanly.
 */
package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Partition-level changes of a table with clustering columns: with the abendOn... settings off a
 * partition update and a partition delete pass through; by default the capture stops with status
 * 1. So it does on a commit log segment it cannot read, unless stopOnActiveLogReadError is false.
 */
public class AbendSettingsTest {

    /**
     * Builds one row insert, one whole-partition delete, one update that sets only a static
     * column, and a second row insert.
     */
    @Test
    public void partitionLevelChangesPassOrStopAsConfigured() throws Exception {
        try (Session session = CaptureTestSupport.cql("127.0.0.1")) {
            session.execute("CREATE KEYSPACE IF NOT EXISTS abend_ks WITH replication = {'class':'SimpleStrategy','replication_factor':1}");
            session.execute("DROP TABLE IF EXISTS abend_ks.t");
            session.execute("CREATE TABLE abend_ks.t (id int, c int, s text static, v text, PRIMARY KEY (id, c)) WITH cdc = true");
            session.execute("INSERT INTO abend_ks.t (id, c, v) VALUES (1, 1, 'a')");
            // Deleting by partition key alone removes the whole partition, a partition-level
            // delete.
            session.execute("DELETE FROM abend_ks.t WHERE id = 1");
            // Setting only the static column s, with no clustering key, is a partition-level
            // update.
            session.execute("UPDATE abend_ks.t SET s = 'x' WHERE id = 3");
            session.execute("INSERT INTO abend_ks.t (id, c, v) VALUES (2, 1, 'b')");
        }
        String file = CaptureTestSupport.parameterFile("abendoff", "vamPositionType=GG_ATTR_DS_START",
                "wildcardTableEntriesString=abend_ks=t", "abendOnPartitionUpdate=false", "abendOnPartitionDelete=false");
        // Keeps "op=N" and everything from " id=" onward, so "op=1 abend_ks.t time=T id=1 c=1 v=a"
        // becomes "op=1 id=1 c=1 v=a".
        List<String> values = CaptureTestSupport.runExtract(file, "abend_ks.t").stream()
                .map(line -> line.substring(0, 4) + line.substring(line.indexOf(" id="))).collect(Collectors.toList());
        // The partitions may lie on either node, so only the order within a partition is kept.
        values.sort(Comparator.comparing(value -> value.substring(5, 9)));
        // The partition delete carries only the partition key, and the static update carries s but
        // no clustering column c.
        assertEquals(Arrays.asList("op=1 id=1 c=1 v=a", "op=3 id=1", "op=1 id=2 c=1 v=b", "op=1 id=3 s=x"), values);

        file = CaptureTestSupport.parameterFile("abendon", "vamPositionType=GG_ATTR_DS_START", "wildcardTableEntriesString=abend_ks=t");
        // The same changes with default settings make the extract exit with status 1.
        assertEquals(1, CaptureTestSupport.extractExitValue(file, File.createTempFile("extract", ".out")));
    }

    @Test
    public void unreadableSegmentStopsUnlessConfiguredToGoOn() throws Exception {
        // The staging directory holds one file named like a commit log segment whose bytes are not
        // a segment.
        Path staged = Files.createTempDirectory("staged");
        Files.write(staged.resolve("CommitLog-6-1.log"), "not a segment".getBytes(StandardCharsets.UTF_8));
        String[] lines = {"vamPositionType=GG_ATTR_DS_START", "wildcardTableEntriesString=abend_ks=t",
                "cdcStagingDir=" + staged, "moveCDCLogsToStagingDir=false", "readActiveLogs=false"};
        assertEquals(1, CaptureTestSupport.extractExitValue(CaptureTestSupport.parameterFile("unreadable", lines), File.createTempFile("extract", ".out")));
        String file = CaptureTestSupport.parameterFile("unreadablepass", ArrayUtils.add(lines, "stopOnActiveLogReadError=false"));
        // The same setup with stopOnActiveLogReadError=false runs to its idle stop with status 0.
        assertEquals(0, CaptureTestSupport.extractExitValue(file, File.createTempFile("extract", ".out")));
    }
}
