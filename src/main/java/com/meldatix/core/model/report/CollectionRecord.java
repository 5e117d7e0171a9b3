/*
 * Named record whose value is an ordered list of string-array rows. Rows are added one at a time
 * by fillValue, or all at once by draining a ResultSet. The record is then stored in a Report
 * under its name via saveTo.
 */
package com.meldatix.core.model.report;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class CollectionRecord implements Record
{
    protected final String name;
    protected final Collection<String[]> value = new ArrayList<>(  );

    public CollectionRecord( final String name )
    {
        this.name = name;
    }

    /**
     * Reads the ResultSet to its end, leaving it exhausted for any other reader.
     */
    public CollectionRecord( final String name, final ResultSet rs ) throws SQLException
    {
        this.name = name;

        fillFrom( rs );
    }

    /**
     * The varargs array is stored by reference as one row, so later changes to it show up in this
     * record.
     */
    @Override public void fillValue( final String... currentValue )
    {
        value.add( currentValue );
    }

    @Override public void fillFrom( final ResultSet resultSet ) throws SQLException
    {
        while ( resultSet.next() )
        {
            value.add( getColumns( resultSet ) );
        }
    }

    /**
     * Report.put is package-private, so this is the route by which code outside the package stores
     * a record.
     */
    @Override public void saveTo( final Report report )
    {
        report.put( this );
    }

    @Override public String toString()
    {
        return String.format( "CollectionRecord: %s [%s items]", name, value.size() );
    }

    @Override public int rowsCount()
    {
        return value.size();
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the live list, so callers can add or remove rows directly.
     */
    public Collection<String[]> getValue()
    {
        return value;
    }
}
