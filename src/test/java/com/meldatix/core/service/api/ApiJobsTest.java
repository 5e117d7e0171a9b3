package com.meldatix.core.service.api;

import com.meldatix.core.RecordingListener;
import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.exception.BadCredentialsException;
import com.meldatix.core.exception.UserDeactivatedException;
import com.meldatix.core.model.CredentialsValidation;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.model.dto.LicenseRestrictionsDto;
import com.meldatix.core.model.dto.LoginCredentialsDto;
import com.meldatix.core.model.dto.UserProfileDto;
import com.meldatix.core.service.encryption.KeyHolder;
import com.meldatix.core.service.probe.QueryListHolderFactory;
import com.meldatix.core.service.probe.QueryScriptRunner;
import com.meldatix.stubs.ApiStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.meldatix.core.Archives.decrypt;
import static com.meldatix.core.Archives.takeSaved;
import static com.meldatix.core.RecordingListener.MARIADB;
import static com.meldatix.core.RecordingListener.POSTGRES;
import static com.meldatix.core.RecordingListener.connections;
import static com.meldatix.core.RecordingListener.probe;
import static com.meldatix.core.TestContexts.WORK;
import static com.meldatix.core.TestContexts.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiJobsTest {

    static final String LOGIN = "analyst@meldatix.test";
    static final String PASSWORD = "s3cret";

    private ApiStandIn standIn;

    /**
     * The users are given as login:password, and the second is marked deactivated; the API base
     * URL pair follows the caller's preference pairs, which TestContexts.context sorts into
     * preferences or system properties by name.
     */
    private AnnotationConfigApplicationContext start(long tokenSeconds, Path script, String... preferences) throws Exception {
        standIn = new ApiStandIn(0, tokenSeconds, script, List.of(LOGIN + ":" + PASSWORD, "gone@meldatix.test:old:deactivated"));
        String[] settings = new String[preferences.length + 2];
        System.arraycopy(preferences, 0, settings, 0, preferences.length);
        settings[preferences.length] = "com.meldatix.api.fullbase";
        settings[preferences.length + 1] = "http://localhost:" + standIn.getPort();
        return context(settings);
    }

    /**
     * The local check runs first, as in Example.signIn, before the login request.
     */
    private static UserProfileDto signIn(AnnotationConfigApplicationContext ctx) {
        assertEquals(CredentialsValidation.VALID, CredentialsValidation.check(LOGIN, PASSWORD));
        return ctx.getBean(ApiClient.class).login(new LoginCredentialsDto(LOGIN, PASSWORD));
    }

    @AfterEach
    void stop() {
        if (standIn != null) {
            standIn.close();
        }
    }

    @Test
    void signInPutsTheTokenOnLaterCallsAndRefreshesItNearExpiry() throws Exception {
        try (AnnotationConfigApplicationContext ctx = start(3600, Paths.get("stubs/queries.sql"))) {
            ApiClient api = ctx.getBean(ApiClient.class);
            // Before login there is no token, and the call is refused with a SecurityException.
            assertThrows(SecurityException.class, api::getLicenseRestrictions);
            assertThrows(BadCredentialsException.class, () -> api.login(new LoginCredentialsDto(LOGIN, "wrong")));
            // The deactivated account is refused with its own exception type, separate from a
            // wrong password.
            assertThrows(UserDeactivatedException.class, () -> api.login(new LoginCredentialsDto("gone@meldatix.test", "old")));

            assertEquals(LOGIN, signIn(ctx).getEmail());
            api.getLatestQueryScriptInfo();
            // An hour-long token is far from expiry, so no refresh request is sent.
            assertFalse(standIn.getRequests().contains("POST /auth/refresh"));
        }
        standIn.close();
        // a token that lives four minutes is within five minutes of expiry: refreshed before the call
        try (AnnotationConfigApplicationContext ctx = start(240, Paths.get("stubs/queries.sql"))) {
            signIn(ctx);
            ctx.getBean(ApiClient.class).getLatestQueryScriptInfo();
            // getRequests lists every request in order; the refresh sits between the login and the
            // call it comes before.
            assertEquals(List.of("POST /auth/login", "POST /auth/refresh", "GET /query-script/info"), standIn.getRequests());
        }
    }

    @Test
    void pinsTheServersPublicKey() throws Exception {
        try (AnnotationConfigApplicationContext ctx = start(3600, Paths.get("stubs/queries.sql"))) {
            signIn(ctx);
            KeyHolder keyHolder = ctx.getBean(KeyHolder.class);
            // The key is fetched, stored and read back, so the checks below apply to what
            // KeyHolder kept.
            keyHolder.savePublicKeyMaterial(ctx.getBean(ApiClient.class).getLatestPublicKey());
            byte[] material = keyHolder.getPublicKeyMaterial();

            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(material));
            assertEquals(((RSAPrivateCrtKey) standIn.getPrivateKey()).getModulus(), key.getModulus());
            // sha256 must give the Base64 form of the SHA-256 digest.
            assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(material)),
                    keyHolder.sha256(material));
            // sha1 must give two lowercase hex digits per byte joined by ':', so bytes 0x0A and
            // 0xFF give "0a:ff"; the mask keeps each byte within 0..255.
            StringJoiner sha1 = new StringJoiner(":");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(material)) {
                sha1.add(String.format("%02x", b & 0xFF));
            }
            assertEquals(sha1.toString(), keyHolder.sha1(material));
        }
    }

    @Test
    void licenceRestrictionsAreRead() throws Exception {
        try (AnnotationConfigApplicationContext ctx = start(3600, Paths.get("stubs/queries.sql"))) {
            signIn(ctx);
            LicenseRestrictionsDto restrictions = ctx.getBean(ApiClient.class).getLicenseRestrictions();
            assertFalse(restrictions.isLicensed());
            assertFalse(restrictions.isImportable());
        }
    }

    @Test
    void updatesTheQueryScript() throws Exception {
        Path newer = WORK.resolve("queries-newer.sql");
        // Makes a newer script by dropping the IBM DB2 lines and raising the version marker, so
        // both the version and the query count change.
        List<String> lines = Files.readAllLines(Paths.get("stubs/queries.sql")).stream()
                .filter(line -> !line.contains(":IBM DB2:"))
                .map(line -> line.replace("--#2026.12.1#", "--#2026.12.2#"))
                .collect(Collectors.toList());
        Files.write(newer, lines);
        Path queryFile = WORK.resolve("queries.mgq");
        try (AnnotationConfigApplicationContext ctx = start(3600, newer)) {
            signIn(ctx);
            ApiClient api = ctx.getBean(ApiClient.class);
            QueryScriptRunner runner = ctx.getBean(QueryScriptRunner.class);
            String latest = api.getLatestQueryScriptInfo().getVersion();
            // Precondition: the server's version differs from the loaded one, as Example checks
            // before it downloads.
            assertNotEquals(latest, runner.getQueryDBVersion());

            // Same steps as Example.signIn: the download overwrites the query file that
            // TestContexts names, then the holder is reloaded.
            Files.write(queryFile, api.getLatestQueryScript().getInputStream().readAllBytes());
            ctx.getBean(QueryListHolderFactory.class).reload();

            assertEquals("2026.12.2", runner.getQueryDBVersion());
            // Expects one query for each line of the newer script that is not a '--' comment.
            assertEquals(lines.stream().filter(line -> !line.startsWith("--")).count(),
                    ctx.getBean(QueryListHolderFactory.class).get().getQueries().size());
        } finally {
            // Removes the downloaded script so it does not carry over to later contexts, which use
            // the same path.
            Files.deleteIfExists(queryFile);
        }
    }

    @Test
    void uploadsEachReportAndKeepsAnEncryptedLocalCopy() throws Exception {
        // Both connections have Analyze workload set to false.
        List<ImmutableDatabaseConnection> connections = connections(POSTGRES + "false", MARIADB + "false");
        try (AnnotationConfigApplicationContext ctx = start(3600, Paths.get("stubs/queries.sql"), PreferenceKeys.STORE_METHOD, "SERVER")) {
            signIn(ctx);
            ctx.getBean(KeyHolder.class).savePublicKeyMaterial(ctx.getBean(ApiClient.class).getLatestPublicKey());

            RecordingListener uploaded = probe(ctx, connections);
            // The failure map is printed only when the count is wrong.
            assertEquals(2, uploaded.saved.size(), uploaded.saveFailures::toString);
            assertEquals("1 database(s) imported", uploaded.saved.get(connections.get(0)).getMessage());
            // The database id is only required to be a number, and the engine version to start
            // with 15.
            assertTrue(uploaded.saved.get(connections.get(0)).getDatabaseMessage()
                    .matches("Database with id: \\d+ and name: pg \\(PostgreSQL 15[.\\d]+\\) on host localhost \\(server id: 1\\) uploaded"),
                    uploaded.saved.get(connections.get(0)).getDatabaseMessage());
            assertTrue(uploaded.saved.get(connections.get(1)).getDatabaseMessage().contains("name: maria (MySQL 1"));
            // The saver's message names the local archive; takeSaved reads it and deletes it.
            Map<String, String> localCopy = decrypt(takeSaved(uploaded.saverMessage), standIn.getPrivateKey());
            // Entries are named engine@host[port](name)/file, so the pg connection's database.csv
            // sits under PostgreSQL@localhost[5432](pg).
            assertTrue(localCopy.containsKey("PostgreSQL@localhost[5432](pg)/database.csv"), localCopy.keySet()::toString);

            // With the server closed, the upload fails, yet the encrypted local archive is still
            // written and readable.
            standIn.close();
            RecordingListener offline = probe(ctx, connections.subList(0, 1));
            assertTrue(offline.saved.isEmpty());
            assertTrue(offline.saveFailures.containsKey(connections.get(0)));
            assertTrue(decrypt(takeSaved(offline.saverMessage), standIn.getPrivateKey())
                    .containsKey("PostgreSQL@localhost[5432](pg)/database.csv"));
        }
    }

    @Test
    void credentialsAreCheckedBeforeSignIn() {
        // The login must look like an email with a domain after the '@': no '@' and a trailing dot
        // both fail.
        assertEquals(CredentialsValidation.INVALID_USERNAME, CredentialsValidation.check("analyst", PASSWORD));
        assertEquals(CredentialsValidation.INVALID_USERNAME, CredentialsValidation.check("analyst@meldatix.", PASSWORD));
        assertEquals(CredentialsValidation.INVALID_PASSWORD, CredentialsValidation.check(LOGIN, ""));
        // Empty or null for both values gives TOTALLY_UNACCEPTABLE, while a bad value in only one
        // field gives the error for that field.
        assertEquals(CredentialsValidation.TOTALLY_UNACCEPTABLE, CredentialsValidation.check("", ""));
        assertEquals(CredentialsValidation.TOTALLY_UNACCEPTABLE, CredentialsValidation.check(null, null));
        assertEquals(CredentialsValidation.INVALID_PASSWORD, CredentialsValidation.check(LOGIN, null));
        // A password of one space passes, so the check only rejects an empty or null password.
        assertEquals(CredentialsValidation.VALID, CredentialsValidation.check(LOGIN, " "));
    }
}
