/*
 * Loads the capture reader's startup settings from a properties file on the classpath into one
 * shared instance, checks them, and exposes them through getters. readParameters is the entry
 * point: it loads the file, derives the group name, reads the start position according to
 * vamPositionType, and copies each present key over its field default. It then runs
 * validateParameters and builds the node-to-directory map from the two directory templates.
 * addNodes and removeNodes keep the node set and that map in step after startup. Load failures and
 * a missing position type end the process, while rule violations throw GGException to the caller.
 */
package oracle.goldengate.capture.cassandra;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import oracle.goldengate.util.GGException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains all the parameters sent during startup for initializing the Cassandra CDC reader
 */
public class CassandraCDCConfigurationManager implements Parameters {
    private static final Logger logger = LoggerFactory.getLogger(CassandraCDCConfigurationManager.class);

    /**
     * Node addresses taken from the comma-separated "nodes" property. addNodes and removeNodes
     * change it later, and validateParameters rejects it when empty.
     */
    private Set<String> nodes = new HashSet<>();
    /**
     * Stays null unless vamPositionType is GG_ATTR_DS_TIME and startTimestamp has a non-empty
     * value; isStartDateTimeSet records whether that happened.
     */
    private LocalDateTime startLocalDateTime;
    private boolean isStartDateTimeSet = false;

    // Map of node to Pair of (cdc path, active log path) strings
    private Map<String, Pair<String, String>> mapNodePaths = new ConcurrentHashMap<>();
    /**
     * cleanupCDCLogs may only be true while moveCDCLogsToStagingDir is true, or validateParameters
     * throws.
     */
    private boolean cleanupCDCLogs = false;
    private boolean moveCDCLogsToStagingDir = true;
    private boolean readActiveLogs = true;
    /**
     * Both templates may contain the literal text $nodeAddress, which addNodes replaces with each
     * node address to build that node's directories.
     */
    private String cdcDirectoryTemplate = "";
    private String activeLogDirectoryTemplate = "";
    /**
     * validateParameters rejects any value below 6, so the default is also the minimum.
     */
    private int  numberOfThreads=6;
    /**
     * Holds every loaded key, including ones this class never reads; readParameters logs them all
     * at the end with secret values masked.
     */
    private Properties props = new Properties();

    /**
     * The SFTP and SSH settings below are read only when fetchRemoteLogFiles is true; otherwise
     * they keep these defaults.
     */
    private boolean fetchRemoteLogFiles = false;
    private String localSftpDirectory = "dircass";
    private String sftpUsername = null;
    private String sftpPassword = null;
    private String sftpKnownHostsFile = "";

    private String privateKey = null;
    private String passPhrase = null;
    private int sshPort = 22;

    private String wildcardTableEntriesString = "";

    // jmxAgentPorts=node1:7199
    private Map<String, Integer> mapNodeAddressJMXPort = new HashMap<>();

    // Node address to (CommitLog segment id, offset) from the extract start position
    private Map<String, Pair<Long, Integer>> startPositionFromExtract = new HashMap<>();

    private boolean sequentialCommitLogDirectoryIteration = false;
    private boolean sequentialCommitLogDirectoryScan = true;
    private boolean deduplicate = true;

    /**
     * validateParameters forces this to false whenever deduplicate is false, whatever the file
     * says.
     */
    private boolean rewindRecordsOnNodeFailure = true;

    private boolean sendUpdate = false;
    private int     processLoopMillis = 1000;
    private boolean checkCDCFlag = true;
    private boolean stopOnMissingRecord = true;
    private boolean stopOnActiveLogReadError = true;

    private String username;
    private String password;
    private int    port = 9042;

    private String SSLOptionsClassName = null;

    private boolean withSSL = false;

    private String AuthProviderClassName = null;

    /**
     * A negative value from the file is replaced in validateParameters: 10000 for the queue size
     * and 100 for the batch size.
     */
    private int maxQueueSize = 100000;
    private int mutationProcesserBatchSize = 10;

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static CassandraCDCConfigurationManager cassandraCDCConfigurationManager = new CassandraCDCConfigurationManager();
    /**
     * Filled from lastSequenceID only in GG_ATTR_DS_SEQID mode; validateParameters requires it to
     * be non-empty whenever startPositionFromExtract has entries.
     */
    private String startUpSequenceID = "";

