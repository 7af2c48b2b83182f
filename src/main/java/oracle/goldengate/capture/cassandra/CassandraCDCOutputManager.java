/*
 * Buffers decoded commit-log mutations in per-file queues, filters them and hands the survivors to
 * a bounded blocking queue that consumers poll. processMutations drains each file's queue in the
 * map's key order. It drops mutations older than the start timestamp when one is configured, then
 * either forwards each one directly or deduplicates it across replicas. Deduplication reads and
 * updates maps held by the topology manager: the node cached for a keyspace and token range owns
 * that range, and records for it from other nodes are skipped and can be kept in a history cache.
 * Forwarding blocks while the output queue is full, so producers wait on consumers.
 */
package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Host;
import com.datastax.driver.core.Token;
import com.datastax.driver.core.TokenRange;

import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

import org.apache.cassandra.dht.IPartitioner;
import org.apache.cassandra.dht.Murmur3Partitioner;
import org.apache.cassandra.dht.RandomPartitioner;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * processMutations is synchronized, but getNextMutation and addRecordsToOutputQueue are not; they
 * rely on the blocking queue's own thread safety.
 */
public class CassandraCDCOutputManager {

    private static final Logger logger = LoggerFactory.getLogger(CassandraCDCOutputManager.class);

    /**
     * Capacity comes from the configured maximum queue size, so put waits once that many mutations
     * are waiting to be consumed.
     */
    private BlockingQueue<CassandraCDCMutation> cdcMutationConcurrentQ;

    private CassandraCDCConfigurationManager cassandraCDCConfigurationManager = CassandraCDCConfigurationManager.getInstance();

    /**
     * A sorted concurrent map keyed by commit log file name, so processMutations visits files in
     * ascending name order; other code fills it through the getter while draining may be in
     * progress.
     */
    private Map<String, Queue<CassandraCDCMutation>> mapFileNameAndCDCMutation = new ConcurrentSkipListMap<>();

    private CassandraTopologyManager cassandraTopologyManager;

    private ClusterPosition clusterPosition;

    public CassandraCDCOutputManager(CassandraTopologyManager cassandraTopologyManager, ClusterPosition clusterPosition) {
        // The configured size must be positive, or ArrayBlockingQueue throws
        // IllegalArgumentException here.
        this.cdcMutationConcurrentQ = new ArrayBlockingQueue<CassandraCDCMutation>(cassandraCDCConfigurationManager.getMaxQueueSize());
        this.cassandraTopologyManager = cassandraTopologyManager;
        this.clusterPosition = clusterPosition;
    }

    //Return data from the cdcMutation concurrent queue
    public CassandraCDCMutation getNextMutation() {

        try {
            // Waits at most 5 seconds. Null means either a timeout or an interrupt; after an
            // interrupt the thread's interrupt status is set again.
            return cdcMutationConcurrentQ.poll(5L, TimeUnit.SECONDS);
        }
        catch (InterruptedException ie) {
            //the calling function should handle this condition
            Thread.currentThread().interrupt();
            return null;
        }
    }

    //process the queued mutations of every file, deduplicating them if configured
    public synchronized void processMutations() {
        // The skip-list iterator is weakly consistent, so a file queue added during this loop may
        // or may not be drained in the same pass.
        Iterator<Map.Entry<String, Queue<CassandraCDCMutation>>> iterator = mapFileNameAndCDCMutation.entrySet().iterator();
        while( iterator.hasNext()) {
            Map.Entry<String, Queue<CassandraCDCMutation>> entry = iterator.next();
            Queue<CassandraCDCMutation> cdcMutationsQ = entry.getValue();

            processMutations(cdcMutationsQ);
            iterator.remove();
            //once processed, remove the entry
        }
    }

    /**
     * Records passed here skip the start-timestamp filter and deduplication that processMutations
     * applies.
     */
    public void addRecordsToOutputQueue(Queue<CassandraCDCMutation> cassandraCDCMutations) {
        // Each record waits for space in the queue, as on the normal emit path.
        cassandraCDCMutations.forEach(this::pushToOutputQueue);
    }

