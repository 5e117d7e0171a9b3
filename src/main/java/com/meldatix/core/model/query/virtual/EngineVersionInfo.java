/*
 * Virtual query that returns the connection's engine and version as one two-column row. The row is
 * built once in the constructor, and each call to execute returns a fresh record holding it
 * without touching the Statement.
 */
package com.meldatix.core.model.query.virtual;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.report.CollectionRecord;
import com.meldatix.core.model.report.Record;

import java.sql.Statement;

public class EngineVersionInfo extends BaseVirtualQuery
{
    private final String[] resultRow;

    public EngineVersionInfo( final DatabaseConnectionModel connectionModel )
    {
        super( "dbengine_version", connectionModel );

        resultRow = new String[]{
                connectionModel.getEngine(),
                connectionModel.getVersion()
        };
    }

    @Override public Record execute( final Statement st )
    {
        final CollectionRecord result = new CollectionRecord( getName() );

        // Every call adds this same array reference, not a copy, so all records returned by this
        // instance share one row array.
        result.fillValue( resultRow );

        return result;
    }
}
