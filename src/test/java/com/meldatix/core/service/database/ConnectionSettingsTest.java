/*
 * Checks that ConnectionUrlFactory builds the JDBC URL and PropertiesFactory the driver Properties
 * that each engine expects from one connection. Connections are parsed from colon-separated lines.
 * As used here, the fields run name, engine, host, port, id type, database, user, password and a
 * true/false flag. A tenth field marks an Oracle pluggable database.
 */
package com.meldatix.core.service.database;

import com.meldatix.core.model.connection.ImmutableDatabaseConnection;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static com.meldatix.core.RecordingListener.connections;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConnectionSettingsTest {

    private final ConnectionUrlFactory urls = new ConnectionUrlFactory();
    private final PropertiesFactory properties = new PropertiesFactory();

    /**
     * Parses one line and returns the first connection it yields. Every caller here passes a
     * single line, so nothing past index 0 is ever read.
     */
    private static ImmutableDatabaseConnection connection(String line) throws Exception {
        return connections(line).get(0);
    }

    @Test
    void urlFollowsTheEngineAndTheDatabaseIdType() throws Exception {
        // For Oracle, a service name gives the //host:port/service form. A SID, matched even in
        // lower case, gives host:port:SID.
        assertEquals("jdbc:oracle:thin:@//db1:1521/HR", urls.createConnectionUrl(connection("a:Oracle:db1:1521:Service Name:HR:u:p:false")));
        assertEquals("jdbc:oracle:thin:@db1:1521:ORCL", urls.createConnectionUrl(connection("a:Oracle:db1:1521:sid:ORCL:u:p:false")));
        // a pluggable database is reached by service name whatever the type says
        assertEquals("jdbc:oracle:thin:@//db1:1521/HRPDB", urls.createConnectionUrl(connection("a:Oracle:db1:1521:SID:HRPDB:u:p:false:true")));
        // SQL Server leaves the database name out of the URL. The next test shows it sent instead
        // as the database property, unless an instance scan is on.
        assertEquals("jdbc:sqlserver://db2:1433", urls.createConnectionUrl(connection("a:SQL Server:db2:1433::sales:u:p:false")));
        assertEquals("jdbc:db2://db3:50000/LEDGER", urls.createConnectionUrl(connection("a:IBM DB2:db3:50000::LEDGER:u:p:false")));
        assertEquals("jdbc:postgresql://db4:5432/app", urls.createConnectionUrl(connection("a:PostgreSQL:db4:5432::app:u:p:false")));
        assertEquals("jdbc:mysql://db5:3306/shop", urls.createConnectionUrl(connection("a:MySQL:db5:3306::shop:u:p:false")));

        // An unknown engine and an unknown id type both throw UnsupportedOperationException. An
        // Oracle line with an empty id type throws IllegalArgumentException instead, although
        // DbIdType counts an empty type as known.
        assertThrows(UnsupportedOperationException.class, () -> urls.createConnectionUrl(connection("a:Sybase:db6:5000::x:u:p:false")));
        assertThrows(UnsupportedOperationException.class, () -> urls.createConnectionUrl(connection("a:Oracle:db1:1521:TNS:HR:u:p:false")));
        assertThrows(IllegalArgumentException.class, () -> urls.createConnectionUrl(connection("a:Oracle:db1:1521::HR:u:p:false")));
    }

    @Test
    void driverPropertiesFollowTheEngine() throws Exception {
        // Oracle gets the user and password plus a row prefetch of 1000 and a program name for the
        // session.
        Properties oracle = properties.getFor(connection("a:Oracle:db1:1521:SID:ORCL:scott:tiger:false"));
        assertEquals("scott", oracle.get("user"));
        assertEquals("tiger", oracle.get("password"));
        assertEquals("1000", oracle.get("defaultRowPrefetch"));
        assertEquals("meldaTix", oracle.get("v$session.program"));

        // The expected properties show integrated Windows authentication over Kerberos, which
        // leaves user and password out entirely. They also show a read-only application intent and
        // the database sent by name.
        Properties windows = properties.getFor(new ImmutableDatabaseConnection(true, false, "a", "db2", "1433", "",
                "sales", "u", "p", "SQL Server", "15", false, null, null, null, true));
        assertEquals("true", windows.get("integratedSecurity"));
        assertEquals("javaKerberos", windows.get("authenticationScheme"));
        assertFalse(windows.containsKey("user") || windows.containsKey("password"));
        assertEquals("readonly", windows.get("applicationIntent"));
        assertEquals("sales", windows.get("database"));

        // The anonymous subclass copies a parsed connection through toMap and overrides only
        // isUsingInstanceDbsScan. With the scan on, no database property is sent, and without
        // integrated security the plain user is.
        Properties scan = properties.getFor(new ImmutableDatabaseConnection(connection("a:SQL Server:db2:1433::sales:u:p:false").toMap()) {
            @Override
            public boolean isUsingInstanceDbsScan() {
                return true;
            }
        });
        assertEquals("u", scan.get("user"));
        assertFalse(scan.containsKey("database"));
        assertFalse(scan.containsKey("integratedSecurity"));
    }
}
