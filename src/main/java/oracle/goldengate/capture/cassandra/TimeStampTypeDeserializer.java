/*
 * Turns a timestamp column value into text such as year-month-day:hour:minute:second.millis, and
 * returns null when the buffer or the deserialized Date is null.
 */
package oracle.goldengate.capture.cassandra;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.serializers.TypeSerializer;

public class TimeStampTypeDeserializer extends DataTypeDeserializer {
    /**
     * One formatter per instance, reused on every call. It uses the JVM's default time zone, and
     * HH gives a 24-hour clock.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss.SSS");

    public TimeStampTypeDeserializer() {
    }

    @Override
    public Object deserialize(AbstractType<?> type, ByteBuffer bytes) {
        if(bytes == null) {
            return null;
        }
        TypeSerializer<?> serializer = type.getSerializer();
        Date d =(Date)serializer.deserialize(bytes);
        if(d == null)
            return null;
        return formatter.format(d);
    }
}
