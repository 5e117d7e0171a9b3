/*
 * Gives the base validator five query names that a probe must include. The set is built once at
 * class load and wrapped read-only. QueryValidatorFactory also uses this validator for MS_SQL.
 */
package com.meldatix.core.service.probe.analysis;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
class OracleQueryValidator extends BaseQueryValidator {
    private static final Set<String> NECESSARY_QUERIES;
    static {
        Set<String> queries = new HashSet<>();
        queries.add("server_storage");
        queries.add("server_hostName");
        queries.add("server_cpucount");
        queries.add("database");
        queries.add("instance_name");
        NECESSARY_QUERIES = Collections.unmodifiableSet(queries);
    }

    public OracleQueryValidator() {
        super(NECESSARY_QUERIES);
    }
}
