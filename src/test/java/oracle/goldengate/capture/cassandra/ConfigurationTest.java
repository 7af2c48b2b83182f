/*
 * Reads parameter files through the configuration manager and checks which settings it refuses
 * with a GGException and what it builds from the rest. A separate check asks SchemaLoaderFactory
 * for a loader by sdkVersion. No node is needed: the file is written to target/test-classes and
 * read by its name alone.
 */
package oracle.goldengate.capture.cassandra;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import oracle.goldengate.capture.cassandracapture311.SchemaLoader3DOT11;
import oracle.goldengate.capture.cassandracapture39.SchemaLoader39;
import oracle.goldengate.util.GGException;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The parameter file rules the start rests on: what is refused, how node paths are built, and
 * which schema loader sdkVersion picks.
 */
public class ConfigurationTest {

    /**
     * The manager's no-argument constructor is private, so it is opened by reflection; each call
     * writes a new config.properties and reads it into a fresh manager.
     */
    private static CassandraCDCConfigurationManager read(String... lines) throws Exception {
        Files.write(CaptureTestSupport.ROOT.resolve("target/test-classes/config.properties"), Arrays.asList(lines), StandardCharsets.UTF_8);
        Constructor<CassandraCDCConfigurationManager> constructor = CassandraCDCConfigurationManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        CassandraCDCConfigurationManager configuration = constructor.newInstance();
        configuration.readParameters(new String[]{"config.properties"});
        return configuration;
    }

    @Test
    public void invalidParametersAreRefused() throws Exception {
        // Every row must be refused. The first lacks nodes, and the last asks for SEQID
        // positioning with a start position but no lastSequenceID, which the accepted file below
        // supplies.
        String[][] invalid = {
                {"vamPositionType=GG_ATTR_DS_START"},
                {"vamPositionType=GG_ATTR_DS_START", "nodes=a", "threads=5"},
                {"vamPositionType=GG_ATTR_DS_START", "nodes=a", "processLoopMillis=999"},
                {"vamPositionType=GG_ATTR_DS_START", "nodes=a", "sdkVersion=4.0"},
                {"vamPositionType=GG_ATTR_DS_START", "nodes=a", "cleanupCDCLogs=true", "moveCDCLogsToStagingDir=false"},
                {"vamPositionType=GG_ATTR_DS_SEQID", "nodes=a", "startPosition=a:12:34"},
        };
        // Only a GGException is caught, so fail's AssertionError and any other exception still end
        // the test.
        for (String[] lines : invalid) {
            try {
                read(lines);
                fail("accepted " + Arrays.toString(lines));
            } catch (GGException expected) {
                // refused
            }
        }
    }

    @Test
    public void nodePathsAndStartPositionsComeFromTheFile() throws Exception {
        // Each node's paths come from the templates with $nodeAddress replaced, and its start
        // position from its address:file:offset entry.
        CassandraCDCConfigurationManager configuration = read("vamPositionType=GG_ATTR_DS_SEQID", "nodes=a,b",
                "cdcDirectoryTemplate=/d/$nodeAddress/cdc_raw", "activeLogDirectoryTemplate=/d/$nodeAddress/commitlog",
                "startPosition=a:12:34;b:56:78", "lastSequenceID=9");
        assertEquals(Pair.of("/d/b/cdc_raw", "/d/b/commitlog"), configuration.getMapNodePaths().get("b"));
        // The file id is a Long and the offset an Integer, so b:56:78 must equal Pair.of(56L, 78)
        // exactly.
        assertEquals(Pair.of(56L, 78), configuration.getStartPositionFromExtract().get("b"));
        assertEquals("9", configuration.getStartUpSequenceID());
        // GROUPNAME is the parameter file name without .properties, so config.properties gives
        // config.
        assertEquals("config", System.getProperty("GROUPNAME"));
    }

    @Test
    public void sdkVersionPicksTheSchemaLoader() throws Exception {
        // A null cluster is enough, as the loaders do not connect until they load.
        assertTrue(SchemaLoaderFactory.getInstance("3.9", null, "ks=t") instanceof SchemaLoader39);
        SchemaLoader loader = SchemaLoaderFactory.getInstance("3.11", null, "ks=t");
        assertTrue(loader instanceof SchemaLoader3DOT11 && !(loader instanceof SchemaLoader39));
        // 3.10 and 3.11 get the same loader object, so the factory returns the loader it made
        // before.
        assertSame(loader, SchemaLoaderFactory.getInstance("3.10", null, "ks=t"));
    }
}
