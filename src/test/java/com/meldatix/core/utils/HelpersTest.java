/*
 * Checks small static helpers: case-insensitive lookup of engine and id type names, version
 * trimming by engine, the running JDK check, and the JavaFX Prism system properties set by
 * PlatformUtils.
 */
package com.meldatix.core.utils;

import com.meldatix.core.service.PlatformUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HelpersTest {

    @Test
    void enginesAndDatabaseIdTypesAreKnownInAnyCase() {
        assertTrue(EngineType.isKnown("postgresql"));
        assertTrue(EngineType.isKnown("SQL SERVER"));
        assertFalse(EngineType.isKnown("Sybase"));
        assertTrue(DbIdType.isKnown("service name"));
        // An empty id type counts as known, even though an Oracle URL cannot be built from it.
        assertTrue(DbIdType.isKnown(""));
        assertFalse(DbIdType.isKnown("TNS"));
    }

    @Test
    void onlyPostgresql10To13IsCutToItsMajorVersion() {
        // 12.4 becomes 12 for PostgreSQL. 16.4, outside 10 to 13, stays whole, and so does any
        // MySQL version.
        assertEquals("12", EngineType.getMajorVersion("12.4", "PostgreSQL"));
        assertEquals("16.4", EngineType.getMajorVersion("16.4", "PostgreSQL"));
        assertEquals("12.4", EngineType.getMajorVersion("12.4", "MySQL"));
    }

    @Test
    void runningJdkIsValidAndPrismIsConfiguredOnLinux() {
        assertTrue(Utils.isValidJavaVersion());
        // Both properties are cleared first, so the assertions see the values configurePrism sets
        // and not ones left earlier in the JVM.
        System.clearProperty("prism.lcdtext");
        System.clearProperty("prism.text");
        PlatformUtils.configurePrism();
        assertEquals("false", System.getProperty("prism.lcdtext"));
        assertEquals("t2k", System.getProperty("prism.text"));
    }
}
