/*
 * Maps database identifier type labels to constants with a case-insensitive match; fromCode throws
 * for unknown labels, and isKnown runs the same lookup as a boolean.
 */
package com.meldatix.core.utils;

public enum DbIdType {
    SERVICE_NAME("Service Name"),
    SID("SID"),
    /**
     * The empty code means fromCode("") resolves to DEFAULT.
     */
    DEFAULT("");

    public static DbIdType fromCode(String code) {
        DbIdType dbIdType = fromCodeInternal(code);
        if (dbIdType != null) {
            return dbIdType;
        }

        throw new UnsupportedOperationException(String.format("DB ID type '%s' is not supported.", code));
    }

    public static boolean isKnown(String code) {
        return fromCodeInternal(code) != null;
    }

    /**
     * Returns null when no code matches, including for a null argument, because
     * equalsIgnoreCase(null) is false.
     */
    private static DbIdType fromCodeInternal(String code) {
        for (DbIdType value : values()) {
            if (value.getCode().equalsIgnoreCase(code)) {
                return value;
            }
        }

        return null;
    }

    private final String code;

    DbIdType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
