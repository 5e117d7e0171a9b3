/*
 * Opens JDBC connections from a connection model by combining the URL from ConnectionUrlFactory
 * with the driver properties from PropertiesFactory and handing both to DriverManager. When a SQL
 * Server connection with Windows authentication fails because the native authentication library
 * cannot be linked, it switches the shared properties factory to Kerberos and tries once more.
 */
package com.meldatix.core.service.database;

import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
@Slf4j
public class ConnectionFactory {

    @Autowired
    private ConnectionUrlFactory urlFactory;

    @Autowired
    private PropertiesFactory propertiesFactory;

    @NonNull
    public Connection connect(@NonNull DatabaseConnectionModel connectionModel) throws SQLException {

        try {
            return connectUnchecked(connectionModel);
        } catch (SQLServerException e) {
            Throwable cause = e.getCause();
            // Only this case is retried. Other SQL Server errors, and a failure on the retry
            // itself, reach the caller unchanged.
            if (connectionModel.isUsingWindowsAuth() && cause instanceof UnsatisfiedLinkError ) {
                log.warn("Could not load DLL for integrated Windows authentication. Falling back to Kerberos." +
                        " If you want to use integrated Windows authentication: " +
                        "launch application via corresponding batch-script, or specify 'java.library.path' to folder" +
                        " with mssql-jdbc_auth dll, or install such dll into %PATH%.", e);
                // The flag lives in the PropertiesFactory bean, so every later Windows-auth SQL
                // Server connection also uses Kerberos, not only this retry.
                propertiesFactory.forceKerberos();
                return connectUnchecked(connectionModel);
             } else {
                throw e;
            }
        }
    }

    private Connection connectUnchecked(@NonNull DatabaseConnectionModel connectionModel) throws SQLException {
        String url = urlFactory.createConnectionUrl(connectionModel);
        Properties props = propertiesFactory.getFor(connectionModel);
        return DriverManager.getConnection(url, props);
    }
}
