/*
 * Describes one database connection's settings through read-only accessors and flattens them into
 * an ordered string map keyed by the label constants. ImmutableDatabaseConnection uses the same
 * constants as keys when it is built from a map, so changing a label here affects both directions.
 */
package com.meldatix.core.model.connection;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.NonNull;

public
interface DatabaseConnectionModel {

    /**
     * The keys double as human-readable labels, and changing one changes the matching map key that
     * toMap produces.
     */
    String NAME = "Name";
    String HOST = "Host";
    String PORT = "Port";
    String USER = "User";
    String PASS = "Pass";
    String DB_ID_TYPE = "DB ID Type";
    String DB_ID = "DB/SID";
    String ENGINE = "Engine";
    String VERSION = "Version";
    String PROBE = "Probe";
    String WORKLOAD = "Analyze workload";
    String IS_MULTITENANT_PDB = "Is PDB";
    String CDB_SID = "CDB SID";
    String CDB_USER = "CDB User";
    String CDB_PASS = "CDB Password";
    String WINDOWS_AUTH = "Windows Auth";

    boolean isDoProbe();

    boolean isAnalyzeWorkload();

    String getName();
    String getHost();
    String getPort();

    String getDbIdType();

    String getDbId();
    String getUser();
    String getPass();
    String getEngine();
    String getVersion();

    boolean isMultitenantPdb();
    String getCdbSid();
    String getCdbUser();
    String getCdbPass();

    boolean isUsingWindowsAuth();
    /**
     * Implementations get false unless they override this.
     */
    default
    boolean isUsingInstanceDbsScan() {
        return false;
    }
    @NonNull
    default
    Map<String, String> toMap() {
        // LinkedHashMap keeps insertion order, so entries come out in the order below (Name,
        // Probe, Analyze workload, Engine, ...), not in declaration order. Booleans become "true"
        // or "false", and a getter that returns null stores a null value.
        Map<String, String> result = new LinkedHashMap<>();
        result.put(NAME, getName());
        result.put(PROBE, Boolean.toString(isDoProbe()));
        result.put(WORKLOAD, Boolean.toString(isAnalyzeWorkload()));
        result.put(ENGINE, getEngine());
        result.put(VERSION, getVersion());
        result.put(HOST, getHost());
        result.put(PORT, getPort());
        result.put(DB_ID_TYPE, getDbIdType());
        result.put(DB_ID, getDbId());
        result.put(USER, getUser());
        result.put(PASS, getPass());
        result.put(IS_MULTITENANT_PDB, Boolean.toString(isMultitenantPdb()));
        result.put(CDB_SID, getCdbSid());
        result.put(CDB_USER, getCdbUser());
        result.put(CDB_PASS, getCdbPass());
        result.put(WINDOWS_AUTH, Boolean.toString(isUsingWindowsAuth()));

        return result;
    }
}
