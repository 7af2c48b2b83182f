/*
 * Starts the capture in this JVM on two local nodes and checks that a change held by both replicas
 * comes out once. The capture keeps running while a column is added and one more row is written,
 * to show the new column in the next record.
 */
package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Session;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Two local nodes, replication factor 2: every change is in both nodes' commit logs and is
 * delivered once. A column added while the capture runs is picked up.
 */
public class DeduplicationTest {

    @Test
    public void replicaCopiesAreDeliveredOnce() throws Exception {
        try (Session session = CaptureTestSupport.cql("127.0.0.1")) {
            session.execute("DROP KEYSPACE IF EXISTS dedup_ks");
            // With replication factor 2 on two nodes, every insert lands in both nodes' commit
            // logs.
            session.execute("CREATE KEYSPACE dedup_ks WITH replication = {'class':'SimpleStrategy','replication_factor':2}");
            session.execute("CREATE TABLE dedup_ks.t (id int PRIMARY KEY, v text) WITH cdc = true");
            for (int id = 1; id <= 6; id++) {
                session.execute("INSERT INTO dedup_ks.t (id, v) VALUES (?, 'v')", id);
            }
        }
        String file = CaptureTestSupport.parameterFile("dedup", "vamPositionType=GG_ATTR_DS_START",
                "nodes=127.0.0.1,127.0.0.2", "wildcardTableEntriesString=dedup_ks=t");
        CassandraCDCProcessManager capture = CaptureTestSupport.start(file);

        List<CassandraCDCMutation> records = CaptureTestSupport.records(capture, "dedup_ks.t", 6);
        assertEquals(6, records.size());
        // Six distinct value strings among six records means each id came once and none twice.
        assertEquals(6, records.stream().map(CaptureTestSupport::values).collect(Collectors.toSet()).size());

        try (Session session = CaptureTestSupport.cql("127.0.0.1")) {
            session.execute("ALTER TABLE dedup_ks.t ADD w int");
            session.execute("INSERT INTO dedup_ks.t (id, v, w) VALUES (7, 'v', 70)");
        }
        // A second copy of the new row would make two records within the 6 s that records waits
        // after the first.
        records = CaptureTestSupport.records(capture, "dedup_ks.t", 1);
        assertEquals(1, records.size());
        assertEquals("id=7 v=v w=70", CaptureTestSupport.values(records.get(0)));
    }
}
