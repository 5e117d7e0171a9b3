/*
 * Contract for running query scripts. It reads the engine version and the instance's databases
 * through an open Statement, returns the query database version, and runs probes over a set of
 * connections while reporting to a listener.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.probe.ProbeListener;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;

import lombok.NonNull;

public interface QueryScriptRunner {
    String getEngineVersion(@NonNull Statement statement, @NonNull DatabaseConnectionModel connectionModel) throws SQLException;

    List<String[]> getInstanceDBs(@NonNull Statement statement, @NonNull DatabaseConnectionModel connectionModel) throws SQLException;

    String getQueryDBVersion();

    /**
     * Same as the three-argument run without forceProbe, so connections not marked for probing
     * are skipped.
     */
    default void run(@NonNull Collection<? extends DatabaseConnectionModel> connectionModels, ProbeListener listener) {
        run(connectionModels, listener, false);
    }

    void run(@NonNull Collection<? extends DatabaseConnectionModel> connectionModels, ProbeListener listener, boolean forceProbe);
}
