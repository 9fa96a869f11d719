/*
 * Runs one SQL query against the database described by a DatasourceEntry. It opens a connection of
 * the matching driver type, fetches rows into result under a row limit, and closes the connection
 * again. connect returns early while a connection is held, and disconnect requires one and then
 * clears it, so the two must alternate. execute reports STARTED and FINISHED through the task
 * update mechanism, while testConnection reports a failure through message instead of throwing.
 */
package com.galnelor.ds2webdata.task;

import com.galnelor.ds2webdata.model.DatasourceEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import belnorix.db.common.SqlConnection;
import belnorix.db.mssql.MSSqlConnection;
import belnorix.db.mysql.MysqlConnection;
import belnorix.db.postgresql.PostgresqlConnection;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.exception.InvalidStateException;
import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskUpdate;
import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;
import belnorix.model.BaseStringMap;

public class DbQueryTask extends TaskBase{
    /**
     * Must be set before connect, which reads its datasource type directly.
     */
    protected DatasourceEntry datasourceEntry = null;
    protected String query = null;
    /**
     * Non-null only between connect and disconnect; while it is set, a second connect reuses it
     * instead of opening another.
     */
    protected SqlConnection connection = null;
    /**
     * Holds the exception message of the last failed testConnection; a later successful test
     * leaves it unchanged.
     */
    protected String message = null;
    /**
     * Row cap handed to queryBsmListLimit by execute; defaults to 50.
     */
    protected Integer limit = 50;
    /**
     * Set only by execute after a successful query; if the query throws, it keeps its previous
     * value.
     */
    protected List<BaseStringMap> result;

    public DbQueryTask(DatasourceEntry e) {
        super(null, null);
        datasourceEntry = e;
    }


    /**
     * Leaves datasourceEntry null, so setDatasourceEntry has to be called before connect.
     */
    public DbQueryTask(TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler) {
        super(taskUpdateListener, exceptionHandler);
    }

    public DbQueryTask(DatasourceEntry e, TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler) {
        super(taskUpdateListener, exceptionHandler);
        datasourceEntry = e;
    }

    public DatasourceEntry getDatasourceEntry() {
        return datasourceEntry;
    }

    public void setDatasourceEntry(DatasourceEntry datasourceEntry) {
        this.datasourceEntry = datasourceEntry;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public SqlConnection getConnection() {
        return connection;
    }

    public void setConnection(SqlConnection connection) {
        this.connection = connection;
    }

    public List<BaseStringMap> getResult() {
        return result;
    }

    public void setResult(List<BaseStringMap> result) {
        this.result = result;
    }

    /**
     * Tests the database connection
     * @return true if connecting succeeded, otherwise false with the error in message
     */
    public boolean testConnection(){
        // If a connection is already held, connect reuses it and disconnect then closes that
        // existing connection.
        try {
            connect();
            disconnect();
        }catch(Exception ex){
            // Any failure lands here, including an unknown datasource type; message can be null
            // for exceptions without a message.
            message = ex.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Connects to database
     *
     * @throws InvalidStateException
     * @throws SQLException
     */
    public void connect() throws InvalidStateException, SQLException {
        if (connection != null) {
            return;
        }

        DatasourceEntry e = datasourceEntry;
        // Type strings are compared exactly and case-sensitively against sqlite, mssql, mysql and
        // postgres; any other value, including null, reaches the InvalidStateException.
        if ("sqlite".equals(e.getDatasourceType())) {
            SqlLiteConnection slcon = new SqlLiteConnection();
            // SQLite is the only branch with auto truncate off, and it needs only a file path, no
            // host or credentials.
            slcon.setAutoTruncate(false);
            slcon.setPath(e.getPath());
            // The field is assigned only after connect succeeds, so a failed connect leaves it
            // null and a later call tries again.
            slcon.connect();
            connection = slcon;
        } else if ("mssql".equals(e.getDatasourceType())){
            MSSqlConnection con = new MSSqlConnection();
            con.setAutoTruncate(true);
            con.setDatabaseName(e.getDatabaseName());
            con.setUsername(e.getUsername());
            con.setPassword(e.getPassword());
            con.setHost(e.getHost());
            // The integrated security flag is passed for MSSQL and MySQL only; the postgres branch
            // does not set it.
            con.setIntegratedSecurity(e.getIntegratedSecurity());
            con.connect();
            connection = con;
        } else if( "mysql".equals(e.getDatasourceType())){
            MysqlConnection mycon = new MysqlConnection();
            mycon.setAutoTruncate(true);
            mycon.setDatabaseName(e.getDatabaseName());
            mycon.setUsername(e.getUsername());
            mycon.setPassword(e.getPassword());
            mycon.setHost(e.getHost());
            mycon.setIntegratedSecurity(e.getIntegratedSecurity());
            mycon.setAutoReconnect(false);
            mycon.connect();
            connection = mycon;
        } else if("postgres".equals(e.getDatasourceType())){
            PostgresqlConnection mycon = new PostgresqlConnection();
            mycon.setAutoTruncate(true);
            mycon.setDatabaseName(e.getDatabaseName());
            mycon.setUsername(e.getUsername());
            mycon.setPassword(e.getPassword());
            mycon.setHost(e.getHost());
            mycon.connect();
            connection = mycon;
        } else {
            throw new InvalidStateException("Uknown database type");
        }
    }

    public void cancelQuery() throws InvalidStateException, SQLException {
        // Throws when no connection is held, so it has an effect only between connect and
        // disconnect, for example while execute waits on its query.
        if(connection == null) {
            throw new InvalidStateException("Connection not opened");
        } else {
            connection.cancelLastStatement();
        }
    }

    /**
     * Closes the database connection
     *
     * @throws InvalidStateException
     * @throws SQLException
     */
    public void disconnect() throws InvalidStateException, SQLException {
        if (connection == null) {
            throw new InvalidStateException("Connection not opened");
        }
        connection.close();
        // Cleared so that a later connect opens a new connection instead of returning early on the
        // closed one.
        connection = null;
    }

    /**
     * Connects, runs the query with the limit and disconnects
     *
     * @throws Exception
     */
    public void execute() throws Exception {
        update("Query...", TaskUpdate.MessageType.STARTED, 0, 0);
        try {
            connect();
            result = connection.queryBsmListLimit(limit, query);
            // Sent only on success; if the query throws, the error propagates after the finally
            // block and no FINISHED update is sent.
            update("Query done...", TaskUpdate.MessageType.FINISHED, 0, 100);
        }finally {
            // The guard is needed because disconnect throws when nothing is open, for example when
            // connect itself failed; an exception thrown here would replace the original error.
            if (connection != null) disconnect();
        }
    }

    /**
     * Executes a query. Testing purposes
     *
     * @param sql
     * @param args
     * @return result set
     * @throws InvalidStateException
     * @throws SQLException
     */
    public ResultSet query(String sql, Object ... args) throws InvalidStateException, SQLException{
        // Unlike execute, this leaves the connection open, because a JDBC ResultSet stops being
        // readable once its connection closes; the caller must call disconnect afterwards.
        connect();
        return connection.queryResultSet(sql, args);
    }
}