    private boolean skipComplexColumnData = true;
    /**
     * Required key; readParameters exits the process when it is absent.
     */
    private String vamPositionType;

    /**
     * Maps a listen address to a broadcast address; an entry given without "=" maps the address to
     * itself.
     */
    private Map<String, String> maplistenAddressToBroadcastAddress = new HashMap<>();

    /**
     * Must be one of 3.9, 3.10 or 3.11, or validateParameters throws.
     */
    private String sdkVersion = "3.11";

    /**
     * The history-cache settings are overwritten only when their keys are present with non-empty
     * values.
     */
    private int historyCacheInterval = 5;

    private int historyCacheCount = 1000;

    private boolean enableHistoryCache = true;

    private int processedCommitLogRetentionCount = 1500;

    private int processedCommitLogRetentionDays = 30;

    // Configuration for enabling partition UPDATE abend
    private boolean abendOnPartitionUpdate = true;

    // Configuration for enabling partition DELETE abend
    private boolean abendOnPartitionDelete = true;

    // Configuration for enabling empty partition UPDATE abend
    private boolean abendOnEmptyPartitionUpdate = true;

    // Configuration for enabling full partition DELETE abend
    private boolean abendOnFullPartitionDelete = true;

    // Configuration for enabling commit log reprocessing
    private boolean allowCommitLogReprocessing = false;

    // The staging directory for CDC logs
    private String cdcStagingDir = "";

    private CassandraCDCConfigurationManager()
    {
    }

    /**
     * Returns the one instance; it is not configured until readParameters has run on it.
     */
    public static CassandraCDCConfigurationManager getInstance()
    {
        return cassandraCDCConfigurationManager;
    }

    public void parseClusterPosition(String OGGContext,
                                     Map<String, Pair<Long, Integer>> startPositionFromExtract)
    {
        StringTokenizer entryTokenizer = new StringTokenizer(OGGContext, ";");
        while( entryTokenizer.hasMoreTokens() )
        {
            StringTokenizer fieldTokenizer =
                new StringTokenizer(entryTokenizer.nextToken(), ":");
            // Three tokens should be present
            if( fieldTokenizer.countTokens() == 3 )
            {
                String nodeAddress = fieldTokenizer.nextToken();
                Long id = Long.parseLong(fieldTokenizer.nextToken());
                Integer offset = Integer.parseInt(fieldTokenizer.nextToken());
                startPositionFromExtract.put(nodeAddress, Pair.of(id, offset));
            }
        }
        // The segment id is logged in the commit log file name form it refers to, so a pair (1234,
        // 56) prints as CommitLog-6-1234.log Offset[56].
        if( logger.isDebugEnabled() )
        {
            logger.debug("Position information from extract BEGIN");
            startPositionFromExtract.forEach((nodeAddress, idOffsetPair) ->
                    logger.debug("Node[{}] CommitLog-6-{}.log Offset[{}]",
                            nodeAddress, idOffsetPair.getLeft(), idOffsetPair.getRight())
            );
            logger.debug("Position information from extract END");
        }
    }

    /**
     * Reads every setting from the property file named by args[0], which must exist, so args needs
     * at least one element. Load errors and a missing vamPositionType exit with status 1. Bad
     * number or timestamp formats, and rule violations found by validateParameters, throw to the
     * caller instead, because that code sits outside the try. Each optional key replaces its field
     * default only when the key is present.
     */
    @Override
    public void readParameters( String args[] )
    {
        logger.info("Invoked " + CassandraCDCConfigurationManager.class.getSimpleName() + ".readParameters with args: " + Arrays.toString( args));

        String propertyFile = args[0];
        try
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug("Loading the properties from the file [{}]",
                             propertyFile);
            }
            // The leading slash resolves the name from the classpath root. When the resource is
            // missing the stream is null, so props.load throws and the catch below ends the
            // process.
            try (InputStream inputStream = getClass().getResourceAsStream("/" + propertyFile))
            {
                props.load(inputStream);
            }

