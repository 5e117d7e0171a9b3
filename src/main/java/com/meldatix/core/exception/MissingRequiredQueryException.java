/*
 * SQLException whose message says that required source-database information could not be read,
 * with details filled into the template's final slot.
 */
package com.meldatix.core.exception;

import java.sql.SQLException;
import java.util.Collection;

public class MissingRequiredQueryException extends SQLException {

    static final String ERROR_MESSAGE = "Unable to retrieve required information from source database.\n" +
            " 1. Please make sure the connection to the database instance is made with a privileged / DBA user.\n" +
            " 2. For multitenant Oracle databases, both the CDB and PDB users are required. \n\n %s";

    public MissingRequiredQueryException(Collection<String> missingQueries) {
        // For example, missing {"a", "b"} ends the message with "Missing queries: a, b".
        super(String.format(ERROR_MESSAGE, "Missing queries: " + String.join(", ", missingQueries)));
    }

    /**
     * Package-private, so subclasses can pass an already formatted template.
     */
    MissingRequiredQueryException(String reason) {
        super(reason);
    }

}
