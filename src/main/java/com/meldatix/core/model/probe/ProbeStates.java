/*
 * Fixed probe outcomes, each holding a display message that getMessage returns unchanged through
 * ProbeState.
 */
package com.meldatix.core.model.probe;

public enum ProbeStates implements ProbeState {
    OK("OK"),
    NO_CONN("Could not connect"),
    BAD_CRED("Bad credentials"),
    DRY("Every query failed");

    private final String message;
    ProbeStates(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
