/*
 * Holds one column's name and deserialized value, with typed accessors that cast the value and two
 * cursors that hand it out in pieces of up to 8000 bytes. getNextStringChunk encodes a String
 * value to UTF-8, while getNextChunk reads a ByteBuffer value directly. Both keep their place in
 * byteBuffer, so a caller loops until null and should not mix the two methods on one object.
 */
package oracle.goldengate.capture.cassandra;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ColumnData {
    private static Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Chunk limit shared by both cursors. getNextStringChunk may return fewer bytes to keep a
     * character whole.
     */
    private static int chunkByteSize = 8000;
    String name;
    Object genericValue;
    /**
     * Read cursor. While it is null the next call starts from the beginning. It is set on the
     * first call and cleared once the data runs out.
     */
    ByteBuffer byteBuffer;
    private static final Logger logger = LoggerFactory.getLogger(ColumnData.class);

    public ColumnData() {
    }

    @Override
    public String toString() {
        return "ColumnData{" +
                "name='" + name + '\'' +
                ", genericValue=" + genericValue +
                '}';
    }

    /**
     * Each accessor unboxes by cast, so a value of another boxed type throws ClassCastException
     * and a null value throws NullPointerException. stringValue instead returns null.
     */
    public short shortValue() {
        return (Short) genericValue;
    }

    public int intValue() {
        return (Integer) genericValue;
    }

    public long longValue() {
        return (Long) genericValue;
    }

    public float floatValue() {
        return (Float) genericValue;
    }

    public double doubleValue() {
        return (Double) genericValue;
    }

    public boolean booleanValue() {
        return (Boolean) genericValue;
    }

    public String stringValue() {
        return (String) genericValue;
    }

    /**
     * Returns the UTF-8 bytes of the string value at most 8000 at a time, each chunk ending on a
     * character boundary. A 20000-byte ASCII value yields 8000, 8000, 4000, then null. The null
     * also clears the cursor, so the next call starts over from the beginning.
     */
    public String getNextStringChunk() {
        byte[] bytes;
        if (genericValue == null)
            return null;
        if (byteBuffer == null) {
            this.byteBuffer = utf8Charset.encode((String) genericValue);
            this.byteBuffer.rewind();
        }
        if (byteBuffer.hasRemaining()) {
            // With fewer than 8000 bytes left, all of them are taken. Exactly 8000 left goes to
            // the else branch and is taken whole, because no byte follows to check.
            if (byteBuffer.remaining() < chunkByteSize) {
                bytes = new byte[byteBuffer.remaining()];
                byteBuffer.get(bytes, 0, byteBuffer.remaining());
            } else {
                int length = chunkByteSize;
                // A UTF-8 continuation byte (10xxxxxx) after the chunk belongs to its last character.
                while (byteBuffer.remaining() > length && (byteBuffer.get(byteBuffer.position() + length) & 0xC0) == 0x80)
                    length--;
                // Example: a three-byte character starting at offset 7999 makes the byte at 8000 a
                // continuation byte, so length drops to 7999. The next chunk then begins with that
                // character's lead byte.
                bytes = new byte[length];
                byteBuffer.get(bytes, 0, length);
            }
            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error("Unable to decode data read from the commit log, Exception[{}]", e.toString());
                System.exit(1);
            }
        } else {
            // Resetting the cursor here lets a later call restart from the first byte. This call
            // then falls through to return null.
            byteBuffer = null;
        }
        return null;
    }

    public byte[] getNextChunk() {
        byte[] bytes;
        if (genericValue == null)
            return null;
        if (byteBuffer == null) {
            // The cursor is the stored ByteBuffer itself, so reading advances the value's own
            // position. rewind puts it back at zero first.
            byteBuffer = (ByteBuffer) genericValue;
            byteBuffer.rewind();
        }
        if (byteBuffer.hasRemaining()) {
            // Raw bytes need no boundary adjustment. A 16000-byte value yields 8000, 8000 and then
            // null.
            if (byteBuffer.remaining() < chunkByteSize) {
                bytes = new byte[byteBuffer.remaining()];
                byteBuffer.get(bytes, 0, byteBuffer.remaining());
            } else {
                bytes = new byte[chunkByteSize];
                byteBuffer.get(bytes, 0, chunkByteSize);
            }
            return bytes;
        } else {
            this.byteBuffer = null;
            return null;
        }
    }
}
