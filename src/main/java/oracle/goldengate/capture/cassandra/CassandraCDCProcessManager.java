/*
 * Runs a Cassandra change-capture loop as a singleton. main starts a worker thread that sets up
 * configuration, topology, schema and the output queue, then schedules processLoop at a fixed
 * rate, plus a remote file transfer task when remote log fetching is on. Each iteration has
 * per-node readers scan the CDC commit-log directory and, if configured, the active log directory,
 * then refreshes the topology, queues any mutations it returns and adds readers for nodes that
 * lack them. Callers pull mutations with getNextMutation and record progress with checkpoint, and
 * an exception in start, the loop, getNextMutation or checkpoint ends the process with exit code
 * 1.
 */
package oracle.goldengate.capture.cassandra;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.db.ColumnFamilyStore;
import org.apache.cassandra.db.SystemKeyspace;
import org.apache.cassandra.db.commitlog.CommitLogPosition;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraCDCProcessManager implements CDCProcessManager {
    private final static Logger logger = LoggerFactory.getLogger(CassandraCDCProcessManager.class);
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Maps each node address to a reader pair: left scans the CDC directory and right scans the
     * active log directory. Entries are only added, never replaced, so each node keeps one pair of
     * readers for the life of the process.
     */
    private Map<String, Pair<CassandraCommitLogDirectoryReader,CassandraCommitLogDirectoryReader>> mapNodeCommitLogDirectoryReaders = new HashMap<>();
    /**
     * Replaced in initialize by the topology manager's own ClusterPosition, so the readers' node
     * positions and the output manager share one object.
     */
    private ClusterPosition clusterPosition = new ClusterPosition();
    private static CassandraCDCProcessManager instance = new CassandraCDCProcessManager();
    private boolean isStarted = false;
    /**
     * Every key in mapCfidLastOperation is also a key here: pushTruncateIfNeeded adds a
     * last-operation entry only for a table with a truncation time and removes both entries
     * together.
     */
    private Map<UUID, Long> mapCfidTruncatedTime = new HashMap<>();
    private Map<UUID, Long> mapCfidLastOperation = new HashMap<>();
    private CassandraMutationProcessor mutationProcessor;
    private CassandraCDCConfigurationManager cassandraCDCConfigurationManager = CassandraCDCConfigurationManager.getInstance();
    private CassandraTopologyManager cassandraTopologyManager;
    private final AtomicBoolean iterationInFlight = new AtomicBoolean(false);
    private CassandraCDCOutputManager cassandraCDCOutputManager;
    /**
     * Holds the parallel scans of one pollCommitLogDirectories call and is cleared before it
     * returns; it is touched only from the thread running processLoop.
     */
    private List<Future<?>> futures = new ArrayList<>();
    private ExecutorService cachedThreadPoolExecutor = Executors.newCachedThreadPool();
    private static Thread workerThread;

    private CassandraCDCProcessManager() {
        initializeLogging();
    }

    /**
     * Sets the root logger to INFO only when no logback configuration file property is given.
     * Reflection keeps logback optional: if it is absent or the root logger is not a logback
     * logger, the exception is logged at trace and logging stays as it is.
     */
    private void initializeLogging() {
        if (System.getProperty("logback.configurationFile", "").isEmpty()) {
            try {
                Class logbackClass = Class.forName("ch.qos.logback.classic.Logger");
                Object logbackLogger = logbackClass.cast(LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME));
                Class logbackLevel = Class.forName("ch.qos.logback.classic.Level");
                Method method = logbackClass.getMethod("setLevel", logbackLevel);
                method.invoke(logbackLogger, logbackLevel.getField("INFO").get(null));
            } catch (Exception e) {
                logger.trace("Unable to load class: ", e);
            }
        }
    }
    /**
     * start runs on its own thread, and stop interrupts that thread before exiting.
     */
    public static void main(String[] args){
        workerThread = new Thread(() -> instance.start(args));
        workerThread.start();
    }

    @Override
    public void processLoop() {
        // Skips the call if an earlier iteration has not finished, so two scans never run the same
        // readers at once.
        if (iterationInFlight.get()) {
            return;
        }

        iterationInFlight.set(true);
        Queue<CassandraCDCMutation> cassandraCDCMutations;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("processLoop started......");
                cassandraTopologyManager.getMapNodePaths().forEach((address, pathsPair) -> logger.debug("Node[{}] Paths[{}]", address, pathsPair));
            }
            // Parallel mode hands each node's scan to the cached pool and waits for all of them;
            // sequential mode reads every node on this thread. In both modes all CDC directories
            // are finished before any active log directory is read.
            if (!cassandraCDCConfigurationManager.isSequentialCommitLogDirectoryIteration()) {
                pollCommitLogDirectories(true, cachedThreadPoolExecutor);
                if (cassandraCDCConfigurationManager.isReadActiveLogs()) {
                    pollCommitLogDirectories(false, cachedThreadPoolExecutor);
                }
            } else {
                pollCommitLogDirectories(true, null);
                if (cassandraCDCConfigurationManager.isReadActiveLogs()) {
                    pollCommitLogDirectories(false, null);
                }
            }
            cassandraCDCMutations = cassandraTopologyManager.refreshNodes();
            if (cassandraCDCMutations != null) {
                cassandraCDCOutputManager.addRecordsToOutputQueue(cassandraCDCMutations);
            }
            // Runs after refreshNodes so that every node in the topology's path map at the end of
            // the iteration has a reader pair before the next poll looks it up by address.
            initializeCommitLogDirReaders();
        } catch (Exception e) {
            logger.error("Exception while reading commit logs. Exiting! Exception[{}]", e);
            System.exit(1);
        }
        iterationInFlight.set(false);
    }

    /**
     * A null executor means read inline. In that case futures stays empty and the wait loop below
     * does nothing.
     */
    private void pollCommitLogDirectories(boolean isCDCDirectory, ExecutorService executorForScan) {
        cassandraTopologyManager.getMapNodePaths().forEach((address, pathsPair) -> {
            Pair<CassandraCommitLogDirectoryReader,CassandraCommitLogDirectoryReader> pair = mapNodeCommitLogDirectoryReaders.get(address);
            CassandraCommitLogDirectoryReader commitLogDirectoryReader = isCDCDirectory ? pair.getLeft() : pair.getRight();
            if (executorForScan != null) {
                futures.add(executorForScan.submit(commitLogDirectoryReader::startReading));
            } else {
                commitLogDirectoryReader.startReading();
            }
        });
        // The loop waits for every parallel reader before returning. A failed reader ends the
        // process through processLoop, as in sequential mode; an interrupt is passed on.
        futures.forEach(future -> {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            }
        });
        futures.clear();
    }

    /**
     * Records, by table id, the truncation time of every table that has a truncated commit-log
     * position, and logs each one.
     */
    private void loadTruncationTimesForTables() {
        for (ColumnFamilyStore cfs : ColumnFamilyStore.all()) {
            CommitLogPosition truncatedAt = SystemKeyspace.getTruncatedPosition(cfs.metadata.cfId);
            if (truncatedAt != null) {
                long truncatedTime = SystemKeyspace.getTruncatedAt(cfs.metadata.cfId);
                mapCfidTruncatedTime.put(cfs.metadata.cfId, truncatedTime);
                logger.info("Truncation for table[{}] Position[{}] time[{}]", cfs.metadata.ksAndCFName, truncatedAt.position, truncatedTime);
            }
        }
    }

    /**
     * Emits at most one truncate record per truncation. With truncation time 1000, a last
     * operation at 900 and a new mutation at 1100, both map entries and the stored truncation
     * record are removed and a truncate record stamped 1000 is put on the queue. The incoming
     * mutation is then neither recorded nor queued here. Any other mutation on a truncated table
     * only updates its last-operation time.
     */
    private void pushTruncateIfNeeded(CassandraCDCMutation cdcMutation) throws InterruptedException {
        if (mapCfidLastOperation.containsKey(cdcMutation.cfid)) {
            long lastOperationMicroSeconds = mapCfidLastOperation.get(cdcMutation.cfid);
            // Cannot be null: the last-operation entry checked above exists only while the table
            // also has a truncation time.
            long truncatedTime = mapCfidTruncatedTime.get(cdcMutation.cfid);
            if (lastOperationMicroSeconds < truncatedTime && cdcMutation.timeJulian > truncatedTime) {
                mapCfidLastOperation.remove(cdcMutation.cfid);
                mapCfidTruncatedTime.remove(cdcMutation.cfid);
                SystemKeyspace.removeTruncationRecord(cdcMutation.cfid);
                // put blocks while the queue is full, which is why this method can throw
                // InterruptedException.
                cassandraCDCOutputManager.getCdcMutationConcurrentQ().put(cdcMutation.constructTruncateRecord(truncatedTime));
                return;
            }
        }
        if (mapCfidTruncatedTime.containsKey(cdcMutation.cfid)) {
            mapCfidLastOperation.put(cdcMutation.cfid, cdcMutation.timeJulian);
        }
    }

    private void initialize(String[] args) {
        // Cassandra's own classes build the schema and read the commit logs as a client.
        DatabaseDescriptor.clientInitialization();
        cassandraCDCConfigurationManager.readParameters(args);

        //TopologyManager instance to track Cluster state including Cluster position pointers
        cassandraTopologyManager = new CassandraTopologyManager(cachedThreadPoolExecutor);
        clusterPosition = cassandraTopologyManager.getClusterPosition();

        logCommitLogDirectoryInfo();

        mutationProcessor = new CassandraMutationProcessor(cassandraTopologyManager.getPartitionerInstance(), cassandraTopologyManager.getTableColumnDefinitionsMap());

        // Load Schema
        logger.trace("Building Schema---START------------");
        cassandraTopologyManager.reloadSchema();
        logger.trace("Building Schema---END------------");
        cassandraCDCOutputManager = new CassandraCDCOutputManager(cassandraTopologyManager, clusterPosition);
        // Readers are created last because their handlers need the output manager and the mutation
        // processor built above.
        initializeCommitLogDirReaders();
    }

    private void logCommitLogDirectoryInfo() {
        logger.info("CommitLog directories********** START*****");
        cassandraCDCConfigurationManager.getMapNodePaths().forEach((address, pathsPair) -> {
            logger.info("Node[{}] CDCLogDirecctory[{}] ActiveLogDir[{}]", address, pathsPair.getLeft(), pathsPair.getRight());
        });
        if (cassandraCDCConfigurationManager.isFetchRemoteLogFiles()) {
            logger.info("   Local commitlog directories*** START*****");
            cassandraTopologyManager.getMapNodePaths().forEach((address, pathsPair) -> {
                logger.info("      Node[{}] CDCLogDirecctory[{}] ActiveLogDir[{}]", address, pathsPair.getLeft(), pathsPair.getRight());
            });
            logger.info("   Local commitlog directories*** END*****");
        }
        logger.info("CommitLog directories********** END*****");
    }

    @Override
    public void start(String[] args) {
        try {
            if (isStarted) {
                return;
            }
            initialize(args);
            if (cassandraCDCConfigurationManager.isFetchRemoteLogFiles()) {
                // The second thread lets the remote file transfer run alongside processLoop
                // instead of waiting behind it.
                scheduledExecutorService = Executors.newScheduledThreadPool(2);
            } else {
                scheduledExecutorService = Executors.newScheduledThreadPool(1);
            }
            if (cassandraCDCConfigurationManager.isFetchRemoteLogFiles()) {
                scheduledExecutorService.scheduleWithFixedDelay(cassandraTopologyManager::startRemoteFileTransfer, 0, 5000, TimeUnit.MILLISECONDS);
            }
            // With a fixed rate, a run that lasts longer than the period delays the next one; runs
            // of this task never overlap.
            scheduledExecutorService.scheduleAtFixedRate(this::processLoop, 0, cassandraCDCConfigurationManager.getProcessLoopMillis(), TimeUnit.MILLISECONDS);
            // Set only after scheduling succeeds; any failure before this exits the process, so
            // start never runs twice.
            isStarted = true;
        } catch (Exception e) {
            logger.error("Exception occurred: [{}]", e);
            System.exit(1);
        }
    }

    private void initializeCommitLogDirReaders() {
        cassandraTopologyManager.getMapNodePaths().forEach((address, pathsPair) -> {
            Path stagedPath;
            // May be null if the cluster position has no entry for this address; the value is
            // passed as is to both handlers.
            NodePosition nodePosition = clusterPosition.getMapNodeToNodePosition().get(address);
            if(!mapNodeCommitLogDirectoryReaders.containsKey(address)) {
                // The handler flag is true for the active-log handler and false for the CDC
                // handler, the reverse of the flags passed to the two readers.
                CDCHandlerImpl activeLogHandler = new CDCHandlerImpl(cassandraCDCOutputManager, nodePosition, mutationProcessor, true);
                CDCHandlerImpl cdcLogHandler = new CDCHandlerImpl(cassandraCDCOutputManager, nodePosition, mutationProcessor, false);
                mapNodeCommitLogDirectoryReaders.put(address,
                    Pair.of(new CassandraCommitLogDirectoryReader(Paths.get(pathsPair.getLeft()), true, cdcLogHandler),
                        new CassandraCommitLogDirectoryReader(Paths.get(pathsPair.getRight()), false, activeLogHandler)));
            }
            //Make sure the CDC staging directory exists.
            if(!cassandraCDCConfigurationManager.isFetchRemoteLogFiles()) {                //If its a local commit log files
                // Without a configured directory, staging goes next to the CDC directory:
                // /data/cdc_raw gives /data/cdc_raw_staged. Only the last level is created, so its
                // parent must already exist.
                if (cassandraCDCConfigurationManager.getCdcStagingDir().isEmpty()) {
                    Path cdcDir = Paths.get(pathsPair.getLeft());
                    stagedPath = cdcDir.normalize().getParent().resolve("cdc_raw_staged");
                } else {
                    stagedPath = Paths.get(cassandraCDCConfigurationManager.getCdcStagingDir());
                }
                // Checked on every iteration, so a staging directory removed while the process
                // runs is created again.
                if (Files.notExists(stagedPath)) {
                    try {
                        Files.createDirectory(stagedPath);
                    } catch (IOException e) {
                        logger.error("Exception during creation of CDC staging directory [{}]", e);
                        // stop exits the process, so a missing staging directory ends capture
                        // instead of letting it go on without one.
                        stop();
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        // Stops the topology manager, then both executors, then interrupts the worker thread, and
        // always ends with exit code 0.
        logger.info("Shutting down CassandraCDCProcessManager...");
        if (cassandraTopologyManager != null) {
            cassandraTopologyManager.stop();
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
        if (cachedThreadPoolExecutor != null) {
            cachedThreadPoolExecutor.shutdownNow();
        }
        if(workerThread != null) {
            workerThread.interrupt();
        }
        System.exit(0);
    }

    @Override
    public CassandraCDCMutation getNextMutation() {
        try {
            // Returns null until initialize has built the output manager, so a call made before
            // start has finished gets no mutation.
            if (cassandraCDCOutputManager == null) {
                return null;
            }
            return cassandraCDCOutputManager.getNextMutation();
        } catch (Exception e) {
            logger.error("Exception occurred: [{}]", e);
            System.exit(1);
        }
        return null;
    }

    /**
     * sequenceID must parse as a long; a non-numeric value throws NumberFormatException and the
     * process exits with code 1.
     */
    public boolean checkpoint(String sequenceID, String OGGContext) {
        try {
            cassandraTopologyManager.checkpoint(Long.valueOf(sequenceID), OGGContext);
            return true;
        } catch (Exception e) {
            logger.error("Exception occurred: [{}]", e);
            System.exit(1);
        }
        return false;
    }
}
