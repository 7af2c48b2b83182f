package oracle.goldengate.capture.cassandracapture39;

import com.datastax.driver.core.Cluster;

import oracle.goldengate.capture.cassandracapture311.SchemaLoader3DOT11;

/**
 * Schema loader for Cassandra 3.9. Its system_schema tables hold what the 3.11 loader reads, so it
 * loads the schema the same way.
 */
public class SchemaLoader39 extends SchemaLoader3DOT11 {
    public SchemaLoader39(Cluster cluster, String wildcardTableEntriesString) {
        super(cluster, wildcardTableEntriesString);
    }
}
