/*
 * Turns the completed stats of one connection probe into a single ProbeState. It checks, in order,
 * for a connection failure, then missing required queries, then failed queries, and finally
 * reports success.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.model.probe.ProbeState;
import com.meldatix.core.model.probe.ProbeStates;

import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ProbeTotals {

    /**
     * A connection failure wins over everything else. Three successes and two failures give a
     * state reading "Number of failed queries: 2", followed by one tab-indented line per failure.
     * Zero successes and two failures give DRY.
     */
    public ProbeState getFinalStatus(ConnectionProbeStats probeStats) {
        if (!probeStats.isComplete()) {
            throw new IllegalStateException("Won't analyze incomplete probe stats.");
        }

        if (!probeStats.isConnected()) {
            // Looked up only for a failed connection: getFor throws UnsupportedOperationException
            // for engines without a dispatcher.
            SqlExceptionDispatcherStrategy exceptionDispatcher = SqlExceptionDispatchers.getFor(probeStats.getConnectionModel());
            if (exceptionDispatcher.isBadCredentials(probeStats.getConnectionException())) {
                return ProbeStates.BAD_CRED;
            } else {
                return ProbeStates.NO_CONN;
            }
        }

        if (probeStats.getMissingRequiredQueryExc() != null) {
            // The exception message is read each time the state is asked for its text.
            return () -> probeStats.getMissingRequiredQueryExc().getMessage();
        }
        int failedQueriesCount = probeStats.getFailedQueriesCount();
        if (failedQueriesCount != 0) {
            if (isSuccessful(probeStats)) {
                return () -> {
                    // String.valueOf turns a null exception message into "null", so trim cannot
                    // throw.
                    String failedQ = probeStats.getFailedQueries().stream()
                        .map(m -> "\n\t" + m.getQueryName() + ": " + String.valueOf(m.getException().getMessage()).trim())
                        .collect(Collectors.joining());
                    return "Number of failed queries: " + failedQueriesCount + failedQ;
                };
            } else {
                return ProbeStates.DRY;
            }
        }
        return ProbeStates.OK;
    }

    private boolean isSuccessful(ConnectionProbeStats probeStats) {
        // When failures are present, at least one success separates a partial result from DRY.
        return probeStats.isComplete() && probeStats.getSuccessfulQueriesCount() > 0;
    }
}
