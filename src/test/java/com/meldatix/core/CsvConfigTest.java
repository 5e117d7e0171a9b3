/*
 * Checks that Csv.writeConfig and Csv.parseConfig round-trip connection rows: a header row of
 * toMap keys, then one value row per connection, read back as one map per data row. A second test
 * shows the values ImmutableDatabaseConnection takes when its boolean columns are absent.
 */
package com.meldatix.core;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.service.Csv;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsvConfigTest {

    @Test
    void writtenConnectionsReadBackAsTheSameConnections() throws Exception {
        // The name and password hold ':', the file's separator, and a double quote, so the round
        // trip also covers values that must survive quoting.
        DatabaseConnectionModel pdb = new ImmutableDatabaseConnection(true, false, "hr: east", "db1", "1521",
                "Service Name", "HRPDB", "hr", "p:a\"ss", "Oracle", "19", true, "ORCLCDB", "c##admin", "cdb", false);
        DatabaseConnectionModel mssql = new ImmutableDatabaseConnection(false, true, "sales", "db2", "1433",
                "", "sales", null, null, "SQL Server", "15", false, null, null, null, true);
        List<List<String>> rows = new ArrayList<>();
        // The header comes from pdb's key order, and the mssql row is written under it, so this
        // relies on toMap giving both connections the same key order.
        rows.add(new ArrayList<>(pdb.toMap().keySet()));
        rows.add(new ArrayList<>(pdb.toMap().values()));
        rows.add(new ArrayList<>(mssql.toMap().values()));
        StringBuilder file = new StringBuilder();
        Csv.writeConfig(file, rows);

        List<Map<String, String>> read = Csv.parseConfig(new StringReader(file.toString()));

        // The header row yields no map: two data rows give two maps.
        assertEquals(2, read.size());
        // Comparing toMap output checks every field at once.
        assertEquals(pdb.toMap(), new ImmutableDatabaseConnection(read.get(0)).toMap());
        // A null value is written as an empty field and read back as an empty string.
        DatabaseConnectionModel readMssql = new ImmutableDatabaseConnection(read.get(1));
        assertEquals("", readMssql.getUser());
        assertTrue(readMssql.isUsingWindowsAuth());
        assertFalse(readMssql.isDoProbe());
    }

    @Test
    void absentBooleansTakeTheirDefaults() throws Exception {
        // Only Name, Engine and Host are given; the checks below show doProbe and analyzeWorkload
        // defaulting to true and multitenant PDB and Windows auth to false.
        List<Map<String, String>> read = Csv.parseConfig(new StringReader("Name:Engine:Host\nshop:MySQL:localhost\n"));

        DatabaseConnectionModel connection = new ImmutableDatabaseConnection(read.get(0));
        assertTrue(connection.isDoProbe());
        assertTrue(connection.isAnalyzeWorkload());
        assertFalse(connection.isMultitenantPdb());
        assertFalse(connection.isUsingWindowsAuth());
        assertEquals("shop", connection.getName());
    }
}
