package com.meldatix.core.model.report;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Rows of one query's result, kept as strings and saved into a report under the record's name.
 */
public interface Record
{
    void fillValue( String... currentValue );

    void fillFrom( ResultSet resultSet ) throws SQLException;

    void saveTo( Report report );

    int rowsCount();

    /**
     * The current row's columns in order, each as its string value; SQL NULL stays null.
     */
    default String[] getColumns( final ResultSet resultSet ) throws SQLException
    {
        final String[] columns = new String[resultSet.getMetaData().getColumnCount()];
        for ( int i = 0; i < columns.length; i++ )
        {
            columns[i] = resultSet.getString( i + 1 );
        }
        return columns;
    }
}
