/*
 * Stand-in for Oracle, SQL Server and IBM DB2 servers, which can't be had here. A JDBC driver that
 * accepts the URLs ConnectionUrlFactory builds for them and hands each on to an in-memory H2
 * database in that engine's compatibility mode: one database per engine, host, port and database
 * id, kept while the JVM lives and created with its first connection's user and password. A new
 * database is seeded once from stubs/resources/stand-in/<engine>.sql: the catalog views and
 * functions that the query script's lines for that engine read. A wrong password answers with the
 * engine's own error.
 * Registered through META-INF/services; on the classpath before the real drivers, it is asked first.
 */
package com.meldatix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseStandInDriver implements Driver {

    private enum Engine {
        ORACLE("Oracle", "ORA-01017: invalid username/password; logon denied", "72000", 1017,
                "jdbc:oracle:thin:@//([^:/]+):(\\d+)/(.+)", "jdbc:oracle:thin:@([^:/]+):(\\d+):(.+)"),
        SQL_SERVER("MSSQLServer", "Login failed for user '%s'.", "S0001", 18456,
                "jdbc:sqlserver://([^:;/]+):(\\d+)(.*)"),
        DB2("DB2", "[jcc][t4][2013][11249][4.33.31] Connection authorization failure occurred. Reason: User ID or Password invalid. ERRORCODE=-4214",
                "28000", -4214, "jdbc:db2://([^:/]+):(\\d+)/(.+)");

        final String mode;
        final String badLogin;
        final String sqlState;
        final int errorCode;
        final Pattern[] urls;

        Engine(String mode, String badLogin, String sqlState, int errorCode, String... urls) {
            this.mode = mode;
            this.badLogin = badLogin;
            this.sqlState = sqlState;
            this.errorCode = errorCode;
            this.urls = new Pattern[urls.length];
            for (int i = 0; i < urls.length; i++) {
                this.urls[i] = Pattern.compile(urls[i]);
            }
        }
    }

    /** H2's error code for a wrong user name or password. */
    private static final int H2_WRONG_USER_OR_PASSWORD = 28000;
    private static final Set<String> SEEDED = ConcurrentHashMap.newKeySet();
    private static final org.h2.Driver H2 = new org.h2.Driver();

    static {
        try {
            DriverManager.registerDriver(new DatabaseStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        for (Engine engine : Engine.values()) {
            for (Pattern pattern : engine.urls) {
                Matcher matcher = pattern.matcher(url);
                if (matcher.matches()) {
                    // SQL Server names its database in the "database" property; none means master
                    String database = engine == Engine.SQL_SERVER ? info.getProperty("database", "master") : matcher.group(3);
                    return connect(engine, engine.name() + "-" + matcher.group(1) + "-" + matcher.group(2) + "-" + database, info);
                }
            }
        }
        return null;
    }

    private static synchronized Connection connect(Engine engine, String name, Properties info) throws SQLException {
        Properties credentials = new Properties();
        credentials.setProperty("user", info.getProperty("user", ""));
        credentials.setProperty("password", info.getProperty("password", ""));
        Connection connection;
        try {
            connection = H2.connect("jdbc:h2:mem:" + name + ";MODE=" + engine.mode + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE", credentials);
        } catch (SQLException e) {
            if (e.getErrorCode() == H2_WRONG_USER_OR_PASSWORD) {
                throw new SQLException(String.format(engine.badLogin, credentials.getProperty("user")), engine.sqlState, engine.errorCode, e);
            }
            throw e;
        }
        if (SEEDED.add(name)) {
            String seed = "/stand-in/" + engine.name().toLowerCase() + ".sql";
            try (InputStream in = DatabaseStandInDriver.class.getResourceAsStream(seed);
                 Statement st = connection.createStatement()) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\\n")) {
                    st.execute(sql);
                }
            } catch (IOException e) {
                throw new SQLException("Cannot read " + seed, e);
            }
        }
        return connection;
    }

    // Functions the seed files declare: facts of the machine the stand-in runs on

    public static int cpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long memoryKb() {
        return Runtime.getRuntime().maxMemory() / 1024;
    }

    public static String hostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    /** SQL Server's DB_NAME(id): the stand-in server holds the one database. */
    public static String dbName(Connection connection, int databaseId) throws SQLException {
        return connection.getCatalog();
    }

    /** SQL Server's SERVERPROPERTY for the properties the query script reads. */
    public static String serverProperty(String property) throws UnknownHostException {
        switch (property) {
            case "ProductVersion": return "15.0.2000.5";
            case "Edition": return "Developer Edition (64-bit)";
            case "MachineName":
            case "ServerName": return hostName();
            default: return null;
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        for (Engine engine : Engine.values()) {
            for (Pattern pattern : engine.urls) {
                if (pattern.matcher(url).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
