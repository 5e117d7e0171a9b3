/*
 * Virtual query for PostgreSQL that returns one six-column instance row containing the
 * connection's port. The row is built once and handed back by every execute call, and the
 * Statement is never used.
 */
package com.meldatix.core.model.query.virtual;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.report.CollectionRecord;
import com.meldatix.core.model.report.Record;

import java.sql.Statement;

public class InstanceNamePostgreSQL extends BaseVirtualQuery
{
    private final String[] resultRow;

    public InstanceNamePostgreSQL( final DatabaseConnectionModel connectionModel )
    {
        // This name is shared with InstanceNameMySQL, so both write to the same key in a Report.
        super( "instance_name", connectionModel );

        // Only the fifth column depends on the connection; the others are fixed text used exactly
        // as given.
        resultRow = new String[] { "9;10;11;12;13", "1", "Instance Name", "Instance Number", connectionModel.getPort(),
                "1" };
    }

    @Override public Record execute( final Statement st )
    {
        final CollectionRecord result = new CollectionRecord( getName() );

        result.fillValue( resultRow );

        return result;
    }
}
