/*
 * Connects to the PostgreSQL and MariaDB instances named by POSTGRES and MARIADB through the
 * context's ConnectionFactory. It then checks what QueryScriptRunner reads from one shared
 * Statement on each: the instance's database list and its engine version.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.service.database.ConnectionFactory;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.meldatix.core.RecordingListener.MARIADB;
import static com.meldatix.core.RecordingListener.POSTGRES;
import static com.meldatix.core.RecordingListener.connections;
import static com.meldatix.core.TestContexts.context;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstanceInfoTest {

    @Test
    void listsTheDatabasesAndVersionOfAnInstance() throws Exception {
        try (AnnotationConfigApplicationContext ctx = context()) {
            QueryScriptRunner runner = ctx.getBean(QueryScriptRunner.class);
            for (ImmutableDatabaseConnection connection : connections(POSTGRES + "false", MARIADB + "false")) {
                try (Connection jdbc = ctx.getBean(ConnectionFactory.class).connect(connection);
                     Statement st = jdbc.createStatement()) {
                    // getInstanceDBs returns rows as arrays, and only column 0 is kept. It must
                    // include the meldatix database.
                    List<String> dbs = runner.getInstanceDBs(st, connection).stream().map(row -> row[0]).collect(Collectors.toList());
                    String version = runner.getEngineVersion(st, connection);

                    assertTrue(dbs.contains("meldatix"), dbs::toString);
                    // The version must occur inside what the JDBC driver reports. It must also
                    // begin with major.minor digits, so a value such as 15.4 passes but a bare 15
                    // does not.
                    assertTrue(jdbc.getMetaData().getDatabaseProductVersion().contains(version), version);
                    assertTrue(version.matches("\\d+\\.\\d+.*"), version);
                }
            }
        }
    }
}
