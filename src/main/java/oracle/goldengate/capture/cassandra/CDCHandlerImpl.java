/*
 * Receives the Cassandra commit log reader's callbacks for one node and turns selected mutations
 * into capture records. For each mutation, it first skips entries at or before the last handled
 * position, unless reprocessing is allowed. It then keeps only mutations touching a CDC-enabled
 * table, unless that check is turned off. Kept mutations are wrapped with their commit log
 * position and buffered per commit log id. Once a buffer grows past the configured batch size, it
 * runs through the mutation processor into the output manager's shared map, and the output manager
 * processes it. Read errors either end the process or are logged and passed over, as configured.
 */
package oracle.goldengate.capture.cassandra;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.apache.cassandra.config.Schema;
import org.apache.cassandra.db.Mutation;
import org.apache.cassandra.db.commitlog.CommitLogDescriptor;
import org.apache.cassandra.db.commitlog.CommitLogReadHandler;
import org.apache.cassandra.db.marshal.InetAddressType;
import org.apache.cassandra.db.marshal.LongType;
import org.apache.cassandra.db.marshal.TimestampType;
import org.apache.cassandra.db.marshal.UTF8Type;
import org.apache.cassandra.db.rows.BufferCell;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDCHandlerImpl implements CommitLogReadHandler {
  private static final Logger logger = LoggerFactory.getLogger(CDCHandlerImpl.class);

  /**
   * Shared with the output manager, which owns it; keys have the form "node:CommitLog-6-<id>.log"
   * and each value queues processed mutations in order.
   */
  private Map<String, Queue<CassandraCDCMutation>> mapFileNameAndCDCMutation;

  private String node = "";
  private String fileName;
  private CommitLogDescriptor desc;

  /**
   * A separate object filled field by field from the constructor argument, so later changes to the
   * caller's object do not reach it.
   */
  private NodePosition startNodePosition = new NodePosition();
  /**
   * Starts as the same object as startNodePosition but is replaced, never mutated, after each
   * handled mutation, so startNodePosition keeps the startup values.
   */
  private NodePosition currentNodePosition;

  private boolean checkCDCFlag = true;
  //Flag that controls whether or not extract will stop on log read io error.
  private boolean stopOnActiveLogReadError = true;
  private StringBuilder sb = new StringBuilder();
  /**
   * Mutations not yet processed, grouped by commit log descriptor id; an entry is removed when its
   * queue is flushed.
   */
  private Map<Long, Queue<CassandraCDCMutation>> commitLogIDMutationMap = new HashMap<>();
  private CassandraMutationProcessor mutationProcessor;
  private CassandraCDCOutputManager cassandraCDCOutputManager;
  private CassandraCDCConfigurationManager cassandraCDCConfigurationManager =
      CassandraCDCConfigurationManager.getInstance();

  /**
   * Only updated while debug logging is on: true for the first mutation of a commit log file,
   * false for later ones in the same file, so the skip message is logged once per file.
   */
  private boolean printSkipFileMessage = true;

  private boolean activeLogFiles = false;

  public CDCHandlerImpl(CassandraCDCOutputManager cassandraCDCOutputManager,
                        NodePosition nodePosition, CassandraMutationProcessor mutationProcessor,
                        boolean activeLogFiles) {
    this.cassandraCDCOutputManager = cassandraCDCOutputManager;
    this.mutationProcessor = mutationProcessor;
    mapFileNameAndCDCMutation = cassandraCDCOutputManager.getMapFileNameAndCDCMutation();
    node = nodePosition.getAddress();
    checkCDCFlag = cassandraCDCConfigurationManager.isCheckCDCFlag();
    stopOnActiveLogReadError = cassandraCDCConfigurationManager.isStopOnActiveLogReadError();
    this.activeLogFiles = activeLogFiles;
    logger.debug("Startup [{}]", nodePosition);
    startNodePosition.setFile(nodePosition.getFile());
    startNodePosition.setAddress(nodePosition.getAddress());
    startNodePosition.setOffset(nodePosition.getOffset());
    currentNodePosition = startNodePosition;
  }

  @Override
  public boolean shouldSkipSegmentOnError(CommitLogReadHandler.CommitLogReadException exception) throws IOException {
    // System.exit(1) ends the JVM here, so the warning and return below run only when the flag is
    // false.
    if (stopOnActiveLogReadError) {
      logger.error("Error reading commit log file. Shutting down. In order to continue processing on such error, restart extract after setting the property stopOnActiveLogReadError to false");
      logger.error("Exception [{}]", exception.getMessage());
      System.exit(1);
    }
    logger.warn("Warning: Exception occurred while reading commit log file. Extract will not shutdown because stopOnActiveLogReadError is set to false. Exception [{}]", exception.getMessage());
    // Always true when reached, which tells the reader to skip the rest of the segment and go on.
    return !stopOnActiveLogReadError;
  }

  @Override
  public void handleUnrecoverableError(CommitLogReadHandler.CommitLogReadException exception) throws IOException {
    // Prints the trace. An error on the segment itself then stops or goes on as
    // stopOnActiveLogReadError says. A single mutation that cannot be deserialized, such as one
    // written just after a column was added, is only passed over: an active log is read again on
    // the next pass, after the schema has been reloaded.
    exception.printStackTrace(System.err);
    if (exception.reason != CommitLogReadHandler.CommitLogReadErrorReason.MUTATION_ERROR) {
      shouldSkipSegmentOnError(exception);
    }
  }

  @Override
  public void handleMutation(Mutation m, int size, int entryLocation, CommitLogDescriptor desc) {
    // Compares with the descriptor of the previous call to detect a change of commit log file; on
    // the first call desc is null and the flag keeps its initial true.
    if (logger.isDebugEnabled() && this.desc != null) {
      if (this.desc.id == desc.id) {
        printSkipFileMessage = false;
      } else {
        printSkipFileMessage = true;
      }
    }
    this.desc = desc;
    sb.setLength(0);
    // The name is built from the id alone with a fixed "6", e.g. id 42 gives "CommitLog-6-42.log";
    // it is reused as part of the output map key.
    sb.append("CommitLog-6-").append(desc.id).append(".log");
    fileName = sb.toString();
    if (logger.isDebugEnabled()) {
      logger.debug("HandleMutation BEGIN");
      logger.debug("entryLocation [{}] desc.id [{}] file[{}]", entryLocation,
          desc.id, fileName);
    }
    // Example with a current position of file id 42, offset 1000: entries in file 41 are skipped,
    // entries in file 42 at offset 1000 or lower are skipped, 1001 is kept, and file 43 is kept.
    // With no file recorded, nothing is skipped. The early return also leaves currentNodePosition
    // unchanged.
    if (!cassandraCDCConfigurationManager.allowCommitLogReprocessing() && currentNodePosition.getFile() != null
        && (currentNodePosition.getId() > desc.id || (currentNodePosition.getId() == desc.id && currentNodePosition.getOffset() >= entryLocation))) {
      if (logger.isDebugEnabled() && printSkipFileMessage) {
        logger.debug("Skipping records lower than the position[{}] from file[{}].", currentNodePosition, fileName);
      }
      return;
    }
    boolean cdc = false;

    // A single CDC-enabled table among the mutation's column families is enough to capture the
    // whole mutation.
    if (checkCDCFlag) {
      for (UUID cfId : m.getColumnFamilyIds()) {
        if (Schema.instance.getCFMetaData(cfId).params.cdc)
          cdc = true;
        if (logger.isDebugEnabled())
          logger.debug("CDC check for table [{}]",
              Schema.instance.getCFMetaData(cfId).cfName);
      }
    } else {
      // With the check disabled, every mutation past the position test is captured.
      cdc = true;
    }

    if (cdc) {
      if (logger.isDebugEnabled()) {
        logger.debug("reading mutation " + m.toString(false));
        logger.debug("Commit log file name: " + fileName);
        logger.debug("Commit log id: " + desc.id);
        logger.debug("CommitLogDesc: " + desc);
        logger.debug("Mutation size: " + size);
        logger.debug("Mutation entryLocation: " + entryLocation);
      }
      Position position = new Position();
      position.commitLogDescriptor = desc;
      position.entryLocation = entryLocation;
      position.filename = fileName;
      position.id = desc.id;
      position.size = size;

      CassandraCDCMutation cdcMutation = new CassandraCDCMutation();
      cdcMutation.mutation = m;
      cdcMutation.position = position;
      cdcMutation.node = node;

      // getOrDefault plus putIfAbsent reuses the existing queue for this id, or stores the newly
      // created one on the first mutation of a file.
      Queue<CassandraCDCMutation> preProcessedMutationQueue = commitLogIDMutationMap.
          getOrDefault(desc.id, new LinkedList<>());
      preProcessedMutationQueue.offer(cdcMutation);
      commitLogIDMutationMap.putIfAbsent(desc.id, preProcessedMutationQueue);
      // The test is strictly greater, so with a batch size of 100 the flush happens on the 101st
      // buffered mutation; the flush takes this same queue because this.desc was just set to desc.
      if (preProcessedMutationQueue.size() > cassandraCDCConfigurationManager.getMutationProcesserBatchSize()) {
        flushOutBufferedOperations();
      }
    } else {
      logger.debug("handleMutation: CDC flag not set for the table");
    }
    // Runs for non-CDC mutations too, so the skip test on the next call also covers entries that
    // were filtered out.
    currentNodePosition = new NodePosition();
    currentNodePosition.setFile(desc.id);
    currentNodePosition.setAddress(startNodePosition.getAddress());
    currentNodePosition.setOffset(entryLocation);
  }

  /**
   * Dumps every row and cell of a mutation to standard output; only long, UTF-8, timestamp and
   * inet cell values are decoded, other types print only their raw buffer.
   */
  private void printMutation(Mutation mutation) {

    System.out.println("--printMutation----");
    mutation.getPartitionUpdates().forEach(partitionUpdate -> {
      System.out.println("All rows::metadata::toString: " + partitionUpdate.metadata().toString());

      partitionUpdate.forEach(row -> {
        System.out.println("row(START)--------------------------------------------------------------");
        row.forEach(columnData -> {
          System.out.println("column(START)--------------------------------------------------------------");
          System.out.println("columnData class name: " + columnData.getClass().toString());
          System.out.println("columnData::column()::debugString(): " + columnData.column().debugString());
          System.out.println("Column name::cfName " + columnData.column().cfName);
          System.out.println("Column name::ksName " + columnData.column().ksName);
          System.out.println("Column name: " + columnData.column().name);
          System.out.println("Column name:toCQLString " + columnData.column().name.toCQLString());
          System.out.println("Column cellValueType " + columnData.column().cellValueType());
          if (columnData instanceof BufferCell) {
            BufferCell cell = (BufferCell) columnData;
            System.out.println("BufferCell");
            System.out.println("Value class: " + cell.value().getClass().toString());
            System.out.println("cell::toString: " + cell.toString());
            System.out.println("cell::value: " + cell.value());
            System.out.println("cell::value:cellValueType().getClass(): " + cell.column().cellValueType().getClass());
            if (cell.column().cellValueType().getClass().equals(LongType.class)) {
              System.out.println("cell::value:LongType: " + ByteBufferUtil.toLong(cell.value()));
            } else if (cell.column().cellValueType().getClass().equals(UTF8Type.class)) {
              try {
                System.out.println("cell::value:UTF8Type: " + ByteBufferUtil.string(cell.value()));
              } catch (CharacterCodingException e) {
                e.printStackTrace();
              }
            } else if (cell.column().cellValueType().getClass().equals(TimestampType.class)) {
              System.out.println("cell::value:TimestampType: " + TimestampType.instance.getString(cell.value()));
            } else if (cell.column().cellValueType().getClass().equals(InetAddressType.class)) {
              System.out.println("cell::value:InetAddressType: " + InetAddressType.instance.getString(cell.value()));
            }
          }
          System.out.println("column(END)--------------------------------------------------------------");
        });
        System.out.println("row(END)--------------------------------------------------------------");

      });


    });
    System.out.println("--printMutation----");
  }

  /**
   * Mutations of CDC-enabled tables are buffered per commit log id and
   * flushed once the buffer exceeds the configured batch size. Flushing
   * runs the buffered mutations through the mutation processor, appends
   * the result to the queue for this node and file, and hands it to the
   * output manager.
   */
  public void flushOutBufferedOperations() {

    // Only the buffer of the most recently seen commit log id is flushed; before any mutation has
    // been handled this does nothing.
    if (desc != null) {
      Queue<CassandraCDCMutation> preProcessedMutationQueue = commitLogIDMutationMap.
          get(desc.id);

      if (preProcessedMutationQueue != null) {
        Queue<CassandraCDCMutation> processedMutationQueue = mutationProcessor.
            processMutationQueue(preProcessedMutationQueue);
        // Removing the entry makes the next mutation of the same id start a fresh queue instead of
        // resending processed ones.
        commitLogIDMutationMap.remove(desc.id);
        sb.setLength(0);
        sb.append(node).append(":").append(fileName);
        // Appends to any queue already waiting under this "node:file" key rather than replacing
        // it, so batches the output manager has not yet consumed are kept.
        Queue<CassandraCDCMutation> cdcMutationQueue = mapFileNameAndCDCMutation.getOrDefault(sb.toString(), new LinkedList<>());
        cdcMutationQueue.addAll(processedMutationQueue);
        mapFileNameAndCDCMutation.putIfAbsent(sb.toString(), cdcMutationQueue);
        cassandraCDCOutputManager.processMutations();
      }
    }
  }

  /**
   * Returns the startup copy, which handling never changes.
   */
  public NodePosition getStartNodePosition() {
    return startNodePosition;
  }
}
