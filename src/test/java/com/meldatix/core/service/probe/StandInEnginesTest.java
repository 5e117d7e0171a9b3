/*
 * Plans and runs probes for the three engines and reads back the saved archive and the final
 * statuses. The Oracle case checks that a pluggable database gets a second stage of container
 * queries, answered by the container the line names. The mixed case checks per-connection status,
 * with a wrong Oracle password counted as bad credentials.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.RecordingListener;
import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.model.probe.ProbeInstance;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.probe.ProbeStage;
import com.meldatix.core.model.probe.ProbeStates;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.service.database.ConnectionFactory;
import com.meldatix.core.service.probe.analysis.ProbeTotals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.meldatix.core.Archives.entries;
import static com.meldatix.core.Archives.takeSaved;
import static com.meldatix.core.RecordingListener.connections;
import static com.meldatix.core.RecordingListener.probe;
import static com.meldatix.core.TestContexts.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Oracle, SQL Server and DB2 through the stand-in driver of stubs/.
 */
class StandInEnginesTest {

    @Test
    void oraclePluggableDatabaseRunsContainerQueriesOnTheContainer() throws Exception {
        // After the pluggable flag, the line names the container database and its user and
        // password. instance_name coming back with ORCLCDB while database shows ORCLPDB shows that
        // the two stages reached different databases.
        List<ImmutableDatabaseConnection> pdb = connections(
                "hr:Oracle:localhost:1521:Service Name:ORCLPDB:hr:hr-pass:true:true:ORCLCDB:cdbadmin:cdb-pass");
        Map<String, String> zip;
        try (AnnotationConfigApplicationContext ctx = context(PreferenceKeys.STORE_METHOD, "BATCH_ZIP")) {
            // Only the plan is built here, with a listener that overrides nothing. The
            // ProbeInstance is taken from get() on the first element planned.
            ProbeInstance plan = ctx.getBean(ProbePlanner.class).plan(pdb, new ProbeListener() { }).iterator().next().get();
            List<ProbeStage> stages = plan.getStages();
            // Stage 0 must hold no query flagged CDB. Stage 1 must hold exactly the three
            // container queries, in this order.
            assertEquals(2, stages.size());
            assertTrue(stages.get(0).getQueries().stream().noneMatch(query -> query.getFlags().contains("CDB")));
            assertEquals(List.of("instance_name", "server_hostName", "server_cpucount"),
                    stages.get(1).getQueries().stream().map(RemoteQuery::getName).collect(Collectors.toList()));

            // The same context then runs the full probe, and the archive is read back.
            zip = entries(takeSaved(probe(ctx, pdb).saverMessage));
        }
        String folder = "Oracle@localhost[1521](hr)/";
        assertTrue(zip.get(folder + "instance_name.csv").contains("ORACLE-LOCALHOST-1521-ORCLCDB"), zip.keySet()::toString);
        assertTrue(zip.get(folder + "database.csv").contains("ORACLE-LOCALHOST-1521-ORCLPDB"));
        assertTrue(zip.get(folder + "dbengine_version.csv").startsWith("Oracle,19.0.0.0.0"));
        assertTrue(zip.get(folder + "addon_workload_sysstat.csv").contains("logons current"));
        // No row of the execution info may report a failed query.
        assertFalse(zip.get(folder + "telemetry_query_execution_info.csv").contains(",false,"));
    }

    @Test
    void sqlServerAndDb2ProbeAndSaveAndAWrongOraclePasswordIsBadCredentials() throws Exception {
        List<ImmutableDatabaseConnection> connections = connections(
                "sales:SQL Server:localhost:1433::sales:sa:sa-pass:false",
                "ledger:IBM DB2:localhost:50000::LEDGER:db2inst1:db2-pass:false",
                "xe-wrong:Oracle:localhost:1521:SID:XE:system:wrong:false");
        RecordingListener recorder;
        Map<String, String> zip;
        try (AnnotationConfigApplicationContext ctx = context(PreferenceKeys.STORE_METHOD, "BATCH_ZIP")) {
            // A connection with the right Oracle password is opened and closed first. This shows
            // the server answers, so the later BAD_CRED for xe-wrong comes from the password.
            ctx.getBean(ConnectionFactory.class).connect(connections("xe:Oracle:localhost:1521:SID:XE:system:manager:false").get(0)).close();
            recorder = probe(ctx, connections);
            zip = entries(takeSaved(recorder.saverMessage));
        }
        // ProbeTotals derives each status from the stats the recorder kept for each connection,
        // looked up by the connection object.
        ProbeTotals totals = new ProbeTotals();
        assertEquals(ProbeStates.OK, totals.getFinalStatus(recorder.stats.get(connections.get(0))));
        assertEquals(ProbeStates.OK, totals.getFinalStatus(recorder.stats.get(connections.get(1))));
        assertEquals(ProbeStates.BAD_CRED, totals.getFinalStatus(recorder.stats.get(connections.get(2))));
        // Each engine's version and database name are expected in a folder named with the
        // connection name in parentheses.
        assertTrue(zip.get("SQL Server@localhost[1433](sales)/dbengine_version.csv").startsWith("SQL Server,15.0.2000.5"));
        assertTrue(zip.get("SQL Server@localhost[1433](sales)/database.csv").contains("SQL_SERVER-LOCALHOST-1433-SALES"));
        assertTrue(zip.containsKey("SQL Server@localhost[1433](sales)/server_storage.csv"));
        assertTrue(zip.get("IBM DB2@localhost[50000](ledger)/instance_name.csv").contains("DB2-LOCALHOST-50000-LEDGER"));
        assertTrue(zip.containsKey("IBM DB2@localhost[50000](ledger)/server_storage.csv"));
    }
}
