/*
 * Runs whole probes against live PostgreSQL and MariaDB instances in a Spring context from
 * TestContexts, then opens the saved archive and checks its folders and CSV entries. The probe
 * helper returns a RecordingListener; its saverMessage names the saved file, which takeSaved hands
 * to entries or decrypt. Other tests cover an RSA-encrypted archive, a batch that must outlive a
 * change of thread count, failures added to one Report from many threads, and descriptors left
 * open by environment telemetry.
 */
package com.meldatix.core.service.probe;

import com.google.common.util.concurrent.Uninterruptibles;
import com.meldatix.core.RecordingListener;
import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.exception.MissingRequiredRecordsException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.virtual.EnvironmentInfo;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.probe.analysis.QueryValidatorFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.StandardEnvironment;

import static com.meldatix.core.Archives.decrypt;
import static com.meldatix.core.Archives.entries;
import static com.meldatix.core.Archives.takeSaved;
import static com.meldatix.core.RecordingListener.MARIADB;
import static com.meldatix.core.RecordingListener.POSTGRES;
import static com.meldatix.core.RecordingListener.connections;
import static com.meldatix.core.RecordingListener.probe;
import static com.meldatix.core.TestContexts.WORK;
import static com.meldatix.core.TestContexts.context;
import static com.meldatix.core.TestContexts.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProbeAndSaveTest {

    /**
     * Archive folders are named engine@host[port](connection name)/. The MariaDB connection is
     * filed under the MySQL engine.
     */
    static final String PG_FOLDER = "PostgreSQL@localhost[5432](pg)/";
    static final String MARIA_FOLDER = "MySQL@localhost[3306](maria)/";

    @Test
    void batchZipHoldsAFolderPerReachableDatabase() throws Exception {
        // The third line reaches the same PostgreSQL server with a wrong password. It must fail to
        // connect and leave no folder behind.
        List<ImmutableDatabaseConnection> connections = connections(POSTGRES + "true", MARIADB + "false",
                "pg-wrong:PostgreSQL:localhost:5432::meldatix:meldatix:wrong:true");
        RecordingListener recorder;
        try (AnnotationConfigApplicationContext ctx = context(PreferenceKeys.STORE_METHOD, "BATCH_ZIP")) {
            recorder = probe(ctx, connections);
        }
        assertTrue(recorder.saverMessage.endsWith(".zip"));
        Map<String, String> zip = entries(takeSaved(recorder.saverMessage));

        // Only the wrong-password connection is recorded as a connection failure, compared by
        // equality with the parsed object.
        assertEquals(List.of(connections.get(2)), recorder.connectionFailures);
        assertFalse(zip.keySet().stream().anyMatch(name -> name.contains("pg-wrong")));
        assertTrue(zip.containsKey(PG_FOLDER) && zip.containsKey(MARIA_FOLDER), zip.keySet()::toString);
        // Each of these ten CSV files is expected in the PostgreSQL folder, the telemetry ones
        // included.
        for (String name : List.of("database", "server_storage", "server_settings", "addon_workload_stats", "dbengine_version",
                "telemetry_environment", "telemetry_scan_start", "telemetry_scan_end", "server_hostName", "instance_name")) {
            assertTrue(zip.containsKey(PG_FOLDER + name + ".csv"), name);
        }
        assertTrue(zip.get(PG_FOLDER + "database.csv").contains(",meldatix,"));
        assertTrue(zip.get(PG_FOLDER + "dbengine_version.csv").startsWith("PostgreSQL,15"));
        // pg_file_settings is for superusers only: the failure and its SQL state are reported
        assertTrue(zip.get(PG_FOLDER + "telemetry_query_execution_info.csv").contains("server_config_files,false,null,0,42501,"));
        // A refused query gets a row in the execution info but no CSV file of its own.
        assertFalse(zip.containsKey(PG_FOLDER + "server_config_files.csv"));
        assertTrue(zip.containsKey(MARIA_FOLDER + "server_variables.csv"));
        assertTrue(zip.get(MARIA_FOLDER + "dbengine_version.csv").startsWith("MySQL,1"));
        assertFalse(zip.containsKey(MARIA_FOLDER + "addon_workload_status.csv"));
    }

    @Test
    void encryptedArchiveOpensWithThePrivateKey() throws Exception {
        // A fresh 2048-bit RSA pair is made for each run. Only the public key is written,
        // DER-encoded, under WORK and named to the context; the private key is kept to decrypt the
        // result.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Path publicKey = WORK.resolve("report-key.der");
        Files.write(publicKey, keys.getPublic().getEncoded());
        RecordingListener recorder;
        try (AnnotationConfigApplicationContext ctx = context(PreferenceKeys.STORE_METHOD, "BATCH_ZIP_ENCRYPTED",
                "migvfx.encryption.key", publicKey.toString())) {
            recorder = probe(ctx, connections(POSTGRES + "false", MARIADB + "false"));
        }
        // Encrypted batches end in .mgv rather than .zip. decrypt returns the same name-to-content
        // map that entries gives for a plain zip.
        assertTrue(recorder.saverMessage.endsWith(".mgv"));
        Map<String, String> zip = decrypt(takeSaved(recorder.saverMessage), keys.getPrivate());
        assertTrue(zip.get(PG_FOLDER + "database.csv").contains(",meldatix,"));
        assertTrue(zip.get(MARIA_FOLDER + "database.csv").contains(",meldatix,"));
    }

    @Test
    void aBatchStillRunningFinishesWhenTheThreadCountChanges() throws Exception {
        // release holds the first batch inside beforeConnection until the second run has started.
        // finished needs two calls of afterBatchProbeFinished, one from each run, the empty run
        // included.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(2);
        ProbeListener listener = new ProbeListener() {
            @Override
            public void beforeConnection(DatabaseConnectionModel connectionModel) {
                Uninterruptibles.awaitUninterruptibly(release);
            }

            @Override
            public void afterBatchProbeFinished() {
                finished.countDown();
            }
        };
        // The runner starts with one thread. The preference is raised to two between the runs, so
        // the second run sees a new thread count while the first batch is still blocked.
        try (AnnotationConfigApplicationContext ctx = context(PreferenceKeys.THREADS_COUNT_PREFERENCE, "1")) {
            QueryScriptRunner runner = ctx.getBean(QueryScriptRunner.class);
            runner.run(connections(POSTGRES + "false"), listener);
            prefs().putInt(PreferenceKeys.THREADS_COUNT_PREFERENCE, 2);
            runner.run(List.of(), listener);
            release.countDown();
            // Running out the 30 seconds means the blocked batch never finished after the thread
            // count changed.
            assertTrue(finished.await(30, TimeUnit.SECONDS), "the earlier batch did not finish");
        }
    }

    @Test
    void failuresFromSeveralThreadsAllCountAsMissing() throws Exception {
        // Only addQueryFailure and checkRequiredPresent are exercised on this Report, from many
        // threads at once.
        Report report = Report.multiThreaded(connections("xe:Oracle:localhost:1521:SID:XE:system:manager:false").get(0),
                new QueryValidatorFactory());
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // 8 threads each add 5000 failures for the query database, 40000 in all. Any update lost
        // under contention shows up as a smaller count.
        for (int thread = 0; thread < 8; thread++) {
            pool.execute(() -> {
                for (int i = 0; i < 5000; i++) {
                    report.addQueryFailure(new QueryFailure("database", new SQLException()));
                }
            });
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(1, TimeUnit.MINUTES));
        MissingRequiredRecordsException missing = assertThrows(MissingRequiredRecordsException.class, report::checkRequiredPresent);
        // Splitting on "database: " gives one more piece than there are occurrences, hence the
        // minus one. All 40000 failures must be named in the message.
        assertEquals(40000, missing.getMessage().split("database: ").length - 1);
    }

    @Test
    void environmentTelemetryClosesTheFilesItReads() throws Exception {
        EnvironmentInfo info = new EnvironmentInfo(connections(POSTGRES + "false").get(0), new StandardEnvironment());
        // Counts this process's open descriptors through /proc/self/fd, so the test needs a
        // Linux-style /proc. If each of the 500 calls left one file open, the count would grow by
        // 500, well past the allowed 100.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 500; i++) {
            info.execute(null);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 100);
    }
}
