/*
 * Virtual query that reports the agent's runtime environment as name/value rows. On each execute
 * it reads a fixed list of Spring Environment properties, substituting "Unknown" for any that are
 * missing. It then appends container-detection results derived from /.dockerenv, /proc/self/cgroup
 * and the "container" environment variable. The Statement is ignored, and nothing is cached, so
 * every call reads the environment and the file system again.
 */
package com.meldatix.core.model.query.virtual;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.report.CollectionRecord;
import com.meldatix.core.model.report.Record;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.env.Environment;

public class EnvironmentInfo extends BaseVirtualQuery
{
    private Environment environment;

    /**
     * Property keys read in this order; their values become the first rows of every result, before
     * any container rows.
     */
    private static final Collection<String> interestingProperties = Arrays.asList( "com.meldatix.agent.version",
            "com.meldatix.agent.kind", "com.meldatix.api.fullbase", "spring.profiles.active", "java.version",
            "java.vendor", "java.vm.name", "os.name", "os.version", "os.arch", "file.encoding" );

    public EnvironmentInfo( final DatabaseConnectionModel connectionModel, final Environment environment )
    {
        super( "telemetry_environment", connectionModel );

        this.environment = environment;
    }

    @Override public Record execute( final Statement st )
    {
        final CollectionRecord result = new CollectionRecord( getName() );

        // The returned ArrayList is mutable, which the addAll below needs.
        List<Pair<String, String>> props = getInterestingProperties();

        props.addAll( additionalProperties() );

        // Each pair becomes a two-element row of key and value, for example {"os.name", "Linux"}.
        props.forEach( pair -> result.fillValue( pair.getLeft(), pair.getRight() ) );

        return result;
    }

    private List<Pair<String, String>> getInterestingProperties()
    {
        List<Pair<String, String>> result = new ArrayList<>( interestingProperties.size() );

        interestingProperties.forEach(
                property -> result.add( Pair.of( property, environment.getProperty( property, "Unknown" ) ) ) );

        return result;
    }

    /**
     * Returns either no pairs or exactly two (presence and type). Pairs are missing only when an
     * IOException stops detection before inContainer is assigned.
     */
    private List<Pair<String, String>> additionalProperties()
    {
        List<Pair<String, String>> result = new ArrayList<>( 2 );

        // A null here means detection failed, which is kept distinct from a detected false.
        Boolean inContainer = null;
        String containerType = "Unknown";

        try
        {
            // When /.dockerenv exists, the short-circuit skips reading the cgroup file for Docker.
            // Otherwise a cgroup line such as "12:pids:/docker/abc" also marks Docker.
            boolean inDocker = Files.exists( Paths.get( "/.dockerenv" ) ) || hasCGroupMapping( "/docker/" );
            boolean inLxc = hasCGroupMapping( "/lxc/" );
            boolean inKubepod = hasCGroupMapping( "/kubepod/" );

            // Any non-blank value counts as a container. The raw value itself is later used as the
            // type name.
            String other = System.getenv( "container" );
            boolean inOther = StringUtils.isNotBlank( other );

            inContainer = inDocker || inLxc || inKubepod || inOther;

            // A HashSet gives no fixed order, so the joined type can come out as "Docker,LXC" or
            // "LXC,Docker".
            Set<String> detectedContainers = new HashSet<>( 4 );

            if ( inContainer )
            {
                if ( inDocker )
                {
                    detectedContainers.add( "Docker" );
                }

                if ( inLxc )
                {
                    detectedContainers.add( "LXC" );
                }

                if ( inKubepod )
                {
                    detectedContainers.add( "Kubepod" );
                }

                if ( inOther )
                {
                    detectedContainers.add( other );
                }

                // For example, Docker plus container="podman" gives both names joined by a comma,
                // in set order.
                containerType = String.join( ",", detectedContainers );
            }
            else
            {
                containerType = "None";
            }
        }
        catch ( IOException e )
        {
            //if we can't find procfs or can't determine containers, let's leave both with default values
        }

        // Both keys are added together or not at all, so consumers never see a type without a
        // presence flag.
        if ( inContainer != null )
        {
            result.add( Pair.of( "env.container.present", inContainer.toString() ) );
            result.add( Pair.of( "env.container.type", containerType ) );
        }

        return result;
    }

    /**
     * Each hasCGroupMapping call reopens and rescans this file, so one execute can read it up to
     * three times.
     */
    public static final String PROCFS_CGROUP = "/proc/self/cgroup";

    private boolean hasCGroupMapping( String s ) throws IOException
    {
        // On systems without procfs, this returns false instead of letting Files.lines throw. The
        // result is "no mapping" rather than a failed detection.
        if ( !Files.exists( Paths.get( PROCFS_CGROUP ) ) )
        {
            return false;
        }
        // The try-with-resources closes the file handle even though anyMatch may stop after the
        // first matching line.
        try ( Stream<String> lines = Files.lines( Paths.get( PROCFS_CGROUP ) ) )
        {
            return lines.anyMatch( line -> line.contains( s ) );
        }
    }
}
