/*
 * Declares connecting and running a query whose result holds column names and rows of strings.
 */
package oracle.goldengate.capture.cassandra;

import java.util.List;

public interface DBConnector {
    boolean connect();

    QueryResultSet executeQuery(String query);

    class QueryResultSet {
        List<String> names;
        List<List<String>> rows;
    }
}
