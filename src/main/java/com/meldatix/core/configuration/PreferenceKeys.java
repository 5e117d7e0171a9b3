/*
 * Preference keys that share one root prefix, plus the default worker-thread count.
 */
package com.meldatix.core.configuration;

public final class PreferenceKeys {

    /**
     * Shared prefix; for example, QUERY_SOURCE becomes "meldatix.core.query.source".
     */
    private static final String ROOT = "meldatix.core";

    public static final String STORE_METHOD = ROOT + ".results.store.method";
    public static final String QUERY_SOURCE = ROOT + ".query.source";
    public static final String USER_ID_PREFERENCE = ROOT + ".user.id";
    public static final String THREADS_COUNT_PREFERENCE = ROOT + ".probe.threads";
    /**
     * Twice the processor count seen when the class loads; for example, 8 processors give 16.
     */
    public static final int THREADS_COUNT_DEFAULT = Runtime.getRuntime().availableProcessors() * 2;

    /**
     * Throws so that even reflective construction fails.
     */
    private PreferenceKeys() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
