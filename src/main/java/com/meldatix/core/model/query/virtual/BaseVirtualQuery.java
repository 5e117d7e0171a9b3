/*
 * Base class for queries answered inside the agent rather than by the database. It passes the
 * parent a placeholder comment as the query text, the connection's engine, a one-element version
 * set, an empty list and a CollectionRecord factory.
 */
package com.meldatix.core.model.query.virtual;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.CollectionRecord;

import java.util.Collections;

import lombok.NonNull;

public class BaseVirtualQuery extends RemoteQuery
{
    public BaseVirtualQuery( @NonNull final String name, @NonNull final DatabaseConnectionModel connectionModel )
    {
        super( name, "/*not a real query*/", connectionModel.getEngine(),
                Collections.singleton( connectionModel.getVersion() ), Collections.emptyList(), CollectionRecord::new );
    }
}
