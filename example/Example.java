/*
 * The caller's part, in short: builds the library's context, signs in, pins the server's key,
 * reads the licence, updates the query script, then probes the databases of connections.cfg and
 * saves the reports by the store method given. The README says how to run it with the stand-ins.
 *
 * Arguments: STORE_METHOD (BATCH_ZIP, BATCH_ZIP_ENCRYPTED or SERVER) [LOGIN PASSWORD]
 */

import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.model.CredentialsValidation;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.model.dto.LoginCredentialsDto;
import com.meldatix.core.model.dto.PublicKeyModel;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.service.Csv;
import com.meldatix.core.service.api.ApiClient;
import com.meldatix.core.service.encryption.KeyHolder;
import com.meldatix.core.service.probe.LoggingProbeListener;
import com.meldatix.core.service.probe.QueryListHolderFactory;
import com.meldatix.core.service.probe.QueryScriptRunner;
import com.meldatix.core.service.probe.ResultSavingProbeListener;
import com.meldatix.core.service.probe.analysis.ConnectionProbeStats;
import com.meldatix.core.service.probe.analysis.ProbeTotals;
import com.meldatix.core.service.probe.saver.ResultSaverFactory;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Example {

    public static void main(String[] args) throws Exception {
        // The context is built from the classes under com.meldatix.core and is closed when main
        // ends, whether or not sign-in went ahead.
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext("com.meldatix.core")) {
            QueryScriptRunner runner = ctx.getBean(QueryScriptRunner.class);
            // Sign-in runs only when both LOGIN and PASSWORD follow STORE_METHOD; a false result
            // means the credentials failed the local check, and main returns before any probe.
            if (args.length > 2 && !signIn(ctx, runner, args[1], args[2])) {
                return;
            }

            // The store method goes into the preferences before ResultSaverFactory.get() is called
            // below, so the saver picked there is the one args[0] names.
            ctx.getBean(Preferences.class).put(PreferenceKeys.STORE_METHOD, args[0]);
            List<ImmutableDatabaseConnection> connections;
            // The path is relative to the working directory; parseConfig takes the first line as
            // the column names and returns one map per later line, and each map becomes one
            // connection.
            try (Reader file = Files.newBufferedReader(Paths.get("example", "connections.cfg"))) {
                connections = Csv.parseConfig(file).stream().map(ImmutableDatabaseConnection::new).collect(Collectors.toList());
            }
            // The listener is given the same list that is handed to the runner, so each connection
            // has a stats entry made before any event arrives.
            StatsListener stats = new StatsListener(connections);
            // StatsListener is reached through the logging listener, which also gets the tool
            // name, its version and the loaded query script version; the result-saving listener
            // wraps that listener together with the saver.
            runner.run(connections, new ResultSavingProbeListener(ctx.getBean(ResultSaverFactory.class).get(),
                    new LoggingProbeListener(LoggerFactory.getLogger("probe"), stats, "example", "1.0", runner.getQueryDBVersion())));
            // Blocks until afterBatchProbeFinished counts the latch down; there is no timeout,
            // unlike the two-minute wait in RecordingListener.probe.
            stats.finished.await();

            ProbeTotals totals = ctx.getBean(ProbeTotals.class);
            // Lines come out in connections.cfg order because the LinkedHashMap was filled in that
            // order by the constructor.
            stats.stats.forEach((connection, connectionStats) ->
                    System.out.printf("%s: %s%n", connection.getName(), totals.getFinalStatus(connectionStats).getMessage()));
            // Stays null, and prints as null, when the saver never reported success.
            System.out.println(stats.saverMessage);
        }
    }

    /**
     * Returns false only when the local credential check fails; errors from the API calls leave as
     * exceptions through main.
     */
    private static boolean signIn(AnnotationConfigApplicationContext ctx, QueryScriptRunner runner, String login, String password) throws Exception {
        // Checked before any request, so a malformed login or an empty password never reaches the
        // server; ApiJobsTest.credentialsAreCheckedBeforeSignIn shows which forms pass.
        CredentialsValidation validation = CredentialsValidation.check(login, password);
        if (validation != CredentialsValidation.VALID) {
            System.out.println(validation.getMessage());
            return false;
        }
        ApiClient api = ctx.getBean(ApiClient.class);
        // The login must come first: ApiJobsTest shows the client refusing getLicenseRestrictions
        // with a SecurityException before it.
        System.out.println("Signed in as " + api.login(new LoginCredentialsDto(login, password)).getEmail());

        KeyHolder keys = ctx.getBean(KeyHolder.class);
        // The key is stored by KeyHolder and then read back, so the fingerprints shown are those
        // of the stored bytes.
        keys.savePublicKeyMaterial(api.getLatestPublicKey());
        byte[] key = keys.getPublicKeyMaterial();
        // PublicKeyModel only carries the two fingerprints here; sha256 gives Base64 and sha1
        // gives colon-separated lowercase hex, as ApiJobsTest checks.
        PublicKeyModel pinned = new PublicKeyModel(null, keys.sha256(key), keys.sha1(key));
        System.out.println("Server key pinned: SHA-256 " + pinned.getSha256() + ", SHA-1 " + pinned.getSha1());
        System.out.println("Licence: " + api.getLicenseRestrictions());

        String latest = api.getLatestQueryScriptInfo().getVersion();
        // Any difference in version, not only a newer one, triggers the download.
        if (!latest.equals(runner.getQueryDBVersion())) {
            // The script is written over the file named by migvfx.query.file, and the holder is
            // then reloaded so that getQueryDBVersion below reports the downloaded version, as
            // ApiJobsTest.updatesTheQueryScript shows.
            Files.write(Paths.get(ctx.getEnvironment().getProperty("migvfx.query.file")),
                    api.getLatestQueryScript().getInputStream().readAllBytes());
            ctx.getBean(QueryListHolderFactory.class).reload();
        }
        System.out.println("Query script version " + runner.getQueryDBVersion() + " (latest " + latest + ")");
        return true;
    }

    /**
     * Fills a ConnectionProbeStats per connection and keeps the saver's closing message.
     */
    static class StatsListener extends ProbeListener {
        /**
         * One entry per connection from the constructor; every handler calls stats.get, which
         * gives null for a connection not in that list.
         */
        final Map<DatabaseConnectionModel, ConnectionProbeStats> stats = new LinkedHashMap<>();
        /**
         * Counted down once, by afterBatchProbeFinished.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Volatile, so main sees the message even if the callback ran on another thread.
         */
        volatile String saverMessage;

        StatsListener(List<? extends DatabaseConnectionModel> connections) {
            connections.forEach(connection -> stats.put(connection, new ConnectionProbeStats(connection)));
        }

        @Override
        public void onConnected(DatabaseConnectionModel connection) {
            stats.get(connection).connected();
        }

        @Override
        public void onConnectionFailed(SQLException e, DatabaseConnectionModel connection) {
            stats.get(connection).connectionFailed(e);
        }

        @Override
        public void onMissingRequiredQueries(DatabaseConnectionModel connection, MissingRequiredQueryException e) {
            // Marks the connection as reached before noting the missing queries, then completes
            // its stats here; RecordingListener does the same without calling connected().
            stats.get(connection).connected();
            stats.get(connection).requiredQueriesMissing(e);
            stats.get(connection).complete();
        }

        @Override
        public void afterQueryExecuted(RemoteQuery query, Record result, DatabaseConnectionModel connection) {
            stats.get(connection).querySucceeded();
        }

        @Override
        public void onQueryFailed(QueryFailure failure, DatabaseConnectionModel connection) {
            stats.get(connection).queryFailed(failure);
        }

        @Override
        public void onDatabaseProbeFinished(Report results, DatabaseConnectionModel connection) {
            // Completes the connection's stats; getFinalStatus in main reads them only after the
            // batch ends.
            stats.get(connection).complete();
        }

        @Override
        public void onSaverFinishSuccess(String message) {
            saverMessage = message;
        }

        @Override
        public void afterBatchProbeFinished() {
            // Releases main from stats.finished.await().
            finished.countDown();
        }
    }
}
