/*
 * Turns a serialized column value into a Java object with its Cassandra type's own serializer, and
 * returns null for a null buffer. Subclasses override this to return formatted strings.
 */
package oracle.goldengate.capture.cassandra;

import java.nio.ByteBuffer;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.serializers.TypeSerializer;

class DataTypeDeserializer {
    public DataTypeDeserializer() {
    }

    public Object deserialize(AbstractType<?> type, ByteBuffer bytes) {
        if(bytes == null) {
            return null;
        }
        TypeSerializer<?> serializer = type.getSerializer();
        return serializer.deserialize(bytes);
    }
}
