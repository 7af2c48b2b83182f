/*
 * Yields a String for string-like column types. Ascii and UTF-8 text come straight from their
 * serializer, and any other type is rendered by the type's own getString.
 */
package oracle.goldengate.capture.cassandra;

import java.nio.ByteBuffer;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.serializers.AsciiSerializer;
import org.apache.cassandra.serializers.TypeSerializer;
import org.apache.cassandra.serializers.UTF8Serializer;

public class StringDataTypeDeserializer extends DataTypeDeserializer {
    public StringDataTypeDeserializer() {
    }
    @Override
    public Object deserialize(AbstractType<?> type, ByteBuffer bytes) {
        if(bytes == null) {
            return null;
        }
        TypeSerializer<?> serializer = type.getSerializer();
        // These two serializers already produce String. Other types go through
        // AbstractType.getString to get their text form.
        if(serializer instanceof AsciiSerializer || serializer instanceof UTF8Serializer) {
            return serializer.deserialize(bytes);
        } else {
            return type.getString(bytes);
        }
    }
}
