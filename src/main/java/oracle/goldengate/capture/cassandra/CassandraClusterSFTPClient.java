/*
 * Copies Cassandra commit log segments from every node of a cluster over SFTP into a local tree of
 * per-node folders. The constructor reads the SFTP and CDC settings, empties the cluster's local
 * folder, creates the per-node cdc_raw, commitlog and commitlog_transient folders, and then opens
 * one SSH session and SFTP channel per active node. startFileTransferProcess runs one pullFiles
 * task per connected node and waits for all of them. Each task may first move remote CDC segments
 * into a staging directory, then downloads the new segments through the transient folder and
 * records the highest id taken for that node. refreshNodes, addNodes and removeNodes keep the
 * connections in step with cluster membership.
 */
package oracle.goldengate.capture.cassandra;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import io.netty.util.internal.ConcurrentSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.goldengate.util.GGException;

import org.apache.cassandra.db.commitlog.CommitLogDescriptor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraClusterSFTPClient {
    private static final Logger logger = LoggerFactory.getLogger(CassandraClusterSFTPClient.class);
    /**
     * Maps a node address to its open session and SFTP channel. Each transfer pass iterates this
     * map, so only nodes whose connection succeeded are pulled.
     */
    private Map<String, Pair<Session, Channel>> mapNodeToSftpChannel = new ConcurrentHashMap<>();

    /**
     * Addresses the client serves. Connections are opened and closed, and local folders created,
     * from this set.
     */
    private Set<String> activeNodes = new ConcurrentSet<>();
    private String clusterName = "";
    private String localSftpDirectory = "";

    private String sftpKnownHostsFile = "";
    private String sftpUsername = "";
    private String sftpPassword = "";
    private String privateKey = null;
    private String passPhrase = null;
    private int port = 22;
    /**
     * Per node, the left value is the remote CDC log directory and the right value is the remote
     * active commit log directory. The caller's map is kept by reference.
     */
    private Map<String, Pair<String, String>> mapNodePaths;

    /**
     * Per node, the local cdc_raw path (left) and commitlog path (right), filled by
     * createLocalDirectories.
     */
    private Map<String, Pair<String, String>> mapLocalNodePaths = new ConcurrentHashMap<>();
    private boolean isCleanUpCDCLogs = false;
    private boolean isReadActiveLogs = false;
    private boolean moveCDCLogsToStagingDir = true;
    private boolean stopProcess = false;
    /**
     * True while a pass is running. A second call to startFileTransferProcess made during that
     * time returns at once.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    /**
     * Futures of the current pass. They are cleared once the pass has waited on them.
     */
    private List<Future<?>> futures = new ArrayList<>();
    /**
     * Per node, the last CDC segment downloaded. On later passes, segments whose id is at or below
     * it are skipped.
     */
    private Map<String, CommitLogDescriptor> mapLastCDCLogFiles = new ConcurrentHashMap<>();
    /**
     * Most settings are copied from it in the constructor, but allowCommitLogReprocessing and
     * getCdcStagingDir are read again on each use.
     */
    private CassandraCDCConfigurationManager cassandraCDCConfigurationManager = CassandraCDCConfigurationManager.getInstance();
    /**
     * Null unless debug logging is enabled at construction. Every use checks
     * logger.isDebugEnabled() first, so the null set is never touched. It keeps each skipped id
     * from being logged more than once. Concurrent, as the nodes are pulled on parallel threads.
     */
    private Set<Long> skippedCommitLogIds = logger.isDebugEnabled() ? new ConcurrentSet<>() : null;
    /**
     * Remote directory that CDC segments are moved into before download. A relative path, such as
     * the default ../cdc_raw_staged, resolves against the channel's current remote directory.
     */
    private String stagingDirectory;

    /**
     * The order of steps matters. Old local files are cleared before the per-node folders are
     * built, and connections are opened last. A failed connection ends the process through
     * System.exit.
     */
    public CassandraClusterSFTPClient(List<String> activeNodes, String clusterName, String localSftpDirectory, Map<String, Pair<String, String>> mapNodePaths) {
        this.activeNodes.addAll(activeNodes);
        this.clusterName = clusterName;
        this.sftpUsername = cassandraCDCConfigurationManager.getSftpUsername();
        this.sftpPassword = cassandraCDCConfigurationManager.getSftpPassword();
        this.sftpKnownHostsFile = cassandraCDCConfigurationManager.getSftpKnownHostsFile();
        this.privateKey = cassandraCDCConfigurationManager.getPrivateKey();
        this.passPhrase = cassandraCDCConfigurationManager.getPassPhrase();
        this.port = cassandraCDCConfigurationManager.getSshPort();
        this.localSftpDirectory = localSftpDirectory;
        this.mapNodePaths = mapNodePaths;
        this.isCleanUpCDCLogs = cassandraCDCConfigurationManager.isCleanupCDCLogs();
        this.isReadActiveLogs = cassandraCDCConfigurationManager.isReadActiveLogs();
        this.moveCDCLogsToStagingDir = cassandraCDCConfigurationManager.moveCDCLogsToStagingDir();
        // An empty configured staging directory means the sibling folder cdc_raw_staged next to
        // the node's CDC log directory.
        if (cassandraCDCConfigurationManager.getCdcStagingDir().isEmpty())
            this.stagingDirectory = ".." + File.separator + "cdc_raw_staged";
        else
            this.stagingDirectory = cassandraCDCConfigurationManager.getCdcStagingDir();
        cleanLocalDirectory();
        createLocalDirectories();
        openSSHConnections();
    }

    /**
     * Start file transfer processing for child threads.
     * @param executor Executor service instance for creating threads.
     */
    public void startFileTransferProcess(ExecutorService executor, ClusterPosition clusterPosition) {
        // Checked and then set, so a call made while a pass runs does no work and does not wait.
        if(inFlight.get()) {
            return;
        }

        inFlight.set(true);

        // Each connected node needs entries in both the cluster position map and mapNodePaths. If
        // the node position names a file, its id becomes the inclusive lower bound; otherwise 0
        // means there is no bound. For example, an id of 1500 skips segments 1499 and below.
        mapNodeToSftpChannel.forEach((address, sessionChannelPair) -> {
            NodePosition nodePosition = clusterPosition.getMapNodeToNodePosition().get(address);
            Long startCommitLogId = (nodePosition.getFile() != null) ? nodePosition.getId() : 0L;
            futures.add(executor.submit(() -> pullFiles(address, mapNodePaths.get(address).getLeft(), mapNodePaths.get(address).getRight(), moveCDCLogsToStagingDir, startCommitLogId)));
        });

        // Blocks until every task has finished. Task failures are logged as errors and do not stop
        // the wait; an interrupt is passed on. The list is cleared so that the next pass waits only
        // on its own tasks.
        futures.forEach(future -> {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
            	logger.error("Exception in startFileTransferProcess() [{}]", e);
            }
        });
        futures.clear();

        // Cleared even when tasks failed, because the errors were caught above.
        inFlight.set(false);
    }

    /**
     * Stop file transfer processing gracefully.
     */
    public void stopFileTransferProcess() {
        // Waits on the futures still held, which are only those of a pass not yet finished, and
        // then disconnects every node.
        stopProcess = true;
        futures.forEach(future -> {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
            	logger.debug("Exception in stopFileTransferProcess() [{}]", e);
            }
        });
        closeAllSSHConnections();
    }

    /**
     * Drops the entries that are not commit log segments, then orders the rest by ascending commit
     * log id parsed from the file name. Files are then pulled oldest first, so the last recorded id
     * only moves forward.
     */
    void sortFiles(Vector<ChannelSftp.LsEntry> files){
        files.removeIf(file -> !CommitLogDescriptor.isValid(file.getFilename()));
        Collections.sort(files, (o1, o2) -> {
            CommitLogDescriptor descriptor1 = CommitLogDescriptor.fromFileName(o1.getFilename());
            CommitLogDescriptor descriptor2 = CommitLogDescriptor.fromFileName(o2.getFilename());
            // Long.compare gives the order without subtraction overflow. For example, ids 12, 10,
            // 11 sort to 10, 11, 12.
            return Long.compare(descriptor1.id, descriptor2.id);
        });
    }

    /**
     * Returns true if at least one file was downloaded from either directory. A failure on a
     * single file is logged and the loop goes on to the next one. A failure in a cd, ls or rename
     * outside those loops ends this node's pull and returns whatever has been set so far.
     */
    private boolean pullFiles(String address, String cdcLogDir, String activeLogDir, boolean moveCDCLogsToStagingDir, long startCommitLogId) {
        boolean ret = false;
        File topLevelDirectory = new File(localSftpDirectory);
        String path = topLevelDirectory.getAbsolutePath() + File.separator + clusterName + File.separator + address;
        String localCDCLogDirectory = path + File.separator + "cdc_raw";
        String localActiveLogDirectory = path + File.separator + "commitlog";
        String localTransientLogDirectory = path + File.separator + "commitlog_transient";

        try {
            ChannelSftp sftp = (ChannelSftp) mapNodeToSftpChannel.get(address).getRight();
            CommitLogDescriptor lastCDCLogFile = mapLastCDCLogFiles.get(address);

            // Move phase: each valid segment in the remote CDC directory is renamed into the
            // staging directory on the same node. Because of the earlier cd, a relative staging
            // path resolves from the CDC directory.
            if (moveCDCLogsToStagingDir) {
                sftp.cd(cdcLogDir);
                Vector<ChannelSftp.LsEntry> files = sftp.ls("*");

                sortFiles(files);

                for (ChannelSftp.LsEntry file : files) {
                    String stagedFile = stagingDirectory + File.separator + file.getFilename();
                    sftp.rename(file.getFilename(), stagedFile);
                }
            }

            // Download phase: lists the staging directory and handles the segments oldest first.
            sftp.lcd(localCDCLogDirectory);
            sftp.cd(stagingDirectory);
            Vector<ChannelSftp.LsEntry> files = sftp.ls("*");
            sortFiles(files);
            ChannelSftp.LsEntry lastFile = null;

            for (ChannelSftp.LsEntry f : files) {
                try {
                    // Removes a same-named file left in the transient folder, for example by an
                    // interrupted earlier download, before fetching again.
                    if(new File(localTransientLogDirectory + File.separator + f.getFilename()).exists())
                        Files.delete(new File(localTransientLogDirectory + File.separator + f.getFilename()).toPath());

                    final CommitLogDescriptor commitLogDescriptor = CommitLogDescriptor.fromFileName(f.getFilename());

                    // The start id is inclusive. With start 100, segment 99 is skipped and segment
                    // 100 is downloaded.
                    if(startCommitLogId > 0) {
                        if (commitLogDescriptor.id < startCommitLogId) {
                            if(logger.isDebugEnabled() && !skippedCommitLogIds.contains(commitLogDescriptor.id)) {
                                logger.debug("CDC SFTP client skipping older commit log file[{}], start commit log id[{}].",
                                        f.getFilename(), startCommitLogId);
                                skippedCommitLogIds.add(commitLogDescriptor.id);
                            }

                            continue;
                        }
                    }

                    // The last id is exclusive. With last 105, segment 105 is skipped and segment
                    // 106 is downloaded. Together with the ascending sort, this keeps each segment
                    // from being taken twice.
                    if (lastCDCLogFile != null && commitLogDescriptor.id <= lastCDCLogFile.id) {
                        if(logger.isDebugEnabled() && !skippedCommitLogIds.contains(commitLogDescriptor.id)) {
                            logger.debug("CDC SFTP client skipping older commit log file[{}], last processed commit log file[{}].",
                                    f.getFilename(), lastCDCLogFile.fileName());
                            skippedCommitLogIds.add(commitLogDescriptor.id);
                        }

                        continue;
                    }

                    // Downloads into the transient folder and only then moves the file into
                    // cdc_raw, so a file appears there only after its download has finished.
                    // REPLACE_EXISTING overwrites an earlier local copy.
                    sftp.get(f.getFilename(), localTransientLogDirectory + File.separator + f.getFilename());
                    Files.move(new File(localTransientLogDirectory + File.separator + f.getFilename()).toPath(),
                            new File(localCDCLogDirectory + File.separator + f.getFilename()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);

                    // The remote copy is deleted only after the local move succeeded. If the get
                    // or the move throws, execution jumps to the catch and the remote file stays.
                    if (isCleanUpCDCLogs) {
                        sftp.rm(f.getFilename());
                        logger.debug("Node[{}]: Deleted commit log file [{}] post file transfer", address, f.getFilename());
                    }

                    if (!ret) {
                        ret = true;
                    }

                    // When reprocessing is allowed, the last id is not advanced, so later passes
                    // download the same staged segments again.
                    if(!cassandraCDCConfigurationManager.allowCommitLogReprocessing()) {
                        lastCDCLogFile = commitLogDescriptor;
                    	lastFile = f;
                    }
                } catch (SftpException sftpException) {
                    logger.info("Exception in pullFiles for node[{}]: [{}]", address, sftpException);
                } catch (IOException e) {
                    logger.info("Exception in pullFiles for node[{}]: [{}]", address, e);
                }
            }

            // Stored per node. A pass that downloads nothing new writes back the value it started
            // with.
            if(lastCDCLogFile != null) {
                mapLastCDCLogFiles.put(address, lastCDCLogFile);
            }

            // Active segments get the same lower-bound filter, but there is no last-id filter and
            // no remote delete. Every pass therefore fetches them again and overwrites the local
            // copies.
            if(isReadActiveLogs) {
                sftp.lcd(localActiveLogDirectory);
                sftp.cd(activeLogDir);
                files = sftp.ls("*");

                sortFiles(files);

                for (ChannelSftp.LsEntry f : files) {
                    try {
                        if(new File(localTransientLogDirectory + File.separator + f.getFilename()).exists())
                            Files.delete(new File(localTransientLogDirectory + File.separator + f.getFilename()).toPath());

                        final CommitLogDescriptor commitLogDescriptor = CommitLogDescriptor.fromFileName(f.getFilename());

                        // Inclusive bound, as in the CDC loop above.
                        if(startCommitLogId > 0) {
                            if (commitLogDescriptor.id < startCommitLogId) {
                                continue;
                            }
                        }

                        sftp.get(f.getFilename(), localTransientLogDirectory + File.separator + f.getFilename());
                        Files.move(new File(localTransientLogDirectory + File.separator + f.getFilename()).toPath(),
                                new File(localActiveLogDirectory + File.separator + f.getFilename()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);

                        if (!ret) {
                            ret = true;
                        }
                    } catch (SftpException sftpException) {
                        logger.info("Exception in pullFiles for node[{}]: [{}]", address, sftpException);
                    } catch (IOException e) {
                        logger.info("Exception in pullFiles for node[{}]: [{}]", address, e);
                    }
                }
            }
        } catch (SftpException e) {
            // Logged only at debug level, so a node whose directories cannot be listed or changed
            // into shows up only with debug logging on.
            logger.debug("Exception in pullFiles for node[{}]: [{}]", address, e);
        }

        return ret;
    }

    /**
     * Close the SSH/SFTP connections of dead nodes and open connections to new live nodes.
     * @param deadNodes: List of dead nodes.
     * @param liveNodes: List of live nodes.
     */
    public void refreshNodes(List<String> deadNodes, List<String> liveNodes) {
        // Dead nodes are handled before live ones, so an address that appears in both lists ends
        // up freshly connected.
        deadNodes.forEach(address -> {
            if(activeNodes.contains(address)) {
                closeSSHConnection(address);
                activeNodes.remove(address);
            }
        });

        liveNodes.forEach(address -> {
            if(!activeNodes.contains(address)) {
                activeNodes.add(address);
                openSSHConnection(address);
            }
        });

        // Adds folders only for new nodes; existing folders, and those of removed nodes, are left
        // as they are.
        createLocalDirectories();
    }

    /**
     * The recorded last segment of a removed node is kept, so if the node is added back it resumes
     * after that id.
     */
    public void removeNodes(Set<String> deadNodes) {
        deadNodes.forEach(address -> {
            if(activeNodes.contains(address)) {
                closeSSHConnection(address);
                activeNodes.remove(address);
            }
        });
    }

    /**
     * A node that cannot be connected stops the whole process, because openSSHConnection calls
     * System.exit.
     */
    public void addNodes(Set<String> newNodes) {
        newNodes.forEach(address -> {
            if(!activeNodes.contains(address)) {
                activeNodes.add(address);
                openSSHConnection(address);
            }
        });

        createLocalDirectories();
    }

    /**
     * Helper method to close all SSH connections.
     */
    public void closeAllSSHConnections() {
        // activeNodes is not cleared, so openSSHConnections can later reconnect the same set.
        activeNodes.forEach(this::closeSSHConnection);
    }

    /**
     * Helper method to close SSH connection of a single node.
     * @param address Cassandra node's IP address.
     */
    public void closeSSHConnection(String address) {
        // Does nothing for an address with no connection. The channel is disconnected before its
        // session.
        if(mapNodeToSftpChannel.containsKey(address)) {
            Pair<Session, Channel> sessionChannelPair = mapNodeToSftpChannel.get(address);
            Session session = sessionChannelPair.getLeft();
            Channel channel = sessionChannelPair.getRight();

            if(channel != null) {
                channel.disconnect();
            }

            if(session != null) {
                session.disconnect();
            }

            mapNodeToSftpChannel.remove(address);
        }
    }

    /**
     * Helper method to open SSH connection to a single node.
     * @param address Cassandra node's IP address.
     */
    public void openSSHConnection(String address) {
        try {
            JSch ssh = new JSch();
            // The known hosts file is used to check each node's host key when the session
            // connects.
            ssh.setKnownHosts(this.sftpKnownHostsFile);

            // A private key is added, with its passphrase if one is set. A password is also
            // applied below when present, so both methods can be offered.
            if(privateKey != null) {
                if(passPhrase != null) {
                    ssh.addIdentity(privateKey, passPhrase);
                } else {
                    ssh.addIdentity(privateKey);
                }
            }

            Session session;
            if(sftpUsername != null) {
                session = ssh.getSession(sftpUsername, address, port);
            } else {
                session = ssh.getSession(null, address, port);
            }

            if(sftpPassword != null) {
                session.setPassword(sftpPassword);
            }

            session.connect();
            Channel channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftp = (ChannelSftp) channel;

            boolean foundDirectory = false;
            // With the default staging path, this looks for cdc_raw_staged in the parent of the
            // node's CDC log directory. Otherwise it enters the parent of the configured path and
            // looks there for that path's last component.
            if(cassandraCDCConfigurationManager.getCdcStagingDir().isEmpty()) {
                sftp.cd(mapNodePaths.get(address).getLeft());
                // A new channel starts in the login directory, so cd into the node's CDC directory
                // first and list its parent.
                Vector<ChannelSftp.LsEntry> files = sftp.ls(".." + File.separator);
                for(ChannelSftp.LsEntry file : files) {
                    if(file.getFilename().equals("cdc_raw_staged")
                            && file.getAttrs().isDir()) {
                        foundDirectory = true;
                        break;
                    }
                }
            } else {
                // Objects.toString yields "." when the configured path has no parent. For example,
                // /data/staged enters /data and looks for staged, while a bare staged stays in the
                // current directory.
                sftp.cd(Objects.toString(Paths.get(stagingDirectory).getParent(), "."));
                Vector<ChannelSftp.LsEntry> files = sftp.ls(".");
                for(ChannelSftp.LsEntry file : files) {
                    if(file.getFilename().equals(Paths.get(stagingDirectory).getFileName().toString())
                            && file.getAttrs().isDir()) {
                        foundDirectory = true;
                        break;
                    }
                }
            }

            // mkdir resolves a relative path against the current remote directory. In the default
            // case that is the CDC directory, so ../cdc_raw_staged is created beside it.
            if(!foundDirectory) {
                logger.info("Creating staging directory[{}] for CDC commit logs on [{}]", stagingDirectory, address);
                sftp.mkdir(stagingDirectory);
            }

            // The node is registered only after the staging directory check has passed, so
            // transfers never see a half-prepared channel.
            mapNodeToSftpChannel.put(address, Pair.of(session, channel));
        } catch (SftpException e) {
            logger.info("SftpException for node[{}] in startSFTP: [{}]", address, e);
            // Any SFTP or SSH failure here ends the JVM with status 1, including calls made from
            // refreshNodes, addNodes and transferFiles.
            System.exit(1);
        }catch (JSchException e) {
            logger.info("JSchException for node[{}] in startSFTP: [{}]", address, e);
            System.exit(1);
        }
    }

    /**
     * Helper method to open SSH connections to all nodes.
     */
    public void openSSHConnections() {
        activeNodes.forEach(this::openSSHConnection);
    }

    /**
     * mkdirs also creates missing parents. An existing directory is accepted, but an existing
     * plain file with the same name throws a GGException.
     */
    private void mkdir(File directory) {
        if (!directory.exists()) {
            if (!directory.mkdirs())
                throw new GGException("Unable to create directory: " + directory.getAbsolutePath());
        } else {
            if (!directory.isDirectory())
                throw new GGException("Unable to create directory, file exists with the same name. " + directory.getAbsolutePath());
        }
    }

    /**
     * Method to clean the cluster specific directory, if exists.
     */
    private void cleanLocalDirectory() {
        // Removes only the contents of the cluster folder and keeps the folder itself. An
        // IOException ends the process.
        File topLevelDirectory = new File(localSftpDirectory);
        String path = topLevelDirectory.getAbsolutePath() + File.separator + clusterName;

        try {
            File directory = new File(path);
            if(directory.exists() && directory.isDirectory()) {
                logger.info("Cleaning local SFTP landing directory [{}]", path);
                FileUtils.cleanDirectory(directory);
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Helper method to create sub-directories for CDC/Active commit logs per node.
     */
    private void createLocalDirectories() {
        // Safe to call again, because each mkdir accepts an existing directory. The layout is
        // local/cluster/address/{cdc_raw, commitlog, commitlog_transient}.
        File topLevelDirectory = new File(localSftpDirectory);
        mkdir(topLevelDirectory);

        File clusterDirectory = new File(topLevelDirectory.getAbsolutePath() + File.separator + clusterName);
        mkdir(clusterDirectory);

        activeNodes.forEach(address -> {
            String path = topLevelDirectory.getAbsolutePath() + File.separator + clusterName + File.separator + address;
            String localCDCLogDirectory = path + File.separator + "cdc_raw";
            String localActiveLogDirectory = path + File.separator + "commitlog";
            String localTransientLogDirectory = path + File.separator + "commitlog_transient";

            File cdcDir = new File(localCDCLogDirectory);
            mkdir(cdcDir);

            File activeLogDir = new File(localActiveLogDirectory);
            mkdir(activeLogDir);

            File transientLogDir = new File(localTransientLogDirectory);
            mkdir(transientLogDir);

            // Entries are only added here, so nodes that were removed keep their paths in this
            // map.
            mapLocalNodePaths.put(address, Pair.of(localCDCLogDirectory, localActiveLogDirectory));
        });
    }

    /**
     * Helper method to explicitly transfer commit log files from the specified address.
     * @param startCommitLogId: Id of the commit log file, from which it should start copying files(inclusive).
     * @param address: IP address of the node.
     * @param cdcLogDir Full path to the CDC commit log directory.
     * @param activeLogDir Full path to the active commit log directory.
     * @return true if at least one file was transferred, false otherwise.
     */
    public boolean transferFiles(long startCommitLogId, String address, String cdcLogDir, String activeLogDir) {
        // Reconnecting gives a channel that starts in the login directory. The pull skips the move
        // step, uses the given directories instead of mapNodePaths, and still skips segments at or
        // below the node's recorded last id. The final reconnect leaves a new channel for the next
        // pass.
        closeSSHConnection(address);
        openSSHConnection(address);
        boolean status = pullFiles(address, cdcLogDir, activeLogDir, false, startCommitLogId);
        closeSSHConnection(address);
        openSSHConnection(address);
        return status;
    }

    public boolean isInFlight() {
        return inFlight.get();
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Pair<String, String>> getMapLocalNodePaths() {
        return mapLocalNodePaths;
    }
}
