/*
 * Checks script lines against the name:engine:flags:select shape. It also compares the query names
 * and failures seen against a fixed set of required query names given at construction.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.model.query.QueryFailure;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

class BaseQueryValidator implements QueryValidator {
    // name:engine?:flags*:select ...
    private static final Pattern VALID_PATTERN = Pattern.compile(
            "[^:]+:(?i)(" + Patterns.ENGINE_VARIANTS + ")?:((" + Patterns.FLAG_VARIANTS + ");?)*:\\s*select\\s(?-i).*"
    );
    private final Set<String> necessaryQueriesNames;

    BaseQueryValidator(Set<String> necessaryQueriesNames) {
        this.necessaryQueriesNames = necessaryQueriesNames;
    }

    @Override
    public boolean isValid(String scriptLine) {
        // Null or empty lines are rejected before matching. matches() requires the whole line to
        // fit, with the engine and select keyword case-insensitive and select followed by
        // whitespace. For example, "q1::CDB:select 1" passes but "q1::CDB:selectx" does not.
        return !StringUtils.isEmpty(scriptLine) && VALID_PATTERN.matcher(scriptLine).matches();
    }

    @Override
    public Set<String> getMissingRequiredQueryNames(Collection<String> queryNames) {
        // Copies first so the required set stays unchanged. Required {database, server_storage}
        // with seen [database] leaves {server_storage}.
        Set<String> result = new HashSet<>(necessaryQueriesNames);
        result.removeAll(queryNames);
        return result;
    }

    @Override
    public Set<QueryFailure> getRequiredQueryFailures(Collection<QueryFailure> queryFailures) {
        // Keeps only failures of required queries. Duplicates collapse according to QueryFailure
        // equality.
        return queryFailures.stream()
                .filter(failure -> necessaryQueriesNames.contains(failure.getQueryName()))
                .collect(Collectors.toSet());
    }
}
