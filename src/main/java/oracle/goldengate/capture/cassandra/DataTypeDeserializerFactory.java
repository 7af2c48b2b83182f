/*
 * Picks a deserializer for a CassandraDataType and hands back one of the shared static instances,
 * so callers asking for the same kind of type get the same object.
 */
package oracle.goldengate.capture.cassandra;

public class DataTypeDeserializerFactory {
    private static DataTypeDeserializer dataTypeDeserializer = new DataTypeDeserializer();
    private static DataTypeDeserializer stringTypeDeserializer = new StringDataTypeDeserializer();
    private static DataTypeDeserializer dateTypeDeserializer = new DateTypeDeserializer();
    private static DataTypeDeserializer timeStampTypeDeserializer = new TimeStampTypeDeserializer();
    public static DataTypeDeserializer getInstance(CassandraDataType cassandraDataType) {
        switch (cassandraDataType) {
            case TimestampType:
                return timeStampTypeDeserializer;
            // Only TimestampType has its own case. Any other type gets the string deserializer
            // when isString() is true and the plain one otherwise.
            default:
                if(cassandraDataType.isString())
                    return stringTypeDeserializer;
                else
                    return dataTypeDeserializer;
        }
    }
}
