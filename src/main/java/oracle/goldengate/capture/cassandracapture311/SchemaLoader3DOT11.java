/*
 * Reads the schema of the selected tables from a Cassandra 3.10 or 3.11 cluster over the driver
 * session and turns it into Cassandra's own table metadata. loadWildCardTableEntries comes first:
 * it connects if needed, picks the keyspace and table rows that match the wildcard entries, and
 * loads each picked keyspace's user types into mapKsTypes. createColumnFamilyMetadata then takes
 * one picked table row and queries its columns and dropped columns, building each through
 * createColumnDefinition and createDroppedColumnMetadata. Column types can name user types, so
 * they parse only after the user types of their keyspace are loaded.
 */
package oracle.goldengate.capture.cassandracapture311;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import oracle.goldengate.capture.cassandra.SchemaLoader;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.ColumnDefinition;
import org.apache.cassandra.cql3.ColumnIdentifier;
import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.ReversedType;
import org.apache.cassandra.db.marshal.UTF8Type;
import org.apache.cassandra.schema.CQLTypeParser;
import org.apache.cassandra.schema.TableParams;
import org.apache.cassandra.schema.Types;
import org.apache.cassandra.utils.FBUtilities;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds the metadata of the selected tables from the system_schema tables of a Cassandra 3.10 or
 * 3.11 cluster, read through the driver session.
 */
public class SchemaLoader3DOT11 extends SchemaLoader {
    // User types of each loaded keyspace, needed to parse the column types.
    private Map<String, Types> mapKsTypes = new HashMap<>();

    public SchemaLoader3DOT11(Cluster cluster, String wildcardTableEntriesString) {
        super(cluster, wildcardTableEntriesString);
    }

    /**
     * Selects every table that matches an entry of wildcardTableList. In an entry, '*' stands for
     * any run of characters and '?' for one character.
     */
    @Override
    public void loadWildCardTableEntries() {
        // The session is opened lazily on first load, so the constructor never connects and a
        // loader can be built from a null cluster.
        if (session == null) {
            session = cluster.connect();
        }
        // All three maps are emptied first, so a repeated load holds only what matches now and
        // keeps no table that has been dropped since.
        mapKsTables.clear();
        mapKsNameTableName.clear();
        mapKsTypes.clear();
        for (Row ksRow : session.execute("SELECT * FROM system_schema.keyspaces")) {
            String ksName = ksRow.getString("keyspace_name");
            List<Row> tableRows = new ArrayList<>();
            for (Row tableRow : session.execute("SELECT * FROM system_schema.tables WHERE keyspace_name = ?", ksName)) {
                String tableName = tableRow.getString("table_name");
                // A table is picked when any entry matches both its keyspace and its name; an
                // entry of ks=item? picks items, itemy and itemz but not item or items2.
                if (wildcardTableList.stream().anyMatch(entry -> matches(entry.getLeft(), ksName) && matches(entry.getRight(), tableName))) {
                    tableRows.add(tableRow);
                    mapKsNameTableName.computeIfAbsent(ksName, k -> new HashSet<>()).add(tableName);
                }
            }
            // Keyspaces with no picked table get no entry in any map, and their user types are
            // never queried.
            if (!tableRows.isEmpty()) {
                Types.RawBuilder types = Types.rawBuilder(ksName);
                for (Row typeRow : session.execute("SELECT * FROM system_schema.types WHERE keyspace_name = ?", ksName)) {
                    // The types are added raw, as names and type strings, and are resolved against
                    // one another when build is called.
                    types.add(typeRow.getString("type_name"), typeRow.getList("field_names", String.class), typeRow.getList("field_types", String.class));
                }
                mapKsTypes.put(ksName, types.build());
                mapKsTables.put(ksName, Pair.of(ksRow, tableRows));
            }
        }
    }

    /**
     * Turns the wildcard into a regular expression and matches the whole name. Every other
     * character is quoted, so a dot or a bracket in the entry is taken literally: "a.b*" becomes
     * the quoted a, dot and b followed by ".*", which matches "a.bc" but not "axbc".
     */
    private static boolean matches(String wildcard, String name) {
        StringBuilder regex = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return name.matches(regex.toString());
    }

