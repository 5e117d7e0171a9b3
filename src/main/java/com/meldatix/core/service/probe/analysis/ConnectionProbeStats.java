/*
 * Accumulates the outcome of probing one database connection. This covers whether it connected, a
 * connection error or missing-required-query error, and counts and details of succeeded and failed
 * queries. Callers mark the connection, record query results, then call complete. ProbeTotals
 * reads the finished object to pick a final state and refuses it until complete is set. Counters
 * are atomic and flags volatile, so values written by one thread are seen by the thread that
 * analyses them.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.query.QueryFailure;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionProbeStats {
    private final DatabaseConnectionModel connectionModel;

    private SQLException connectionException = null;

    private MissingRequiredQueryException missingRequiredQueryExc = null;

    private final AtomicInteger successfulQueriesCount = new AtomicInteger(0);
    private final AtomicInteger failedQueriesCount = new AtomicInteger(0);
    private final List<QueryFailure> failedQueries = new LinkedList<>();

    private volatile boolean isConnected = false;
    private volatile boolean isComplete = false;

    public ConnectionProbeStats(DatabaseConnectionModel connectionModel) {
        this.connectionModel = connectionModel;
    }

    public void connected() {
        this.isConnected = true;
    }

    public void connectionFailed(SQLException e) {
        // A failed connection also counts as complete, so ProbeTotals can analyse it while
        // isConnected is still false and choose BAD_CRED or NO_CONN.
        this.connectionException = e;
        this.complete();
    }

    public void requiredQueriesMissing(MissingRequiredQueryException e) {
        this.missingRequiredQueryExc = e;
    }

    /**
     * The counter and the list are updated in two separate steps. ProbeTotals uses the counter to
     * decide whether any query failed and the list only for the message text.
     */
    public void queryFailed(QueryFailure failure) {
        this.failedQueriesCount.incrementAndGet();
        this.failedQueries.add(failure);
    }

    public void querySucceeded() {
        this.successfulQueriesCount.incrementAndGet();
    }

    public void complete() {
        this.isComplete = true;
    }

    public int getFailedQueriesCount() {
        return failedQueriesCount.get();
    }

    public int getSuccessfulQueriesCount() {
        return successfulQueriesCount.get();
    }

    public MissingRequiredQueryException getMissingRequiredQueryExc() {
        return missingRequiredQueryExc;
    }

    public DatabaseConnectionModel getConnectionModel() {
        return connectionModel;
    }

    /**
     * Package-private, and read by ProbeTotals when classifying a failed connection.
     */
    SQLException getConnectionException() {
        return connectionException;
    }

    public List<QueryFailure> getFailedQueries() {
        return failedQueries;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isComplete() {
        return isComplete;
    }
}
