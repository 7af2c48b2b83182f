/*
 * Deserializes a date value through its Cassandra serializer and formats the resulting Date as a
 * four-digit year, month and day joined by hyphens. A null buffer gives null.
 */
package oracle.goldengate.capture.cassandra;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.serializers.TypeSerializer;

public class DateTypeDeserializer extends DataTypeDeserializer {
    public DateTypeDeserializer() {
    }
    @Override
    public Object deserialize(AbstractType<?> type, ByteBuffer bytes) {
        if(bytes == null) {
            return null;
        }
        TypeSerializer<?> serializer = type.getSerializer();
        // SimpleDateFormat keeps mutable state, so each call builds its own. The cast assumes the
        // serializer yields a java.util.Date.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format((Date)serializer.deserialize(bytes));
    }
}
