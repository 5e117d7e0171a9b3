/*
 * Maps engine display names to constants that carry each engine's default port, using
 * case-insensitive lookups, plus a helper that shortens some PostgreSQL version strings.
 */
package com.meldatix.core.utils;

import java.util.stream.Stream;

public enum EngineType {
    ORACLE("Oracle", 1521),
    MS_SQL("SQL Server", 1433),
    IBM_DB2("IBM DB2", 50000),
    POSTGRESQL("PostgreSQL", 5432),
    MYSQL("MySQL", 3306);

    private final String type;
    private final int defaultPort;

    /**
     * Throws UnsupportedOperationException naming the label when no constant matches.
     */
    public static EngineType fromType(String type) {
        return Stream.of(EngineType.values())
                .filter(connectionType -> connectionType.getType().equalsIgnoreCase(type))
                .findFirst()
                .orElseThrow(() -> new UnsupportedOperationException(String.format("Platform '%s' is not supported.", type)));
    }

    public static boolean isKnown(String type) {
        return Stream.of(EngineType.values())
                .anyMatch(connectionType -> connectionType.getType().equalsIgnoreCase(type));
    }

    /**
     * Trims version to its first two characters only when engine equals "PostgreSQL" exactly
     * (case-sensitive) and version starts with 10 to 13: "12.4" gives "12", while "9.6" or "14.2"
     * come back unchanged.
     */
    public static String getMajorVersion(String version, String engine) {
        if(POSTGRESQL.getType().equals(engine) && version.matches("[1][0-3].[0-9]+")) {
            return version.substring(0, 2);
        } else {
            return version;
        }
    }

    EngineType(String type, int defaultPort) {
        this.type = type;
        this.defaultPort = defaultPort;
    }

    public String getType() {
        return type;
    }

    public int getDefaultPort() {
        return defaultPort;
    }
}
