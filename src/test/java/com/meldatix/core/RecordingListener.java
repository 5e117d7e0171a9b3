/*
 * Test-side listener that records probe events, plus helpers to build connections and run a batch.
 * probe() pre-fills one ConnectionProbeStats per connection and wires the runner as Example does,
 * with the saver the preferences name and a logging listener given this recorder. It then waits up
 * to two minutes for afterBatchProbeFinished. Handlers update the stats and gather save results
 * and connection failures, which tests read after the wait.
 */
package com.meldatix.core;

import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.Csv;
import com.meldatix.core.service.probe.LoggingProbeListener;
import com.meldatix.core.service.probe.QueryScriptRunner;
import com.meldatix.core.service.probe.ResultSavingProbeListener;
import com.meldatix.core.service.probe.analysis.ConnectionProbeStats;
import com.meldatix.core.service.probe.saver.ResultSaverFactory;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The caller's end of a probe: fills a ConnectionProbeStats per connection and keeps what the
 * savers said, until afterBatchProbeFinished.
 */
public class RecordingListener extends ProbeListener {

    /**
     * The column order of the ':'-separated file; a row may stop early, and its missing columns
     * take their defaults.
     */
    public static final String HEADER = "Name:Engine:Host:Port:DB ID Type:DB/SID:User:Pass:Analyze workload:Is PDB:CDB SID:CDB User:CDB Password";
    /**
     * Each ends with ':' so that a test appends the Analyze workload value, as in POSTGRES +
     * "false"; the columns after it are left out.
     */
    public static final String POSTGRES = "pg:PostgreSQL:localhost:5432::meldatix:meldatix:meldatix:";
    public static final String MARIADB = "maria:MySQL:localhost:3306::meldatix:meldatix:meldatix:";

    /**
     * Concurrent collections and a volatile field, since the callbacks may arrive on threads other
     * than the test's own.
     */
    public final Map<DatabaseConnectionModel, ConnectionProbeStats> stats = new ConcurrentHashMap<>();
    /**
     * Keyed by connection, so a second save for the same connection replaces the first.
     */
    public final Map<DatabaseConnectionModel, LogMessageDto> saved = new ConcurrentHashMap<>();
    public final Map<DatabaseConnectionModel, Exception> saveFailures = new ConcurrentHashMap<>();
    public final List<DatabaseConnectionModel> connectionFailures = new CopyOnWriteArrayList<>();
    public volatile String saverMessage;
    /**
     * Private: only probe() waits on it, so callers get the recorder back only once the batch has
     * ended.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    /**
     * Connections as a caller reads them from its file: the lines under HEADER.
     */
    public static List<ImmutableDatabaseConnection> connections(String... lines) throws Exception {
        // Puts HEADER above the given lines, so connections(POSTGRES + "false") parses to one
        // connection.
        return Csv.parseConfig(new StringReader(HEADER + "\n" + String.join("\n", lines))).stream()
                .map(ImmutableDatabaseConnection::new)
                .collect(Collectors.toList());
    }

    /**
     * Runs the probe as the library wires it, with the saver the preferences name, and waits for
     * the batch to finish.
     */
    public static RecordingListener probe(ApplicationContext ctx, List<? extends DatabaseConnectionModel> connections) throws Exception {
        RecordingListener recorder = new RecordingListener();
        // Filled before the run starts, so each handler's stats.get finds its entry; a connection
        // not in this list would give null.
        connections.forEach(connection -> recorder.stats.put(connection, new ConnectionProbeStats(connection)));
        QueryScriptRunner runner = ctx.getBean(QueryScriptRunner.class);
        runner.run(connections, new ResultSavingProbeListener(ctx.getBean(ResultSaverFactory.class).get(),
                new LoggingProbeListener(LoggerFactory.getLogger("probe"), recorder, "test", "1", runner.getQueryDBVersion())));
        // await returns false after two minutes, which fails the test instead of hanging it.
        assertTrue(recorder.finished.await(2, TimeUnit.MINUTES), "the batch did not finish");
        return recorder;
    }

    @Override
    public void onConnected(DatabaseConnectionModel connectionModel) {
        stats.get(connectionModel).connected();
    }

    @Override
    public void onConnectionFailed(SQLException e, DatabaseConnectionModel connectionModel) {
        // Kept in arrival order, with duplicates if a connection fails more than once.
        connectionFailures.add(connectionModel);
        stats.get(connectionModel).connectionFailed(e);
    }

    @Override
    public void onMissingRequiredQueries(DatabaseConnectionModel connectionModel, MissingRequiredQueryException e) {
        // Unlike Example's listener, this does not mark the connection as connected first.
        stats.get(connectionModel).requiredQueriesMissing(e);
        stats.get(connectionModel).complete();
    }

    @Override
    public void afterQueryExecuted(RemoteQuery query, Record result, DatabaseConnectionModel connectionModel) {
        stats.get(connectionModel).querySucceeded();
    }

    @Override
    public void onQueryFailed(QueryFailure queryFailure, DatabaseConnectionModel connectionModel) {
        stats.get(connectionModel).queryFailed(queryFailure);
    }

    @Override
    public void onDatabaseProbeFinished(Report results, DatabaseConnectionModel connectionModel) {
        stats.get(connectionModel).complete();
    }

    @Override
    public void onResultsSaved(DatabaseConnectionModel connectionModel, Report report, LogMessageDto storedTo) {
        // storedTo holds the server's messages for this report; ApiJobsTest reads getMessage and
        // getDatabaseMessage from it.
        saved.put(connectionModel, storedTo);
    }

    @Override
    public void onResultsSaveFailure(DatabaseConnectionModel connectionModel, Report report, Exception e) {
        // Collected per connection, so a test can see which uploads failed while the others went
        // through.
        saveFailures.put(connectionModel, e);
    }

    @Override
    public void onSaverFinishSuccess(String message) {
        saverMessage = message;
    }

    @Override
    public void afterBatchProbeFinished() {
        // Releases the two-minute wait in probe().
        finished.countDown();
    }
}
