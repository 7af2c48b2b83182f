package oracle.goldengate.capture.cassandra;

import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SSLOptions;
import com.datastax.driver.core.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import oracle.goldengate.util.Util;

/**
 * Builds a DataStax driver Cluster from a single server, a set of contact points, or both, and
 * opens a session on it.
 */
public class CassandraDBConnector implements DBConnector {

    private String server;
    private Set<String> contactPoints;
    private String userName;
    private String password;
    private int port = 9042;
    private Cluster cluster;
    private Session session;
    private boolean withSSL = false;
    private String sslOptionsClass;
    private String authProviderClass;

    public CassandraDBConnector(){
    }

    CassandraDBConnector(String server){
        this.server = server;
    }

    CassandraDBConnector(String server, String userName, String password){
        this(server);
        this.userName = userName;
        this.password = password;
    }

    void setWithSSL(boolean withSSL){
        this.withSSL = withSSL;
    }

    public void setWithSSL() {
        this.withSSL = true;
    }

    public void setSSLOptionsClass(String sslOptionsClass) {
        this.sslOptionsClass = sslOptionsClass;
    }

    public void setAuthProviderClass(String authProviderClass) {
        this.authProviderClass = authProviderClass;
    }

    public void setContactPoints(Set<String> contactPoints) {
        this.contactPoints = contactPoints;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return
     * Cluster object used to connect to the database instance.
     */
    public Cluster getCluster(){
        // A new Cluster is built on every call. connect() keeps only the one it builds.
        Cluster.Builder builder = Cluster.builder();

        if(server != null)
            builder.addContactPoint(server);

        if(contactPoints != null) {
            builder.addContactPoints(contactPoints.toArray(new String[0]));
        }

        // Credentials are applied only when both user name and password are set. Either one alone
        // is ignored.
        if(userName != null && password != null){
            builder.withCredentials(userName, password);
        }

        builder.withPort(port);

        // A named SSLOptions class takes precedence over the withSSL flag. Default SSL is used
        // only when no class is named.
        if(sslOptionsClass != null)
            builder.withSSL((SSLOptions) Util.newInstance(sslOptionsClass));
        else if (withSSL){
            builder.withSSL();
        }

        // The instance must implement AuthProvider or the cast throws ClassCastException. Because
        // it is set after the credentials, it replaces them.
        if(authProviderClass != null)
            builder.withAuthProvider((AuthProvider) Util.newInstance(authProviderClass));
        return builder.build();
    }

    /**
     * @return
     * true if a session to the cluster was established, false otherwise.
     */
    public boolean connect() {
        // A Cluster from an earlier call is closed before it is replaced, and one that cannot
        // connect is closed before the failure goes to the caller.
        if(cluster != null)
            cluster.close();
        cluster = getCluster();
        try {
            session = cluster.connect();
        } catch (RuntimeException e) {
            cluster.close();
            throw e;
        }

        return session != null;
    }

    /**
     * @param
     * query - SQL query to be executed and results to be returned.\
     * @return
     * QueryResultSet - Map with name, value as the QueryResultSet form the query executed
     */
    public QueryResultSet executeQuery(String query){
        // names and rows are never null. Without a session the result is empty.
        QueryResultSet queryResultSet =new QueryResultSet();
        queryResultSet.names = new ArrayList<>();
        queryResultSet.rows = new ArrayList<>();
        if(session != null)
        {
            List<Row> rows = session.execute(query).all();
            int rowIndex = 0;
            for (Row row : rows) {
                List<String> values = new ArrayList<String>();
                for(ColumnDefinitions.Definition definition :row.getColumnDefinitions().asList()){
                    // Column names are taken from the first row only, so a query with no rows
                    // leaves names empty.
                    if(rowIndex == 0){
                        queryResultSet.names.add(definition.getName());
                    }
                    // Booleans are converted with String.valueOf. Every other type is read as an
                    // object of its own type and converted with toString; a null value stays null.
                    switch(definition.getType().getName()){
                        case BOOLEAN:
                            values.add(String.valueOf(row.getBool(definition.getName())));
                            break;
                        default:
                            values.add(Objects.toString(row.getObject(definition.getName()), null));
                            break;
                    }

                }
                rowIndex++;
                queryResultSet.rows.add(values);
            }
            return queryResultSet;
        }
        return queryResultSet;
    }
}
