/*
 * Returns a SchemaLoader for a version string, building it by reflection from a class name with
 * (Cluster, String) constructor arguments and caching it in a static field.
 */
package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.Cluster;

import oracle.goldengate.util.Util;

class SchemaLoaderFactory {
    private static SchemaLoader schemaLoader39;
    private static SchemaLoader schemaLoader311;

    public SchemaLoaderFactory() {
    }

    public static SchemaLoader getInstance(String sdkVersion, Cluster cluster, String wildcardTableEntriesString) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class[] types = {Cluster.class, String.class};
        Object[] args = {cluster, wildcardTableEntriesString};
        switch(sdkVersion) {
            case "3.9":
                // Cached after the first call, so later calls get the same instance and their
                // cluster and table arguments are ignored.
                if (schemaLoader39 == null) {
                    schemaLoader39 = (SchemaLoader) Util.newInstance("oracle.goldengate.capture.cassandracapture39.SchemaLoader39", args, types);
                }

                return schemaLoader39;
            case "3.10":
            // 3.10 and 3.11 share one loader class and one cached instance.
            case "3.11":
                if (schemaLoader311 == null) {
                    schemaLoader311 = (SchemaLoader) Util.newInstance("oracle.goldengate.capture.cassandracapture311.SchemaLoader3DOT11", args, types);
                }

                return schemaLoader311;
            default:
                // Any other version string returns null instead of throwing.
                return null;
        }
    }
}
