package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.TokenRange;

public class MurMur3CassandraTokenRange extends CassandraTokenRange<Long> {
    public MurMur3CassandraTokenRange(TokenRange tokenRange) {
        super(tokenRange);
    }

    /**
     * Ranges exclude the start, include the end, and treat Long.MIN_VALUE as the ring minimum.
     * Example: start 100 and end -100 wrap around, so 200 and -150 are in the range while 0 is
     * not.
     */
    @Override
    public boolean inRange(Object token) {
        long tokenNum = (long)token;
        long startTokenNum = startToken;
        long endTokenNum = endToken;

        // A start equal to the end, other than the minimum, is an empty range.
        if((startTokenNum == endTokenNum) && (startTokenNum != Long.MIN_VALUE)) {
            return false;
        }

        // End token is the minimum value, so the range runs from the start token up to the end of the ring.
        if (endTokenNum == Long.MIN_VALUE) {
            // Full range, it is from min to min.
            if (startTokenNum == Long.MIN_VALUE) {
                return true;
            }

            // If token is min, OK.
            if (tokenNum == Long.MIN_VALUE) {
                return true;
            }

            // If token is beyond start token, OK.
            if (tokenNum > startTokenNum) {
                return true;
            }

            // No other cases are valid, have to be between.
            return false;
        }

        boolean isAfterStart = (tokenNum > startTokenNum);
        boolean isBeforeEnd = (tokenNum <= endTokenNum);
        boolean isWrappedAround = (startTokenNum > endTokenNum) && (endTokenNum != Long.MIN_VALUE);

        // Handle the wrap around case
        if (isWrappedAround) {
            return (isAfterStart || isBeforeEnd);
        } else {
            return isAfterStart && isBeforeEnd;
        }
    }
}
