/*
 * Column definition that adds a Cassandra kind string and an integer type code, both printed by
 * toString before the base text.
 */
package oracle.goldengate.capture.cassandra;

class CassandraColumnDefinition extends ColumnDefinition {
    String kind;
    int cassandraDataType;

    @Override
    public String toString() {
        return "CassandraColumnDefinition{" +
                "kind='" + kind + '\'' +
                ", cassandraDataType=" + cassandraDataType +
                "} " + super.toString();
    }
}
