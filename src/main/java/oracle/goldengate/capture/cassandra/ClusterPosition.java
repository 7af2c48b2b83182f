/*
 * Holds the capture position of a whole cluster (a start timestamp, a sequence id, an update time
 * string and a list of per-node positions) and moves it to and from JSON with Gson. readPosition
 * builds an instance from a stream. setOutputStream must be called before writePosition, which
 * writes pretty-printed JSON to that stream and then closes it. Transient members, including a map
 * from string key to NodePosition, never appear in the JSON.
 */
package oracle.goldengate.capture.cassandra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterPosition {
    private static final Logger logger = LoggerFactory.getLogger(ClusterPosition.class);
    /**
     * -1 until set. Gson uses field names as JSON keys, so renaming any of these four fields
     * changes the stored format.
     */
    private long start_timestamp = -1;
    private long sequence_id = 0;
    private String updated_datetime = "";
    private List<NodePosition> nodes = new ArrayList<>();
    /**
     * Gson skips transient fields, so this map is not written. After readPosition it is a fresh
     * empty map that readPosition does not fill from nodes.
     */
    private transient Map<String, NodePosition> mapNodeToNodePosition = new HashMap<>();
    private transient OutputStream outputStream;
    private transient Writer writer;
    /**
     * Pretty-printing instance shared by writePosition and getPosition. readPosition uses its own
     * plain Gson, which reads either layout.
     */
    private transient Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public ClusterPosition() {
    }

    @Override
    public String toString() {
        return "ClusterPosition{" +
                "start_timestamp=" + start_timestamp +
                ", nodes=" + nodes +
                '}';
    }

    public long getStartTimestamp() {
        return start_timestamp;
    }

    public void setStartTimestamp(long timestamp) {
        this.start_timestamp = timestamp;
    }

    public List<NodePosition> getNodes() {
        return nodes;
    }

    @Deprecated
    public void setNodes(List<NodePosition> nodes) {
        this.nodes = nodes;
    }

    public static ClusterPosition readPosition(InputStream inputStream) {
        Reader reader = new InputStreamReader(inputStream);
        Gson gson = new GsonBuilder().create();
        // Gson builds the object through the public no-arg constructor, so the transient fields
        // get their initial values and JSON keys that are absent keep the defaults.
        ClusterPosition clusterPosition = gson.fromJson(reader, ClusterPosition.class);
        logger.debug(clusterPosition.toString());
        return clusterPosition;
    }

    public void writePosition() {
        logger.trace(gson.toJson(this));
        // The JSON goes to the writer set by setOutputStream. A null writer means no stream was
        // set.
        gson.toJson(this, writer);
        try {
            // Closing the OutputStreamWriter also closes the wrapped stream, so each further write
            // needs a new setOutputStream call first.
            writer.close();
        } catch (IOException e) {
            logger.debug(e.toString());
        }
    }

    public String getPosition() {
        return gson.toJson(this);
    }

    public Map<String, NodePosition> getMapNodeToNodePosition() {
        return mapNodeToNodePosition;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public long getSequenceID() {
        return sequence_id;
    }

    public void setSequenceID(long sequence_id) {
        this.sequence_id = sequence_id;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
        // The writer uses the platform default charset, and replacing the stream discards any
        // earlier writer.
        this.writer = new OutputStreamWriter(outputStream);
    }

    public String getUpdatedDateTime() {
        return updated_datetime;
    }

    public void setUpdatedDateTime(String updatedDateTime) {
        this.updated_datetime = updatedDateTime;
    }

}
