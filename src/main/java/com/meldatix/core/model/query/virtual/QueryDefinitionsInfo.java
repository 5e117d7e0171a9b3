/*
 * Virtual query that reports the agent's query-definition metadata as one three-column row: a
 * constant tag, then the time and version strings given by the caller. The values are captured at
 * construction and returned unchanged by every execute call, which ignores the Statement.
 */
package com.meldatix.core.model.query.virtual;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.report.CollectionRecord;
import com.meldatix.core.model.report.Record;

import java.sql.Statement;

public class QueryDefinitionsInfo extends BaseVirtualQuery
{
    private static final String QUERY_TAG = "Agent Query Info";

    private final String[] resultRow;

    public QueryDefinitionsInfo( final DatabaseConnectionModel connectionModel, final String time,
            final String queryVersion )
    {
        super( "agent_query_version_time", connectionModel );

        // The time and version strings are stored exactly as passed, so a null argument ends up as
        // a null column in the row.
        resultRow = new String[] { QUERY_TAG, time, queryVersion };
    }

    @Override public Record execute( final Statement st )
    {
        final CollectionRecord result = new CollectionRecord( getName() );

        result.fillValue( resultRow );

        return result;
    }
}
