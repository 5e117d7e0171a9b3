/*
 * Builds a JDBC URL by picking a format template for the engine and, for Oracle, for the kind of
 * database identifier, then filling host, port and database id into it. Unsupported combinations
 * fail with IllegalArgumentException, and no URL is produced for them.
 */
package com.meldatix.core.service.database;

import com.google.common.collect.ImmutableMap;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.utils.DbIdType;
import com.meldatix.core.utils.EngineType;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Service
public class ConnectionUrlFactory {

    private static final String ORACLE_THIN_SERVICE_NAME_TEMPLATE = "jdbc:oracle:thin:@//%1$s:%2$s/%3$s";
    private static final String ORACLE_THIN_SID_TEMPLATE = "jdbc:oracle:thin:@%1$s:%2$s:%3$s";
    private static final String DB2_TEMPLATE = "jdbc:db2://%1$s:%2$s/%3$s";
    /**
     * Has only host and port placeholders. String.format ignores the extra database id argument,
     * and SQL Server gets the database through the "database" driver property set in
     * PropertiesFactory instead.
     */
    private static final String MS_SQL_TEMPLATE = "jdbc:sqlserver://%1$s:%2$s";
    private static final String POSTGRESQL_TEMPLATE = "jdbc:postgresql://%1$s:%2$s/%3$s";
    private static final String MYSQL_TEMPLATE = "jdbc:mysql://%1$s:%2$s/%3$s";

    /**
     * Keyed by engine and id type. Every engine except Oracle is stored under DEFAULT, which
     * matches how defineTemplate picks the id type.
     */
    private static final Map<Pair<EngineType, DbIdType>, String> TEMPLATES =
            ImmutableMap.<Pair<EngineType, DbIdType>, String>builder()
                    .put(Pair.of(EngineType.ORACLE, DbIdType.SERVICE_NAME), ORACLE_THIN_SERVICE_NAME_TEMPLATE)
                    .put(Pair.of(EngineType.ORACLE, DbIdType.SID), ORACLE_THIN_SID_TEMPLATE)
                    .put(Pair.of(EngineType.IBM_DB2, DbIdType.DEFAULT), DB2_TEMPLATE)
                    .put(Pair.of(EngineType.MS_SQL, DbIdType.DEFAULT), MS_SQL_TEMPLATE)
                    .put(Pair.of(EngineType.POSTGRESQL, DbIdType.DEFAULT), POSTGRESQL_TEMPLATE)
                    .put(Pair.of(EngineType.MYSQL, DbIdType.DEFAULT), MYSQL_TEMPLATE)
                    .build();


    public String createConnectionUrl(@NonNull DatabaseConnectionModel connectionModel) {
        String engine = connectionModel.getEngine();
        boolean multitenantPdb = connectionModel.isMultitenantPdb();
        String dbIdType = connectionModel.getDbIdType();

        String template = defineTemplate(engine, multitenantPdb, dbIdType);

        // Positional arguments 1, 2 and 3 are host, port and db id. For example, Oracle with SID,
        // host "db1", port 1521 and id "ORCL" gives "jdbc:oracle:thin:@db1:1521:ORCL".
        return String.format(template,
                connectionModel.getHost(),
                connectionModel.getPort(),
                connectionModel.getDbId());
    }

    private String defineTemplate(String engineTypeCode, boolean multitenantPdb, String dbIdTypeCode) {
        EngineType engineType = EngineType.fromType(engineTypeCode);
        DbIdType dbIdType = (engineType == EngineType.ORACLE)
                ? defineOracleDbIdType(multitenantPdb, dbIdTypeCode)
                : DbIdType.DEFAULT;

        // TEMPLATES.get returns null for a pair it lacks, and map turns that into an empty
        // Optional and so into the exception. The message quotes the raw codes as the model gave
        // them.
        return Optional.of(Pair.of(engineType, dbIdType))
                .map(TEMPLATES::get)
                .orElseThrow(() -> new IllegalArgumentException(
                            String.format("Can not find JDBC connection url template for DB engine \"%s\" and DB ID type \"%s\"",
                                    engineTypeCode, dbIdTypeCode)));
    }

    private DbIdType defineOracleDbIdType(boolean multitenantPdb, String dbIdTypeCode) {
        // A multitenant pluggable database is always addressed by service name, whatever id type
        // the model carries.
        return multitenantPdb
                ? DbIdType.SERVICE_NAME
                : DbIdType.fromCode(dbIdTypeCode);
    }

}
