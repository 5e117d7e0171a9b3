/*
 * Checks how ProbeTotals turns a ConnectionProbeStats into a final ProbeStates value and message.
 * One test takes stats from real probes of good, wrong-password and unreachable connections. The
 * other builds stats by hand, calling connected, querySucceeded, queryFailed,
 * requiredQueriesMissing and complete in the order a probe would, to reach each outcome.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.Archives;
import com.meldatix.core.RecordingListener;
import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.model.probe.ProbeStates;
import com.meldatix.core.model.query.QueryFailure;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.meldatix.core.RecordingListener.MARIADB;
import static com.meldatix.core.RecordingListener.POSTGRES;
import static com.meldatix.core.RecordingListener.connections;
import static com.meldatix.core.RecordingListener.probe;
import static com.meldatix.core.TestContexts.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProbeTotalsTest {

    private final ProbeTotals totals = new ProbeTotals();

    @Test
    void statusOfRealRuns() throws Exception {
        // Five connections: MariaDB, PostgreSQL whose pg_file_settings query is refused, two wrong
        // passwords, and a PostgreSQL on port 1 that is expected to be unreachable.
        List<ImmutableDatabaseConnection> connections = connections(MARIADB + "true", POSTGRES + "false",
                "pg-wrong:PostgreSQL:localhost:5432::meldatix:meldatix:wrong:false",
                "maria-wrong:MySQL:localhost:3306::meldatix:meldatix:wrong:false",
                "nobody:PostgreSQL:localhost:1::meldatix:meldatix:meldatix:false");
        RecordingListener recorder;
        try (AnnotationConfigApplicationContext ctx = context(PreferenceKeys.STORE_METHOD, "BATCH_ZIP")) {
            recorder = probe(ctx, connections);
        }
        // The saved archive is taken but not inspected here.
        Archives.takeSaved(recorder.saverMessage);

        assertEquals(ProbeStates.OK, totals.getFinalStatus(recorder.stats.get(connections.get(0))));
        // One failed query gives a message that counts it and lists its name and SQL message on a
        // tab-indented line.
        assertEquals("Number of failed queries: 1\n\tserver_config_files: ERROR: permission denied for view pg_file_settings",
                totals.getFinalStatus(recorder.stats.get(connections.get(1))).getMessage());
        assertEquals(ProbeStates.BAD_CRED, totals.getFinalStatus(recorder.stats.get(connections.get(2))));
        assertEquals(ProbeStates.BAD_CRED, totals.getFinalStatus(recorder.stats.get(connections.get(3))));
        // An unreachable server gives NO_CONN, while a reachable one with a wrong password gives
        // BAD_CRED.
        assertEquals(ProbeStates.NO_CONN, totals.getFinalStatus(recorder.stats.get(connections.get(4))));
    }

    @Test
    void statusOfQueryOutcomes() throws Exception {
        ImmutableDatabaseConnection connection = connections(POSTGRES + "false").get(0);
        QueryFailure failure = new QueryFailure("server_storage", new SQLException("no access\n"));

        ConnectionProbeStats incomplete = new ConnectionProbeStats(connection);
        // Stats never marked complete throw IllegalStateException instead of yielding a status.
        assertThrows(IllegalStateException.class, () -> totals.getFinalStatus(incomplete));

        // A connection with no successful query gives DRY, even though one query was tried.
        ConnectionProbeStats dry = new ConnectionProbeStats(connection);
        dry.connected();
        dry.queryFailed(failure);
        dry.complete();
        assertEquals(ProbeStates.DRY, totals.getFinalStatus(dry));

        // One success and three failures give a count of 3, with the failures listed in the order
        // added. The trailing newline of "no access\n" adds no extra line, and a null exception
        // message prints as null.
        ConnectionProbeStats partial = new ConnectionProbeStats(connection);
        partial.connected();
        partial.querySucceeded();
        partial.queryFailed(failure);
        partial.queryFailed(new QueryFailure("database", new SQLException("gone")));
        partial.queryFailed(new QueryFailure("server_settings", new SQLException()));
        partial.complete();
        assertEquals("Number of failed queries: 3\n\tserver_storage: no access\n\tdatabase: gone\n\tserver_settings: null",
                totals.getFinalStatus(partial).getMessage());

        // Missing required queries switch to a message that names them, joined by comma and space,
        // even with a success recorded.
        ConnectionProbeStats missing = new ConnectionProbeStats(connection);
        missing.connected();
        missing.querySucceeded();
        missing.queryFailed(failure);
        missing.requiredQueriesMissing(new MissingRequiredQueryException(List.of("database", "server_storage")));
        missing.complete();
        String message = totals.getFinalStatus(missing).getMessage();
        assertTrue(message.startsWith("Unable to retrieve required information") && message.endsWith("Missing queries: database, server_storage"),
                message);
    }
}
