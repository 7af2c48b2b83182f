/*
 * Builds Cassandra's in-process schema from driver rows. The constructor parses a
 * semicolon-separated list of keyspace=table entries into wildcardTableList. loadSchema calls the
 * abstract loadWildCardTableEntries, then turns each keyspace entry of mapKsTables into keyspace
 * metadata through the abstract createColumnFamilyMetadata and loads it into Schema.instance.
 * unLoadSchema unloads every table and view of every keyspace Schema.instance knows, not only
 * those this loader added.
 */
package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.CounterColumnType;
import org.apache.cassandra.db.marshal.ListType;
import org.apache.cassandra.db.marshal.MapType;
import org.apache.cassandra.db.marshal.SetType;
import org.apache.cassandra.db.marshal.TupleType;
import org.apache.cassandra.schema.KeyspaceMetadata;
import org.apache.cassandra.schema.KeyspaceParams;
import org.apache.cassandra.schema.Tables;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SchemaLoader {
    protected final Cluster cluster;
    protected Session session;
    /**
     * Key is the keyspace name. The left Row must have durable_writes and replication columns, and
     * the right list holds one row per table.
     */
    protected Map<String, Pair<Row, List<Row>>> mapKsTables = new HashMap<>();
    protected Map<String, Set<String>> mapKsNameTableName = new HashMap<>();
    private String wildcardTableEntriesString = "";
    /**
     * One pair per ';'-separated entry, in input order: the text before the first '=' and the text
     * after it.
     */
    protected List<Pair<String, String>> wildcardTableList = new ArrayList<>();
    private static final Logger logger = LoggerFactory.getLogger(SchemaLoader.class);

    public SchemaLoader(Cluster cluster, String wildcardTableEntriesString) {
        this.cluster = cluster;
        this.wildcardTableEntriesString = wildcardTableEntriesString;
        // Parsing runs in the base constructor, so the list is already filled when a subclass
        // constructor body runs.
        parseWildcardTableEntriesString();
    }

    public Session getSession() {
        return this.session;
    }

    public Cluster getCluster() {
        return this.cluster;
    }

    public abstract CFMetaData.DroppedColumn createDroppedColumnMetadata(Row row);

    public abstract org.apache.cassandra.config.ColumnDefinition createColumnDefinition(Row row);

    public abstract CFMetaData createColumnFamilyMetadata(Row row);

    /**
     * Each table row becomes CFMetaData through the subclass. The keyspace row supplies durability
     * and the replication map, so a row missing either column fails here.
     */
    private void loadKeyspace(String keyspaceName, Pair<Row, List<Row>> ksRowTableRowListPair) {
        Tables.Builder builder = Tables.builder();
        for (Row tableRow : ksRowTableRowListPair.getRight()) {
            builder.add(createColumnFamilyMetadata(tableRow));
        }
        KeyspaceMetadata keyspace = KeyspaceMetadata.create(keyspaceName,
                KeyspaceParams.create(ksRowTableRowListPair.getLeft().getBool("durable_writes"), ksRowTableRowListPair.getLeft().getMap("replication", String.class, String.class)),
                builder.build()
        );
        // Schema.instance is a process-wide singleton, so loaded keyspaces are visible to all code
        // in the JVM.
        Schema.instance.load(keyspace);
    }

    public void loadSchema() {
        loadWildCardTableEntries();
        // An empty map means the subclass matched nothing, so the method warns and leaves
        // Schema.instance untouched.
        if (mapKsTables.isEmpty()) {
            logger.warn("Warning: None of the TABLE entries in the extract parameter file match. No tables to capture!");
            return;
        }
        mapKsTables.forEach(this::loadKeyspace);
    }

    public void unLoadSchema() {
        for(String keyspaceName: Schema.instance.getKeyspaces()) {
            // Covers every keyspace in Schema.instance, including any not loaded by this class.
            for(CFMetaData cfm: Schema.instance.getTablesAndViews(keyspaceName)) {
                Schema.instance.unload(cfm);
            }
        }
    }

    private void parseWildcardTableEntriesString() {
        Scanner scanner = new Scanner(this.wildcardTableEntriesString);
        scanner.useDelimiter(";");
        while(scanner.hasNext()) {
            // Example: "ks1=t1;ks2=t2" gives (ks1, t1) and (ks2, t2). An entry without '=' throws
            // NoSuchElementException on the second next(), and text after a second '=' is ignored.
            Scanner entryScanner = new Scanner(scanner.next());
            entryScanner.useDelimiter("=");
            String ksName = entryScanner.next();
            String table = entryScanner.next();
            wildcardTableList.add(Pair.of(ksName, table));
        }
    }

    /**
     * Called first by loadSchema, which then reads mapKsTables, so implementations must fill that
     * map.
     */
    public abstract void loadWildCardTableEntries();

    public Map<String, Pair<Row, List<Row>>> getMapKsTables() {
        return mapKsTables;
    }

    public void checkUnsupportedDataType(AbstractType<?> type, String tableName, String keyspace, String columnName) {
        // Collection, tuple and counter types only produce a warning. Nothing is thrown or
        // returned, so the caller decides whether to skip the column.
        if(type instanceof ListType || type instanceof MapType || type instanceof SetType || type instanceof TupleType || type instanceof CounterColumnType) {
            logger.warn("The column[{}] with type[{}] in the table[{}.{}] is not supported for capture and will be ignored.",
                    columnName, type, keyspace, tableName);
        }
    }
}
