/*
 * Writes each probe lifecycle event to the given SLF4J logger and then passes the same event to
 * the chained listener through super, so logging sits in front of downstream handling instead of
 * replacing it. Lifecycle milestones log at info, and planning, connection and per-query steps log
 * at debug. A connection SQLException, missing required queries and a failed query log at warn.
 * Unsupported connections and save failures log at error. Query events log only the query name,
 * not the whole query.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;

public class LoggingProbeListener extends ProbeListener {

    /**
     * Supplied by the caller rather than created here, so output goes to whatever logger the owner
     * chooses.
     */
    private final Logger log;
    /**
     * The three version fields are only read, in beforeBatchProbeStarted.
     */
    private final String agentKind;
    private final String agentVersion;
    private String queryDBVersion;

    public LoggingProbeListener(Logger log, ProbeListener chained, String agentKind, String agentVersion, String queryDBVersion) {
        // Events forwarded by each super call reach this chained listener.
        super(chained);
        this.log = log;
        this.agentKind = agentKind;
        this.agentVersion = agentVersion;
        this.queryDBVersion = queryDBVersion;
    }

    @Override
    public void beforeBatchProbeStarted() {
        // Version details are logged before the start marker, so each batch's log opens with them.
        log.info("versionInfo({}, {}, {}).", agentKind, agentVersion, queryDBVersion);
        log.info("beforeBatchProbeStarted()");
        super.beforeBatchProbeStarted();
    }

    @Override
    public void onDatabaseProbeStarted(int queryCount, DatabaseConnectionModel connectionModel, Report report) {
        // Logs the query count, not the queries themselves.
        log.info("onDatabaseProbeStarted(List of {} queries, {}, {})", queryCount, connectionModel, report);
        super.onDatabaseProbeStarted(queryCount, connectionModel, report);
    }

    @Override
    public void onConnected(DatabaseConnectionModel connectionModel) {
        log.info("onConnected( {} )", connectionModel);
        super.onConnected(connectionModel);
    }

    @Override
    public void onConnectionFailed(SQLException e, DatabaseConnectionModel connectionModel) {
        // Only the exception message is logged here, not the stack trace.
        log.warn("onConnectionFailed({}, {})", e.getMessage(), connectionModel);
        super.onConnectionFailed(e, connectionModel);
    }

    @Override
    public void onDatabaseProbeFinished(Report results, DatabaseConnectionModel connectionModel) {
        log.info("onDatabaseProbeFinished({}, {})", results, connectionModel);
        super.onDatabaseProbeFinished(results, connectionModel);
    }

    @Override
    public void onMissingRequiredQueries(DatabaseConnectionModel connectionModel, MissingRequiredQueryException e) {
        log.warn("onMissingRequiredQueries({}, {})", e.getMessage(), connectionModel);
        super.onMissingRequiredQueries(connectionModel, e);
    }

    @Override
    public void beforePlan(DatabaseConnectionModel connectionModel) {
        log.debug("beforePlan({})", connectionModel);
        super.beforePlan(connectionModel);
    }

    @Override
    public void afterPlanned(DatabaseConnectionModel connectionModel) {
        log.debug("afterPlanned({})", connectionModel);
        super.afterPlanned(connectionModel);
    }

    @Override
    public void beforeConnection(DatabaseConnectionModel connectionModel) {
        log.debug("beforeConnection({})", connectionModel);
        super.beforeConnection(connectionModel);
    }

    /**
     * Overload for UnsupportedOperationException; it logs at error, while the SQLException variant
     * above logs at warn.
     */
    @Override
    public void onConnectionFailed(UnsupportedOperationException e, DatabaseConnectionModel connectionModel) {
        log.error("onConnectionFailed({}, {})", e.getMessage(), connectionModel);
        super.onConnectionFailed(e, connectionModel);
    }

    @Override
    public void beforeQueryExecuted(RemoteQuery query, DatabaseConnectionModel connectionModel) {
        log.debug("beforeQueryExecuted({}, {})", query.getName(), connectionModel);
        super.beforeQueryExecuted(query, connectionModel);
    }

    @Override
    public void afterQueryExecuted(RemoteQuery query, Record result, DatabaseConnectionModel connectionModel) {
        log.debug("afterQueryExecuted({}, {}, {})", query.getName(), result, connectionModel);
        super.afterQueryExecuted(query, result, connectionModel);
    }

    @Override
    public void onQueryFailed(QueryFailure queryFailure, DatabaseConnectionModel connectionModel) {
        log.warn("onQueryFailed({}, {})", queryFailure, connectionModel);
        super.onQueryFailed(queryFailure, connectionModel);
    }

    @Override
    public void onResultsSaved(DatabaseConnectionModel connectionModel, Report report, LogMessageDto storedTo) {
        // Logs the message of the stored-to result rather than the whole object.
        log.info("onResultsSaved({}, {}, {})", connectionModel, report, storedTo.getMessage());
        super.onResultsSaved(connectionModel, report, storedTo);
    }

    @Override
    public void onResultsSaveFailure(DatabaseConnectionModel connectionModel, Report report, Exception e) {
        log.error("onResultsSaveFailure({}, {}, {})", connectionModel, report, e.getMessage());
        super.onResultsSaveFailure(connectionModel, report, e);
    }

    @Override
    public void onSaverFinishSuccess(String message) {
        log.info("onSaverFinishSuccess({})", message);
        super.onSaverFinishSuccess(message);
    }

    @Override
    public void onSaverFinishFailure(IOException exception) {
        // The exception is an extra argument beyond the single placeholder, so SLF4J prints its
        // stack trace after the message.
        log.error("onSaverFinishFailure({})", exception.getMessage(), exception);
        super.onSaverFinishFailure(exception);
    }

    @Override
    public void afterBatchProbeFinished() {
        // Logged before forwarding, so it appears ahead of anything the chained listener writes
        // for the same event.
        log.info("afterBatchProbeFinished()");
        super.afterBatchProbeFinished();
    }

}
