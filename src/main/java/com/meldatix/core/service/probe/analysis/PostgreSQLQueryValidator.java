/*
 * Gives the base validator two query names, server_storage and database, that a probe must
 * include. They are held in a read-only set built once at class load.
 */
package com.meldatix.core.service.probe.analysis;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
class PostgreSQLQueryValidator extends BaseQueryValidator {
    private static final Set<String> NECESSARY_QUERIES;
    static {
        Set<String> queries = new HashSet<>();
        queries.add("server_storage");
        queries.add("database");
        NECESSARY_QUERIES = Collections.unmodifiableSet(queries);
    }

    public PostgreSQLQueryValidator() {
        super(NECESSARY_QUERIES);
    }
}
