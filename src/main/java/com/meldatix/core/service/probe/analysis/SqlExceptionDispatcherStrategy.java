/*
 * Decides from a SQLException whether a connection failed because its credentials were rejected.
 */
package com.meldatix.core.service.probe.analysis;

import java.sql.SQLException;

interface SqlExceptionDispatcherStrategy {
    boolean isBadCredentials(SQLException e);
}
