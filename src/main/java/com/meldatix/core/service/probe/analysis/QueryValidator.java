/*
 * Contract for checking script lines and finding which required queries a probe lacks or had fail.
 * QueryValidatorFactory selects an implementation per engine.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.model.query.QueryFailure;

import java.util.Collection;
import java.util.Set;

public interface QueryValidator {
    boolean isValid(String scriptLine);

    Set<String> getMissingRequiredQueryNames(Collection<String> queryNames);

    Set<QueryFailure> getRequiredQueryFailures(Collection<QueryFailure> queryFailures);
}
