/*
 * Keeps a live picture of a Cassandra cluster for a change-capture reader and persists where
 * reading should resume. The constructor connects through the driver and registers two listeners.
 * It then builds per-node log paths, picks the partitioner, loads the saved
 * keyspace/token-range-to-node map and reads the start position. Listener callbacks only record
 * events: node addresses go into sets under lockObject, and atomic flags are set. refreshNodes,
 * called by the reader, applies those events: it drops ranges of dead nodes, optionally replays
 * replica records through rewindRecords, and recomputes token ranges. checkpoint writes the JSON
 * position and then the serialized token map, both under dirchk.
 */
package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.AggregateMetadata;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.FunctionMetadata;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.MaterializedViewMetadata;
import com.datastax.driver.core.SchemaChangeListener;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.TokenRange;
import com.datastax.driver.core.UserType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.goldengate.util.Util;

import org.apache.cassandra.dht.IPartitioner;
import org.apache.cassandra.dht.Murmur3Partitioner;
import org.apache.cassandra.dht.RandomPartitioner;
import org.apache.cassandra.tools.NodeProbe;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most maps below are returned live by getters, so other classes read and change the same objects
 * that refreshNodes and the rewind methods work on.
 */
public class CassandraTopologyManager {

    private static final Logger logger = LoggerFactory.getLogger(CassandraTopologyManager.class);

    /**
     * Prefixes both state files so several capture groups can share one dirchk directory; for
     * example, GROUPNAME=EXT1 gives dirchk/EXT1_casstokens.ser.
     */
    private final String groupName = System.getProperty("GROUPNAME", "");
    /**
     * Holds the Java-serialized cachedMapKsNameTokenRangePairToNode. It is written by
     * serializeTokenNodeMap, read by deSerializePartitionTokens and deleted by readClusterPosition
     * for the two start-type positions. The path is relative to the working directory.
     */
    private final String TOKEN_FILE = "dirchk" + File.separator + groupName + "_casstokens.ser";
    /**
     * Written by checkpoint(ClusterPosition) and read by readClusterPosition when the position
     * type is neither of the two start types.
     */
    private final String CASS_CHK_FILE = "dirchk" + File.separator + groupName + "_casschk.json";

    /**
     * Shared configuration singleton. This class changes its node path map (prepareAutoRefresh
     * clears and refills it, and refreshNodes adds and removes nodes), so those changes are seen
     * by every other user of the singleton.
     */
    private CassandraCDCConfigurationManager cassandraCDCConfigurationManager;

    // Partitioners are singletons; the instance is assigned in setPartitioner().
    private IPartitioner partitionerInstance;
 
    /**
     * readClusterPosition may replace this object, and checkpoint(long, String) changes it in
     * place. getClusterPosition and startRemoteFileTransfer hand out this same reference.
     */
    private ClusterPosition clusterPosition = new ClusterPosition();

    /**
     * reloadSchema replaces this object, so a Cluster obtained earlier through getCluster may
     * refer to a closed connection.
     */
    private Cluster cluster;

    private SchemaLoader schemaLoader;

    /**
     * Created only in prepareAutoRefresh when remote log fetching is enabled. Most methods that
     * use it first check isFetchRemoteLogFiles.
     */
    private CassandraClusterSFTPClient cassandraClusterSFTPClient;

    /**
     * Static, so every instance shares it. Both getNodeProbe overloads overwrite it on each
     * successful connection.
     */
    private static NodeProbe nodeProbe;
    // Map of keyspace name, node address pairs to token ranges.
    private Map<Pair<String, String>, Set<CassandraTokenRange>> mapKsNameNodePairToTokenRangeSet = new HashMap<>();

    // The token range is a pair of tokens (A,B) exclusive of A (not including the row(s) with token A) and inclusive of B
    // (including the row(s) with token B)
    // This is a many:1 map. Many keyspace:token range pairs can be served by one node.
    private Map<Pair<String, CassandraTokenRange>, String> cachedMapKsNameTokenRangePairToNode = new HashMap<>();
    // Filtered list of replicas per keyspace:token range pair.
    private Map<Pair<String, CassandraTokenRange>,Set<String>> cachedMapKsNameTokenRangePairToFilteredReplicas = new HashMap<>();
    // The 'last' CDC mutation, that arrived from different nodes/keyspace/token range combination.
    private Map<Triple<String, String, CassandraTokenRange>, CassandraCDCMutation> nodeLastCDCMutationMap = new HashMap<>();
    /**
     * Per (node, keyspace, token range), a deque of recent mutations. Nothing in this class adds
     * entries; the rewind methods only read it, and the getter returns the live map.
     */
    private Map<Triple<String, String, CassandraTokenRange>, Deque<CassandraCDCMutation>> mapNodeToCDCMutationsHistorical = new HashMap<>();
 
    /**
     * The driver calls these methods on its own threads. Each callback only logs and records the
     * address, so the real work waits until the next refreshNodes.
     */
    private Host.StateListener stateListener = new Host.StateListener() {

        @Override
        public void onAdd(Host host) {
            logger.info("Topology change: New node added[{}]", host);
            newNodeAction(host);
        }

        @Override
        public void onUp(Host host) {
            logger.info("Topology change: Node came up[{}]", host);
            // A node coming back up is handled the same way as a new node, so its token ranges are
            // re-read and pruned in refreshNodes.
            newNodeAction(host);
        }

        @Override
        public void onDown(Host host) {
            logger.info("Topology change: Node down[{}]", host);
            nodeDownAction(host);
        }

        @Override
        public void onRemove(Host host) {
            logger.info("Topology change: Node removed[{}]", host);
            // A removed node is handled the same way as a down node: its ranges are dropped and,
            // if enabled, its last records are looked up in its replicas.
            nodeDownAction(host);
        }

        @Override
        public void onRegister(Cluster cluster) {
            logger.info("State listener registered for Cluster[{}]", cluster);
        }

        @Override
        public void onUnregister(Cluster cluster) {
            logger.info("State listener unregistered for Cluster[{}]", cluster);
        }
    };

    /**
     * Set by newNodeAction and nodeDownAction after they release the lock, and cleared by
     * refreshNodes inside the lock. This lets refreshNodes return without locking when nothing
     * changed.
     */
    private final AtomicBoolean topologyChangeDetected = new AtomicBoolean(false);
    // Set of new nodes added to the cluster
    private Set<String> newNodes = new HashSet<>();
    // Set of dead nodes from the cluster
    private Set<String> expiredNodes = new HashSet<>();
    // Thread synchronization to ensure synchronized access to the newNodes and expiredNodes sets.
    private final Object lockObject = new Object();

