/*
 * Virtual query for MySQL that returns one six-column instance row, built once from constants plus
 * the connection's port. It is returned on every execute call, and the Statement is never used.
 */
package com.meldatix.core.model.query.virtual;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.report.CollectionRecord;
import com.meldatix.core.model.report.Record;

import java.sql.Statement;

public class InstanceNameMySQL extends BaseVirtualQuery {

    private final String[] resultRow;

    public InstanceNameMySQL(final DatabaseConnectionModel connectionModel) {
        // This name is also used by InstanceNamePostgreSQL. In a Report, a later put of either
        // record replaces the other's rows.
        super("instance_name", connectionModel);

        // The port fills the fifth column; all other columns are constant text kept exactly as
        // given.
        resultRow = new String[]{
                "5;8",
                "1",
                "Instance Name",
                "Instance Number",
                connectionModel.getPort(),
                "1"};
    }

    @Override
    public Record execute(final Statement st) {
        final CollectionRecord result = new CollectionRecord(getName());

        result.fillValue(resultRow);

        return result;
    }
}
