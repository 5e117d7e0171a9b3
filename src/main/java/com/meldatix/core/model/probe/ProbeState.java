/*
 * Gives a probe outcome a readable message; ProbeStates implements it.
 */
package com.meldatix.core.model.probe;

public interface ProbeState {
    String getMessage();
}