    private void processMutations(Queue<CassandraCDCMutation> cdcMutationsQ) {

        CassandraCDCMutation cassandraCDCMutation;
        // poll removes each mutation as it is handled, so the file's queue is empty when the loop
        // ends.
        while( (cassandraCDCMutation = cdcMutationsQ.poll()) != null) {

            if (logger.isDebugEnabled()){
                logger.debug("processMutations() mutation.getPartitionUpdates(): " + cassandraCDCMutation.mutation.getPartitionUpdates());
            }

            if (cassandraCDCConfigurationManager.isStartDateTimeSet()){
                // Only strictly older mutations are dropped; one whose timeJulian equals the start
                // timestamp is kept.
                if (cassandraCDCMutation.timeJulian < clusterPosition.getStartTimestamp()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skip record from Node[{}]. Timestamp of Mutation[{}] Extract start timestamp[{}]",cassandraCDCMutation.node, cassandraCDCMutation.timeJulian, clusterPosition.getStartTimestamp());
                    }
                    continue;
                }
            }

            if (cassandraCDCConfigurationManager.isDeduplicate()){
                deDuplicate(cassandraCDCMutation);
            }
            else {
                pushToOutputQueue(cassandraCDCMutation);
            }
        }
    }

    /**
     * Assigns the mutation's token range and then picks one of three outcomes: forward it when the
     * range is unknown or newly found, skip it when another node owns the range, or forward it and
     * record it as this node's latest mutation for the range.
     */
    private void deDuplicate(CassandraCDCMutation cassandraCDCMutation) {

        Map<Pair<String,String>,Set<CassandraTokenRange>> mapKsNameNodePairToTokenRangeSet = cassandraTopologyManager.getMapKsNameNodePairToTokenRangeSet();
        // A null set means no ranges are cached yet for this keyspace on this node.
        Set<CassandraTokenRange> tokenRangeSet = mapKsNameNodePairToTokenRangeSet.get(Pair.of(cassandraCDCMutation.ksName, cassandraCDCMutation.node));
        CassandraTokenRange tokenRange = null;
        if (tokenRangeSet != null) {
            // The result is stored on the mutation even when it is null; a null result leads into
            // the refresh branch below, just as a missing set does.
            tokenRange = CassandraTokenRange.findTokenRange(tokenRangeSet, cassandraCDCMutation.ringPosition);
            cassandraCDCMutation.cassandraTokenRange = tokenRange;
        }
        else {
            cassandraCDCMutation.cassandraTokenRange = null;
        }

        Map<Pair<String,CassandraTokenRange>,String> cachedMapKsNameTokenRangePairToNode = cassandraTopologyManager.getCachedMapKsNameTokenRangePairToNode();

        //we are probably unable to find the token range as of now, because the token ranges might need a refresh
        if (tokenRange == null) {

            boolean foundNewTokenRange = false;
            //find your token range for your node
            Token token = cassandraTopologyManager.getCluster().getMetadata().newToken(cassandraCDCMutation.ringPosition.toString());
            Set<Host> hosts = cassandraTopologyManager.getCluster().getMetadata().getAllHosts();

            for (Host host : hosts) {
                // The node is matched by IP address string; only the first matching host is
                // examined, because the outer loop breaks after it.
                if (host.getAddress().getHostAddress().equals(cassandraCDCMutation.node)) {

                    Set<TokenRange> tokenRanges = cassandraTopologyManager.getCluster().getMetadata().getTokenRanges(cassandraCDCMutation.ksName, host);
                    for (TokenRange matchingTokenRange : tokenRanges) {
                        if (matchingTokenRange.contains(token)) {
                            IPartitioner partitionerInstance = cassandraTopologyManager.getPartitionerInstance();
                            CassandraTokenRange<?> cassandraTokenRange = null;
                            // The wrapper type follows the partitioner class; any other
                            // partitioner ends the process.
                            if (partitionerInstance instanceof Murmur3Partitioner) {
                                cassandraTokenRange = new MurMur3CassandraTokenRange(matchingTokenRange);
                            }
                            else if (partitionerInstance instanceof RandomPartitioner) {
                                cassandraTokenRange = new RandomCassandraTokenRange(matchingTokenRange);
                            }
                            else {
                                logger.error("The partitioner in use should be either Murmur3Partitioner or RandomPartitioner. Cannot continue. Exiting!. Current partitioner[{}]",  partitionerInstance.getClass() );
                                System.exit(1);
                            }
                            // A keyspace and node pair not yet in the cached map gets its set here.
                            tokenRangeSet = mapKsNameNodePairToTokenRangeSet.computeIfAbsent(Pair.of(cassandraCDCMutation.ksName, cassandraCDCMutation.node), k -> new HashSet<>());
                            tokenRangeSet.add(cassandraTokenRange);
                            // Makes this node the owner of the new range, replacing any node
                            // cached for the same keyspace and range.
                            cachedMapKsNameTokenRangePairToNode.put(Pair.of(cassandraCDCMutation.ksName, cassandraTokenRange), cassandraCDCMutation.node);
                            cassandraCDCMutation.cassandraTokenRange = cassandraTokenRange;
                            // Seeds the node's latest mutation for this range, which the history
                            // cache later uses as its baseline.
                            cassandraTopologyManager.getNodeLastCDCMutationMap().put(Triple.of(cassandraCDCMutation.node, cassandraCDCMutation.ksName, cassandraCDCMutation.cassandraTokenRange), cassandraCDCMutation);
                            foundNewTokenRange = true;
                            logger.info("Found new token range: [{}] for token[{}]", matchingTokenRange, token);
                            logger.info("Token metadata is not up to date, refreshing token metadata...");
                            //refresh token metadata
                            cassandraTopologyManager.refreshTokenMetadata();
                            break;
                        }
                    }

                    break;
                }

            }
            // Whether a range was found or not, the mutation is forwarded below; when none was
            // found its cassandraTokenRange stays null.
            if (!foundNewTokenRange){
                //no token range found for this record, pass it through
                logger.info("Pass through record, there is a possibility that this is a duplicate record. Unable to find token range for the record with token["+ cassandraCDCMutation.ringPosition +"] " +
                        "ksName["+cassandraCDCMutation.ksName+"], read from the node["+cassandraCDCMutation.node+"] commit log file["+cassandraCDCMutation.position.filename+"] offset["+cassandraCDCMutation.position.entryLocation+"]");
            }

            pushToOutputQueue(cassandraCDCMutation);
            return;
        }

        String nodeInCache = cachedMapKsNameTokenRangePairToNode.get(Pair.of(cassandraCDCMutation.ksName, cassandraCDCMutation.cassandraTokenRange));

        //this would happen if the cache is just starting OR
        //if there is a new keyspace that was added or a new tokenRange that was added
        if (nodeInCache ==null || nodeInCache.isEmpty()) {
            // The current node claims the range and the mutation is forwarded further down.
            cachedMapKsNameTokenRangePairToNode.put(Pair.of(cassandraCDCMutation.ksName, cassandraCDCMutation.cassandraTokenRange), cassandraCDCMutation.node);
        }
        else if (!nodeInCache.equals(cassandraCDCMutation.node)) {

            if (logger.isDebugEnabled()){
                logger.debug("Skip record for ksName[{}] from Node[{}] with Token[{}]. TokenRange[{}] found in another Node[{}]", cassandraCDCMutation.ksName, cassandraCDCMutation.node, cassandraCDCMutation.ringPosition, tokenRange, nodeInCache);
            }
            //keep the filtered record in the history cache, compared against the last record of the node in cache
            if (cassandraCDCConfigurationManager.isEnableHistoryCache()) {
                // Latest mutation forwarded by the owning node for this keyspace and range; null
                // if none has been recorded.
                CassandraCDCMutation unFilteredCassandraCDCMutation = cassandraTopologyManager.getNodeLastCDCMutationMap().get(Triple.of(nodeInCache, cassandraCDCMutation.ksName, cassandraCDCMutation.cassandraTokenRange));
                cacheDuplicateRecordFromReplica(cassandraCDCMutation, unFilteredCassandraCDCMutation);
            }

            //record this node as a filtered replica of the token range and skip the record
            Set<String> replicaSet = cassandraTopologyManager.getCachedMapKsNameTokenRangePairToFilteredReplicas().getOrDefault(Pair.of(cassandraCDCMutation.ksName,cassandraCDCMutation.cassandraTokenRange), new HashSet<String>());
            replicaSet.add(cassandraCDCMutation.node);
            cassandraTopologyManager.getCachedMapKsNameTokenRangePairToFilteredReplicas().putIfAbsent(Pair.of(cassandraCDCMutation.ksName,cassandraCDCMutation.cassandraTokenRange), replicaSet);
            return;
        }

        // Keeps the latest forwarded mutation per node, keyspace and range, which other nodes'
        // skipped records are compared against.
        cassandraTopologyManager.getNodeLastCDCMutationMap().put(Triple.of(cassandraCDCMutation.node, cassandraCDCMutation.ksName, cassandraCDCMutation.cassandraTokenRange), cassandraCDCMutation);
        pushToOutputQueue(cassandraCDCMutation);

    }

    //make this data available to the output queue
    private void pushToOutputQueue(CassandraCDCMutation cassandraCDCMutation) {

        try {
            // Blocks while the queue is full; an interrupt during the wait ends the whole process.
            cdcMutationConcurrentQ.put(cassandraCDCMutation);
        } catch (InterruptedException ie) {
            logger.error("Exception while retrieving records. Exiting! Exception[{}]", ie);
            System.exit(1);
        }
    }

    private void populateOGGContext(CassandraCDCMutation cassandraCDCMutation) {
    }

    /**
     * Keeps an oldest-first deque of skipped mutations for each node, keyspace and range, trimmed
     * by age, by count and by the owner's latest forwarded mutation.
     */
    private void cacheDuplicateRecordFromReplica(CassandraCDCMutation filteredCassandraCDCMutation, CassandraCDCMutation unFilteredCassandraCDCMutation) {

        // The assert only runs when assertions are enabled with -ea.
        assert filteredCassandraCDCMutation.cassandraTokenRange!=null;

        Map<Triple<String,String, CassandraTokenRange>,Deque<CassandraCDCMutation>> mapNodeToCDCMutationsHistorical = cassandraTopologyManager.getMapNodeToCDCMutationsHistorical();
        Deque<CassandraCDCMutation> cassandraCDCMutations = mapNodeToCDCMutationsHistorical.getOrDefault(Triple.of(filteredCassandraCDCMutation.node,filteredCassandraCDCMutation.ksName,filteredCassandraCDCMutation.cassandraTokenRange), new LinkedList<CassandraCDCMutation>());
        // At most one head entry is removed per call, and only when the deque holds two or more.
        // For example, with interval 5 the limit is 5*60*1000000 = 300,000,000; a head at 1,000
        // and a new record at 300,001,001 differ by 300,000,001, so the head goes. With count 10,
        // eleven entries drop to ten and the append brings them back to eleven.
        if (cassandraCDCMutations.size() > 1) {
            if ( ( (filteredCassandraCDCMutation.timeJulian - cassandraCDCMutations.getFirst().timeJulian )> ((cassandraCDCConfigurationManager.getHistoryCacheInterval()*60) * 1000000L))
                    || ( cassandraCDCMutations.size() > cassandraCDCConfigurationManager.getHistoryCacheCount()) ){
                cassandraCDCMutations.remove();
            }
        }

        if (unFilteredCassandraCDCMutation != null) {
            // Entries older than the owner's latest forwarded mutation are removed, and the new
            // record is appended only if it is not older than that mutation. For example, with a
            // baseline of 500, deque [400, 600] and a new record at 450, 400 is removed and 450 is
            // not added, leaving [600].
            Iterator<CassandraCDCMutation> iterator = cassandraCDCMutations.iterator();
            while (iterator.hasNext()) {
                CassandraCDCMutation element = iterator.next();
                if (element.timeJulian < unFilteredCassandraCDCMutation.timeJulian){
                    iterator.remove();
                }
            }
            if (filteredCassandraCDCMutation.timeJulian >= unFilteredCassandraCDCMutation.timeJulian) {
                cassandraCDCMutations.add(filteredCassandraCDCMutation);
            }
        }
        else {
            // With no baseline from the owner, every skipped record is appended.
            cassandraCDCMutations.add(filteredCassandraCDCMutation);
        }

        // Same pattern as the replica set: a new deque reaches the map only here, and it is stored
        // even if it ended up empty.
        mapNodeToCDCMutationsHistorical.putIfAbsent(Triple.of(filteredCassandraCDCMutation.node,filteredCassandraCDCMutation.ksName,filteredCassandraCDCMutation.cassandraTokenRange), cassandraCDCMutations);
    }

    @Deprecated
    private CassandraCDCMutation getDummyCDCMutationData() {
        CassandraCDCMutation cdcMutation = new CassandraCDCMutation();
        cdcMutation.ksName = "sample_ks";
        cdcMutation.cFName = "mytable";
        cdcMutation.operationType = OperationType.UPSERT.getVal();
        cdcMutation.timeJulian =  System.currentTimeMillis();

        ColumnData columnData1 = new ColumnData();
        columnData1.name = "col1";
        columnData1.genericValue = "value1";


        ColumnData columnData2 = new ColumnData();
        columnData2.name = "col2";
        columnData2.genericValue = "value2";

        cdcMutation.columnDatas.add(columnData1);
        cdcMutation.columnDatas.add(columnData2);

        CassandraColumnDefinition columnDefinition1 = new CassandraColumnDefinition();
        columnDefinition1.name = "col1";
        columnDefinition1.type = "org.apache.cassandra.db.marshal.UTF8Type";
        columnDefinition1.cassandraDataType = CassandraDataType.forName(columnDefinition1.type).getVal();
        columnDefinition1.kind = "PARTITION_KEY";

        CassandraColumnDefinition columnDefinition2 = new CassandraColumnDefinition();
        columnDefinition2.name = "col2";
        columnDefinition2.type = "org.apache.cassandra.db.marshal.UTF8Type";
        columnDefinition2.cassandraDataType = CassandraDataType.forName(columnDefinition2.type).getVal();
        columnDefinition2.kind = "REGULAR";

        cdcMutation.columnDefinitions.add(columnDefinition1);
        cdcMutation.columnDefinitions.add(columnDefinition2);

        Position position = new Position();
        position.id = 1480027507285L;
        position.size=40;
        PerfTest perfTest = new PerfTest();
        position.entryLocation = perfTest.getEntryLocation();
        position.filename = "CommitLog-6-1480027507285.log";

        cdcMutation.position = position;
        return cdcMutation;

    }

    @Deprecated
    class PerfTest {
        private int entryLocation = 1;
        int getEntryLocation ()
        {
            return  entryLocation++;
        }
    }

    /**
     * Returns the live map; callers add per-file queues here, and processMutations drains and
     * removes them.
     */
    public Map<String, Queue<CassandraCDCMutation>> getMapFileNameAndCDCMutation() {
        return mapFileNameAndCDCMutation;
    }

    public ClusterPosition getClusterPosition() {
        return clusterPosition;
    }

    /**
     * Returns the live output queue rather than a copy, so callers can read from it directly,
     * bypassing getNextMutation's timeout.
     */
    public BlockingQueue<CassandraCDCMutation> getCdcMutationConcurrentQ() {
        return cdcMutationConcurrentQ;
    }
}
