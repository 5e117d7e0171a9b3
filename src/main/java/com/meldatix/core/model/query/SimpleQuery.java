/*
 * A query that runs against a JDBC Statement and returns a Record subtype.
 */
package com.meldatix.core.model.query;

import com.meldatix.core.model.report.Record;

import java.sql.SQLException;
import java.sql.Statement;

public interface SimpleQuery<T extends Record> {
    T execute(Statement st) throws SQLException;
}
