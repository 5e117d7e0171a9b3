/*
 * Says whether the query file is plain or encrypted; ENCRYPTED is the default.
 */
package com.meldatix.core.service.probe;

public enum QuerySource {
    PLAIN,
    ENCRYPTED;

    public static final QuerySource DEFAULT = ENCRYPTED;
}
