/*
 * Declares one method that reads parameters from a string array.
 */
package oracle.goldengate.capture.cassandra;

public interface Parameters {
    void readParameters(String command[]);
}
