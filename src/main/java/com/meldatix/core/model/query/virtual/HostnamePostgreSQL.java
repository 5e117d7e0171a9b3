/*
 * Virtual query for PostgreSQL that returns one four-column row whose last column is the
 * connection's host. The row is fixed at construction and returned by every execute call, without
 * using the Statement.
 */
package com.meldatix.core.model.query.virtual;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.report.CollectionRecord;
import com.meldatix.core.model.report.Record;

import java.sql.Statement;

public class HostnamePostgreSQL extends BaseVirtualQuery
{
    private final String[] resultRow;

    public HostnamePostgreSQL( final DatabaseConnectionModel connectionModel )
    {
        super( "server_hostName", connectionModel );

        // The first three columns are constant text kept exactly as given. Only the fourth column
        // varies per connection.
        resultRow = new String[]{ "9;10;11;12;13", "1", "Hostname", connectionModel.getHost() };
    }

    @Override public Record execute( final Statement st )
    {
        final CollectionRecord result = new CollectionRecord( getName() );

        result.fillValue( resultRow );

        return result;
    }
}
