/*
 * Builds the java.util.Properties passed to DriverManager. It picks an engine-specific builder
 * from a map and falls back to a plain user/password builder for engines without one. The Oracle
 * and SQL Server builders extend the base one and add driver settings on top of its credentials.
 * The SQL Server builder carries a mutable Kerberos flag that forceKerberos sets on the shared
 * instance, so the change affects every later call on this bean.
 */
package com.meldatix.core.service.database;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.utils.EngineType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class PropertiesFactory {

    private final Map<EngineType, BasePropertiesFactory> map = new HashMap<>();

    public PropertiesFactory() {
        map.put(EngineType.ORACLE, new OraclePropertiesFactory());
        map.put(EngineType.MS_SQL, new SqlServerPropertiesFactory());
    }

    public Properties getFor(DatabaseConnectionModel connectionModel) {
        return Optional.ofNullable(map.get(EngineType.fromType(connectionModel.getEngine())))
                .orElse(new BasePropertiesFactory())
                .getFor(connectionModel);
    }

    /**
     * Package-private hook used by ConnectionFactory. The cast relies on the constructor having
     * stored a SqlServerPropertiesFactory under MS_SQL, and nothing here resets the flag
     * afterwards.
     */
    void forceKerberos() {
        SqlServerPropertiesFactory mssql = (SqlServerPropertiesFactory) map.get(EngineType.MS_SQL);
        mssql.forceKerberos = true;
    }

    private static class BasePropertiesFactory  {
        Properties getFor(DatabaseConnectionModel connectionModel) {
            Properties props = new Properties();
            props.put("user", connectionModel.getUser());
            props.put("password", connectionModel.getPass());
            return props;
        }
    }

    private static class OraclePropertiesFactory extends BasePropertiesFactory {
        @Override
        Properties getFor(DatabaseConnectionModel connectionModel) {
            Properties props = super.getFor(connectionModel);
            props.put("defaultRowPrefetch", "1000");
            props.put("v$session.program", "meldaTix");
            return props;
        }
    }

    private static class SqlServerPropertiesFactory extends BasePropertiesFactory {
        boolean forceKerberos;

        @Override
        Properties getFor(DatabaseConnectionModel connectionModel) {
            Properties props = super.getFor(connectionModel);

            // Integrated security takes the identity from the operating system or Kerberos, so the
            // model's user and password are removed.
            if (connectionModel.isUsingWindowsAuth()) {
                if (shouldUseKerberos()) {
                    props.put("authenticationScheme", "javaKerberos");
                }
                props.put("integratedSecurity", "true");
                props.remove("user");
                props.remove("password");
            }
            props.put("applicationIntent", "readonly");
            props.put("applicationName", "meldaTix");

            // The SQL Server URL carries no database, so it is named here. It is left out when the
            // instance's databases are being scanned.
            if (!connectionModel.isUsingInstanceDbsScan()) {
                props.put("database", connectionModel.getDbId());
            }
            return props;
        }

        private boolean shouldUseKerberos() {
            // On non-Windows systems Kerberos is always chosen. On Windows it is chosen only after
            // forceKerberos has set the flag.
            return forceKerberos || !SystemUtils.IS_OS_WINDOWS;
        }

    }

}
