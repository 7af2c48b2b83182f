package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.TokenRange;

import java.math.BigInteger;

public class RandomCassandraTokenRange extends CassandraTokenRange<BigInteger> {
    public RandomCassandraTokenRange(TokenRange tokenRange) {
        super(tokenRange);
    }

    /**
     * Same rules as the Murmur3 range, but -1 stands for the ring minimum and BigInteger tokens
     * are compared with compareTo. Example: start 50 and end 10 wrap around, so 60 and 5 are in
     * the range while 30 is not.
     */
    @Override
    public boolean inRange(Object token) {
        BigInteger tokenNum = (BigInteger)token;

        // A start equal to the end, other than -1, is an empty range.
        if (startToken.equals(endToken) && !startToken.equals(BigInteger.ONE.negate())) {
            return false;
        }

        // End token is the minimum value, so the range runs from the start token up to the end of the ring.
        if (endToken.equals(BigInteger.ONE.negate())) {
            // Full range, it is from min to min.
            if (startToken.equals(BigInteger.ONE.negate())) {
                return true;
            }

            // If token is min, OK.
            if (tokenNum.equals(BigInteger.ONE.negate())) {
                return true;
            }

            // If token is beyond start token, OK.
            if (tokenNum.compareTo(startToken) > 0) {
                return true;
            }

            // No other cases are valid, have to be between.
            return false;
        }

        boolean isAfterStart = (tokenNum.compareTo(startToken) > 0);
        boolean isBeforeEnd = (tokenNum.compareTo(endToken) <= 0);
        boolean isWrappedAround = (startToken.compareTo(endToken) > 0) && !endToken.equals(BigInteger.ONE.negate());

        // Handle the wrap around case
        if (isWrappedAround) {
            return (isAfterStart || isBeforeEnd);
        } else {
            return isAfterStart && isBeforeEnd;
        }
    }
}
