/*
 * Turns the lines of a query script into parsed queries, each holding a name, an engine, a set of
 * versions, a set of flags and the query text, all taken from named groups of shared regular
 * expressions. parseQueries filters the script lines and builds one instance per remaining line,
 * while getScriptVersion separately reads a version header line.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.service.probe.analysis.Patterns;
import com.meldatix.core.service.probe.analysis.QueryValidator;
import com.meldatix.core.utils.EngineType;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.util.StringUtils;

class ParsedQuery {

    private static final Pattern VERSIONS_PATTERN = Pattern.compile(Patterns.VERSIONS);
    private static final Pattern FULL_PATTERN = Pattern.compile(Patterns.FULL_PATTERN);
    private static final Pattern SCRIPT_VERSION_PATTERN = Pattern.compile("^--#(?<version>[^:#]+)#\\s*$");

    private final Collection<String> versions;
    private final Set<String> flags;

    private final String name;
    private final String engine;
    private final String query;

    public ParsedQuery(String row) {
        Matcher matcher = FULL_PATTERN.matcher(row);
        // Only whole-line matches count; a line that a validator accepted but this pattern rejects
        // aborts the whole parse with IllegalStateException.
        if (!matcher.matches()) {
            throw new IllegalStateException("Could not parse query!");
        }

        this.name = matcher.group("name");
        this.engine = parseEngine(matcher);
        this.versions = getVersions(row);
        String flagsStr = matcher.group("flags");
        if (StringUtils.isEmpty(flagsStr)) {
            this.flags = Collections.emptySet();
        } else {
            this.flags = extractSet(flagsStr.toUpperCase(), ";");
        }
        this.query = matcher.group("query");
    }

    private String parseEngine(Matcher matcher) {
        String engineName = matcher.group("engine");
        // A missing or empty engine group defaults to Oracle; otherwise the name goes through
        // EngineType.fromType.
        return StringUtils.isEmpty(engineName) ? EngineType.ORACLE.getType() : EngineType.fromType(engineName).getType();
    }

    private static Set<String> getVersions(@NonNull final String row) {
        // Versions come from a second pattern run over the whole row; no match yields an empty
        // set.
        final Matcher matcher = VERSIONS_PATTERN.matcher(row);
        if (!matcher.matches()) {
            return Collections.emptySet();
        }
        return extractSet(matcher.group("versions"), ";");
    }

    /**
     * Splits, trims and drops blanks into an unordered set, e.g. flags " a; b;;a" uppercased
     * become {A, B}.
     */
    private static Set<String> extractSet(final String match, final String delimiter) {
        return Arrays.stream(match.split(delimiter))
                .map(String::trim)
                .filter(str -> !StringUtils.isEmpty(str))
                .collect(Collectors.toSet());
    }

    public static String getScriptVersion(@NonNull final String row) {
        // Matches a line like "--#2.1#" with optional trailing whitespace and yields "2.1"; the
        // version may not contain ':' or '#'.
        final Matcher matcher = SCRIPT_VERSION_PATTERN.matcher(row);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group("version");
    }

    public static List<ParsedQuery> parseQueries(
            final BufferedReader reader,
            final Collection<QueryValidator> queryValidators
    ) {
        // Comment lines, including any script version header, are dropped before validation; a
        // line is kept when at least one validator accepts it, so an empty validator collection
        // yields no queries.
        return reader.lines()
                .map(String::trim)
                .filter(line -> !line.startsWith("--"))
                .filter(scriptLine -> queryValidators.stream().anyMatch(v -> v.isValid(scriptLine)))
                .map(ParsedQuery::new)
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }


    public Collection<String> getVersions() {
        return versions;
    }

    public Set<String> getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }

    public String getEngine() {
        return engine;
    }

    public String getQuery() {
        return query;
    }
}
