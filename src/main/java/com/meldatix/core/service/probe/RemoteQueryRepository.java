/*
 * Selects the queries to run against one connection. getFor joins scripted queries from the
 * current QueryListHolder, kept if reportable and supported for the connection, with virtual
 * queries built from the connection itself. It then drops workload queries unless the connection
 * enables workload analysis, and throws if the engine's validator reports required names as
 * missing. Other lookups return the script's version query, a built-in instance-database scan
 * query, and the script version. Each call reads the holder anew, so a reload applies from the
 * next call.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.query.virtual.EngineVersionInfo;
import com.meldatix.core.model.query.virtual.EnvironmentInfo;
import com.meldatix.core.model.query.virtual.HostnamePostgreSQL;
import com.meldatix.core.model.query.virtual.InstanceNameMySQL;
import com.meldatix.core.model.query.virtual.InstanceNamePostgreSQL;
import com.meldatix.core.model.query.virtual.QueryDefinitionsInfo;
import com.meldatix.core.model.report.CollectionRecord;
import com.meldatix.core.service.TimeProvider;
import com.meldatix.core.service.probe.analysis.QueryAnalyzer;
import com.meldatix.core.service.probe.analysis.QueryValidatorFactory;
import com.meldatix.core.utils.EngineType;

import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class RemoteQueryRepository {
    /**
     * Matched as a name prefix, so any query whose name starts with it counts.
     */
    private final String UTIL_VERSION_NAME = "util_version";

    @Autowired
    private QueryListHolderFactory queryListHolderFactory;

    @Autowired
    private QueryAnalyzer queryAnalyzer;

    @Autowired
    private QueryValidatorFactory queryValidatorFactory;

    @Autowired
    private TimeProvider timeProvider;

    @Autowired
    private Environment environment;


    public List<RemoteQuery> getFor(@NonNull DatabaseConnectionModel connectionModel) throws MissingRequiredQueryException {
        QueryListHolder queryListHolder = queryListHolderFactory.get();
        // Scripted queries come first, then virtual ones; the workload filter applies to both.
        List<RemoteQuery> result = Stream.concat(getScriptedQueries(queryListHolder, connectionModel),
                getVirtualQueries(queryListHolder, connectionModel))
                .filter(query -> !queryAnalyzer.isWorkloadQuery(query) || connectionModel.isAnalyzeWorkload())
                .collect(Collectors.toList());
        // Runs after the workload filter, so a required query removed by that filter is reported
        // as missing.
        checkRequiredQueriesPresent(connectionModel, result);
        return result;
    }

    private void checkRequiredQueriesPresent(@NonNull DatabaseConnectionModel connectionModel, List<RemoteQuery> result) throws MissingRequiredQueryException {
        // The validator is chosen by the connection's engine and receives the names sorted.
        Collection<String> missingQueries = queryValidatorFactory.getFor(connectionModel.getEngine())
                .getMissingRequiredQueryNames(result.stream()
                        .map(RemoteQuery::getName)
                        .sorted()
                        .collect(Collectors.toList())
                );
        if (!missingQueries.isEmpty()) {
            throw new MissingRequiredQueryException(missingQueries);
        }
    }

    private Stream<RemoteQuery> getVirtualQueries(@NonNull QueryListHolder queryListHolder, @NonNull DatabaseConnectionModel connectionModel) {
        // Every engine gets these three; the definitions entry records the current time and the
        // script version.
        Stream<RemoteQuery> baseVirtualQueryStream = Stream.of(
                new EnvironmentInfo(connectionModel, environment),
                new EngineVersionInfo(connectionModel),
                new QueryDefinitionsInfo(connectionModel, getFormattedDateTime(), queryListHolder.getVersion()));
        String engine = connectionModel.getEngine();
        // Compared with equals, so the engine string must match the type exactly, unlike the
        // ignore-case check in getVersionQuery.
        if (engine.equals(EngineType.POSTGRESQL.getType())) {
            return Stream.concat(baseVirtualQueryStream,
                    Stream.of(
                            new HostnamePostgreSQL(connectionModel),
                            new InstanceNamePostgreSQL(connectionModel)
                    )
            );
        } else if (engine.equals(EngineType.MYSQL.getType())) {
            return Stream.concat(baseVirtualQueryStream, Stream.of(new InstanceNameMySQL(connectionModel)));
        }

        return baseVirtualQueryStream;
    }

    private String getFormattedDateTime() {
        // Formats the provider's global time as RFC 1123.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(timeProvider.globalNow());
    }

    private Stream<RemoteQuery> getScriptedQueries(@NonNull QueryListHolder queryListHolder, @NonNull DatabaseConnectionModel connectionModel) {
        return queryListHolder.getQueries().stream()
                .filter(queryAnalyzer::isReportable)
                .filter(query -> query.isSupported(connectionModel));
    }

    public RemoteQuery getVersionQuery(DatabaseConnectionModel connectionModel) {
        // findAny may return any of several matches; no match gives null.
        Optional<RemoteQuery> optionalResult = queryListHolderFactory.get().getQueries().stream()
                .filter(query -> query.getName().startsWith(UTIL_VERSION_NAME))
                .filter(query -> query.getDbEngine().equalsIgnoreCase(connectionModel.getEngine()))
                .findAny();
        return optionalResult.orElse(null);
    }

    /**
     * Built on each call rather than taken from the script; an engine without a map entry gets
     * empty query text, and the supported versions hold only the connection's own version.
     */
    public RemoteQuery getScanInstanceDbQuery(DatabaseConnectionModel connectionModel) {
        return RemoteQuery.builder()
                .name("Scan_instance_dbs")
                .query(ServiceQuery.SCAN_INSTANCE_QUERY.getOrDefault(connectionModel.getEngine(), ""))
                .dbEngine(connectionModel.getEngine())
                .supportedVersions(Collections.singleton(connectionModel.getVersion()))
                .flags(Collections.emptyList())
                .recordFactory(CollectionRecord::new)
                .build();
    }

    public String getQueryDBVersion() {
        return queryListHolderFactory.get().getVersion();
    }

    /**
     * Fixed scan queries keyed by engine type: SQL Server skips tempdb, PostgreSQL skips template
     * databases and MySQL skips its system schemas.
     */
    private static class ServiceQuery {
        private static final String SQL_SERVER_SCAN_INSTANCE_DB_QUERY = "SELECT name\n" +
                "FROM master.sys.sysdatabases\n" +
                "WHERE name not IN ('tempdb')";

        private static final String POSTGRESQL_SCAN_INSTANCE_DB_QUERY = "SELECT datname\n" +
                "FROM pg_database\n" +
                "WHERE datistemplate = false";

        private static final String MYSQL_SCAN_INSTANCE_DB_QUERY = "select SCHEMA_NAME\n" +
                "from information_schema.schemata\n" +
                "where SCHEMA_NAME not in ('information_schema','performance_schema','sys','mysql')";

        /**
         * Built once when the class loads and wrapped unmodifiable.
         */
        static final Map<String, String> SCAN_INSTANCE_QUERY = Collections.unmodifiableMap(initMap());

        private static Map<String, String> initMap() {
            Map<String, String> queryMap = new HashMap<>();

            queryMap.put(EngineType.POSTGRESQL.getType(), POSTGRESQL_SCAN_INSTANCE_DB_QUERY);
            queryMap.put(EngineType.MS_SQL.getType(), SQL_SERVER_SCAN_INSTANCE_DB_QUERY);
            queryMap.put(EngineType.MYSQL.getType(), MYSQL_SCAN_INSTANCE_DB_QUERY);
            return queryMap;
        }
    }

}
