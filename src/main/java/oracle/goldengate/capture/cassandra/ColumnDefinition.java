package oracle.goldengate.capture.cassandra;

/**
 * Name and type of one column of a captured table, as listed in CDCMutation.columnDefinitions.
 */
class ColumnDefinition {
    String name;
    String type;

    @Override
    public String toString() {
        return "ColumnDefinition{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
