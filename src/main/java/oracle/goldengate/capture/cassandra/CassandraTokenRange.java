/*
 * Holds a token range's start and end values, taken from the driver's TokenRange, while subclasses
 * decide membership through inRange. findTokenRange returns the first range in a set that claims a
 * token, or null if none does. Equality and hashing use only the two endpoints, and the driver
 * range is transient, so after deserialization getTokenRange returns null.
 */
package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.TokenRange;

import java.io.Serializable;
import java.util.Set;

abstract class CassandraTokenRange<T> implements Serializable {
    protected T startToken;
    protected T endToken;
    private transient TokenRange tokenRange;

    public CassandraTokenRange(TokenRange tokenRange) {
        // Unchecked casts: a mismatched T shows up only when the endpoints are used.
        this.startToken = (T) tokenRange.getStart().getValue();
        this.endToken = (T) tokenRange.getEnd().getValue();
        this.tokenRange = tokenRange;
    }

    public abstract boolean inRange(Object token);

    /**
     * Set iteration order decides which of several overlapping ranges is returned.
     */
    public static CassandraTokenRange findTokenRange(Set<CassandraTokenRange> cassandraTokenRanges, Object token) {
        for (CassandraTokenRange cassandraTokenRange: cassandraTokenRanges) {
            if (cassandraTokenRange.inRange(token))
                return cassandraTokenRange;
        }
        return null;
    }

    @Override
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (anObject instanceof CassandraTokenRange) {
            CassandraTokenRange anotherCassandraTokenRange = (CassandraTokenRange)anObject;
            if (startToken.equals(anotherCassandraTokenRange.startToken) && endToken.equals(anotherCassandraTokenRange.endToken))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return startToken.hashCode() + endToken.hashCode();
    }


    @Override
    public String toString() {
        return "CassandraTokenRange{" + "startToken='" + startToken + '\'' + ", endToken='" + endToken + '\'' + '}';
    }

    public TokenRange getTokenRange() {
        return tokenRange;
    }
}
