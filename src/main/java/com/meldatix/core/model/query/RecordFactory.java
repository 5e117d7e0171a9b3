/*
 * Turns a JDBC result set into a Record for the named query; it may throw SQLException.
 */
package com.meldatix.core.model.query;

import com.meldatix.core.model.report.Record;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RecordFactory {
    Record makeRecord(String queryName, ResultSet resultSet) throws SQLException;
}