            // Derive the group name from the property file name when not set
            String groupName = System.getProperty("GROUPNAME", "");
            // An existing GROUPNAME system property wins. Otherwise the text before the first dot
            // of the file name is used: "dirprm/cass1.properties" gives "cass1".
            if( groupName.isEmpty() )
            {
                String fileName = new File(propertyFile).getName();
                StringTokenizer nameTokenizer = new StringTokenizer(fileName,
                    ".");
                if( nameTokenizer.hasMoreTokens() )
                {
                    System.setProperty("GROUPNAME", nameTokenizer.nextToken());
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug("Extract group from property file[{}].",
                            System.getProperty("GROUPNAME"));
                    }
                }
            }
            logger.info("Extract group in use[{}].",
                System.getProperty("GROUPNAME"));
        }
        catch( Exception ex )
        {
            // The process exits here, so nothing after the try runs with an unloaded or partly
            // loaded property set.
            logger.error(
                "Unable to load property file [{}] Exception [{}]",
                propertyFile, ex);
            System.exit(1);
        }

        if( ! props.containsKey("vamPositionType") )
        {
            logger.error("Property vamPositionType missing from the file [{}]. Contact " +
                    "Oracle support.",
                propertyFile);
            System.exit(1);
        }
        vamPositionType =
            props.getProperty("vamPositionType");
        // The position type decides which start values are read: a timestamp for GG_ATTR_DS_TIME,
        // per-node commit log positions and a sequence id for GG_ATTR_DS_SEQID, and nothing for
        // GG_ATTR_DS_START.
        switch( vamPositionType )
        {
            case "GG_ATTR_DS_START":
                break;
            case "GG_ATTR_DS_TIME":
                // The startTimestamp key must be present in this mode, or the process exits; an
                // empty value is accepted and leaves no start time set.
                if( props.containsKey("startTimestamp") )
                {
                    String startDateTimeStr = props.getProperty("startTimestamp");
                    if( ! startDateTimeStr.isEmpty() )
                    {
                        // The pattern needs exactly six fractional-second digits. A mismatch
                        // throws DateTimeParseException, which is not caught here.
                        DateTimeFormatter formatter =
                            DateTimeFormatter.ofPattern(
                                "yyyy-MM-dd HH:mm:ss.SSSSSS");
                        startLocalDateTime = LocalDateTime.parse(
                            startDateTimeStr, formatter);
                        logger.info("Start timestamp set in extract [{}].",
                            startLocalDateTime);
                        isStartDateTimeSet = true;
                    }
                    else
                    {
                        logger.info("Start timestamp not set in extract.");
                    }
                }
                else
                {
                    logger.error(
                        "Property startTimestamp should be set in the file " +
                            "[{}]when vamPositionType=GG_ATTR_DS_TIME.",
                        propertyFile);
                    System.exit(1);
                }
                break;
            case "GG_ATTR_DS_SEQID":
                if( props.containsKey("startPosition") )
                {
                    String startPositionString =
                        props.getProperty("startPosition");
                    if( ! startPositionString.isEmpty() )
                    {
                        // An empty startPosition leaves the map empty, so the reader has no
                        // per-node position to start from.
                        parseClusterPosition(startPositionString, startPositionFromExtract);
                    }
                }

                if( props.containsKey("lastSequenceID") )
                {
                    startUpSequenceID = props.getProperty("lastSequenceID");
                }
                break;

            // GG_ATTR_DS_EOF shares the default branch, so it only logs a warning and reading of
            // the other settings continues.
            case "GG_ATTR_DS_EOF":
            default:
                logger.warn("The vamPositionType [{}] not handled by the Cassandra " +
                        "CDC reader.",
                    vamPositionType);

        }
        if( props.containsKey("cleanupCDCLogs") )
        {
            cleanupCDCLogs = Boolean.parseBoolean(
                props.getProperty("cleanupCDCLogs", "true"));
        }
        if( props.containsKey("moveCDCLogsToStagingDir") )
        {
            moveCDCLogsToStagingDir = Boolean.parseBoolean(
                props.getProperty("moveCDCLogsToStagingDir", "true"));
        }
        if( props.containsKey("readActiveLogs") )
        {
            readActiveLogs = Boolean.parseBoolean(
                props.getProperty("readActiveLogs", "true"));
        }
        // The value is split on commas with no trimming, so "a, b" adds " b" with its leading
        // space; duplicates collapse in the set.
        if( props.containsKey("nodes") )
        {
            String nodesCSV = props.getProperty("nodes", "localhost");
            String[] nodeArray = nodesCSV.split(",");
            Collections.addAll(nodes, nodeArray);
        }
        if( props.containsKey("cdcDirectoryTemplate") )
        {
            cdcDirectoryTemplate = props.getProperty("cdcDirectoryTemplate");
        }
        if( props.containsKey("activeLogDirectoryTemplate") )
        {
            activeLogDirectoryTemplate =
                props.getProperty("activeLogDirectoryTemplate");
        }
        // Integer.valueOf throws NumberFormatException for non-numeric text, and that exception
        // leaves readParameters uncaught; the same holds for the other numeric keys below.
        if( props.containsKey("threads") )
        {
            numberOfThreads = Integer.valueOf(props.getProperty("threads"));
        }
        if( props.containsKey("fetchRemoteLogFiles") )
        {
            fetchRemoteLogFiles = Boolean.parseBoolean(
                props.getProperty("fetchRemoteLogFiles", "false"));
        }
        // The SFTP and SSH keys are ignored entirely when remote fetching is off.
        if( fetchRemoteLogFiles )
        {
            if( props.containsKey("localSftpDirectory") )
            {
                localSftpDirectory = props.getProperty("localSftpDirectory");
            }
            if( props.containsKey("sftpUsername") )
            {
                sftpUsername = props.getProperty("sftpUsername", null);
            }
            if( props.containsKey("sftpPassword") )
            {
                sftpPassword = props.getProperty("sftpPassword", null);
            }
            if( props.containsKey("sftpKnownHostsFile") )
            {
                sftpKnownHostsFile =
                    props.getProperty("sftpKnownHostsFile");
            }
            if( props.containsKey("privateKey") )
            {
                privateKey = props.getProperty("privateKey", null);
            }
            if( props.containsKey("passPhrase") )
            {
                passPhrase = props.getProperty("passPhrase", null);
            }
            if( props.containsKey("sshPort") )
            {
                sshPort =
                    Integer.valueOf(props.getProperty("sshPort", "22"));
            }
        }
        // Each comma-separated entry is address[:port], and an entry with no port gets 7199.
        // "node1:7300,node2" yields node1→7300 and node2→7199; tokens after the port are ignored.
        if( props.containsKey("jmxAgentPorts") )
        {
            StringTokenizer jmxPortTokenizer = new StringTokenizer(
                props.getProperty("jmxAgentPorts"), ",");
            while( jmxPortTokenizer.hasMoreTokens() )
            {
                StringTokenizer serverAddressTokenizer =
                    new StringTokenizer(jmxPortTokenizer.nextToken(), ":");
                if( serverAddressTokenizer.hasMoreTokens() )
                {
                    String address = serverAddressTokenizer.nextToken();
                    if( serverAddressTokenizer.hasMoreTokens() )
                    {
                        int port =
                            Integer.parseInt(serverAddressTokenizer.nextToken());
                        mapNodeAddressJMXPort.put(address, port);
                    }
                    else
                    {
                        mapNodeAddressJMXPort.put(address, 7199);
                    }
                }
            }
        }
        if( props.containsKey("sequentialCommitLogDirectoryIteration") )
        {
            sequentialCommitLogDirectoryIteration =
                Boolean.parseBoolean(props
                    .getProperty("sequentialCommitLogDirectoryIteration",
                        "true"));
        }
        if( props.containsKey("sequentialCommitLogDirectoryScan") )
        {
            sequentialCommitLogDirectoryScan =
                Boolean.parseBoolean(props
                    .getProperty("sequentialCommitLogDirectoryScan",
                        "true"));
        }
        if( props.containsKey("deduplicate") )
        {
            deduplicate =
                Boolean.parseBoolean(props.getProperty("deduplicate", "true"));
        }
        // validateParameters may still force this to false afterwards, when deduplicate is false.
        if( props.containsKey("rewindRecordsOnNodeFailure") )
        {
            rewindRecordsOnNodeFailure =
                Boolean.parseBoolean(props.getProperty("rewindRecordsOnNodeFailure", "false"));
        }
        if( props.containsKey("sendUpdate") )
        {
            sendUpdate =
                Boolean.parseBoolean(props.getProperty("sendUpdate", "false"));
        }
        // Values under 1000 are rejected later by validateParameters.
        if( props.containsKey("processLoopMillis") )
        {
            processLoopMillis =
                Integer.valueOf(props.getProperty("processLoopMillis"));
        }
        if( props.containsKey("checkCDCFlag") )
        {
            checkCDCFlag =
                Boolean.parseBoolean(props.getProperty("checkCDCFlag", "true"));
        }
        if( props.containsKey("stopOnMissingRecord") )
        {
            stopOnMissingRecord =
                Boolean.parseBoolean(props.getProperty("stopOnMissingRecord", "true"));
        }
        if( props.containsKey("stopOnActiveLogReadError") )
        {
            stopOnActiveLogReadError =
                Boolean.parseBoolean(props.getProperty("stopOnActiveLogReadError", "true"));
        }
        if( props.containsKey("username") )
        {
            username = props.getProperty("username");
        }
        if( props.containsKey("password") )
        {
            password = props.getProperty("password");
        }
        if( props.containsKey("SSLOptionsClassName") )
        {
            SSLOptionsClassName = props.getProperty("SSLOptionsClassName");
        }
        if( props.containsKey("withSSL") )
        {
            withSSL = Boolean.parseBoolean(props.getProperty("withSSL", "false"));
        }
        if( props.containsKey("AuthProviderClassName") )
        {
            AuthProviderClassName = props.getProperty("AuthProviderClassName");
        }
        // Negative sizes are replaced in validateParameters rather than rejected.
        if( props.containsKey("maxQueueSize") )
        {
            maxQueueSize = Integer.parseInt(props.getProperty("maxQueueSize"));
        }
        if( props.containsKey("mutationProcesserBatchSize") )
        {
            mutationProcesserBatchSize =
                Integer.parseInt(props.getProperty("mutationProcesserBatchSize"));
        }
        if( props.containsKey("skipComplexColumnData") )
        {
            skipComplexColumnData = Boolean.parseBoolean(props.getProperty("skipComplexColumnData", "true"));
        }
        if( props.containsKey("wildcardTableEntriesString") )
        {
            wildcardTableEntriesString = props.getProperty("wildcardTableEntriesString");
        }
        // Entries are comma-separated listen=broadcast pairs. "a=b,c" yields a→b and c→c, and only
        // non-empty addresses are stored.
        if( props.containsKey("listenBroadcastAddressMap") )
        {
            StringTokenizer addressMapTokenizer = new StringTokenizer(
                props.getProperty("listenBroadcastAddressMap"), ",");

            while( addressMapTokenizer.hasMoreTokens() )
            {
                StringTokenizer addressSt =
                    new StringTokenizer(addressMapTokenizer.nextToken(), "=");
                if( addressSt.hasMoreTokens() )
                {
                    String listenAddress = addressSt.nextToken();
                    if( addressSt.hasMoreTokens() )
                    {
                        String broadcastAddress = addressSt.nextToken();
                        if( ! listenAddress.isEmpty() && !
                            broadcastAddress.isEmpty() )
                        {
                            maplistenAddressToBroadcastAddress.put(listenAddress, broadcastAddress);
                        }
                    }
                    else
                    {
                        if( !listenAddress.isEmpty() )
                        {
                            maplistenAddressToBroadcastAddress.put(listenAddress, listenAddress);
                        }
                    }
                }
            }
        }
        if( props.containsKey("sdkVersion") )
        {
            sdkVersion = props.getProperty("sdkVersion");
        }
        // A key that is present but empty keeps the field default, so an empty value never reaches
        // parseInt.
        if( props.containsKey("historyCacheInterval") && !
            props.getProperty("historyCacheInterval", "").isEmpty() )
        {
            historyCacheInterval = Integer.parseInt(props.getProperty("historyCacheInterval", "5"));
        }

        if( props.containsKey("historyCacheCount") && !
            props.getProperty("historyCacheCount", "").isEmpty() )
        {
            historyCacheCount = Integer.parseInt(props.getProperty("historyCacheCount", "1000000"));
        }

        if( props.containsKey("enableHistoryCache") && !
            props.getProperty("enableHistoryCache", "").isEmpty() )
        {
            enableHistoryCache = Boolean.parseBoolean(props.getProperty("enableHistoryCache", "true"));
        }

        if( props.containsKey("port") )
        {
            port = Integer.valueOf(props.getProperty("port", "9042"));
        }

        if (props.containsKey("processedCommitLogRetentionCount"))
        {
            processedCommitLogRetentionCount = Integer.valueOf(props.getProperty("processedCommitLogRetentionCount", "1500"));
        }

        if (props.containsKey("processedCommitLogRetentionDays"))
        {
            processedCommitLogRetentionDays = Integer.valueOf(props.getProperty("processedCommitLogRetentionDays", "30"));
        }

        if( props.containsKey("abendOnPartitionUpdate") )
        {
            abendOnPartitionUpdate =
                Boolean.parseBoolean(props.getProperty("abendOnPartitionUpdate", "true"));
        }


        if( props.containsKey("abendOnPartitionDelete") )
        {
            abendOnPartitionDelete =
                Boolean.parseBoolean(props.getProperty("abendOnPartitionDelete", "true"));
        }

        if( props.containsKey("abendOnEmptyPartitionUpdate") )
        {
            abendOnEmptyPartitionUpdate =
                Boolean.parseBoolean(props.getProperty("abendOnEmptyPartitionUpdate", "true"));
        }

        if( props.containsKey("abendOnFullPartitionDelete") )
        {
            abendOnFullPartitionDelete =
                Boolean.parseBoolean(props.getProperty("abendOnFullPartitionDelete", "true"));
        }

        if( props.containsKey("allowCommitLogReprocessing") )
        {
            allowCommitLogReprocessing =
                Boolean.parseBoolean(props.getProperty("allowCommitLogReprocessing", "false"));
        }

        if( props.containsKey("cdcStagingDir") )
        {
            cdcStagingDir = props.getProperty("cdcStagingDir", "");
        }

        // Validation runs after every key is read, because its checks combine several settings.
        // The node map is built afterwards so that it uses the final templates and only a
        // non-empty node set.
        validateParameters();
        populateNodeMap(nodes);
        // Every loaded key is logged, and a value is masked when its key contains "password" or
        // "passphrase" in any letter case, such as sftpPassword or passPhrase.
        logger.info("Cassandra Capture properties ***START***");
        // Mask password and passphrase values in the log
        props.forEach((key, value) -> logger.info("Key [{}] Value [{}]",
            key, key.toString().toLowerCase().contains("password") ||
                key.toString().toLowerCase().contains("passphrase") ? "•••" : value));
        logger.info("Cassandra Capture properties ***END***");
    }

    /**
     * Rebuilds the path map from scratch; readParameters passes the nodes field itself, so the set
     * is unchanged and only the map is reset.
     */
    private void populateNodeMap(Set<String> nodes)
    {
        mapNodePaths.clear();
        addNodes(nodes);
    }

    public void addNodes(Set<String> nodes)
    {
        for( String newNode : nodes )
        {
            mapNodePaths.put(newNode,
                Pair.of(cdcDirectoryTemplate.replaceAll("\\$nodeAddress", newNode),
                    activeLogDirectoryTemplate.replaceAll("\\$nodeAddress", newNode)));
        }
        this.nodes.addAll(nodes);
    }

    /**
     * Removes the nodes from both the path map and the node set, so the two stay in step; unknown
     * nodes are ignored.
     */
    public void removeNodes(Set<String> nodes)
    {
        for( String node : nodes )
        {
            mapNodePaths.remove(node);
        }
        this.nodes.removeAll(nodes);
    }

    /**
     * Rejects invalid combinations by throwing GGException and silently corrects others. It must
     * run after all keys are read, because several checks compare settings taken from different
     * keys.
     */
    private void validateParameters()
    {
        if( nodes.isEmpty() )
        {
            throw new GGException("Parameter nodes is empty.");
        }
        if( numberOfThreads < 6 )
        {
            throw new GGException("Parameter threads(" + numberOfThreads +
                ") cannot be less than six.");
        }
        // Without deduplication, record rewind after a node failure is turned off rather than
        // treated as an error.
        if( !deduplicate )
        {
            rewindRecordsOnNodeFailure = false;
        }
        if( processLoopMillis < 1000 )
        {
            throw new GGException(
                "Parameter processLoopMillis(" + processLoopMillis +
                    ") cannot be less than 1000");
        }
        // The replacement queue size of 10000 differs from the field default of 100000.
        if( maxQueueSize < 0 )
        {
            maxQueueSize = 10000;
        }
        if( mutationProcesserBatchSize < 0 )
        {
            mutationProcesserBatchSize = 100;
        }
        // A per-node start position is useless without the sequence id it belongs to, so that
        // combination is refused.
        if( startUpSequenceID.isEmpty() && !
            startPositionFromExtract.isEmpty() )
        {
            throw new GGException("Parameter startUpSequenceID is invalid, " +
                "programming error!");
        }
        switch( sdkVersion )
        {
            case "3.11":
            case "3.10":
            case "3.9":
                break;
            default:
                throw new GGException("Parameter sdkVersion(" + sdkVersion +
                    ") should be one of [3.9,3.10,3.11].");
        }
        // Cleaning up CDC logs is only allowed when they are also moved to the staging directory.
        if (!moveCDCLogsToStagingDir && cleanupCDCLogs) {
            throw new GGException("The parameter " +
                "moveCDCLogsToStagingDir cannot be false when " +
                "cleanupCDCLogs is true.");
        }
    }

    public boolean isCleanupCDCLogs()
    {
        return cleanupCDCLogs;
    }

    public boolean isReadActiveLogs()
    {
        return readActiveLogs;
    }

    public String getCdcDirectoryTemplate()
    {
        return cdcDirectoryTemplate;
    }

    public String getActiveLogDirectoryTemplate()
    {
        return activeLogDirectoryTemplate;
    }

    public int getNumberOfThreads()
    {
        return numberOfThreads;
    }

    /**
     * Returns the live set rather than a copy, so changes made by a caller alter this
     * configuration.
     */
    public Set<String> getNodes()
    {
        return nodes;
    }

    public boolean isFetchRemoteLogFiles()
    {
        return fetchRemoteLogFiles;
    }

    /**
     * Returns the live concurrent map, which reflects later addNodes and removeNodes calls.
     */
    public Map<String, Pair<String, String>> getMapNodePaths()
    {
        return mapNodePaths;
    }

    public String getLocalSftpDirectory()
    {
        return localSftpDirectory;
    }

    public String getSftpUsername()
    {
        return sftpUsername;
    }

    public String getSftpPassword()
    {
        return sftpPassword;
    }

    public String getSftpKnownHostsFile()
    {
        return sftpKnownHostsFile;
    }

    public String getWildcardTableEntriesString()
    {
        return wildcardTableEntriesString;
    }

    /**
     * Holds only nodes listed in jmxAgentPorts; a node not listed there has no entry.
     */
    public Map<String, Integer> getMapNodeAddressJMXPort()
    {
        return mapNodeAddressJMXPort;
    }

    /**
     * Null unless isStartDateTimeSet returns true.
     */
    public LocalDateTime getStartLocalDateTime()
    {
        return startLocalDateTime;
    }

    public boolean isStartDateTimeSet()
    {
        return isStartDateTimeSet;
    }

    /**
     * Empty unless GG_ATTR_DS_SEQID mode supplied a non-empty startPosition; keys are node
     * addresses, values are (segment id, offset).
     */
    public Map<String, Pair<Long, Integer>> getStartPositionFromExtract()
    {
        return startPositionFromExtract;
    }

    public boolean isSequentialCommitLogDirectoryIteration()
    {
        return sequentialCommitLogDirectoryIteration;
    }

    public boolean isSequentialCommitLogDirectoryScan()
    {
        return sequentialCommitLogDirectoryScan;
    }

    public boolean isDeduplicate()
    {
        return deduplicate;
    }

    public boolean isRewindRecordsOnNodeFailure()
    {
        return rewindRecordsOnNodeFailure;
    }

    public boolean isSendUpdate()
    {
        return sendUpdate;
    }

    public int getProcessLoopMillis()
    {
        return processLoopMillis;
    }

    public boolean isCheckCDCFlag()
    {
        return checkCDCFlag;
    }

    public boolean isStopOnMissingRecord() { return stopOnMissingRecord; }

    public boolean isStopOnActiveLogReadError() { return stopOnActiveLogReadError; }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getSSLOptionsClassName()
    {
        return SSLOptionsClassName;
    }

    public boolean isWithSSL()
    {
        return withSSL;
    }

    public String getAuthProviderClassName()
    {
        return AuthProviderClassName;
    }

    public int getMaxQueueSize()
    {
        return maxQueueSize;
    }

    public int getMutationProcesserBatchSize()
    {
        return mutationProcesserBatchSize;
    }

    /**
     * Empty string unless lastSequenceID was given in GG_ATTR_DS_SEQID mode.
     */
    public String getStartUpSequenceID()
    {
        return startUpSequenceID;
    }

    public boolean isSkipComplexColumnData()
    {
        return this.skipComplexColumnData;
    }

    public String getVamPositionType()
    {
        return vamPositionType;
    }

    /**
     * Returns the live map; a listen address given alone maps to itself.
     */
    public Map<String, String> getMaplistenAddressToBroadcastAddress()
    {
        return maplistenAddressToBroadcastAddress;
    }

    public String getSdkVersion()
    {
        return sdkVersion;
    }

    public int getHistoryCacheInterval()
    {
        return historyCacheInterval;
    }

    public int getHistoryCacheCount()
    {
        return historyCacheCount;
    }

    public boolean isEnableHistoryCache()
    {
        return enableHistoryCache;
    }

    public String getPrivateKey()
    {
        return privateKey;
    }

    public String getPassPhrase()
    {
        return passPhrase;
    }

    public int getSshPort()
    {
        return sshPort;
    }

    public int getPort()
    {
        return port;
    }

    public int getProcessedCommitLogRetentionCount()
    {
        return processedCommitLogRetentionCount;
    }

    public int getProcessedCommitLogRetentionDays()
    {
        return processedCommitLogRetentionDays;
    }

    /**
     * This and the other abend getters drop the "is" prefix; each returns its flag as read, true
     * by default.
     */
    public boolean abendOnPartitionUpdate()
    {
        return abendOnPartitionUpdate;
    }

    public boolean abendOnPartitionDelete()
    {
        return abendOnPartitionDelete;
    }

    public boolean abendOnEmptyPartitionUpdate()
    {
        return abendOnEmptyPartitionUpdate;
    }

    public boolean abendOnFullPartitionDelete()
    {
        return abendOnFullPartitionDelete;
    }

    /**
     * Because of the rule in validateParameters, this is always true when isCleanupCDCLogs returns
     * true.
     */
    public boolean moveCDCLogsToStagingDir() { return moveCDCLogsToStagingDir; }

    public boolean allowCommitLogReprocessing()
    {
        return allowCommitLogReprocessing;
    }

    /**
     * Empty string when the cdcStagingDir key is absent.
     */
    public String getCdcStagingDir()
    {
        return cdcStagingDir;
    }
}
