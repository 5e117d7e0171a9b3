/*
 * Collects the result rows of every record for one database connection, keyed by record name,
 * together with the set of failed queries. Records arrive through CollectionRecord.saveTo, which
 * calls put, and failures through addQueryFailure. checkRequiredPresent then asks the
 * engine-specific validator whether any failed query was required. The two factory methods differ
 * only in the map used for records; the failure set is always concurrent.
 */
package com.meldatix.core.model.report;

import com.meldatix.core.exception.MissingRequiredRecordsException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.service.probe.analysis.QueryValidator;
import com.meldatix.core.service.probe.analysis.QueryValidatorFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class Report
{
    /**
     * For example, engine "postgresql", host "db1", port 5432 and name "sales" produce
     * "postgresql@db1[5432](sales)/".
     */
    private final static String RECORD_PATH_FORMAT = "%1$s@%2$s[%3$s](%4$s)/";
    private final Map<String, Collection<String[]>> collectionRecords;
    private final Set<QueryFailure> queryFailures;
    private final QueryValidatorFactory queryValidatorFactory;
    private final String engine;
    private final String storePath;

    private Report( final Map<String, Collection<String[]>> storage,
            final QueryValidatorFactory queryValidatorFactory, final DatabaseConnectionModel conModel )
    {
        this.collectionRecords = storage;
        this.queryValidatorFactory = queryValidatorFactory;
        this.storePath = getRecordPath( conModel );
        this.engine = conModel.getEngine();
        // Always concurrent, even in the single-threaded variant, so failures can be added from
        // any thread.
        this.queryFailures = ConcurrentHashMap.newKeySet();
    }

    void put( final CollectionRecord record )
    {
        // Spring's isEmpty(Object) is true only for null or "", so for array rows this filter
        // removes just null rows.
        final Collection<String[]> filtered = record.getValue().stream()
                .filter( line -> !StringUtils.isEmpty( line ) )
                .collect( Collectors.toList() );

        // A record with no surviving rows is not stored, so any earlier entry under the same name
        // stays.
        if ( !filtered.isEmpty() )
        {
            // Same-named records overwrite each other; for example, the MySQL and PostgreSQL
            // instance_name records share one key.
            collectionRecords.put( record.getName(), filtered );
        }
    }

    /**
     * A read-only view over the live map, so records added later are still visible through it.
     */
    public Map<String, Collection<String[]>> getCollectionRecords()
    {
        return Collections.unmodifiableMap( collectionRecords );
    }

    public void checkRequiredPresent() throws MissingRequiredRecordsException
    {
        final QueryValidator validator = queryValidatorFactory.getFor( engine );

        // The validator decides which of the recorded failures are required. An empty result means
        // the report is complete.
        final Set<QueryFailure> missingRecordNames = validator.getRequiredQueryFailures( getQueryFailures() );

        if ( !missingRecordNames.isEmpty() )
        {
            throw new MissingRequiredRecordsException( missingRecordNames );
        }
    }

    private Set<QueryFailure> getQueryFailures()
    {
        return Collections.unmodifiableSet( queryFailures );
    }

    /**
     * Unlike getCollectionRecords, this exposes the mutable backing map itself.
     */
    public Map<String, Collection<String[]>> dump()
    {
        return collectionRecords;
    }

    public void addQueryFailure( final QueryFailure queryFailure )
    {
        queryFailures.add( queryFailure );
    }

    /**
     * Uses a plain HashMap, so concurrent puts from several threads are not supported.
     */
    public static Report singleThreaded( final DatabaseConnectionModel connectionModel,
            final QueryValidatorFactory validatorFactory )
    {
        return new Report( new HashMap<>(), validatorFactory, connectionModel );
    }

    /**
     * Uses a ConcurrentHashMap, so records can be stored from parallel query workers.
     */
    public static Report multiThreaded( final DatabaseConnectionModel connectionModel,
            final QueryValidatorFactory validatorFactory )
    {
        return new Report( new ConcurrentHashMap<>(), validatorFactory, connectionModel );
    }

    private static String getRecordPath( final DatabaseConnectionModel connectionModel )
    {
        return String.format( RECORD_PATH_FORMAT, connectionModel.getEngine(), connectionModel.getHost(),
                connectionModel.getPort(), connectionModel.getName() );
    }

    @Override public String toString()
    {
        return "Report{" +
                "storePath='" + storePath + '\'' +
                '}';
    }

    public String getStorePath()
    {
        return storePath;
    }
}
