package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Helpers for tests against the local node(s) that node/node.sh starts: CQL, parameter files on
 * the classpath, and the capture run in this JVM or as the example extract in a child JVM.
 */
class CaptureTestSupport {
    static final Path ROOT = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath();

    static Session cql(String address) {
        return Cluster.builder().addContactPoint(address).build().connect();
    }

    /**
     * Writes target/test-classes/&lt;group&gt;.properties reading the local node's directories,
     * then the given lines.
     */
    static String parameterFile(String group, String... lines) throws IOException {
        List<String> all = new ArrayList<>(Arrays.asList(
                "nodes=127.0.0.1",
                "cdcDirectoryTemplate=" + ROOT + "/work/$nodeAddress/cdc_raw",
                "activeLogDirectoryTemplate=" + ROOT + "/work/$nodeAddress/commitlog"));
        all.addAll(Arrays.asList(lines));
        Files.write(ROOT.resolve("target/test-classes/" + group + ".properties"), all, StandardCharsets.UTF_8);
        Files.createDirectories(ROOT.resolve("dirchk"));
        return group + ".properties";
    }

    /** Puts two files that are not commit log segments into the directory, beside the segments. */
    static void strayFiles(Path directory) throws IOException {
        Files.createDirectories(directory);
        Files.write(directory.resolve("notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
        Files.write(directory.resolve("segments.idx"), "index".getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the capture in this JVM, as a host does, and returns its singleton. */
    static CassandraCDCProcessManager start(String file) throws Exception {
        CassandraCDCProcessManager.main(new String[]{file});
        Field field = CassandraCDCProcessManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        return (CassandraCDCProcessManager) field.get(null);
    }

    /** Pulls records until count have come or 60 s have passed, then waits 6 s for any extra. */
    static List<CassandraCDCMutation> records(CassandraCDCProcessManager capture, String table, int count) throws InterruptedException {
        List<CassandraCDCMutation> records = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            CassandraCDCMutation record = capture.getNextMutation();
            if (record == null) {
                Thread.sleep(100);
            } else if (table.equals(record.schemaName + "." + record.tableName)) {
                records.add(record);
                if (records.size() == count) {
                    end = Math.min(end, System.currentTimeMillis() + 6000);
                }
            }
        }
        return records;
    }

    /** The column=value pairs of a record, as the example extract prints them. */
    static String values(CDCMutation record) {
        return record.columnDatas.stream().map(c -> c.name + "=" + c.genericValue).collect(Collectors.joining(" "));
    }

    /**
     * Runs the example extract in its own JVM from the project root until it has been idle for 8
     * s and has stopped with status 0, and returns the lines it printed for records of the table.
     */
    static List<String> runExtract(String file, String table) throws Exception {
        File out = File.createTempFile("extract", ".out");
        if (extractExitValue(file, out) != 0) {
            throw new AssertionError("extract did not stop cleanly, see " + out);
        }
        return Files.readAllLines(out.toPath()).stream()
                .filter(line -> line.startsWith("op=") && line.contains(" " + table + " "))
                .collect(Collectors.toList());
    }

    /** Runs the example extract as runExtract does, writing its output to out. */
    static int extractExitValue(String file, File out) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("java", "@" + ROOT + "/node/jvm17.args",
                "-cp", System.getProperty("java.class.path"), ExampleExtract.class.getName(), file, "8"));
        Process process = new ProcessBuilder(command).directory(ROOT.toFile())
                .redirectErrorStream(true).redirectOutput(out).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return -1;
        }
        return process.exitValue();
    }
}
