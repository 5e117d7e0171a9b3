/*
 * Checked IOException subtype that carries a message and no cause.
 */
package com.meldatix.core.exception;

import java.io.IOException;

public class FailedLoadDataToServerException extends IOException {
    public FailedLoadDataToServerException(String message) {
        super(message);
    }
}
