/*
 * Holds a fixed snapshot of connection settings, built either from a label-keyed string map or
 * from sixteen positional values, and exposes them through DatabaseConnectionModel. Every field is
 * final and is set only in a constructor, so an instance never changes after construction. The map
 * constructor reads the same keys that DatabaseConnectionModel.toMap writes, so a map produced by
 * toMap can be fed back into it.
 */
package com.meldatix.core.model.connection;

import com.meldatix.core.service.Csv;

import java.util.Map;

/**
 * It does not override isUsingInstanceDbsScan, so instances report false for it.
 */
public
class ImmutableDatabaseConnection implements DatabaseConnectionModel {

    private final boolean doProbe;
    private final boolean analyzeWorkload;
    private final String name;
    private final String host;
    private final String port;
    private final String dbIdType, dbId;
    private final String user;
    private final String pass;
    private final String engine;
    private final String version;

    /**
     * These are container-side settings; cdbSid, cdbUser and cdbPass are kept as given even when
     * isMultitenantPdb is false.
     */
    private final boolean isMultitenantPdb;
    private final String cdbSid;
    private final String cdbUser;
    private final String cdbPass;

    private final boolean winAuth;

    /**
     * Reads each setting by its DatabaseConnectionModel label. A missing string key leaves its
     * field null, while the four flags go through Csv.getBooleanProperty with a fallback argument.
     */
    public ImmutableDatabaseConnection(Map<String, String> map) {
        // Probe and workload analysis pass true as the fallback argument, while the multitenant
        // and Windows-auth flags below pass false.
        this.doProbe = Csv.getBooleanProperty(map, DatabaseConnectionModel.PROBE, true);
        this.analyzeWorkload = Csv.getBooleanProperty(map, DatabaseConnectionModel.WORKLOAD, true);

        // Values are stored exactly as found, with no trimming or parsing, so the port stays a
        // string.
        this.name = map.get(DatabaseConnectionModel.NAME);
        this.host = map.get(DatabaseConnectionModel.HOST);
        this.port = map.get(DatabaseConnectionModel.PORT);
        this.user = map.get(DatabaseConnectionModel.USER);
        this.pass = map.get(DatabaseConnectionModel.PASS);
        this.dbIdType = map.get(DatabaseConnectionModel.DB_ID_TYPE);
        this.dbId = map.get(DatabaseConnectionModel.DB_ID);
        this.engine = map.get(DatabaseConnectionModel.ENGINE);
        this.version = map.get(DatabaseConnectionModel.VERSION);

        this.isMultitenantPdb = Csv.getBooleanProperty(map, DatabaseConnectionModel.IS_MULTITENANT_PDB, false);
        this.cdbSid = map.get(DatabaseConnectionModel.CDB_SID);
        this.cdbUser = map.get(DatabaseConnectionModel.CDB_USER);
        this.cdbPass = map.get(DatabaseConnectionModel.CDB_PASS);

        this.winAuth = Csv.getBooleanProperty(map, DatabaseConnectionModel.WINDOWS_AUTH, false);
    }

    @Override
    public boolean isDoProbe() {
        return doProbe;
    }

    @Override
    public boolean isAnalyzeWorkload() {
        return analyzeWorkload;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public String getDbIdType() {
        return dbIdType;
    }

    @Override
    public String getDbId() {
        return dbId;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getPass() {
        return pass;
    }

    @Override
    public String getEngine() {
        return engine;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean isMultitenantPdb() {
        return isMultitenantPdb;
    }

    @Override
    public String getCdbSid() {
        return cdbSid;
    }

    @Override
    public String getCdbUser() {
        return cdbUser;
    }

    @Override
    public String getCdbPass() {
        return cdbPass;
    }

    @Override
    public boolean isUsingWindowsAuth() {
        return winAuth;
    }

    /**
     * Arguments must follow the field order exactly. Most of them are Strings, so swapping two,
     * such as user and pass, still compiles but stores each value in the wrong field.
     */
    public ImmutableDatabaseConnection(boolean doProbe, boolean analyzeWorkload, String name, String host, String port, String dbIdType, String dbId, String user, String pass, String engine, String version, boolean isMultitenantPdb, String cdbSid, String cdbUser, String cdbPass, boolean winAuth) {
        this.doProbe = doProbe;
        this.analyzeWorkload = analyzeWorkload;
        this.name = name;
        this.host = host;
        this.port = port;
        this.dbIdType = dbIdType;
        this.dbId = dbId;
        this.user = user;
        this.pass = pass;
        this.engine = engine;
        this.version = version;
        this.isMultitenantPdb = isMultitenantPdb;
        this.cdbSid = cdbSid;
        this.cdbUser = cdbUser;
        this.cdbPass = cdbPass;
        this.winAuth = winAuth;
    }
}
