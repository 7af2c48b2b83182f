package oracle.goldengate.util;

/**
 * Unchecked exception raised by the capture for invalid settings and local file errors.
 */
public class GGException extends RuntimeException {
    public GGException(String message) {
        super(message);
    }
}
