/*
 * Runs the example extract in a child JVM that fetches the local node's commit logs over SFTP and
 * captures from the copies. The first run also cleans up the node's logs; the second names a
 * staging directory that does not exist yet and checks that it gets created.
 */
package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Remote fetch: the example extract pulls the node's commit logs over SFTP from the sshd that
 * node/sshd.sh starts, and captures from the local copies, passing over files beside the segments;
 * a configured staging directory that the node lacks yet is made.
 */
public class RemoteFetchTest {

    @Test
    public void capturesFromCommitLogsFetchedOverSftp() throws Exception {
        try (Session session = CaptureTestSupport.cql("127.0.0.1")) {
            session.execute("CREATE KEYSPACE IF NOT EXISTS remote_ks WITH replication = {'class':'SimpleStrategy','replication_factor':1}");
            session.execute("DROP TABLE IF EXISTS remote_ks.fetched");
            session.execute("CREATE TABLE remote_ks.fetched (id int PRIMARY KEY, v text) WITH cdc = true");
            session.execute("INSERT INTO remote_ks.fetched (id, v) VALUES (1, 'one')");
            session.execute("DELETE FROM remote_ks.fetched WHERE id = 1");
        }
        Path sshd = CaptureTestSupport.ROOT.resolve("work/sshd");
        Path node = CaptureTestSupport.ROOT.resolve("work/127.0.0.1");
        // Stray files are put beside the segments both where they are written and where they are
        // staged, and they must not stop the fetch.
        CaptureTestSupport.strayFiles(node.resolve("cdc_raw"));
        CaptureTestSupport.strayFiles(node.resolve("cdc_raw_staged"));
        // The SFTP login uses the current user with the key and known hosts that the test sshd
        // provides on port 2222.
        String[] sftp = {"vamPositionType=GG_ATTR_DS_START", "wildcardTableEntriesString=remote_ks=fetched", "fetchRemoteLogFiles=true",
                "sftpUsername=" + System.getProperty("user.name"), "privateKey=" + sshd.resolve("id_rsa"),
                "sftpKnownHostsFile=" + sshd.resolve("known_hosts"), "sshPort=2222"};
        String file = CaptureTestSupport.parameterFile("remote", ArrayUtils.add(sftp, "cleanupCDCLogs=true"));

        List<String> lines = CaptureTestSupport.runExtract(file, "remote_ks.fetched");
        assertEquals(2, lines.size());
        // One insert then one delete, with the delete carrying only the key.
        assertTrue(lines.get(0), lines.get(0).startsWith("op=1 ") && lines.get(0).endsWith(" id=1 v=one"));
        assertTrue(lines.get(1), lines.get(1).startsWith("op=3 ") && lines.get(1).endsWith(" id=1"));
        File[] nodeDirectories = CaptureTestSupport.ROOT.resolve("remote_dircass").toFile().listFiles();
        assertTrue(new File(nodeDirectories[0], "127.0.0.1/commitlog").isDirectory());
        // With cleanupCDCLogs=true no .log file is left in either directory; the stray files do
        // not end in .log and are not counted.
        assertEquals(0, logs(node.resolve("cdc_raw")) + logs(node.resolve("cdc_raw_staged")));

        // The nanoTime suffix gives a path that does not exist before the run.
        Path staged = sshd.resolve("staged" + System.nanoTime());
        file = CaptureTestSupport.parameterFile("remotestaged", ArrayUtils.addAll(sftp, "cdcStagingDir=" + staged, "moveCDCLogsToStagingDir=false"));
        assertEquals(2, CaptureTestSupport.runExtract(file, "remote_ks.fetched").size());
        assertTrue(Files.isDirectory(staged));
    }

    /**
     * Counts the names in the directory that end in .log.
     */
    private static long logs(Path directory) {
        return Arrays.stream(directory.toFile().list()).filter(name -> name.endsWith(".log")).count();
    }
}
