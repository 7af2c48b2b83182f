/*
 * Feeds Cassandra commit log segments through the Cassandra CommitLogReader into the CDC handler,
 * one segment at a time in ascending segment id order. In CDC mode without remote fetching,
 * segments can first be moved to a staging directory, and reading then happens there; otherwise
 * the watched directory is read. Segments older than the handler's start position, or not newer
 * than the last CDC segment already read, are skipped. After each segment the handler flushes its
 * buffered operations, and the file may then be deleted. startReading can be called again, and
 * lastCDCLogFile, when set, carries over so a later call does not re-read those segments.
 */
package oracle.goldengate.capture.cassandra;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.cassandra.db.commitlog.CommitLogDescriptor;
import org.apache.cassandra.db.commitlog.CommitLogPosition;
import org.apache.cassandra.db.commitlog.CommitLogReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraCommitLogDirectoryReader extends CommitLogDirectoryReader {
    private static final Logger logger = LoggerFactory.getLogger(CassandraCommitLogDirectoryReader.class);

    private boolean isCDCDirectory;
    private boolean isCleanUpCDCLogs;
    /**
     * When true, the move to staging and the staging read are both bypassed, and every segment
     * read is deleted afterwards.
     */
    private boolean isFetchRemoteLogFiles;
    /**
     * Consulted only in CDC mode without remote fetching.
     */
    private boolean moveCDCLogsToStagingDir;
    /**
     * Descriptor of the last CDC segment fully read; set only when reprocessing is disallowed, and
     * any segment with an id at or below it is skipped on later scans.
     */
    private CommitLogDescriptor lastCDCLogFile;
    /**
     * Lower bound handed to every segment read; stays NONE unless the handler has a start
     * position, in which case it is offset zero of the start segment.
     */
    private CommitLogPosition minCommitLogPosition = CommitLogPosition.NONE;
    private CassandraCDCConfigurationManager configurationManager =
        CassandraCDCConfigurationManager.getInstance();

    private CDCHandlerImpl cdcHandler;
    private CommitLogReader commitLogReader = new CommitLogReader();

    /**
     * Ids already reported as skipped, so each skip is logged once across repeated scans; created
     * only when debug logging is on at construction, and used only under the same check.
     */
    private Set<Long> skippedCommitLogIds;
    private Path lastFile;

    /**
     * Directory that segments are moved to and read from in CDC mode; left null otherwise.
     */
    private Path cdcStagingDir;

    public CassandraCommitLogDirectoryReader(Path directory, boolean isCDCDirectory, CDCHandlerImpl cdcHandler){
        super(directory);

        this.isCDCDirectory = isCDCDirectory;

        if(isCDCDirectory) {

            if (configurationManager.getCdcStagingDir().isEmpty()) {
                // The default staging directory is a sibling of the watched one, e.g.
                // /var/lib/cassandra/cdc_raw gives /var/lib/cassandra/cdc_raw_staged.
                cdcStagingDir = directory.normalize().getParent().resolve("cdc_raw_staged");
            } else {
                cdcStagingDir = Paths.get(configurationManager.getCdcStagingDir());
            }
        }

        this.isCleanUpCDCLogs = configurationManager.isCleanupCDCLogs();
        this.isFetchRemoteLogFiles = configurationManager.isFetchRemoteLogFiles();
        this.moveCDCLogsToStagingDir = configurationManager.moveCDCLogsToStagingDir();

        this.cdcHandler = cdcHandler;

        // A non-null file means a start position exists; a start id of 42 makes every read begin
        // at segment 42, offset 0.
        NodePosition nodePosition = cdcHandler.getStartNodePosition();
        if(nodePosition.getFile() != null) {
            //Create a minimum commit log position with Id and zero position.
            minCommitLogPosition = new CommitLogPosition(nodePosition.getId(), 0);
        }

        if (logger.isDebugEnabled()) {
            this.skippedCommitLogIds = new HashSet<>();
            logger.debug("isCDCDirectory[{}]", isCDCDirectory);
        }

    }

    public void startReading() {
        if (logger.isTraceEnabled()) {
            logger.trace("startReading() directory[{}]", this.directory);
        }

        if(!isFetchRemoteLogFiles)
        {
            // Segments are moved oldest first, replacing any same-named file already staged; a
            // failed move logs the error and ends the process with exit status 1.
            if(moveCDCLogsToStagingDir && isCDCDirectory) {

                // Only commit log segments are listed, so the sort below can parse every name.
                File[] files = this.directory.toFile().listFiles((dir, name) -> isValidCommitLogFile(name));
                if (files != null) {
                    // Ids are compared numerically, so CommitLog-6-9.log sorts before
                    // CommitLog-6-10.log, which a plain name sort would reverse.
                    Arrays.sort(files, (File o1, File o2) -> {
                        CommitLogDescriptor descriptor1 = CommitLogDescriptor.fromFileName(o1.getName());
                        CommitLogDescriptor descriptor2 = CommitLogDescriptor.fromFileName(o2.getName());
                        return Long.compare(descriptor1.id, descriptor2.id);
                    });

                    // Move all CDC logs to staging directory
                    for (File file : files) {
                        try {
                            Files.move(file.toPath(), cdcStagingDir.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            logger.error("Exception while reading commitlogs {}", e);
                            e.printStackTrace();
                            System.exit(1);
                        }
                    }
                }
            }
        }

        File[] files = null;

        // Remote fetch and plain commit log reading use the watched directory. CDC reads the
        // staging dir even when moving is off. Only commit log segments are listed, so the sort
        // below can parse every name.
        if(isFetchRemoteLogFiles)
        {
            files = this.directory.toFile().listFiles((dir, name) -> isValidCommitLogFile(name));
        }
        else if(isCDCDirectory)
        {
            files =  cdcStagingDir.toFile().listFiles((dir, name) -> isValidCommitLogFile(name));
        }
        else
        {
            files = this.directory.toFile().listFiles((dir, name) -> isValidCommitLogFile(name));
        }


        if (files != null) {
            //Sort by CommitLog Id.
            Arrays.sort(files, (File o1, File o2) -> {
                CommitLogDescriptor descriptor1 = CommitLogDescriptor.fromFileName(o1.getName());
                CommitLogDescriptor descriptor2 = CommitLogDescriptor.fromFileName(o2.getName());
                return Long.compare(descriptor1.id, descriptor2.id);
            });

            // Each segment is read fully, flushed and possibly deleted before the next one starts,
            // so output follows segment order.
            for (File file : files) {
                processFile(file.toPath());
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("startReading() END");
        }
    }

    /**
     * Reads one segment with the shared CommitLogReader, using cdcHandler as its handler; any
     * exception, including a name that is not a segment name, logs the error and ends the process
     * with exit status 1.
     */
    public void processFile(Path path){
        if (logger.isTraceEnabled())
            logger.trace("processFile() START");

            try{
                CommitLogDescriptor descriptor = CommitLogDescriptor.fromFileName(path.toFile().getName());

                NodePosition nodePosition = cdcHandler.getStartNodePosition();
                // With a start id of 42, segment 41 is skipped while segment 42 is read.
                if(nodePosition.getFile() != null && descriptor.id < nodePosition.getId()) {
                    if (logger.isDebugEnabled() && !this.skippedCommitLogIds.contains(descriptor.id)) {
                        logger.debug("CDC reader skipping older commit log file[{}], current position[{}].", path.toFile().getName(), nodePosition);
                        this.skippedCommitLogIds.add(descriptor.id);
                    }
                    return;
                }
                // Guards against re-reading on a later scan: with lastCDCLogFile id 50, segments
                // 50 and below are skipped and 51 is read.
                if(lastCDCLogFile != null && descriptor.id <= lastCDCLogFile.id) {
                    if (logger.isDebugEnabled() && !this.skippedCommitLogIds.contains(descriptor.id)) {
                        logger.debug("CDC reader skipping older commit log file[{}], last processed commit log file[{}]. Start position[{}]", path.toFile().getName(), lastCDCLogFile.fileName(), nodePosition);
                        this.skippedCommitLogIds.add(descriptor.id);
                    }
                    return;
                }

                if(logger.isDebugEnabled()) {
                    logger.debug("CDC reader reading commit log file[{}], start position[{}]", path.toFile().getName(), nodePosition);
                }

                // Arguments are the handler receiving mutations, the segment, the minimum
                // position, -1 for no limit on the mutation count, and true to tolerate a
                // truncated segment.
                commitLogReader.readCommitLogSegment(this.cdcHandler, path.toFile(), minCommitLogPosition, -1, true);

                cdcHandler.flushOutBufferedOperations();

                //Delete the commitlog file after its been read and its buffered operations flushed.
                if (isFetchRemoteLogFiles) {
                    Files.delete(path);
                } else if (isCDCDirectory && isCleanUpCDCLogs) {
                    Files.delete(path);
                }

                // With reprocessing allowed nothing is recorded, so only the start position check
                // filters segments.
                if (isCDCDirectory && !configurationManager.allowCommitLogReprocessing()) {
                    lastCDCLogFile = descriptor;
                    lastFile = path;
                }
            }
            catch (Exception e){
                logger.error("Exception while reading commitlogs {}", e);
                e.printStackTrace();
                System.exit(1);
            }

        if (logger.isTraceEnabled())
            logger.trace("processFile() END");
    }

    /**
     * Name filter used for every listing, so the id comparators only see names that
     * CommitLogDescriptor can parse.
     */
    boolean isValidCommitLogFile(String fileName)
    {
        return CommitLogDescriptor.isValid(fileName);
    }


}
