/*
 * Carries the identifying details of one uploaded database and renders them for display or
 * debugging.
 */
package com.meldatix.core.model.dto;

public class DatabaseInfo {
    private Long id;
    private String dbEngine;
    private String dbEngineVersion;
    private String name;
    private String host;
    private Long serverId;

    /**
     * Builds a one-line notice from all six fields. Because %d prints a null argument as "null", a
     * missing id gives "Database with id: null and name: ..." instead of throwing.
     */
    public String toDisplayString() {
        return String.format(
                "Database with id: %d and name: %s (%s %s) on host %s (server id: %d) uploaded",
                getId(),
                getName(),
                getDbEngine(),
                getDbEngineVersion(),
                getHost(),
                getServerId()
        );
    }

    /**
     * Lists the fields in declaration order for logging; unlike toDisplayString it adds no
     * wording.
     */
    public String toString() {
        return "DatabaseInfo(id=" + this.getId() + ", dbEngine=" + this.getDbEngine() + ", dbEngineVersion=" + this.getDbEngineVersion() + ", name=" + this.getName() + ", host=" + this.getHost() + ", serverId=" + this.getServerId() + ")";
    }

    public Long getId() {
        return this.id;
    }

    public String getDbEngine() {
        return this.dbEngine;
    }

    public String getDbEngineVersion() {
        return this.dbEngineVersion;
    }

    public String getName() {
        return this.name;
    }

    public String getHost() {
        return this.host;
    }

    public Long getServerId() {
        return this.serverId;
    }

    public DatabaseInfo(Long id, String dbEngine, String dbEngineVersion, String name, String host, Long serverId) {
        this.id = id;
        this.dbEngine = dbEngine;
        this.dbEngineVersion = dbEngineVersion;
        this.name = name;
        this.host = host;
        this.serverId = serverId;
    }

    /**
     * Leaves every field null, and with no setters such an instance stays empty.
     */
    public DatabaseInfo() {
    }
}
