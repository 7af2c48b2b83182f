/*
 * Abstract base for commit log directory readers: subclasses supply startReading, a per-path
 * processFile step and a file-name check, all working on the directory path given to the
 * constructor.
 */
package oracle.goldengate.capture.cassandra;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommitLogDirectoryReader {
    private static final Logger logger = LoggerFactory.getLogger(CommitLogDirectoryReader.class);
    protected Path directory;

    public CommitLogDirectoryReader(Path directory) {
        this.directory = directory;
    }

    public abstract void startReading();

    abstract void processFile(Path path);

    abstract boolean isValidCommitLogFile(String fileName);
}