    /**
     * Builds the table metadata from the system_schema.tables row, one query each for its columns
     * and its dropped columns. The four booleans come from the flags set, the false passed after
     * them marks the table as no view, and the partitioner is created from the class name the
     * driver reports for the cluster. Only the comment, default TTL, GC grace and cdc settings are
     * copied; every other table parameter keeps the builder's default.
     */
    @Override
    public CFMetaData createColumnFamilyMetadata(Row tableRow) {
        String ksName = tableRow.getString("keyspace_name");
        String tableName = tableRow.getString("table_name");
        UUID id = tableRow.getUUID("id");
        Set<CFMetaData.Flag> flags = CFMetaData.flagsFromStrings(tableRow.getSet("flags", String.class));

        List<ColumnDefinition> columns = new ArrayList<>();
        for (Row columnRow : session.execute("SELECT * FROM system_schema.columns WHERE keyspace_name = ? AND table_name = ?", ksName, tableName)) {
            ColumnDefinition column = createColumnDefinition(columnRow);
            // Each column is checked with its parsed type, table, keyspace and name before it is
            // added.
            checkUnsupportedDataType(column.type, tableName, ksName, column.name.toString());
            columns.add(column);
        }
        Map<ByteBuffer, CFMetaData.DroppedColumn> droppedColumns = new HashMap<>();
        for (Row droppedRow : session.execute("SELECT * FROM system_schema.dropped_columns WHERE keyspace_name = ? AND table_name = ?", ksName, tableName)) {
            CFMetaData.DroppedColumn droppedColumn = createDroppedColumnMetadata(droppedRow);
            // Dropped columns are keyed by the UTF-8 bytes of their name, the form the metadata
            // looks them up in.
            droppedColumns.put(UTF8Type.instance.decompose(droppedColumn.name), droppedColumn);
        }

        return CFMetaData.create(ksName, tableName, id,
                flags.contains(CFMetaData.Flag.DENSE),
                flags.contains(CFMetaData.Flag.COMPOUND),
                flags.contains(CFMetaData.Flag.SUPER),
                flags.contains(CFMetaData.Flag.COUNTER),
                false, columns, FBUtilities.newPartitioner(cluster.getMetadata().getPartitioner()))
                .params(TableParams.builder()
                        .comment(tableRow.getString("comment"))
                        .defaultTimeToLive(tableRow.getInt("default_time_to_live"))
                        .gcGraceSeconds(tableRow.getInt("gc_grace_seconds"))
                        .cdc(tableRow.getColumnDefinitions().contains("cdc") && tableRow.getBool("cdc"))
                        .build())
                .droppedColumns(droppedColumns);
    }

    /**
     * Parses the column's type with its keyspace's user types, or with none when the keyspace was
     * not loaded. Kind is the upper-cased schema value, so partition_key becomes PARTITION_KEY and
     * static becomes STATIC.
     */
    @Override
    public ColumnDefinition createColumnDefinition(Row row) {
        String ksName = row.getString("keyspace_name");
        AbstractType<?> type = CQLTypeParser.parse(ksName, row.getString("type"), mapKsTypes.getOrDefault(ksName, Types.none()));
        // A clustering column declared DESC is wrapped in ReversedType, so its values order from
        // high to low as they do in the stored data.
        if ("desc".equalsIgnoreCase(row.getString("clustering_order"))) {
            type = ReversedType.getInstance(type);
        }
        return new ColumnDefinition(ksName, row.getString("table_name"),
                new ColumnIdentifier(row.getBytes("column_name_bytes"), row.getString("column_name")),
                type, row.getInt("position"), ColumnDefinition.Kind.valueOf(row.getString("kind").toUpperCase()));
    }

    /**
     * Dropped column types never name user types, so they parse without the keyspace's types.
     */
    @Override
    public CFMetaData.DroppedColumn createDroppedColumnMetadata(Row row) {
        // Older dropped_columns rows may have no kind column or a null kind; both leave kind null.
        ColumnDefinition.Kind kind = row.getColumnDefinitions().contains("kind") && row.getString("kind") != null
                ? ColumnDefinition.Kind.valueOf(row.getString("kind").toUpperCase()) : null;
        // The dropped time is stored in milliseconds and converted to microseconds: 1500 ms
        // becomes 1500000.
        return new CFMetaData.DroppedColumn(row.getString("column_name"), kind,
                CQLTypeParser.parse(row.getString("keyspace_name"), row.getString("type"), Types.none()),
                TimeUnit.MILLISECONDS.toMicros(row.getTimestamp("dropped_time").getTime()));
    }
}