    /**
     * Only keyspace and table events set schemaChangeDetected. Every other event type below is
     * only logged.
     */
    private SchemaChangeListener schemaChangeListener = new SchemaChangeListener() {

        @Override
        public void onKeyspaceAdded(KeyspaceMetadata keyspaceMetadata) {
            logger.info("Schema change: New keyspace added[{}]", keyspaceMetadata);
            schemaChangeDetected.set(true);
        }

        @Override
        public void onKeyspaceRemoved(KeyspaceMetadata keyspaceMetadata) {
            logger.info("Schema change: Keyspace removed[{}]",keyspaceMetadata);
            schemaChangeDetected.set(true);
        }

        @Override
        public void onKeyspaceChanged(KeyspaceMetadata oldKeyspaceMetadata, KeyspaceMetadata newKeyspaceMetadata) {
            logger.info("Schema change: Keyspace modified[{}]", oldKeyspaceMetadata);
            schemaChangeDetected.set(true);
        }

        @Override
        public void onTableAdded(TableMetadata tableMetadata) {
            logger.info("Schema change: New table added[{}]", tableMetadata);
            // Only the latest table event is kept. If several tables change before the next
            // refreshNodes, only the last one's entry in tableColumnDefinitionsMap is removed.
            modifiedTableMetadata = tableMetadata;
            schemaChangeDetected.set(true);
        }

        @Override
        public void onTableRemoved(TableMetadata tableMetadata) {
            logger.info("Schema change: Table removed[{}]", tableMetadata);
            modifiedTableMetadata = tableMetadata;
            schemaChangeDetected.set(true);
        }

        @Override
        public void onTableChanged(TableMetadata oldTableMetadata, TableMetadata newTableMetadata) {
            logger.info("Schema change: Table modified[{}]", oldTableMetadata);
            modifiedTableMetadata = newTableMetadata;
            schemaChangeDetected.set(true);
        }

        // User type, function, aggregate and materialized-view events do not set
        // schemaChangeDetected, so they cause no schema reload.
        @Override
        public void onUserTypeAdded(UserType userType) {
            logger.info("Schema change: User type added[{}]", userType);
        }

        @Override
        public void onUserTypeRemoved(UserType userType) {
            logger.info("Schema change: User type removed[{}]",userType);
        }

        @Override
        public void onUserTypeChanged(UserType oldUserType, UserType newUserType) {
            logger.info("Schema change: User type modified[{}]",oldUserType);
        }

        @Override
        public void onFunctionAdded(FunctionMetadata functionMetadata) {
            logger.info("Schema change: Function added[{}]",functionMetadata);
        }

        @Override
        public void onFunctionRemoved(FunctionMetadata functionMetadata) {
            logger.info("Schema change: Function removed[{}]",functionMetadata);
        }

        @Override
        public void onFunctionChanged(FunctionMetadata oldFunctionMetadata, FunctionMetadata newFunctionMetadata) {
            logger.info("Schema change: Function modified[{}]",oldFunctionMetadata);
        }

        @Override
        public void onAggregateAdded(AggregateMetadata aggregateMetadata) {
            logger.info("Schema change: Aggregate added[{}]",aggregateMetadata);
        }

        @Override
        public void onAggregateRemoved(AggregateMetadata aggregateMetadata) {
            logger.info("Schema change: Aggregate removed[{}]",aggregateMetadata);
        }

        @Override
        public void onAggregateChanged(AggregateMetadata oldAggregateMetadata, AggregateMetadata newAggregateMetadata) {
            logger.info("Schema change: Aggregate modified[{}]",oldAggregateMetadata);
        }

        @Override
        public void onMaterializedViewAdded(MaterializedViewMetadata materializedViewMetadata) {
            logger.info("Schema change: MaterializedView added[{}]",materializedViewMetadata);
        }

        @Override
        public void onMaterializedViewRemoved(MaterializedViewMetadata materializedViewMetadata) {
            logger.info("Schema change: MaterializedView removed[{}]",materializedViewMetadata);
        }

        @Override
        public void onMaterializedViewChanged(MaterializedViewMetadata oldMaterializedViewMetadata, MaterializedViewMetadata newMaterializedViewMetadata) {
            logger.info("Schema change: MaterializedView modified[{}]",oldMaterializedViewMetadata);
        }

        @Override
        public void onRegister(Cluster cluster) {
            logger.info("Schema change listener registered for cluster[{}]",cluster);
        }

        @Override
        public void onUnregister(Cluster cluster) {
            logger.info("Schema change listener unregistered for cluster[{}]",cluster);
        }
    };

    /**
     * Declared after the listener that uses it, but still initialized before the constructor body
     * registers that listener, because all field initializers run first.
     */
    private final AtomicBoolean schemaChangeDetected = new AtomicBoolean(false);


    /**
     * Written by the schema listener and read by refreshNodes, which never resets it to null. A
     * later keyspace-only change therefore removes the same table's cached entry again.
     */
    private TableMetadata modifiedTableMetadata;

    /**
     * Keyed by "keyspace.table", for example "ks1.orders". refreshNodes removes an entry when that
     * table changes; entries are added through the getter.
     */
    private Map<String, List<ColumnDefinition>> tableColumnDefinitionsMap = new HashMap<>();

    /**
     * Passed to the SFTP client when a transfer starts. This class never shuts it down.
     */
    private ExecutorService executor;

    /**
     * The call order matters. initializeConnection sets cluster and schemaLoader, which the later
     * steps read. prepareAutoRefresh builds the live node paths that deSerializePartitionTokens
     * uses for pruning and readClusterPosition uses to add nodes. The token map is loaded before
     * readClusterPosition may delete its file, so the map already in memory is kept. Any fatal
     * condition in these steps ends the process with System.exit.
     */
    public CassandraTopologyManager(ExecutorService executor) {
        cassandraCDCConfigurationManager = CassandraCDCConfigurationManager.getInstance();

        // Connect to the Cassandra cluster.
        initializeConnection();

        // Prepare auto node refresh
        prepareAutoRefresh();

        // Determine the partitioner used by the cluster.
        setPartitioner();

        // Load the cached keyspace:token range to node map from disk.
        deSerializePartitionTokens();

        // We need to understand the exact startup position of cdc reader
        readClusterPosition();

        // Nothing in the constructor uses the executor; it is needed only once
        // startRemoteFileTransfer is called.
        this.executor = executor;
    }

    /**
     * Also called again by reloadSchema, after the old listeners are unregistered. Each call
     * builds a new Cluster and a new schema loader and re-registers both listeners.
     */
    private void initializeConnection() {
        CassandraDBConnector cassandraDBConnector = new CassandraDBConnector();

        cassandraDBConnector.setContactPoints(cassandraCDCConfigurationManager.getNodes());
        // Credentials are applied only when both the username and password are set; if only one is
        // set, neither is sent.
        if(cassandraCDCConfigurationManager.getUsername() != null && cassandraCDCConfigurationManager.getPassword() != null) {
            cassandraDBConnector.setUserName(cassandraCDCConfigurationManager.getUsername());
            cassandraDBConnector.setPassword(cassandraCDCConfigurationManager.getPassword());
        }

        cassandraDBConnector.setPort(cassandraCDCConfigurationManager.getPort());

        // An explicit SSL options class takes precedence; the plain isWithSSL flag is consulted
        // only when no class name is configured.
        if(cassandraCDCConfigurationManager.getSSLOptionsClassName() != null) {
            cassandraDBConnector.setSSLOptionsClass(cassandraCDCConfigurationManager.getSSLOptionsClassName());
        } else if(cassandraCDCConfigurationManager.isWithSSL()) {
            cassandraDBConnector.setWithSSL();
        }

        if(cassandraCDCConfigurationManager.getAuthProviderClassName() != null) {
            cassandraDBConnector.setAuthProviderClass(cassandraCDCConfigurationManager.getAuthProviderClassName());
        }

        cluster = cassandraDBConnector.getCluster();
        
        try {
            // The loader is chosen by the configured SDK version and wildcard table entries. A
            // reflection failure here ends the process with status 1.
            schemaLoader = SchemaLoaderFactory.getInstance(cassandraCDCConfigurationManager.getSdkVersion(), cluster, cassandraCDCConfigurationManager.getWildcardTableEntriesString());
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            logger.error("Cannot load Schemaloader class.Exception [{}]", e.toString());
            System.exit(1);
        }

        // The host dump below is only for logging and does not affect any state.
        Set<Host> hosts = cluster.getMetadata().getAllHosts();

        logger.info("Cassandra Hosts details -- START");
        logger.info("Cluster name: [{}]", cluster.getClusterName());
        hosts.forEach(host -> {
            logger.info("host.getAddress()[{}]", host.getAddress());
            logger.info("host.getDatacenter()[{}]", host.getDatacenter());
            logger.info("host.getRack()[{}]", host.getRack());
            logger.info("host.getState()[{}]", host.getState());
            logger.info("host.isUp()[{}]", host.isUp());
        });
        logger.info("Cassandra Hosts details -- END");
        
        // Register event listeners
        cluster.register(stateListener);
        // Listeners are registered only after the schema loader exists, because a schema event
        // leads refreshNodes to call reloadSchema on it.
        cluster.register(schemaChangeListener);
    }

