/*
 * Checks the query script the context loads as it starts. By default it reads the encrypted file;
 * when the QUERY_SOURCE preference is PLAIN it reads the plain file; and a plain file read as
 * encrypted fails an integrity check. Query counts are compared with the stub script's non-comment
 * lines.
 */
package com.meldatix.core;

import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.exception.MessageIntegrityCheckFailed;
import com.meldatix.core.service.probe.QueryListHolder;
import com.meldatix.core.service.probe.QueryListHolderFactory;
import com.meldatix.core.service.probe.QueryScriptRunner;
import com.meldatix.core.service.probe.QuerySource;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.meldatix.core.TestContexts.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryScriptLoadTest {

    /**
     * Resolved against the working directory.
     */
    static final String STUB_SCRIPT = "stubs/queries.sql";

    static long scriptQueryCount() throws Exception {
        // Counts lines that are neither blank nor '--' comments, each taken as one query; for
        // example a version comment, a blank line and two query lines give 2.
        return Files.lines(Paths.get(STUB_SCRIPT)).filter(line -> !line.isBlank() && !line.startsWith("--")).count();
    }

    @Test
    void contextStartsAndLoadsTheBundledEncryptedScript() throws Exception {
        try (AnnotationConfigApplicationContext ctx = context()) {
            QueryListHolder holder = ctx.getBean(QueryListHolderFactory.class).get();
            // The version string carried by the script the context loaded.
            assertEquals("2026.12.1", ctx.getBean(QueryScriptRunner.class).getQueryDBVersion());
            assertEquals(scriptQueryCount(), holder.getQueries().size());
            assertTrue(holder.getSupportedEngineVersions().get("PostgreSQL").contains("15"));
        }
    }

    @Test
    void plainSourceLoadsTheFileTheSettingNames() throws Exception {
        // The preference picks plain reading, and the system property points the query file at the
        // stub.
        try (AnnotationConfigApplicationContext ctx = context(PreferenceKeys.QUERY_SOURCE, QuerySource.PLAIN.name(),
                "migvfx.query.file", STUB_SCRIPT)) {
            assertEquals(scriptQueryCount(), ctx.getBean(QueryListHolderFactory.class).get().getQueries().size());
        }
    }

    @Test
    void plainScriptReadAsEncryptedFailsItsIntegrityCheck() {
        // Building the context itself throws, because the script is read during startup; the stub
        // is read under the default encrypted source.
        Exception e = assertThrows(Exception.class, () -> context("migvfx.query.file", STUB_SCRIPT));
        Throwable cause = e;
        // Walks the cause chain, since the context wraps the startup failure in its own
        // exceptions.
        while (cause != null && !(cause instanceof MessageIntegrityCheckFailed)) {
            cause = cause.getCause();
        }
        // The message supplier is only called when the check fails.
        assertTrue(cause instanceof MessageIntegrityCheckFailed, () -> "not an integrity failure: " + e);
    }
}
