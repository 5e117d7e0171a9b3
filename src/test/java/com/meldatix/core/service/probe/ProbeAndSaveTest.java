package com.meldatix.core.service.probe;

import com.meldatix.core.RecordingListener;
import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.meldatix.core.Archives.decrypt;
import static com.meldatix.core.Archives.entries;
import static com.meldatix.core.Archives.takeSaved;
import static com.meldatix.core.RecordingListener.MARIADB;
import static com.meldatix.core.RecordingListener.POSTGRES;
import static com.meldatix.core.RecordingListener.connections;
import static com.meldatix.core.RecordingListener.probe;
import static com.meldatix.core.TestContexts.WORK;
import static com.meldatix.core.TestContexts.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProbeAndSaveTest {

    static final String PG_FOLDER = "PostgreSQL@localhost[5432](pg)/";
    static final String MARIA_FOLDER = "MySQL@localhost[3306](maria)/";

    @Test
    void batchZipHoldsAFolderPerReachableDatabase() throws Exception {
        List<ImmutableDatabaseConnection> connections = connections(POSTGRES + "true", MARIADB + "false",
                "pg-wrong:PostgreSQL:localhost:5432::meldatix:meldatix:wrong:true");
        RecordingListener recorder;
        try (AnnotationConfigApplicationContext ctx = context(PreferenceKeys.STORE_METHOD, "BATCH_ZIP")) {
            recorder = probe(ctx, connections);
        }
        assertTrue(recorder.saverMessage.endsWith(".zip"));
        Map<String, String> zip = entries(takeSaved(recorder.saverMessage));

        assertEquals(List.of(connections.get(2)), recorder.connectionFailures);
        assertFalse(zip.keySet().stream().anyMatch(name -> name.contains("pg-wrong")));
        assertTrue(zip.containsKey(PG_FOLDER) && zip.containsKey(MARIA_FOLDER), zip.keySet()::toString);
        for (String name : List.of("database", "server_storage", "server_settings", "addon_workload_stats", "dbengine_version",
                "telemetry_environment", "telemetry_scan_start", "telemetry_scan_end", "server_hostName", "instance_name")) {
            assertTrue(zip.containsKey(PG_FOLDER + name + ".csv"), name);
        }
        assertTrue(zip.get(PG_FOLDER + "database.csv").contains(",meldatix,"));
        assertTrue(zip.get(PG_FOLDER + "dbengine_version.csv").startsWith("PostgreSQL,15"));
        // pg_file_settings is for superusers only: the failure and its SQL state are reported
        assertTrue(zip.get(PG_FOLDER + "telemetry_query_execution_info.csv").contains("server_config_files,false,null,0,42501,"));
        assertFalse(zip.containsKey(PG_FOLDER + "server_config_files.csv"));
        assertTrue(zip.containsKey(MARIA_FOLDER + "server_variables.csv"));
        assertTrue(zip.get(MARIA_FOLDER + "dbengine_version.csv").startsWith("MySQL,1"));
        assertFalse(zip.containsKey(MARIA_FOLDER + "addon_workload_status.csv"));
    }

    @Test
    void encryptedArchiveOpensWithThePrivateKey() throws Exception {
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
        assertTrue(recorder.saverMessage.endsWith(".mgv"));
        Map<String, String> zip = decrypt(takeSaved(recorder.saverMessage), keys.getPrivate());
        assertTrue(zip.get(PG_FOLDER + "database.csv").contains(",meldatix,"));
        assertTrue(zip.get(MARIA_FOLDER + "database.csv").contains(",meldatix,"));
    }
}