    /**
     * If the file is missing or unreadable, the IOException is logged and the map keeps its prior
     * contents, which on first construction is the empty HashMap.
     */
    private void deSerializePartitionTokens() {
        // Token data of nodes that are no longer known is dropped after loading.

        try (FileInputStream fis = new FileInputStream(TOKEN_FILE);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Replaces the whole map. The cast is unchecked, so the file must contain a map with
            // these key and value types.
            cachedMapKsNameTokenRangePairToNode = (HashMap<Pair<String, CassandraTokenRange>, String>) ois.readObject();

            logger.info("Token data deSerialized START");
            logger.info("Token data size[{}]", cachedMapKsNameTokenRangePairToNode.size());
            cachedMapKsNameTokenRangePairToNode.forEach((ksNameTokenRangePair, node) -> {
                logger.debug("Node[{}] Keyspace[{}] Token range[{}]",node,ksNameTokenRangePair.getLeft(),ksNameTokenRangePair.getRight());
            });
            logger.info("Token data deSerialized END");

            // An entry is removed when its node is not among the live node paths. For example, if
            // (ks1, R) was saved as served by nodeC and nodeC is down at start, the entry goes.
            // The later refreshTokenMetadata putIfAbsent can then give R to a live node.
            // Iterator.remove avoids a ConcurrentModificationException.
            for (Iterator<Map.Entry<Pair<String, CassandraTokenRange>, String>> iterator = cachedMapKsNameTokenRangePairToNode.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Pair<String, CassandraTokenRange>, String> entry = iterator.next();
                if(!getMapNodePaths().containsKey(entry.getValue())){
                    iterator.remove();
                    logger.debug("Extract restart has detected that an active node [{}] which was feeding data is possibly down. Removing token data associated with this node.",entry.getValue());
                }
            }

        } catch (IOException | ClassNotFoundException e) {
            // Logged at info only; startup continues with whatever map is held.
            logger.info("Exception during token deSerialization: [{}]", e.toString());
        }
    }


    /**
     * The class is instantiated by name only to test its type; the static shared instance is then
     * stored. refreshTokenMetadata later picks the token range subclass from this choice. Any
     * other partitioner ends the process.
     */
    private void setPartitioner(){
        String partitionerClass  = cluster.getMetadata().getPartitioner();
        logger.info("Partitioner in use [{}]", partitionerClass);
        Object partitioner = Util.newInstance(partitionerClass);
        if(partitioner instanceof  Murmur3Partitioner){
            partitionerInstance = Murmur3Partitioner.instance;
        }else if(partitioner instanceof RandomPartitioner){
            partitionerInstance = RandomPartitioner.instance;
        }else{
            logger.error("Cassandra extract cannot proceed with the node partitioner[{}]. Supported node partitioners are Murmur3Partitioner and RandomPartitioner.",partitionerClass);
            System.exit(1);
        }

        logger.info("partitionerInstance getClass [{}]", partitionerInstance.getClass());
    }

    // Establish a connection to the Cassandra node for reading the tokens.
    @Deprecated
    public static NodeProbe getNodeProbe(Set<String> nodes, Map<String, Integer> mapNodeAddressJMXPort){
        // A cached probe is checked with a cheap remote call. Any exception drops it so that a new
        // connection is tried.
        if(nodeProbe != null) {
            try {
                nodeProbe.getLocalHostId();
                return nodeProbe;
            }catch (Exception e){
                nodeProbe = null;
            }
        }
        // Nodes are tried in the set's iteration order. The first successful connection is cached
        // and returned, and only an IOException moves on to the next node.
        for(String node: nodes){
            try {
                if(mapNodeAddressJMXPort.containsKey(node)) {
                    nodeProbe = new NodeProbe(node, mapNodeAddressJMXPort.get(node));
                    logger.info("NodeProbe connected to [{}:{}]", node, mapNodeAddressJMXPort.get(node));
                }else{
                    nodeProbe = new NodeProbe(node);
                    // The single-argument constructor is used when no JMX port is configured for
                    // the node; the log reports 7199 for that case.
                    logger.info("NodeProbe connected to [{}:{}]", node, 7199);
                }
                return nodeProbe;
            } catch (IOException e) {
                logger.info("Exception while instantiating NodeProbe on node[{}] [{}]", node ,e.toString());
                logger.info("Try connecting to another node.");
            }
        }
        logger.error("None of the nodes[{}] in the cluster are active.", nodes);
        System.exit(1);
        // Only meets Java's need for a return value; System.exit does not return normally.
        return null;
    }

    /**
     * Unlike the set overload, this never reuses the cached probe. On success it replaces the
     * static probe. On an IOException it returns null and leaves the previous static probe
     * unchanged, so callers must check for null.
     */
    public static NodeProbe getNodeProbe(String node, Map<String, Integer> mapNodeAddressJMXPort){
        try {
            if(mapNodeAddressJMXPort.containsKey(node)) {
                nodeProbe = new NodeProbe(node, mapNodeAddressJMXPort.get(node));
                logger.info("NodeProbe connected to [{}:{}]", node, mapNodeAddressJMXPort.get(node));
            }else{
                nodeProbe = new NodeProbe(node);
                logger.info("NodeProbe connected to [{}:{}]", node, 7199);
            }
            return nodeProbe;
        } catch (IOException e) {
            logger.info("Exception while instantiating NodeProbe on node[{}] [{}]", node ,e.toString());
            logger.info("Try connecting to another node.");
        }
        return null;
    }

    public IPartitioner getPartitionerInstance(){
        return partitionerInstance;
    }

