/*
 * Fills the shared template's slot with "name: exception" entries, one per failure, joined by
 * commas; an empty collection leaves the slot blank.
 */
package com.meldatix.core.exception;

import com.meldatix.core.model.query.QueryFailure;

import java.util.Collection;
import java.util.stream.Collectors;

public class MissingRequiredRecordsException extends MissingRequiredQueryException {

    private static final String QUERY_ERROR_FORMAT = "%s: %s";

    public MissingRequiredRecordsException(Collection<QueryFailure> queryFailures) {
        super(String.format(
                ERROR_MESSAGE,
                queryFailures.stream()
                        .map(failure -> String.format(QUERY_ERROR_FORMAT,
                                        failure.getQueryName(),
                                        failure.getException()))
                        .collect(Collectors.joining(", "))));
    }

}
