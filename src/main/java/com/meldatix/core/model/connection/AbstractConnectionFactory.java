/*
 * Supplies a JDBC Connection on demand; a lambda can implement it.
 */
package com.meldatix.core.model.connection;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
public
interface AbstractConnectionFactory {

    Connection connect() throws SQLException;
}