    /**
     * Settles the start state in three stages. First it resets or reads the position. Then it adds
     * live nodes that are missing. Finally it applies the configured start time or sequence ID,
     * which override the values read from the checkpoint.
     */
    private void readClusterPosition(){
        // getVamPositionType must not be null, since equals is called on its result.
        if(cassandraCDCConfigurationManager.getVamPositionType().equals("GG_ATTR_DS_START") || cassandraCDCConfigurationManager.getVamPositionType().equals("GG_ATTR_DS_TIME")) {
            clusterPosition = new ClusterPosition();
            // Delete the tokens file
            Path tokenFile = Paths.get(TOKEN_FILE);
            // Deletion is attempted only when the file exists. A failed delete ends the process,
            // so stale token assignments are never carried into this kind of start.
            if (Files.exists(tokenFile)) {
                logger.info("Extract starting for the first time or positioned by timestamp. Deleting token file [{}].", TOKEN_FILE);
                try {
                    Files.delete(tokenFile);
                } catch (IOException e) {
                    logger.error("Unable to delete token file[{}]. Exception [{}]", TOKEN_FILE, e);
                    System.exit(1);
                }
            }
        }else {
            // readPosition fills the node list. The address index is then rebuilt from that list
            // so that the lookups below and in checkpoint find each node's saved file and offset.
            try (InputStream inputStream = Files.newInputStream(Paths.get(CASS_CHK_FILE))) {
                clusterPosition = ClusterPosition.readPosition(inputStream);
                clusterPosition.getNodes().forEach(nodePosition -> clusterPosition.getMapNodeToNodePosition().put(nodePosition.getAddress(), nodePosition));
                // This static field is shared by every CassandraCDCMutation, so setting it here
                // affects all readers in the process.
                CassandraCDCMutation.startUpSequenceID = clusterPosition.getSequenceID();

                logger.info("Start position read from Cassandra checkpoint file [{}]", clusterPosition);
            } catch (NoSuchFileException e) {
                logger.info("Unable to find checkpoint file[{}], no start position.", CASS_CHK_FILE);
            } catch (Exception e) {
                // A checkpoint file that is there but cannot be read gives no safe start position.
                logger.error("Unable to read checkpoint file[{}]. Exiting! Exception[{}]", CASS_CHK_FILE, e.toString());
                System.exit(1);
            }
        }
        // Add the active nodes in the cluster which do not exist in the cluster position.
        addMissingNodesInClusterPosition(clusterPosition);

        // Positioning using timestamp has precedence over other methods.
        if(cassandraCDCConfigurationManager.isStartDateTimeSet()){
            // The local start time is converted in the system default zone to epoch milliseconds,
            // then multiplied by 1000 into microseconds. For example, 1,500 ms becomes 1,500,000.
            // The start sequence ID is reset to 0.
            clusterPosition.setStartTimestamp(cassandraCDCConfigurationManager.getStartLocalDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()*1000);
            CassandraCDCMutation.startUpSequenceID = 0L;
        }else {
            // getStartUpSequenceID must not return null, because replaceAll is called on it next.
            String startSequenceID = cassandraCDCConfigurationManager.getStartUpSequenceID();

            // Remove the prefix if exists.
            startSequenceID = startSequenceID.replaceAll("[^\\d]", "");

            // Every non-digit character is stripped, so "seq123" becomes 123. A value with no
            // digits becomes empty and falls back to the checkpointed ID. A digit string larger
            // than Long.MAX_VALUE makes Long.valueOf throw NumberFormatException.
            if (!startSequenceID.isEmpty()) {
                // Start position explicitly set so that the cdc starts from a specific sequence ID.
                CassandraCDCMutation.startUpSequenceID = Long.valueOf(startSequenceID);

                // Overwrite the sequence ID of the cluster position
                clusterPosition.setSequenceID(CassandraCDCMutation.startUpSequenceID);

                // Configured per-node file and offset values are applied only to nodes already in
                // the position, whether read from the file or just added. Other addresses are
                // ignored.
                cassandraCDCConfigurationManager.getStartPositionFromExtract().forEach((nodeAddress, idOffsetPair) -> {
                    if (clusterPosition.getMapNodeToNodePosition().containsKey(nodeAddress)) {
                        NodePosition nodePosition = clusterPosition.getMapNodeToNodePosition().get(nodeAddress);
                        if (nodePosition != null) {
                            nodePosition.setFile(idOffsetPair.getLeft());
                            nodePosition.setOffset(idOffsetPair.getRight());
                        }
                    }
                });
            } else {
                // With no explicit ID, the checkpoint's sequence ID is used, or the default of a
                // fresh ClusterPosition when no file was read.
                CassandraCDCMutation.startUpSequenceID = clusterPosition.getSequenceID();
            }
        }

    }

    /**
     * Returns the live object, not a copy; checkpoint(long, String) later changes it in place.
     */
    public ClusterPosition getClusterPosition() {
        return clusterPosition;
    }

