/*
 * Sorts Cassandra column types into a fixed set of constants, each carrying a numeric code and a
 * boolean flag. getCassandraDataType works from a type instance by instanceof tests, while forName
 * works from the fully qualified marshal class name as a string. Both lookups return Other for
 * anything they do not recognise. DurationType is reached from an instance only through a toString
 * comparison, since it has no instanceof branch. Codes run from 1 to 25 in declaration order with
 * no repeats, so getVal identifies a constant uniquely.
 */
package oracle.goldengate.capture.cassandra;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.AsciiType;
import org.apache.cassandra.db.marshal.BooleanType;
import org.apache.cassandra.db.marshal.ByteType;
import org.apache.cassandra.db.marshal.BytesType;
import org.apache.cassandra.db.marshal.CounterColumnType;
import org.apache.cassandra.db.marshal.DecimalType;
import org.apache.cassandra.db.marshal.DoubleType;
import org.apache.cassandra.db.marshal.FloatType;
import org.apache.cassandra.db.marshal.InetAddressType;
import org.apache.cassandra.db.marshal.Int32Type;
import org.apache.cassandra.db.marshal.IntegerType;
import org.apache.cassandra.db.marshal.ListType;
import org.apache.cassandra.db.marshal.LongType;
import org.apache.cassandra.db.marshal.MapType;
import org.apache.cassandra.db.marshal.SetType;
import org.apache.cassandra.db.marshal.ShortType;
import org.apache.cassandra.db.marshal.SimpleDateType;
import org.apache.cassandra.db.marshal.TimeType;
import org.apache.cassandra.db.marshal.TimeUUIDType;
import org.apache.cassandra.db.marshal.TimestampType;
import org.apache.cassandra.db.marshal.TupleType;
import org.apache.cassandra.db.marshal.UTF8Type;
import org.apache.cassandra.db.marshal.UUIDType;

enum CassandraDataType
{
    /**
     * The second argument is the flag returned by isString: false only for Int32Type, ShortType,
     * LongType, DoubleType, FloatType, BooleanType and BytesType, and true for every other
     * constant, including IntegerType, ByteType, DecimalType, the date and time types,
     * collections, CounterColumnType and Other.
     */
    UTF8Type(1, true),
    AsciiType(2, true),
    Int32Type(3, false),
    ShortType(4, false),
    IntegerType(5, true),
    LongType(6, false),
    ByteType(7, true),
    DecimalType(8, true),
    DoubleType(9, false),
    FloatType(10, false),
    SimpleDateType(11, true),
    TimestampType(12, true),
    TimeType(13, true),
    BooleanType(14, false),
    InetAddressType(15, true),
    UUIDType(16, true),
    TimeUUIDType(17, true),
    BytesType(18, false),
    /**
     * Listed with the other types but matched in getCassandraDataType only by string, because it
     * has no instanceof branch.
     */
    DurationType(19, true),
    ListType(20, true),
    MapType(21, true),
    SetType(22, true),
    TupleType(23, true),
    CounterColumnType(24, true),
    /**
     * Fallback that both lookups return for any type they do not match, including parameterised or
     * unknown names.
     */
    Other(25, true);

    private int val;
    private boolean isString = false;

    CassandraDataType(int val, boolean isString){
        this.val = val;
        this.isString = isString;
    }

    /**
     * Returns the code fixed at declaration, e.g. 20 for ListType; a constant has the same code
     * whichever lookup produced it.
     */
    public int getVal(){
        return val;
    }
    /**
     * Returns the flag given at declaration; Other reports true, so any unrecognised type gets the
     * same flag as the text types.
     */
    public boolean isString(){
        return isString;
    }

