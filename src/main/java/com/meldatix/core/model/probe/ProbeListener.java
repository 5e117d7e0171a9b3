/*
 * Defines the callbacks fired through the stages of a probe run: batch start and end, per-database
 * connection, planning, query execution, saving of results and saver completion. Each default
 * method forwards the same call with the same arguments to an optional next listener, so listeners
 * form a chain. A subclass overrides only the events it cares about. Calling super inside an
 * override keeps the chain going; omitting it stops the event at that listener. The single chained
 * reference is the only state, and no call order is enforced here.
 */
package com.meldatix.core.model.probe;

import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;

import java.io.IOException;
import java.sql.SQLException;

public abstract class ProbeListener {
    /**
     * Next listener in the chain. Null marks this listener as the end of the chain.
     */
    private final ProbeListener chained;

    /**
     * Builds a listener that hands every event not overridden on to the given listener.
     */
    protected ProbeListener(ProbeListener chained) {
        this.chained = chained;
    }

    /**
     * Builds a terminal listener: events reach this instance only.
     */
    protected ProbeListener() {
        this(null);
    }

    public void beforeBatchProbeStarted() {
        if (chain()) {
            chained.beforeBatchProbeStarted();
        }
    }

    public void onMissingRequiredQueries(DatabaseConnectionModel connectionModel, MissingRequiredQueryException e) {
        if (chain()) {
            chained.onMissingRequiredQueries(connectionModel, e);
        }
    }

    public void onDatabaseProbeStarted(int queryCount, DatabaseConnectionModel connectionModel, Report report) {
        if (chain()) {
            chained.onDatabaseProbeStarted(queryCount, connectionModel, report);
        }
    }

    public void beforePlan(DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.beforePlan(connectionModel);
        }
    }

    public void afterPlanned(DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.afterPlanned(connectionModel);
        }
    }

    public void beforeConnection(DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.beforeConnection(connectionModel);
        }
    }

    public void onConnected(DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.onConnected(connectionModel);
        }
    }

    /**
     * Overloaded with the method below. Java picks the overload from the static type of the
     * exception argument, so SQL failures and unsupported-operation failures arrive at separate
     * methods.
     */
    public void onConnectionFailed(SQLException e, DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.onConnectionFailed(e, connectionModel);
        }
    }

    public void onConnectionFailed(UnsupportedOperationException e, DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.onConnectionFailed(e, connectionModel);
        }
    }

    public void onDatabaseProbeFinished(Report results, DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.onDatabaseProbeFinished(results, connectionModel);
        }
    }

    public void beforeQueryExecuted(RemoteQuery query, DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.beforeQueryExecuted(query, connectionModel);
        }
    }

    /**
     * The result may be null when the query text was blank, because RemoteQuery.execute returns
     * null in that case.
     */
    public void afterQueryExecuted(RemoteQuery query, Record result, DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.afterQueryExecuted(query, result, connectionModel);
        }
    }

    public void onQueryFailed(QueryFailure queryFailure, DatabaseConnectionModel connectionModel) {
        if (chain()) {
            chained.onQueryFailed(queryFailure, connectionModel);
        }
    }

    public void onResultsSaved(DatabaseConnectionModel connectionModel, Report report, LogMessageDto storedTo) {
        if (chain()) {
            chained.onResultsSaved(connectionModel, report, storedTo);
        }
    }

    public void onResultsSaveFailure(DatabaseConnectionModel connectionModel, Report report, Exception e) {
        if (chain()) {
            chained.onResultsSaveFailure(connectionModel, report, e);
        }
    }

    public void onSaverFinishSuccess(String message) {
        if (chain()) {
            chained.onSaverFinishSuccess(message);
        }
    }

    public void onSaverFinishFailure(IOException exception) {
        if (chain()) {
            chained.onSaverFinishFailure(exception);
        }
    }

    public void afterBatchProbeFinished() {
        if (chain()) {
            chained.afterBatchProbeFinished();
        }
    }

    /**
     * Forwarding happens only when a next listener exists and is not this same instance;
     * forwarding to itself would recurse without end.
     */
    private boolean chain() {
        return chained != null && chained != this;
    }
}