    /**
     * The file is opened without append, so each call replaces the whole checkpoint. An
     * IOException is only logged, and the method returns normally.
     */
    public void checkpoint(ClusterPosition position){

        try (OutputStream outputStream = new FileOutputStream(CASS_CHK_FILE, false)) {
            // The timestamp uses the system default zone, with the zone offset appended in +HHMM
            // form by the Z pattern letter.
            position.setUpdatedDateTime(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ").format(LocalDateTime.now().atZone(ZoneId.systemDefault())));
            position.setOutputStream(outputStream);
            position.writePosition();
        } catch (IOException e) {
            logger.error("Exception while writing Java checkpoint file. Exiting!. Exception[{}]", e.toString());
        }

    }

    /**
     * Updates the shared position in place. The order is: set the sequence ID, parse per-node file
     * and offset pairs from the context string, make sure every live node has an entry, then apply
     * the parsed pairs. After that it writes the JSON checkpoint and, right after, the token map,
     * so both files are updated by the same call.
     */
    public void checkpoint(long sequenceID, String OGGContext){
        clusterPosition.setSequenceID(sequenceID);

        Map<String,Pair<Long,Integer>> checkpointPositionFromExtract = new HashMap<>();
        // parseClusterPosition fills the map passed to it; pairs hold a file ID on the left and an
        // offset on the right.
        cassandraCDCConfigurationManager.parseClusterPosition(OGGContext, checkpointPositionFromExtract);

        addMissingNodesInClusterPosition(clusterPosition);

        checkpointPositionFromExtract.forEach((nodeAddress, idOffsetPair) -> {
            // Parsed positions for nodes that are no longer live are dropped, because
            // addMissingNodesInClusterPosition only adds live nodes.
            if(clusterPosition.getMapNodeToNodePosition().containsKey(nodeAddress)){
                NodePosition nodePosition = clusterPosition.getMapNodeToNodePosition().get(nodeAddress);
                if(nodePosition != null) {
                    nodePosition.setFile(idOffsetPair.getLeft());
                    nodePosition.setOffset(idOffsetPair.getRight());
                }
            }
        });

        checkpoint(clusterPosition);
        serializeTokenNodeMap();
    }

    /**
     * The dead node's last record must be found in a replica's history. Records newer than it are
     * queued, and the range is switched to that replica. Example: the dead node's last record has
     * time 100. Replica A holds 90, 100 (equal), 110 and 120, so A gets [110, 120] and counts as
     * matched. Replica B holds a different record at 100 and one at 105, so B gets both but is not
     * matched. A is selected, its two records are added to the queue, and the range is switched to
     * A.
     */
    public void rewindRecords(CassandraCDCMutation lastCDCMutationOfTheDeadNode, Queue<CassandraCDCMutation> cassandraCDCMutations){

        // Replay depends on the history deques, so with the cache disabled the process ends here.
        if(!cassandraCDCConfigurationManager.isEnableHistoryCache()) {
            logger.error("History cache for duplicate records is disabled (property: enableHistoryCache), we were unable to find a matching record in any of the replicas for the node[{}],which went down. extract is shutting down!", lastCDCMutationOfTheDeadNode.node);
            System.exit(1);
        }

        if(lastCDCMutationOfTheDeadNode.cassandraTokenRange == null){
            return;
        }

        // We will reach this stage on a node failure
        // Replicas of the keyspace and token range
        Set<String> replicaSet = cachedMapKsNameTokenRangePairToFilteredReplicas.get(Pair.of(lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange));

        // Without a filtered replica set for this keyspace and range there is nothing to search,
        // so the range mapping is left as refreshNodes left it.
        if(replicaSet == null) {
            logger.info("We did not find any live replicas for the node[{}]. No records to replay for ksName[{}] token range[{}].", lastCDCMutationOfTheDeadNode.node, lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange);
            return;
        }

        // Replicas holding a copy of the last record of the dead node.
        Set<String> nodesSet = new HashSet<>();

        // Records per replica that are not older than the last record of the dead node.
        Map<String, List<CassandraCDCMutation>> nodeRecordsMap = new HashMap<>();

        // Replicas with no history for this keyspace and range are skipped, so they can never be
        // selected.
        for(String replica: replicaSet){
            Deque<CassandraCDCMutation> historicalCassandraCDCMutations = mapNodeToCDCMutationsHistorical.get(Triple.of(replica, lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange));

            if(historicalCassandraCDCMutations == null){
                continue;
            }

            boolean foundMatchingRecord = false;

            for(CassandraCDCMutation cassandraCDCMutation: historicalCassandraCDCMutations){

                // Entries older than the dead node's last record cannot have been missed, so they
                // are skipped.
                if(cassandraCDCMutation.timeJulian >= lastCDCMutationOfTheDeadNode.timeJulian){

                    // getOrDefault returns the list already stored for this replica, so additions
                    // go into the map's own list. A new list is stored only when the first
                    // non-matching entry is added.
                    List<CassandraCDCMutation> cassandraCDCMutationList = nodeRecordsMap.getOrDefault(replica, new LinkedList<CassandraCDCMutation>());

                    // The assumption here is that only one matching row exists for comparison at a given token range for a node, table and ksname.
                    // Records collected before the match are discarded; only records after it are kept.
                    if(!foundMatchingRecord && cassandraCDCMutation.equals(lastCDCMutationOfTheDeadNode)){
                        nodesSet.add(replica);
                        cassandraCDCMutationList.clear();
                        foundMatchingRecord = true;

                        logger.info("Found a duplicate(replica copy) of the last record processed from the expired node[{}]. Lookup history from the active replica node[{}] to detect any missing records.",lastCDCMutationOfTheDeadNode.node,replica);
                    }else {
                        cassandraCDCMutationList.add(cassandraCDCMutation);
                        nodeRecordsMap.putIfAbsent(replica,cassandraCDCMutationList);
                    }
                }
            }
        }

        // No newer records exist anywhere, so only the source is switched. The first matched
        // replica in HashSet order is used. If no replica matched, nothing is assigned here, and
        // the refreshTokenMetadata call at the end of refreshNodes fills the range with
        // putIfAbsent.
        if(nodeRecordsMap.isEmpty()){
            // Select the first matching replica to source the data for this keyspace and token range.
            logger.info("We found that no records were lost when node[{}] went down, no need to replay records from replicas.",lastCDCMutationOfTheDeadNode.node);
            String selectedNode = "";
            for(String node: nodesSet){
                selectedNode = node;
                cachedMapKsNameTokenRangePairToNode.put(Pair.of(lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange), selectedNode);
                logger.info("Keyspace[{}] token range[{}] which was earlier sourced from node[{}] will now be sourced from [{}]",lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange, lastCDCMutationOfTheDeadNode.node, selectedNode);
                if(logger.isDebugEnabled()) {
                    String finalSelectedNode = selectedNode;
                    logger.debug("Count of tokens tied to the new node[{}].", cachedMapKsNameTokenRangePairToNode.values().stream().filter(s -> s.equals(finalSelectedNode)).count());
                }
                break;
            }

            return;

        }

        // Only matched replicas are considered here, and the one with the most later records wins.
        // Because the comparison is strict, ties keep the first one in iteration order. A matched
        // replica with no later records has a null or empty list and is never picked.
        int maxRecordCount = 0;
        String selectedNode = "";
        for(String node: nodesSet){
            List<CassandraCDCMutation> recordList = nodeRecordsMap.get(node);
            if(recordList == null){
                continue;
            }
            int size = recordList.size();
            if(size > maxRecordCount){
                selectedNode = node;
                maxRecordCount = size;
            }
        }

        // selectedNode stays empty when no matched replica has later records.
        if(selectedNode.isEmpty()){
            if(cassandraCDCConfigurationManager.isStopOnMissingRecord()) {
                logger.error("We were unable to find a matching record in any of the replicas for the node[{}], which went down. The lookup was based on Token[{}] TokenRange[{}].extract is shutting down because the property stopOnMissingRecord is set to true.", lastCDCMutationOfTheDeadNode.node, lastCDCMutationOfTheDeadNode.ringPosition, lastCDCMutationOfTheDeadNode.cassandraTokenRange);
                System.exit(1);
            }else{
                logger.warn("Warning: We were unable to find a matching record in any of the replicas for the node[{}], which went down. The lookup was based on Token[{}] TokenRange[{}].extract will continue processing because the property stopOnMissingRecord is set to false.", lastCDCMutationOfTheDeadNode.node, lastCDCMutationOfTheDeadNode.ringPosition, lastCDCMutationOfTheDeadNode.cassandraTokenRange);
            }

            // maxRecordCount is still 0 here, so any replica with a non-empty list qualifies, even
            // one that never matched. If every list is empty, nothing is selected and nothing is
            // queued.
            for(Map.Entry<String, List<CassandraCDCMutation>> entry: nodeRecordsMap.entrySet()){
                if(entry.getValue().size() > maxRecordCount){
                    selectedNode = entry.getKey();
                    maxRecordCount = entry.getValue().size();
                }
            }
        }

        // The queue is shared by every rewindRecords call in one refreshNodes pass, so the log
        // below also lists records queued earlier for other ranges.
        if(!selectedNode.isEmpty()) {
            // Pass the records to write cache.
            cassandraCDCMutations.addAll(nodeRecordsMap.get(selectedNode));

            cassandraCDCMutations.forEach(cassandraCDCMutation -> {
                logger.info("Pass through record with timestamp[{}] from node[{}]. This may be a duplicate record.",cassandraCDCMutation.timeJulian,cassandraCDCMutation.node);
            });

            // Source the data for this keyspace and token range from the selected replica.
            cachedMapKsNameTokenRangePairToNode.put(Pair.of(lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange), selectedNode);
            logger.info("Keyspace[{}] token range[{}] which was earlier sourced from node[{}] will now be sourced from [{}]", lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange, lastCDCMutationOfTheDeadNode.node, selectedNode);
            if (logger.isDebugEnabled()) {
                String finalSelectedNode = selectedNode;
                logger.debug("Count of tokens tied to the new node[{}].", cachedMapKsNameTokenRangePairToNode.values().stream().filter(s -> s.equals(finalSelectedNode)).count());
            }
        }
    }


    // Looks up the last record of the dead node in the history of each replica and, on a match,
    // fetches the replica's commit logs and moves the replica's position to the matched record.
    public void rewindRecordsV2(CassandraCDCMutation lastCDCMutationOfTheDeadNode){

        // Same precondition as rewindRecords. Unlike rewindRecords, this method queues no records.
        // It repositions each matching replica so that its commit logs are read again from the
        // matched entry.
        if(!cassandraCDCConfigurationManager.isEnableHistoryCache()) {
            logger.error("History cache for duplicate records is disabled (property: enableHistoryCache), we were unable to find a matching record in any of the replicas for the node[{}],which went down. extract is shutting down!", lastCDCMutationOfTheDeadNode.node);
            System.exit(1);
        }

        if(lastCDCMutationOfTheDeadNode.cassandraTokenRange == null){
            return;
        }

        // We will reach this stage on a node failure
        // Replicas of the keyspace and token range
        Set<String> replicaSet = cachedMapKsNameTokenRangePairToFilteredReplicas.get(Pair.of(lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange));


        // No filtered replicas for this keyspace and range means nothing to reposition.
        if(replicaSet == null) {
            logger.info("We did not find any live replicas for the node[{}]. No records to replay for ksName[{}] token range[{}].", lastCDCMutationOfTheDeadNode.node, lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange);
            return;
        }

        // Every history entry of every replica is compared, with no time filter. Each equal entry
        // triggers a transfer and a repositioning.
        for(String replica: replicaSet){

            Deque<CassandraCDCMutation> historicalCassandraCDCMutations = mapNodeToCDCMutationsHistorical.get(Triple.of(replica, lastCDCMutationOfTheDeadNode.ksName, lastCDCMutationOfTheDeadNode.cassandraTokenRange));

            if(historicalCassandraCDCMutations == null){
                continue;
            }

            CassandraCDCMutation matchedFilteredRecord = null;

            for(CassandraCDCMutation cassandraCDCMutation: historicalCassandraCDCMutations){

                // The assumption here is that only one matching row exists for comparison at a given token range for a node, table and ksname.
                if(cassandraCDCMutation.equals(lastCDCMutationOfTheDeadNode)){
                    logger.info("Found a duplicate(replica copy) of the last record processed from the expired node[{}]. Lookup history from the active replica node[{}] to detect any missing records.",lastCDCMutationOfTheDeadNode.node,replica);
                    matchedFilteredRecord = cassandraCDCMutation;

                    // Fetch the relevant commit logs from the replica.
                    String cdcDir = getMapNodePaths().get(cassandraCDCMutation.node).getLeft();
                    // The node must have an entry in getMapNodePaths; in each pair, the left side
                    // is the CDC directory and the right side is the active log directory.
                    String activeLogDir = getMapNodePaths().get(cassandraCDCMutation.node).getRight();

                    // The source directory is a sibling of the CDC directory named
                    // cdc_raw_processed; for example, base/cdc_raw gives
                    // base/cdc_raw/../cdc_raw_processed.
                    boolean ret = cassandraClusterSFTPClient.transferFiles(cassandraCDCMutation.position.id, cassandraCDCMutation.node, cdcDir+ File.separator+".."+File.separator+"cdc_raw_processed", activeLogDir);
                    if(!ret){
                        logger.info("Unable to find commit log files starting with id[{}] on the node[{}]",cassandraCDCMutation.position.id,cassandraCDCMutation.node);
                        logger.info("Retrying to fetch the commit log files from another replica..");
                        // continue resumes scanning this replica's history, and the position is
                        // left unchanged for this entry.
                        continue;
                    }

                    // Move the position of the replica to the matched record.
                    if (clusterPosition.getMapNodeToNodePosition().containsKey(cassandraCDCMutation.node)) {
                        NodePosition nodePosition = clusterPosition.getMapNodeToNodePosition().get(cassandraCDCMutation.node);
                        nodePosition.setFile(cassandraCDCMutation.position.id);
                        nodePosition.setOffset(cassandraCDCMutation.position.entryLocation);
                    }


                }
            }

            // This check runs once per replica. A replica with no equal entry ends the process or
            // logs a warning on its own, whatever the other replicas found.
            if(matchedFilteredRecord == null){
                if(cassandraCDCConfigurationManager.isStopOnMissingRecord()) {
                    logger.error("We were unable to find a matching record in any of the replicas for the node[{}], which went down. The lookup was based on Token[{}] TokenRange[{}].extract is shutting down because the property stopOnMissingRecord is set to true.", lastCDCMutationOfTheDeadNode.node, lastCDCMutationOfTheDeadNode.ringPosition, lastCDCMutationOfTheDeadNode.cassandraTokenRange);
                    System.exit(1);
                }else{
                    logger.warn("Warning: We were unable to find a matching record in any of the replicas for the node[{}], which went down. The lookup was based on Token[{}] TokenRange[{}].extract will continue processing because the property stopOnMissingRecord is set to false.", lastCDCMutationOfTheDeadNode.node, lastCDCMutationOfTheDeadNode.ringPosition, lastCDCMutationOfTheDeadNode.cassandraTokenRange);
                }
            }
        }
    }


    // Refresh token metadata
    public void refreshTokenMetadata(){
        // Fetch keyspace - token metadata
        Map<String,String> maplistenAddressToBroadcastAddress = cassandraCDCConfigurationManager.getMaplistenAddressToBroadcastAddress();
        // The per-node range sets are rebuilt from scratch. The assignment map below only gains
        // entries through putIfAbsent, so existing assignments, whether loaded from file or set by
        // a rewind, are never moved here.
        mapKsNameNodePairToTokenRangeSet.clear();
        Set<Host> hosts = cluster.getMetadata().getAllHosts();

        // Only hosts that are up are used, combined with every keyspace the schema loader knows.
        // Each host's listen address is translated to its configured broadcast address, or kept
        // unchanged when none is configured.
        hosts.stream().filter(Host::isUp).forEach(host ->
                schemaLoader.getMapKsTables().forEach((ksName,rowListPair) -> {
                    Set<TokenRange> tokenRangeSet = cluster.getMetadata().getTokenRanges(ksName, host);

                    String listenAddress = host.getAddress().getHostAddress();
                    String broadcastAddress =  maplistenAddressToBroadcastAddress.getOrDefault(listenAddress,listenAddress);

                    // getOrDefault with putIfAbsent stores the set only once per (keyspace,
                    // address) pair. Later passes for the same pair add to that same set.
                    Set<CassandraTokenRange> cassandraTokenRangeSet = mapKsNameNodePairToTokenRangeSet.getOrDefault(Pair.of(ksName,broadcastAddress),new HashSet<>());
                    tokenRangeSet.forEach(tokenRange -> {
                        // The wrapper subclass follows the partitioner fixed in setPartitioner, so
                        // that the wrappers compare as equal to the ones restored from the token
                        // file.
                        CassandraTokenRange<?> cassandraTokenRange = null;
                        if(partitionerInstance instanceof Murmur3Partitioner){
                            cassandraTokenRange = new MurMur3CassandraTokenRange(tokenRange);
                        }else if(partitionerInstance instanceof RandomPartitioner){
                            cassandraTokenRange = new RandomCassandraTokenRange(tokenRange);
                        }
                        cassandraTokenRangeSet.add(cassandraTokenRange);
                    });
                    mapKsNameNodePairToTokenRangeSet.putIfAbsent(Pair.of(ksName,broadcastAddress),cassandraTokenRangeSet);
                })
        );

        if(logger.isTraceEnabled()) {
            mapKsNameNodePairToTokenRangeSet.forEach((ksNameNodePair, cassandraTokenRangeSet) -> {
                logger.trace("Node address[{}] keyspace[{}]  START", ksNameNodePair.getRight(), ksNameNodePair.getLeft());
                cassandraTokenRangeSet.forEach(cassandraTokenRange ->
                        logger.trace(cassandraTokenRange.toString())
                );
                logger.trace("Node address[{}] keyspace[{}]  END", ksNameNodePair.getRight(), ksNameNodePair.getLeft());
            });
        }

        // The first (keyspace, node) pair iterated claims each unassigned range. If ks1's range R
        // is on nodeA and nodeB, whichever pair HashMap order visits first gets R.
        mapKsNameNodePairToTokenRangeSet.forEach((ksNameNodePair, cassandraTokenRangeSet) -> {
            logger.trace("Node address[{}] keyspace[{}]  START",ksNameNodePair.getRight(),ksNameNodePair.getLeft());
            cassandraTokenRangeSet.forEach(cassandraTokenRange ->
                logger.trace(cassandraTokenRange.toString())
            );
            logger.trace("Node address[{}] keyspace[{}]  END",ksNameNodePair.getRight(),ksNameNodePair.getLeft());

            cassandraTokenRangeSet.forEach(cassandraTokenRange ->
                    cachedMapKsNameTokenRangePairToNode.putIfAbsent(Pair.of(ksNameNodePair.getLeft(), cassandraTokenRange), ksNameNodePair.getRight())
            );
        });

        logger.info("Token data with size[{}] serialized to disk.",cachedMapKsNameTokenRangePairToNode.size());
        // Each refresh rewrites the token file, so assignments survive a restart.
        serializeTokenNodeMap();
    }

    /**
     * The schema is handled first. The method returns null when no topology change is pending,
     * even after a schema reload. Otherwise it returns a queue of records to replay, which may be
     * empty.
     */
    public Queue<CassandraCDCMutation> refreshNodes(){
        // The flag is cleared before the reload, so a change that arrives meanwhile is reloaded
        // on the next call.
        if (schemaChangeDetected.getAndSet(false)) {
            // reloadSchema already refreshes token metadata; the call below repeats it after the
            // table's cached column definitions are dropped.
            reloadSchema();

            if (modifiedTableMetadata != null) {
                String key = modifiedTableMetadata.getKeyspace().getName() + "." + modifiedTableMetadata.getName();
                if (tableColumnDefinitionsMap.containsKey(key)) {
                    tableColumnDefinitionsMap.remove(key);
                }
            }

            refreshTokenMetadata();
        }

        // Fast path without taking the lock.
        if (!topologyChangeDetected.get()) {
            return null;
        }

        Queue<CassandraCDCMutation> cassandraCDCMutations = new LinkedList<>();

        // The lock guards newNodes and expiredNodes, and it is held through every step below,
        // including rewinds and metadata refreshes. Node events block until this finishes.
        synchronized (lockObject) {

            // Every range mapped to an expired node is removed before the rewind, so rewindRecords
            // can reassign it to a replica and later putIfAbsent calls can fill what stays
            // unassigned.
            for(String expiredNode: expiredNodes) {
                logger.info("Node[{}] is down which was earlier sourcing data.", expiredNode);
                if(logger.isDebugEnabled()) {
                    logger.debug("Token data size before cleanup[{}]", cachedMapKsNameTokenRangePairToNode.size());
                    logger.debug("Count of tokens tied to the old node before cleanup[{}].", cachedMapKsNameTokenRangePairToNode.values().stream().filter(s -> s.equals(expiredNode)).count());
                }
                for (Iterator<Map.Entry<Pair<String, CassandraTokenRange>, String>> iterator = cachedMapKsNameTokenRangePairToNode.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<Pair<String, CassandraTokenRange>, String> entry = iterator.next();
                    if(entry.getValue().equals(expiredNode)){
                        iterator.remove();
                    }
                }

                if(logger.isDebugEnabled()) {
                    logger.debug("Count of tokens tied to the old node after cleanup.[{}]", cachedMapKsNameTokenRangePairToNode.values().stream().filter(s -> s.equals(expiredNode)).count());
                    logger.debug("Token data size after cleanup[{}]", cachedMapKsNameTokenRangePairToNode.size());
                }

                // Each last record keyed by the expired node is looked up. rewindRecords may end
                // the process, depending on the history-cache and stop-on-missing settings.
                if(cassandraCDCConfigurationManager.isRewindRecordsOnNodeFailure()) {
                    // Only the last records read from the expired node are looked up in the replicas.
                    nodeLastCDCMutationMap.forEach((nodeKsNameCassandraTokenRangeTriple, cassandraCDCMutation) -> {
                        if (nodeKsNameCassandraTokenRangeTriple.getLeft().equals(expiredNode) && cassandraCDCMutation != null) {
                            rewindRecords(cassandraCDCMutation, cassandraCDCMutations);
                        }
                    });
                }
            }

            // putIfAbsent in refreshTokenMetadata cannot move a range away from its current node.
            // Entries whose node no longer serves the range are therefore removed here so the
            // final refresh can reassign them. Example: nodeA served (ks1, R), then nodeD joins
            // and takes R; (ks1, nodeA) no longer contains R, so the entry is removed.
            if(newNodes.size() > 0) {
                // The token ranges served by each node are read again, as they include the join.
                refreshTokenMetadata();
 
                // Iterate through all entries. Our goal is to remove the token range of the keyspace
                // paired with a node which does not serve that range any more.
                Iterator<Map.Entry<Pair<String, CassandraTokenRange>, String>> it = cachedMapKsNameTokenRangePairToNode.entrySet().iterator();
                while (it.hasNext()) {

                    Map.Entry<Pair<String, CassandraTokenRange>, String> entry = it.next();

                    Pair<String, CassandraTokenRange> ksNameCassandraTokenRangePair = entry.getKey();

                    // Node from which data is sourced for the Keyspace and token range
                    // pair combination
                    String node = entry.getValue();

                    // Token ranges of the keyspace currently served by the node
                    Set<CassandraTokenRange> cassandraTokenRangeSet = mapKsNameNodePairToTokenRangeSet.get(Pair.of(ksNameCassandraTokenRangePair.getLeft(), node));

                    // A null set means the node is down or holds no ranges for that keyspace, and
                    // the entry is kept.
                    if (cassandraTokenRangeSet != null && !cassandraTokenRangeSet.contains(ksNameCassandraTokenRangePair.getRight())) {
                        it.remove();
                    }
                }
            }

            // The configuration's node list and, when remote fetch is on, the SFTP client's nodes
            // are kept in step with the events handled above.
            if(!newNodes.isEmpty()) {
                cassandraCDCConfigurationManager.addNodes(newNodes);
                if(cassandraCDCConfigurationManager.isFetchRemoteLogFiles()) {
                    cassandraClusterSFTPClient.addNodes(newNodes);
                }
            }

            if(!expiredNodes.isEmpty()) {
                cassandraCDCConfigurationManager.removeNodes(expiredNodes);
                if(cassandraCDCConfigurationManager.isFetchRemoteLogFiles()) {
                    cassandraClusterSFTPClient.removeNodes(expiredNodes);
                }

                // With no node paths left there is nothing to read, so the process stops.
                if(cassandraCDCConfigurationManager.getMapNodePaths().isEmpty()) {
                    logger.info("No nodes are alive in the Cassandra cluster. Extract is shutting down.");
                    shutDownExtract();
                }
            }
            // Add new nodes in the cluster position for checkpointing.
            addMissingNodesInClusterPosition(clusterPosition);

            // Both sets and the flag are cleared inside the lock, so events arriving during this
            // refresh wait and are not lost between handling and clearing.
            newNodes.clear();
            expiredNodes.clear();
            // Cleared inside the lock, so a callback that runs after this sets the flag again for
            // the next call.
            topologyChangeDetected.set(false);
        }

        // Reassigns the ranges freed above and rewrites the token file.
        refreshTokenMetadata();

        // Records appear in the order rewindRecords added them, one replica's list after another.
        return cassandraCDCMutations;
    }

    /**
     * Runs the stop sequence first, then ends the process with status 0.
     */
    public void shutDownExtract(){
        stop();
        System.exit(0);
    }

    /**
     * When remote fetch is on, the paths are the SFTP client's local copies; otherwise they are
     * the configured node paths. In both cases the key is a node address and the pair holds the
     * CDC directory and the active log directory.
     */
    public Map<String, Pair<String, String>> getMapNodePaths(){
        if(cassandraCDCConfigurationManager.isFetchRemoteLogFiles()){
            return cassandraClusterSFTPClient.getMapLocalNodePaths();
        }

        return cassandraCDCConfigurationManager.getMapNodePaths();
    }

    /**
     * Adds an empty NodePosition for each live node that is missing, to both the serialized list
     * and the address index. Existing positions are left untouched, and dead nodes are never
     * removed.
     */
    private void addMissingNodesInClusterPosition(ClusterPosition clusterPosition){
        getMapNodePaths().forEach((node, pathsPair) -> {
            if(!clusterPosition.getMapNodeToNodePosition().containsKey(node)){
                NodePosition nodePosition = new NodePosition();
                nodePosition.setAddress(node);
                clusterPosition.getNodes().add(nodePosition);
                clusterPosition.getMapNodeToNodePosition().put(node, nodePosition);
            }
        });
    }

    /**
     * Synchronized on the instance, so two calls never write the file at the same time. Each call
     * replaces the whole file; an IOException is only logged.
     */
    public synchronized void serializeTokenNodeMap(){
        try (FileOutputStream fos= new FileOutputStream(TOKEN_FILE);
             ObjectOutputStream oos= new ObjectOutputStream(fos))
        {

            if(logger.isDebugEnabled()) {
                logger.debug("Token data serialized START");
                cachedMapKsNameTokenRangePairToNode.forEach((ksNameTokenRangePair, node) -> {
                    logger.debug("Node[{}] Keyspace[{}] Token range[{}]",node,ksNameTokenRangePair.getLeft(),ksNameTokenRangePair.getRight());
                });
                logger.debug("Token data serialized END");
            }

            oos.writeObject(cachedMapKsNameTokenRangePairToNode);
            logger.debug("Serialized token information in [{}]",TOKEN_FILE);
        }catch(IOException ioe)
        {
            logger.info("Exception during token serialization: [{}]", ioe.toString());
        }
    }

    /**
     * The order matters. The old schema is unloaded, and listeners are unregistered so the old
     * cluster sends no more events. The old cluster is closed unless the loader still uses it. A
     * new connection and loader then register fresh listeners, and the schema and token metadata
     * are loaded again. Node paths are not rebuilt here.
     */
    public void reloadSchema(){
        schemaLoader.unLoadSchema();

        this.cluster.unregister(stateListener);
        this.cluster.unregister(schemaChangeListener);
        // The new connection below replaces this cluster, so its connections and threads end here,
        // unless the schema loader, which keeps the cluster it was made with, still uses it.
        if (this.cluster != schemaLoader.getCluster()) {
            this.cluster.close();
        }

        // Re initialize the connection
        // Connect to the Cassandra cluster.
        initializeConnection();

        // Now reload the schema
        schemaLoader.loadSchema();

        // Refresh token metadata
        refreshTokenMetadata();
    }

    /**
     * Empties the configuration's node path map in place and refills it with the broadcast
     * addresses of live nodes. A down host is kept only when it maps to a different broadcast
     * address. The process ends if no node qualifies. This is the only place the SFTP client is
     * created.
     */
    private void prepareAutoRefresh(){
        // Refresh nodes
        Map<String, Pair<String, String>> mapNodePaths =  cassandraCDCConfigurationManager.getMapNodePaths();
        String cdcDir = cassandraCDCConfigurationManager.getCdcDirectoryTemplate();
        String activeLogDir = cassandraCDCConfigurationManager.getActiveLogDirectoryTemplate();
        mapNodePaths.clear();

        Map<String,String> maplistenAddressToBroadcastAddress = cassandraCDCConfigurationManager.getMaplistenAddressToBroadcastAddress();

        List<String> liveNodes = new LinkedList<>();
        cluster.getMetadata().getAllHosts().forEach(host -> {
            String listenAddress = host.getAddress().getHostAddress();
            String broadcastAddress = maplistenAddressToBroadcastAddress.getOrDefault(listenAddress,listenAddress);

            if(host.isUp()) {
                liveNodes.add(broadcastAddress);
                logger.info("Live node [{}] broadcastAddress[{}]", host, broadcastAddress);
            }else{
                if(!listenAddress.equals(broadcastAddress)) {
                    liveNodes.add(broadcastAddress);
                    logger.warn("Warning: Topology changes on the Node [{}] cannot be detected. Do not specify a value for the parameter listenBroadcastAddressMap to disable reading from this node.", host);
                    logger.warn("Node [{}] status indicates it is down, but found another broadcastAddress[{}] for this node. Parameter listenBroadcastAddressMap specified so the CDC reader will read commit logs from the broadcast address.",host, broadcastAddress);
                }
            }
        });

        if(liveNodes.isEmpty()){
            logger.error("None of the nodes[{}] in the cluster are active.", cassandraCDCConfigurationManager.getNodes());
            System.exit(1);
        }

        // Each template's $nodeAddress placeholder is replaced by the address; for example,
        // /nodes/$nodeAddress/cdc_raw for nodeA gives /nodes/nodeA/cdc_raw. The address is used as
        // a regex replacement string, so a '$' or '\' in it would be treated specially.
        liveNodes.forEach(address -> mapNodePaths.put(address, Pair.of(cdcDir.replaceAll("\\$nodeAddress",address), activeLogDir.replaceAll("\\$nodeAddress",address))));
        
        if(cassandraCDCConfigurationManager.isFetchRemoteLogFiles()) {
            // The local directory gets the group prefix, for example EXT1_sftp for group EXT1 and
            // a configured directory sftp.
            cassandraClusterSFTPClient = new CassandraClusterSFTPClient(liveNodes, cluster.getClusterName(), groupName + "_" + cassandraCDCConfigurationManager.getLocalSftpDirectory(), mapNodePaths);
        }
    }

    /**
     * A new transfer starts only when none is in flight. It is given the live cluster position, so
     * it sees later checkpoint updates.
     */
    public void startRemoteFileTransfer(){
        if(this.cassandraCDCConfigurationManager.isFetchRemoteLogFiles() && !cassandraClusterSFTPClient.isInFlight()) {
            cassandraClusterSFTPClient.startFileTransferProcess(executor, clusterPosition);
        }
    }

    /**
     * Polls every 100 ms until no transfer is in flight. An interrupt is logged and polling
     * continues, and the thread's interrupt status is not restored.
     */
    public void stopRemoteFileTransfer(){
        if(this.cassandraCDCConfigurationManager.isFetchRemoteLogFiles()) {

            while (cassandraClusterSFTPClient.isInFlight()) {
                try{
                    Thread.sleep(100); // Wait for the in-flight file transfer to complete

                }catch (InterruptedException e){
                    logger.debug("Exception in stopRemoteFileTransfer() [{}]",e);
                }
            }

            cassandraClusterSFTPClient.stopFileTransferProcess();
        }
    }

    /**
     * Like the getters below, this returns the live field, so callers share it with refreshNodes
     * and the rewind methods.
     */
    public Map<Pair<String, String>, Set<CassandraTokenRange>> getMapKsNameNodePairToTokenRangeSet() {
        return mapKsNameNodePairToTokenRangeSet;
    }

    public Map<Pair<String, CassandraTokenRange>, String> getCachedMapKsNameTokenRangePairToNode() {
        return cachedMapKsNameTokenRangePairToNode;
    }

    public Map<Triple<String, String, CassandraTokenRange>, Deque<CassandraCDCMutation>> getMapNodeToCDCMutationsHistorical(){
        return mapNodeToCDCMutationsHistorical;
    }

    public Map<Pair<String,CassandraTokenRange>, Set<String>> getCachedMapKsNameTokenRangePairToFilteredReplicas() {
        return cachedMapKsNameTokenRangePairToFilteredReplicas;
    }

    public Map<Triple<String, String, CassandraTokenRange>, CassandraCDCMutation> getNodeLastCDCMutationMap() {
        return nodeLastCDCMutationMap;
    }

    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Recorded by the listen address from host.getAddress(), without the broadcast-address
     * translation used in prepareAutoRefresh. Removing the address from expiredNodes means the
     * latest event for a node wins.
     */
    private void newNodeAction(Host host){
        synchronized (lockObject) {
            newNodes.add(host.getAddress().getHostAddress());
            expiredNodes.remove(host.getAddress().getHostAddress());
        }
        topologyChangeDetected.set(true);
    }


    /**
     * Mirrors newNodeAction: a node that comes up and then goes down before the next refreshNodes
     * ends up only in expiredNodes.
     */
    private void nodeDownAction(Host host){
        synchronized (lockObject) {
            expiredNodes.add(host.getAddress().getHostAddress());
            newNodes.remove(host.getAddress().getHostAddress());
        }
        topologyChangeDetected.set(true);
    }

    /**
     * Saves the token map first and waits for any in-flight transfer before unregistering
     * listeners. The Cluster itself is not closed here.
     */
    public void stop(){
        serializeTokenNodeMap();
        stopRemoteFileTransfer();

        // Event listener clean up.
        this.cluster.unregister(stateListener);
        this.cluster.unregister(schemaChangeListener);
    }

    /**
     * Returns the live map; refreshNodes removes entries from it when a table changes.
     */
    public Map<String, List<ColumnDefinition>> getTableColumnDefinitionsMap() {
        return tableColumnDefinitionsMap;
    }
}
