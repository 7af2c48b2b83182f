package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each way the capture starts, run as the example extract against the local node: from a
 * timestamp, from a sequence id and position, and from the checkpoint of an earlier run.
 */
public class StartPositionTest {
    /**
     * Shared by every test and by insert, so createKeyspace must have run before either uses it.
     */
    private static Session session;

    @BeforeClass
    public static void createKeyspace() {
        session = CaptureTestSupport.cql("127.0.0.1");
        // Dropping first removes tables and rows left by an earlier run, so each test's row counts
        // start from an empty keyspace.
        session.execute("DROP KEYSPACE IF EXISTS start_ks");
        session.execute("CREATE KEYSPACE start_ks WITH replication = {'class':'SimpleStrategy','replication_factor':1}");
    }

    private static void insert(String table, int id) {
        // The table name is joined into the statement text, while id and the value "v" + id are
        // bound; id 2 gives the row id=2 v=v2 that the tests look for.
        session.execute("INSERT INTO start_ks." + table + " (id, v) VALUES (?, ?)", id, "v" + id);
    }

    @Test
    public void timestampStartDropsOlderRecords() throws Exception {
        session.execute("CREATE TABLE start_ks.by_time (id int PRIMARY KEY, v text) WITH cdc = true");
        insert("by_time", 1);
        Thread.sleep(1000);
        // The one-second sleeps on each side keep this microsecond timestamp strictly between the
        // two inserts, so only row 2 is newer than the start.
        String start = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS"));
        Thread.sleep(1000);
        insert("by_time", 2);
        String file = CaptureTestSupport.parameterFile("bytime", "vamPositionType=GG_ATTR_DS_TIME",
                "startTimestamp=" + start, "wildcardTableEntriesString=start_ks=by_time");

        List<String> lines = CaptureTestSupport.runExtract(file, "start_ks.by_time");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(" id=2 v=v2"));
    }

    @Test
    public void sequenceIdStartSkipsEntriesUpToThePosition() throws Exception {
        session.execute("CREATE TABLE start_ks.by_seqid (id int PRIMARY KEY, v text) WITH cdc = true");
        insert("by_seqid", 1);
        String first = CaptureTestSupport.parameterFile("seqidfirst", "vamPositionType=GG_ATTR_DS_START",
                "wildcardTableEntriesString=start_ks=by_seqid");
        assertEquals(1, CaptureTestSupport.runExtract(first, "start_ks.by_seqid").size());
        ClusterPosition taken = ClusterPosition.readPosition(Files.newInputStream(CaptureTestSupport.ROOT.resolve("dirchk/seqidfirst_casschk.json")));
        // Nodes with no file in the checkpoint are skipped; each remaining node becomes
        // address:file:offset, and the entries are joined with semicolons.
        String position = taken.getNodes().stream().filter(node -> node.getFile() != null)
                .map(node -> node.getAddress() + ":" + node.getFile() + ":" + node.getOffset()).collect(Collectors.joining(";"));
        insert("by_seqid", 2);

        // Removes any checkpoint kept under this extract name, so the run starts from
        // startPosition rather than resuming.
        Files.deleteIfExists(CaptureTestSupport.ROOT.resolve("dirchk/seqid_casschk.json"));
        String file = CaptureTestSupport.parameterFile("seqid", "vamPositionType=GG_ATTR_DS_SEQID",
                "startPosition=" + position, "lastSequenceID=41",
                "wildcardTableEntriesString=start_ks=by_seqid");
        List<String> lines = CaptureTestSupport.runExtract(file, "start_ks.by_seqid");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(" id=2 v=v2"));
        ClusterPosition next = ClusterPosition.readPosition(Files.newInputStream(CaptureTestSupport.ROOT.resolve("dirchk/seqid_casschk.json")));
        assertEquals(42, next.getSequenceID());
    }

    @Test
    public void restartFromTheCheckpointDeliversNothingTwice() throws Exception {
        session.execute("CREATE TABLE start_ks.resumed (id int PRIMARY KEY, v text) WITH cdc = true");
        insert("resumed", 1);
        insert("resumed", 2);
        String file = CaptureTestSupport.parameterFile("resumed", "vamPositionType=GG_ATTR_DS_START",
                "wildcardTableEntriesString=start_ks=resumed");
        List<String> lines = CaptureTestSupport.runExtract(file, "start_ks.resumed");
        assertEquals(Arrays.asList("v=v1", "v=v2"), tails(lines));
        // A completed first run must leave the token file beside the checkpoint, which the resumed
        // run relies on.
        assertTrue(Files.exists(CaptureTestSupport.ROOT.resolve("dirchk/resumed_casstokens.ser")));

        insert("resumed", 3);
        // Rewrites the parameter file for the same name with the EOF position type; the result is
        // not kept, and the second run passes the path returned earlier.
        CaptureTestSupport.parameterFile("resumed", "vamPositionType=GG_ATTR_DS_EOF",
                "wildcardTableEntriesString=start_ks=resumed");
        // Only row 3 arrives, because the checkpoint puts rows 1 and 2 behind the start.
        assertEquals(Collections.singletonList("v=v3"), tails(CaptureTestSupport.runExtract(file, "start_ks.resumed")));

        // A checkpoint file that cannot be read stops the start instead of starting over.
        Files.write(CaptureTestSupport.ROOT.resolve("dirchk/resumed_casschk.json"), "{".getBytes(StandardCharsets.UTF_8));
        // Exit value 1 shows the extract refused to start; the temporary file receives its output.
        assertEquals(1, CaptureTestSupport.extractExitValue(file, File.createTempFile("extract", ".out")));
    }

    // Sorted: with one replica per row, rows held by different nodes may come in either order.
    private static List<String> tails(List<String> lines) {
        // Keeps the text after the last space, so "... id=2 v=v2" becomes "v=v2".
        String[] tails = lines.stream().map(line -> line.substring(line.lastIndexOf(' ') + 1)).sorted().toArray(String[]::new);
        return Arrays.asList(tails);
    }
}
