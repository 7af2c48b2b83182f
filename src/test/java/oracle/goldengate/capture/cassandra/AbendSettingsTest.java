package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Session;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Partition-level changes of a table with clustering columns: with the abendOn... settings off a
 * partition update and a partition delete pass through; by default the capture stops with status
 * 1.
 */
public class AbendSettingsTest {

    @Test
    public void partitionLevelChangesPassOrStopAsConfigured() throws Exception {
        try (Session session = CaptureTestSupport.cql("127.0.0.1")) {
            session.execute("CREATE KEYSPACE IF NOT EXISTS abend_ks WITH replication = {'class':'SimpleStrategy','replication_factor':1}");
            session.execute("DROP TABLE IF EXISTS abend_ks.t");
            session.execute("CREATE TABLE abend_ks.t (id int, c int, s text static, v text, PRIMARY KEY (id, c)) WITH cdc = true");
            session.execute("INSERT INTO abend_ks.t (id, c, v) VALUES (1, 1, 'a')");
            session.execute("DELETE FROM abend_ks.t WHERE id = 1");
            session.execute("UPDATE abend_ks.t SET s = 'x' WHERE id = 3");
            session.execute("INSERT INTO abend_ks.t (id, c, v) VALUES (2, 1, 'b')");
        }
        String file = CaptureTestSupport.parameterFile("abendoff", "vamPositionType=GG_ATTR_DS_START",
                "wildcardTableEntriesString=abend_ks=t", "abendOnPartitionUpdate=false", "abendOnPartitionDelete=false");
        List<String> values = CaptureTestSupport.runExtract(file, "abend_ks.t").stream()
                .map(line -> line.substring(0, 4) + line.substring(line.indexOf(" id="))).collect(Collectors.toList());
        assertEquals(Arrays.asList("op=1 id=1 c=1 v=a", "op=3 id=1", "op=1 id=3 s=x", "op=1 id=2 c=1 v=b"), values);

        file = CaptureTestSupport.parameterFile("abendon", "vamPositionType=GG_ATTR_DS_START", "wildcardTableEntriesString=abend_ks=t");
        assertEquals(1, CaptureTestSupport.extractExitValue(file, File.createTempFile("extract", ".out")));
    }
}
