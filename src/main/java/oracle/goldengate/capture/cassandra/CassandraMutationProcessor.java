/*
 * Turns each captured Cassandra commit-log mutation into one or more flat change records for
 * downstream output. processMutationQueue drains an input queue and passes each record to
 * processMutation, which walks the mutation's partition updates. For each partition-level change
 * or each row, it takes a record from getACopyOfCDCMutation and fills it with the enrich helpers:
 * names, partition and clustering key values, column definitions, static and regular values,
 * operation type and timestamp. Order matters: enrichCommonMutationData resets timeJulian to -1
 * before the column helpers run, and the first cell timestamp seen after that wins. Column
 * definitions live in a caller-supplied map filled lazily per table, and configuration flags
 * decide whether suspicious updates end the process with exit code 1 or are logged and skipped or
 * passed through.
 */
package oracle.goldengate.capture.cassandra;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.cassandra.db.Mutation;
import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.CollectionType;
import org.apache.cassandra.db.marshal.CompositeType;
import org.apache.cassandra.db.partitions.PartitionUpdate;
import org.apache.cassandra.db.rows.Cell;
import org.apache.cassandra.db.rows.ComplexColumnData;
import org.apache.cassandra.db.rows.Row;
import org.apache.cassandra.db.rows.Rows;
import org.apache.cassandra.dht.IPartitioner;
import org.apache.cassandra.dht.Murmur3Partitioner;
import org.apache.cassandra.dht.Token;
import org.apache.cassandra.serializers.TypeSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraMutationProcessor {

    private static final Logger logger = LoggerFactory.getLogger(CassandraMutationProcessor.class);
    private String partitioner = "org.apache.cassandra.dht.Murmur3Partitioner";
    /**
     * Default that the constructor always replaces; it turns partition key bytes into the token
     * stored as ringPosition on every record.
     */
    private IPartitioner partitionerInstance = Murmur3Partitioner.instance; //for Murmur3Partitioner
    /**
     * Keyed by "keyspace.table" and filled in place by enrichColumnDefinitions, so entries persist
     * across calls and are visible to whoever else holds this map.
     */
    private Map<String, List<ColumnDefinition>> tableColumnDefinitionsMap;
    /**
     * Supplies the flags that choose between abend and skip or pass-through, and whether
     * collection values are rendered or only used for their timestamp.
     */
    private CassandraCDCConfigurationManager cassandraCDCConfigurationManager = CassandraCDCConfigurationManager.getInstance();

    public CassandraMutationProcessor(IPartitioner partitionerInstance, Map<String, List<ColumnDefinition>> tableColumnDefinitionsMap) {
        this.partitionerInstance = partitionerInstance;
        this.tableColumnDefinitionsMap = tableColumnDefinitionsMap;
    }

    /**
     * Maps the Cassandra type to a CassandraDataType and lets the deserializer returned for it
     * decode the raw bytes. Tombstoned simple cells arrive here with a null buffer, so deleted
     * values reach the deserializer as null.
     */
    private void enrichColumnData(ColumnData columnData, String name, AbstractType<?> type, ByteBuffer byteBuffer) {
        columnData.name = name;
        CassandraDataType cassandraDataType = CassandraDataType.getCassandraDataType(type);
        columnData.genericValue = DataTypeDeserializerFactory.getInstance(cassandraDataType)
                .deserialize(type, byteBuffer);
    }

    /**
     * Clustering values are matched by position: the i-th value of the row's clustering goes with
     * the i-th clustering column in the table metadata. The loop is bounded by the row's
     * clustering size, so a clustering with fewer values yields only that many columns.
     */
    private void enrichClusteringkeyColumns(PartitionUpdate partitionUpdate, Row row, CassandraCDCMutation cdcMutation) {
        for (int i = 0; i < row.clustering().size(); ++i) {
            org.apache.cassandra.config.ColumnDefinition c = partitionUpdate.metadata().clusteringColumns().get(i);
            ColumnData columnData = new ColumnData();
            enrichColumnData(columnData, c.name.toString(), c.type, row.clustering().get(i));
            cdcMutation.columnDatas.add(columnData);
        }
    }

    /**
     * Static columns belong to the whole partition, so this runs for each record built from the
     * update, including every per-row record.
     */
    private void enrichStaticRow(PartitionUpdate partitionUpdate, CassandraCDCMutation cassandraCDCMutation) {
        // get the static columnData, if any
        Row row = partitionUpdate.staticRow();
        // Compared by reference against the shared empty-static-row sentinel; a partition without
        // static data skips the loop.
        if (row != Rows.EMPTY_STATIC_ROW) {
            for (org.apache.cassandra.db.rows.ColumnData cd : row) {
                if (cd.column().isSimple()) {
                    enrichSimpleColumnData(cassandraCDCMutation, cd);
                } else {
                    if (!cassandraCDCConfigurationManager.isSkipComplexColumnData()) {
                        enrichComplexColumnData(cassandraCDCMutation, cd);
                    } else {
                        // When collection contents are skipped, a collection cell can still supply
                        // the record timestamp, but only if no earlier cell has set it.
                        if (cassandraCDCMutation.timeJulian < 0) {
                            enrichTimestampForComplexColumn(cassandraCDCMutation, cd);
                        }
                    }
                }
            }
        }
    }

    /**
     * A partition update with zero or one row, alone in its mutation, reuses the source record and
     * only sets its ringPosition. Otherwise each row gets its own record so their column lists stay
     * separate. The new record shares mutation, position, node, context and column definitions
     * with the source.
     */
    private CassandraCDCMutation getACopyOfCDCMutation(CassandraCDCMutation cdcMutationSrc, PartitionUpdate partitionUpdate) {
        // The token comes from the raw partition key bytes, so every record from this update
        // shares the same ringPosition.
        Token token = partitionerInstance.getToken(partitionUpdate.partitionKey().getKey());
        // Example: a mutation with one partition update holding one row returns the source record
        // itself. A mutation with two partition updates, or an update with three rows, gets a
        // fresh record per call, so per-row column lists never mix.
        if (partitionUpdate.rowCount() <= 1 && cdcMutationSrc.mutation.getPartitionUpdates().size() == 1) {

            cdcMutationSrc.ringPosition = token.getTokenValue();
            return cdcMutationSrc;
        } else {
            // Fields not copied here (column values, names, operation type, timestamp) are filled
            // by the enrich helpers that the caller runs next.
            CassandraCDCMutation cassandraCDCMutation = new CassandraCDCMutation();
            cassandraCDCMutation.mutation = cdcMutationSrc.mutation;
            cassandraCDCMutation.position = cdcMutationSrc.position;
            cassandraCDCMutation.node = cdcMutationSrc.node;
            cassandraCDCMutation.OGGContext = cdcMutationSrc.OGGContext;
            cassandraCDCMutation.ringPosition = token.getTokenValue();
            cassandraCDCMutation.columnDefinitions = cdcMutationSrc.columnDefinitions;
            return cassandraCDCMutation;
        }
    }

    /**
     * Counter cells add no value, yet still supply the timestamp. A tombstoned cell is recorded
     * with a null value rather than being dropped.
     */
    private void enrichSimpleColumnData(CassandraCDCMutation cassandraCDCMutation, org.apache.cassandra.db.rows.ColumnData cd) {
        assert cd.column().isSimple();
        ColumnData columnData = new ColumnData();
        Cell cell = (Cell) cd;
        if (!cell.isCounterCell()) {
            enrichColumnData(columnData, cd.column().name.toString(), cell.column().type, cell.isTombstone() ? null : cell.value());
            cassandraCDCMutation.columnDatas.add(columnData);
        }
        // -1 from enrichCommonMutationData means "not yet set". Because static columns are
        // enriched before regular ones, a static cell's timestamp wins when both are present.
        if (cassandraCDCMutation.timeJulian < 0) {
            cassandraCDCMutation.timeJulian = cell.timestamp();
        }
    }

    /**
     * Renders a collection as text of the form {key->value,...}. Each cell's path is printed with
     * the name comparator and its value with the value comparator. Example: a map holding a=1 and
     * b=2 gives "{a->1,b->2}", and a column with no cells gives "{}".
     */
    private void enrichComplexColumnData(CassandraCDCMutation cassandraCDCMutation, org.apache.cassandra.db.rows.ColumnData cd) {
        assert !cd.column().isSimple();
        ColumnData columnData = new ColumnData();
        ComplexColumnData complexData = (ComplexColumnData) cd;
        CollectionType ct = (CollectionType) cd.column().type;
        int i = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Cell cell : complexData) {
            // The post-increment makes only the first entry skip the comma, so separators fall
            // strictly between entries.
            sb.append(i++ == 0 ? "" : ",");
            sb.append(ct.nameComparator().getString(cell.path().get(0)))
                    .append("->")
                    .append(ct.valueComparator().getString(cell.value()));
            // The first collection cell visited sets the timestamp if nothing earlier did; later
            // cells leave it unchanged.
            if (cassandraCDCMutation.timeJulian < 0) {
                cassandraCDCMutation.timeJulian = cell.timestamp();
            }
        }
        sb.append('}');
        columnData.genericValue = sb.toString();
        columnData.name = cd.column().name.toString();
        cassandraCDCMutation.columnDatas.add(columnData);
    }

    /**
     * Reads only the first cell's timestamp. With no cells, timeJulian keeps its current value.
     */
    private void enrichTimestampForComplexColumn(CassandraCDCMutation cassandraCDCMutation, org.apache.cassandra.db.rows.ColumnData cd) {
        assert !cd.column().isSimple();
        ComplexColumnData complexData = (ComplexColumnData) cd;
        Iterator<Cell> iterator = complexData.iterator();
        if (iterator.hasNext()) {
            Cell cell = iterator.next();
            cassandraCDCMutation.timeJulian = cell.timestamp();
        }
    }

    /**
     * The input queue is emptied as it is read. Output keeps input order, and within each input
     * keeps the order that processMutation emits.
     */
    public Queue<CassandraCDCMutation> processMutationQueue(Queue<CassandraCDCMutation> cassandraCDCMutations) {
        CassandraCDCMutation cdcMutation;
        Queue<CassandraCDCMutation> outputQ = new LinkedList<>();
        while ((cdcMutation = cassandraCDCMutations.poll()) != null) {
            outputQ.addAll(processMutation(cdcMutation));
        }
        return outputQ;
    }

    /**
     * Emits one record for a partition update without rows and one per row otherwise. Empty
     * updates are dropped unless the configuration ends the process.
     */
    public List<CassandraCDCMutation> processMutation(CassandraCDCMutation cdcMutation) {
        Mutation mutation = cdcMutation.mutation;
        List<CassandraCDCMutation> cassandraCDCMutations = new ArrayList<>();
        for (PartitionUpdate partitionUpdate : mutation.getPartitionUpdates()) {
            // The trace walk visits every row and cell, so it only runs when trace logging is on.
            if (logger.isTraceEnabled()) {
                if (partitionUpdate.staticRow() != Rows.EMPTY_STATIC_ROW) {
                    logger.trace("Static Row [{}]", partitionUpdate.staticRow().toString(partitionUpdate.metadata()));
                }

                partitionUpdate.forEach(row -> {
                    logger.trace("row start");
                    row.forEach(columnData -> {
                        logger.trace("columnData.getClass().toString(): " + columnData.getClass().toString());
                    });
                    logger.trace("row end");
                });
            }

            if (logger.isDebugEnabled()) {
                logger.debug("PartitionUpdate rowCount[{}]", partitionUpdate.rowCount());
            }

            // Empty with live deletion info means no rows, no static data and no deletion, so
            // there is nothing to emit.
            if (partitionUpdate.isEmpty() && partitionUpdate.deletionInfo().isLive()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Empty partition update: non-delete [{}]", partitionUpdate);
                }
                logger.info("Node[" + cdcMutation.node + "] Position[" + cdcMutation.position + "]");
                if (cassandraCDCConfigurationManager.abendOnEmptyPartitionUpdate()) {
                    logger.error("Shutting down, found empty partition update. Use NOABENDONINVALIDUPSERTOPERATION to ignore this record and continue processing." + partitionUpdate.toString());
                    System.exit(1);
                } else {
                    logger.info("Ignored empty partition update record. Use ABENDONINVALIDUPSERTOPERATION to stop extract on detecting such a record." + partitionUpdate.toString());
                }
                continue;
            }

            // Empty but carrying a non-live deletion is a whole-partition delete.
            if (partitionUpdate.isEmpty() && !partitionUpdate.deletionInfo().isLive()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Full partition delete [{}]", partitionUpdate);
                }
                logger.info("Node[" + cdcMutation.node + "] Position[" + cdcMutation.position + "]");
                if (cassandraCDCConfigurationManager.abendOnFullPartitionDelete()) {
                    logger.error("Shutting down, found full partition delete. Use NOABENDONINVALIDDELETEOPERATION to ignore this record and continue processing." + partitionUpdate.toString());
                    System.exit(1);
                    CassandraCDCMutation cassandraCDCMutation = getACopyOfCDCMutation(cdcMutation, partitionUpdate);
                    cassandraCDCMutation.operationType = OperationType.DELETE.getVal();

                    enrichCommonMutationData(partitionUpdate, mutation, cassandraCDCMutation);
                    enrichPartitionKeyColumn(partitionUpdate, cassandraCDCMutation);

                    // update column definitions
                    enrichColumnDefinitions(partitionUpdate.metadata().allColumns(), cassandraCDCMutation, tableColumnDefinitionsMap);

                    cassandraCDCMutation.timeJulian = partitionUpdate.deletionInfo().getPartitionDeletion().markedForDeleteAt();

                    //send mutation to output queue
                    cassandraCDCMutations.add(cassandraCDCMutation);
                } else {
                    // With abend disabled, a full-partition delete is logged and no record is
                    // emitted for it.
                    logger.info("Ignored full partition delete record. Use ABENDONINVALIDDELETEOPERATION to stop extract on detecting such a record." + partitionUpdate.toString());
                }
                continue;
            }

            // this is an update or delete operation. check if it is a partition level update or delete
            if (!partitionUpdate.hasRows()) {
                // No rows, but static data or a partition deletion is present, so a single record
                // carries the partition key and any static columns.
                CassandraCDCMutation cassandraCDCMutation = getACopyOfCDCMutation(cdcMutation, partitionUpdate);

                enrichCommonMutationData(partitionUpdate, mutation, cassandraCDCMutation);
                enrichPartitionKeyColumn(partitionUpdate, cassandraCDCMutation);

                // update column definitions
                enrichColumnDefinitions(partitionUpdate.metadata().allColumns(), cassandraCDCMutation, tableColumnDefinitionsMap);

                enrichStaticRow(partitionUpdate, cassandraCDCMutation);

                // in a single row update or delete without rows, only the partition key value is provided.
                if (partitionUpdate.deletionInfo().getPartitionDeletion().isLive()) {
                    cassandraCDCMutation.operationType = OperationType.UPSERT.getVal();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Single row update, only partition key values [{}] Token[{}]", partitionUpdate, cassandraCDCMutation.ringPosition);
                    }
                    // Only tables with clustering columns are missing key values in this case.
                    // Without clustering columns the partition key is the full primary key, so no
                    // warning is raised.
                    if (partitionUpdate.metadata().clusteringColumns().size() != 0) {
                        logger.info("Node[" + cdcMutation.node + "] Position[" + cdcMutation.position + "]");
                        logger.info("Update record has only partition key values.");
                        if (cassandraCDCConfigurationManager.abendOnPartitionUpdate()) {
                            logger.error("Shutting down. The operation is a partition update with no clustering keys. Use NOABENDONUPDATERECORDWITHMISSINGKEYS to pass through this record to the trail file." + cassandraCDCMutation);
                            System.exit(1);
                        } else {
                            logger.info("Pass this through record to the trail file. Use ABENDONUPDATERECORDWITHMISSINGKEYS to stop extract on detecting such a record.");
                        }
                    }
                } else {
                    cassandraCDCMutation.operationType = OperationType.DELETE.getVal();
                    // The partition deletion time replaces any timestamp taken from static cells
                    // just before.
                    cassandraCDCMutation.timeJulian = partitionUpdate.deletionInfo().getPartitionDeletion().markedForDeleteAt();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Single row delete, only partition key values [{}] Token[{}]", partitionUpdate, cassandraCDCMutation.ringPosition);
                    }
                    if (partitionUpdate.metadata().clusteringColumns().size() != 0) {
                        logger.info("Node[" + cdcMutation.node + "] Position[" + cdcMutation.position + "]");
                        logger.info("Delete has only partition key values.");
                        if (cassandraCDCConfigurationManager.abendOnPartitionDelete()) {
                            logger.error("Shutting down. The operation is a partition delete with no clustering keys. Use NOABENDONDELETERECORDWITHMISSINGKEYS to pass through this record to the trail file." + cassandraCDCMutation);
                            System.exit(1);
                        } else {
                            logger.info("Pass this through record to the trail file. Use ABENDONDELETERECORDWITHMISSINGKEYS to stop extract on detecting such a record.");
                        }
                    }
                }
                cassandraCDCMutations.add(cassandraCDCMutation);
            } else {
                // Each row reruns the common, partition-key and static enrichment, so every
                // emitted record stands alone. Column order is partition key, clustering key,
                // static, then regular columns.
                for (Row row : partitionUpdate) {
                    CassandraCDCMutation cassandraCDCMutation = getACopyOfCDCMutation(cdcMutation, partitionUpdate);

                    enrichCommonMutationData(partitionUpdate, mutation, cassandraCDCMutation);
                    enrichPartitionKeyColumn(partitionUpdate, cassandraCDCMutation);
                    enrichClusteringkeyColumns(partitionUpdate, row, cassandraCDCMutation);

                    // update column definitions
                    enrichColumnDefinitions(partitionUpdate.metadata().allColumns(), cassandraCDCMutation, tableColumnDefinitionsMap);

                    enrichStaticRow(partitionUpdate, cassandraCDCMutation);

                    if (row.deletion().isLive()) { // partition and clustering keys will be there. so this is an upsert
                        cassandraCDCMutation.operationType = OperationType.UPSERT.getVal();
                        // Regular columns follow the same simple, complex and skip rules as static
                        // columns, so their timestamp is used only if no static cell set one.
                        for (org.apache.cassandra.db.rows.ColumnData cd : row) {
                            if (cd.column().isSimple()) {
                                enrichSimpleColumnData(cassandraCDCMutation, cd);
                            } else {
                                if (!cassandraCDCConfigurationManager.isSkipComplexColumnData()) {
                                    enrichComplexColumnData(cassandraCDCMutation, cd);
                                } else {
                                    if (cassandraCDCMutation.timeJulian < 0)
                                        enrichTimestampForComplexColumn(cassandraCDCMutation, cd);
                                }
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("Single row update with column values [{}] Token[{}]", partitionUpdate, cassandraCDCMutation.ringPosition);
                        }
                        // end if (row.deletion().isLive()) -> else
                    } else {
                        cassandraCDCMutation.operationType = OperationType.DELETE.getVal();
                        // The row deletion time overrides any timestamp set earlier from static
                        // cells.
                        cassandraCDCMutation.timeJulian = row.deletion().time().markedForDeleteAt();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Single row delete [{}] Token[{}]", partitionUpdate, cassandraCDCMutation.ringPosition);
                        }
                    }
                    cassandraCDCMutations.add(cassandraCDCMutation);
                }
            }
        }
        return cassandraCDCMutations;
    }

    /**
     * Must run before any column enrichment, because the -1 sentinel is what lets the first cell
     * timestamp be recorded. Schema and table names simply mirror keyspace and table.
     */
    private void enrichCommonMutationData(PartitionUpdate partitionUpdate, Mutation mutation, CassandraCDCMutation cdcMutation) {
        cdcMutation.timeJulian = -1;
        cdcMutation.ksName = partitionUpdate.metadata().ksName;
        cdcMutation.cFName = partitionUpdate.metadata().cfName;
        cdcMutation.schemaName = cdcMutation.ksName;
        cdcMutation.tableName = cdcMutation.cFName;
        cdcMutation.cfid = partitionUpdate.metadata().cfId;
    }

    /**
     * A multi-column partition key is stored as one composite buffer. Example: a key (a int, b
     * text) is split into two buffers, and each is decoded with its own component type from the
     * composite's types list.
     */
    private void enrichPartitionKeyColumn(PartitionUpdate partitionUpdate, CassandraCDCMutation cdcMutation) {
        int numberOfKeyColumns = partitionUpdate.metadata().partitionKeyColumns().size();
        if (numberOfKeyColumns > 1) {
            CompositeType keyComparator = (CompositeType) partitionUpdate.metadata().getKeyValidator();
            ByteBuffer[] components = keyComparator.split(partitionUpdate.partitionKey().getKey());
            for (int i = 0; i < numberOfKeyColumns; ++i) {
                ColumnData columnData = new ColumnData();

                org.apache.cassandra.config.ColumnDefinition cd = partitionUpdate.metadata().partitionKeyColumns().get(i);
                enrichColumnData(columnData, cd.name.toString(), keyComparator.types.get(i), components[i]);
                cdcMutation.columnDatas.add(columnData);
                if (logger.isDebugEnabled()) {
                    logger.debug("Partition key column[{}] genericValue[{}]", columnData.name, columnData.genericValue);
                }
            }
        } else { // not a composite key component, a single column partition key
            // A single-column key uses the key validator directly on the whole key buffer.
            ColumnData columnData = new ColumnData();

            org.apache.cassandra.config.ColumnDefinition cd = partitionUpdate.metadata().partitionKeyColumns().get(0);
            enrichColumnData(columnData, cd.name.toString(), partitionUpdate.metadata().getKeyValidator(), partitionUpdate.partitionKey().getKey());
            cdcMutation.columnDatas.add(columnData);

            if (logger.isDebugEnabled()) {
                logger.debug("Partition key column[{}] genericValue[{}]", columnData.name, columnData.genericValue);
            }
        }
    }

    /**
     * Column definitions are cached per "keyspace.table". A null keyspace gives "null" in the
     * key. The list is built only while the cached entry is empty, so later schema changes
     * are not picked up here. Every record of a table shares the same list instance.
     */
    private void enrichColumnDefinitions(Collection<org.apache.cassandra.config.ColumnDefinition> columnDefinitions, CassandraCDCMutation cdcMutation, Map<String, List<ColumnDefinition>> tableColumnDefinitionsMap) {
        String key = cdcMutation.ksName + "." + cdcMutation.cFName;
        // getOrDefault does not store the fresh empty list; it enters the map only through the put
        // below, after being filled.
        List<ColumnDefinition> cachedColumnDefinitions = tableColumnDefinitionsMap.getOrDefault(key, new ArrayList<>());
        cdcMutation.columnDefinitions = cachedColumnDefinitions;
        if (cachedColumnDefinitions.isEmpty()) {
            for (org.apache.cassandra.config.ColumnDefinition columnDefinition : columnDefinitions) {
                // Collection columns are left out of the definitions, even when their values are
                // rendered into column data.
                if (columnDefinition.isComplex())
                    continue;
                CassandraColumnDefinition colDef = new CassandraColumnDefinition();
                colDef.kind = columnDefinition.kind.name();
                colDef.name = columnDefinition.name.toString();
                colDef.type = columnDefinition.type.toString();
                colDef.cassandraDataType = CassandraDataType.getCassandraDataType(columnDefinition.type).getVal();
                cdcMutation.columnDefinitions.add(colDef);
            }
            tableColumnDefinitionsMap.put(key, cdcMutation.columnDefinitions);
        }

        // Logs the full metadata on every call when debug is on, not only when the cache is
        // filled.
        if (logger.isDebugEnabled()) {
            for (org.apache.cassandra.config.ColumnDefinition columnDefinition : columnDefinitions) {
                logger.debug("columnDefinition.debugString(): " + columnDefinition.debugString());
            }
        }
    }

    /**
     * Validates the bytes with the type's serializer before decoding, so a malformed buffer raises
     * an exception instead of returning a value.
     */
    @Deprecated
    private Object deserializeColumnValue(AbstractType<?> type, ByteBuffer bytes) {
        TypeSerializer<?> serializer = type.getSerializer();
        serializer.validate(bytes);
        return serializer.deserialize(bytes);
    }

}