    /**
     * Tests run top to bottom and the first match wins, so a class that extends an earlier-tested
     * type maps to that earlier constant. A null argument fails every instanceof test and throws
     * NullPointerException at the toString call.
     */
    public static CassandraDataType getCassandraDataType(AbstractType<?> type) {

        if (type instanceof UTF8Type) {
            return CassandraDataType.UTF8Type;
        } else if (type instanceof AsciiType) {
            return CassandraDataType.AsciiType;
        } else if (type instanceof Int32Type) {
            return CassandraDataType.Int32Type;
        } else if (type instanceof ShortType) {
            return CassandraDataType.ShortType;
        } else if (type instanceof IntegerType) {
            return CassandraDataType.IntegerType;
        } else if (type instanceof LongType) {
            return CassandraDataType.LongType;
        } else if (type instanceof ByteType) {
            return CassandraDataType.ByteType;
        } else if (type instanceof DecimalType) {
            return CassandraDataType.DecimalType;
        } else if (type instanceof DoubleType) {
            return CassandraDataType.DoubleType;
        } else if (type instanceof FloatType) {
            return CassandraDataType.FloatType;
        } else if (type instanceof SimpleDateType) {
            return CassandraDataType.SimpleDateType;
        } else if (type instanceof TimestampType) {
            return CassandraDataType.TimestampType;
        } else if (type instanceof TimeType) {
            return CassandraDataType.TimeType;
        } else if (type instanceof BooleanType) {
            return CassandraDataType.BooleanType;
        } else if (type instanceof InetAddressType) {
            return CassandraDataType.InetAddressType;
        } else if (type instanceof UUIDType) {
            return CassandraDataType.UUIDType;
        } else if (type instanceof TimeUUIDType) {
            return CassandraDataType.TimeUUIDType;
        } else if (type instanceof BytesType) {
            return CassandraDataType.BytesType;
        } else if (type instanceof ListType) {
            return CassandraDataType.ListType;
        } else if (type instanceof MapType) {
            return CassandraDataType.MapType;
        } else if (type instanceof SetType) {
            return CassandraDataType.SetType;
        } else if (type instanceof TupleType) {
            return CassandraDataType.TupleType;
        } else if (type instanceof CounterColumnType) {
            return CassandraDataType.CounterColumnType;
        } else {
            // Only this exact string matches; any other toString result falls through to Other.
            if (type.toString().equals("org.apache.cassandra.db.marshal.DurationType"))
                return CassandraDataType.DurationType;
        }
        return CassandraDataType.Other;
    }

    /**
     * Matches the whole string exactly, so a parameterised name such as the ListType class name
     * followed by (org.apache.cassandra.db.marshal.Int32Type) returns Other rather than ListType,
     * and a null argument throws NullPointerException from the switch.
     */
    public static CassandraDataType forName(String dataTypeString){
        switch(dataTypeString){
            case "org.apache.cassandra.db.marshal.UTF8Type":
                return CassandraDataType.UTF8Type;
            case "org.apache.cassandra.db.marshal.AsciiType":
                return CassandraDataType.AsciiType;
            case "org.apache.cassandra.db.marshal.Int32Type":
                return CassandraDataType.Int32Type;
            case "org.apache.cassandra.db.marshal.ShortType":
                return CassandraDataType.ShortType;
            case "org.apache.cassandra.db.marshal.IntegerType":
                return CassandraDataType.IntegerType;
            case "org.apache.cassandra.db.marshal.ByteType":
                return CassandraDataType.ByteType;
            case "org.apache.cassandra.db.marshal.DecimalType":
                return CassandraDataType.DecimalType;
            case "org.apache.cassandra.db.marshal.DoubleType":
                return CassandraDataType.DoubleType;
            case "org.apache.cassandra.db.marshal.FloatType":
                return CassandraDataType.FloatType;
            case "org.apache.cassandra.db.marshal.SimpleDateType":
                return CassandraDataType.SimpleDateType;
            case "org.apache.cassandra.db.marshal.TimestampType":
                return CassandraDataType.TimestampType;
            case "org.apache.cassandra.db.marshal.TimeType":
                return CassandraDataType.TimeType;
            case "org.apache.cassandra.db.marshal.BooleanType":
                return CassandraDataType.BooleanType;
            case "org.apache.cassandra.db.marshal.InetAddressType":
                return CassandraDataType.InetAddressType;
            case "org.apache.cassandra.db.marshal.UUIDType":
                return CassandraDataType.UUIDType;
            case "org.apache.cassandra.db.marshal.TimeUUIDType":
                return CassandraDataType.TimeUUIDType;
            case "org.apache.cassandra.db.marshal.BytesType":
                return CassandraDataType.BytesType;
            case "org.apache.cassandra.db.marshal.DurationType":
                return CassandraDataType.DurationType;
            case "org.apache.cassandra.db.marshal.ListType":
                return CassandraDataType.ListType;
            case "org.apache.cassandra.db.marshal.MapType":
                return CassandraDataType.MapType;
            case "org.apache.cassandra.db.marshal.SetType":
                return CassandraDataType.SetType;
            case "org.apache.cassandra.db.marshal.TupleType":
                return CassandraDataType.TupleType;
            case "org.apache.cassandra.db.marshal.CounterColumnType":
                return CassandraDataType.CounterColumnType;
            // LongType is tested last here, but because every case is an exact string match, the
            // order of the cases does not change the result.
            case "org.apache.cassandra.db.marshal.LongType":
                return CassandraDataType.LongType;
            default:
                return CassandraDataType.Other;
        }
    }
}
