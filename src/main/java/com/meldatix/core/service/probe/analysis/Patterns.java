/*
 * Builds regular-expression fragments for parsing query script lines of the form
 * name:engine:flags:query, with named groups for the parts callers extract.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.utils.EngineType;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Patterns {
    /**
     * Every EngineType type string is joined with '|' into one alternation, so the engine slot
     * accepts any known type.
     */
    static final String ENGINE_VARIANTS = buildEngineTypePattern();
    static final String FLAG_VARIANTS = "CDB;?|[^:;];?";

    private static final String QUERY_NAME_PATTERN = "[^:]+";
    private static final String QUERY_ENGINE_PATTERN = ":(?i)(?<engine>" + ENGINE_VARIANTS + ")?(?-i):.*";

    /**
     * Captures the quoted literal after select or select distinct as group versions. For example,
     * "q::: select 'v1;v2' from dual" gives versions "v1;v2".
     */
    public static final String VERSIONS = QUERY_NAME_PATTERN + QUERY_ENGINE_PATTERN + "\\s*(?i)select\\s+(?:distinct\\s*)?'(?<versions>[\\w.;]+)'.*";

    public static final String FULL_PATTERN = "(?<name>[^:]+):(?i)(?<engine>" + ENGINE_VARIANTS + ")?:(?<flags>" + FLAG_VARIANTS + ")*:(?<query>\\s*select\\s+(distinct)?\\s*.*?);?(?-i)";

    private static String buildEngineTypePattern() {
        return Stream.of(EngineType.values()).map(EngineType::getType).collect(Collectors.joining("|"));
    }
}
