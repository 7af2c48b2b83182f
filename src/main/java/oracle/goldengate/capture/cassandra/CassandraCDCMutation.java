/*
 * Extends the generic change record with Cassandra details: the raw mutation, the source node,
 * token range, keyspace and table names, commit log position and table id. Equality and hashing
 * use only the token range, keyspace, table name and time. As a result, records that differ only
 * in node, position, mutation or operation type count as equal in sets and maps.
 */
package oracle.goldengate.capture.cassandra;

import java.util.Objects;
import java.util.UUID;

import org.apache.cassandra.db.Mutation;

public class CassandraCDCMutation extends CDCMutation
{
  Mutation mutation;
  String node = "";
  Object ringPosition;
  /** belongs to this token range **/
  CassandraTokenRange cassandraTokenRange;
  String ksName;
  String cFName;
  Position position;
  UUID cfid;
  String OGGContext;
  static long startUpSequenceID = 0;

  @Override
  public String toString()
  {
    return "CassandraCDCMutation{" +
        "mutation=" + mutation +
        ", node='" + node + '\'' +
        ", ringPosition=" + ringPosition +
        ", cassandraTokenRange=" + cassandraTokenRange +
        ", ksName='" + ksName + '\'' +
        ", cFName='" + cFName + '\'' +
        ", position=" + position +
        ", cfid=" + cfid +
        ", OGGContext='" + OGGContext + '\'' +
        "} " + super.toString();
  }

  /**
   * Constructs truncate record based on this mutation
   * @param truncatedAt time of the truncate
   * @return the truncate record
   */
  public CassandraCDCMutation constructTruncateRecord(long truncatedAt){
    // The copy shares this record's Position and column definition list objects; cFName, node,
    // mutation and token range are not copied, so cFName and the token range stay null and node is
    // empty.
    CassandraCDCMutation cassandraCDCMutation = new CassandraCDCMutation();
    cassandraCDCMutation.ksName = this.ksName;
    cassandraCDCMutation.cfid = this.cfid;
    cassandraCDCMutation.position = this.position;
    cassandraCDCMutation.columnDefinitions = this.columnDefinitions;
    // The operation becomes TRUNCATE and the time is the given truncatedAt instead of this
    // record's time.
    cassandraCDCMutation.operationType = OperationType.TRUNCATE.getVal();
    cassandraCDCMutation.timeJulian = truncatedAt;
    return cassandraCDCMutation;
  }

  @Override
  public boolean equals(Object o){
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CassandraCDCMutation that = (CassandraCDCMutation) o;
    // timeJulian is a primitive long boxed for Objects.equals, so it compares by value.
    return Objects.equals(cassandraTokenRange, that.cassandraTokenRange) &&
        Objects.equals(ksName, that.ksName) &&
        Objects.equals(cFName, that.cFName) &&
        Objects.equals(timeJulian, that.timeJulian);
  }

  @Override
  public int hashCode(){
    return Objects.hash(cassandraTokenRange, ksName, cFName, timeJulian);
  }
}
