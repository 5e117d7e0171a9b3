/*
 * Maps engine types to validators, built once at construction and held in a read-only map. MS_SQL
 * shares the Oracle required-query set. An engine with no entry gets a new BaseQueryValidator with
 * no required names, so only line syntax is checked.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.utils.EngineType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class QueryValidatorFactory {
    private Map<EngineType, BaseQueryValidator> validators;

    public QueryValidatorFactory() {
        Map<EngineType, BaseQueryValidator> validators = new HashMap<>();
        validators.put(EngineType.ORACLE, new OracleQueryValidator());
        validators.put(EngineType.MS_SQL, new OracleQueryValidator());
        validators.put(EngineType.POSTGRESQL, new PostgreSQLQueryValidator());

        this.validators = Collections.unmodifiableMap(validators);
    }

    public QueryValidator getFor(String engine) {
        EngineType engineType = EngineType.fromType(engine);
        return Optional.ofNullable(validators.get(engineType))
                .orElse(new BaseQueryValidator(Collections.emptySet()));
    }
}
