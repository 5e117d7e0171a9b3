/*
 * Runs a probe against one database and answers small lookup queries for the engine version and
 * the list of instance databases. run counts the queries of every stage, signals the start,
 * executes the stages in order and signals the end. executeStage opens one connection and one
 * statement per stage and feeds each query through doExecuteQuery, and the non-null records it
 * returns are saved into the probe's report. A failing query is recorded and the stage carries on,
 * while a connection-level SQLException ends the whole probe through onConnectionFailed. The
 * lookup methods go through the injected query repository.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.probe.ProbeInstance;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.probe.ProbeStage;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.CollectionRecord;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.NonNull;

public abstract class BaseQueryScriptRunner implements QueryScriptRunner {

    /**
     * Anonymous subclass with nothing overridden; subclasses in this package fall back to it when
     * a caller passes no listener.
     */
    static final ProbeListener DEFAULT_LISTENER = new ProbeListener() { };

    private final RemoteQueryRepository queryRepository;

    /**
     * @param queryRepository {@link RemoteQueryRepository} instance that will be used
     * to retrieve {@link RemoteQuery} for target {@link DatabaseConnectionModel}
     */
    protected BaseQueryScriptRunner(RemoteQueryRepository queryRepository) {
        this.queryRepository = queryRepository;
    }

    public void run(
            @NonNull final ProbeInstance probe,
            final ProbeListener listener
    ) {
        // Every later event goes through this wrapper around the caller's listener, not to the
        // listener directly.
        ProbeListener probeListener = new TelemetryGatheringProbeListener(listener);

        Report report = probe.getDestination();
        DatabaseConnectionModel database = probe.getDatabase();

        // Total across all stages, e.g. two stages with 3 and 4 queries give 7; it is reported
        // before any connection opens.
        int queryCount = probe.getStages().stream()
                .map(ProbeStage::getQueries)
                .mapToInt(Collection::size)
                .sum();

        try {
            probeListener.onDatabaseProbeStarted(queryCount, database, report);

            for (ProbeStage stage : probe.getStages()) {
                executeStage(database, stage, report, probeListener);
            }

            probeListener.onDatabaseProbeFinished(report, database);
        } catch (SQLException e) {
            probeListener.onConnectionFailed(e, database);
        }
    }

    private void executeStage(
            @NonNull final DatabaseConnectionModel database,
            @NonNull final ProbeStage stage,
            @NonNull final Report destination,
            @NonNull final ProbeListener probeListener
    ) throws SQLException {

        probeListener.beforeConnection(database);
        // Both resources close after the stage's last query, so each stage gets its own
        // connection.
        try (final Connection connection = stage.getConnectionFactory().connect();
             final Statement st = connection.createStatement()) {
            probeListener.onConnected(database);
            // Queries run one by one on the same statement; a failed query comes back as null and
            // is dropped here, after doExecuteQuery has added it to the report through
            // addQueryFailure.
            stage.getQueries().stream()
                    .map(query -> doExecuteQuery(st, database, query, probeListener, destination::addQueryFailure))
                    .filter(Objects::nonNull)
                    .forEach(record -> record.saveTo(destination));
        }
    }

    @Override
    public List<String[]> getInstanceDBs(@NonNull final Statement st, @NonNull final DatabaseConnectionModel connectionModel) throws SQLException {
        final RemoteQuery instanceDbsQuery = queryRepository.getScanInstanceDbQuery(connectionModel);
        List<String[]> dbs = new ArrayList<>();
        final Record instanceDbsRecord = instanceDbsQuery.execute(st);
        // Any other record type, including null, leaves the list empty; a collection record is
        // copied into a new list.
        if (instanceDbsRecord instanceof CollectionRecord) {
            dbs = new ArrayList<>(((CollectionRecord) instanceDbsRecord).getValue());
        }
        return dbs;
    }

    /**
     * Get engine version
     *
     * @param st              - {@link Statement} to the remote node
     * @param connectionModel {@link DatabaseConnectionModel} instance of server to probe
     * @return engine version
     * @throws SQLException if query was not executed
     */
    @Override
    public String getEngineVersion(@NonNull final Statement st, @NonNull final DatabaseConnectionModel connectionModel) throws SQLException {
        final RemoteQuery versionQuery = queryRepository.getVersionQuery(connectionModel);
        if (versionQuery == null) {
            return null;
        }
        String version = null;

        final Record versionRecord = versionQuery.execute(st);
        // Takes the first column of the first row; a non-collection record gives null, as does a
        // repository with no version query.
        if (versionRecord instanceof CollectionRecord) {
            version = ((CollectionRecord) versionRecord).getValue().iterator().next()[0];
        }
        return version;
    }

    @Override
    public String getQueryDBVersion() {
        return queryRepository.getQueryDBVersion();
    }

    /**
     * Execute single query
     *
     * @param st                 connection statement to execute query on
     * @param connectionModel    {@link DatabaseConnectionModel} instance
     * @param remoteQuery        query to execute
     * @param probeListener      probe's listener that get triggered
     * @param onQueryFailed on query failure
     * @return {@link Record} query result. May be null if query execution failed
     */
    private Record doExecuteQuery(
            @NonNull final Statement st,
            @NonNull final DatabaseConnectionModel connectionModel,
            @NonNull final RemoteQuery remoteQuery,
            @NonNull final ProbeListener probeListener,
            @NonNull final Consumer<QueryFailure> onQueryFailed
    ) {
        Record result = null;
        try {
            probeListener.beforeQueryExecuted(remoteQuery, connectionModel);
            result = remoteQuery.execute(st);
            probeListener.afterQueryExecuted(remoteQuery, result, connectionModel);
        } catch (SQLException e) {
            QueryFailure queryFailure = new QueryFailure(remoteQuery.getName(), e);
            probeListener.onQueryFailed(queryFailure, connectionModel);
            onQueryFailed.accept(queryFailure);
        }

        return result;
    }

}
