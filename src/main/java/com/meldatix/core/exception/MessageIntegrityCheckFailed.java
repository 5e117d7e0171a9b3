/*
 * Checked IOException subtype, built from a message alone or from a message and a cause.
 */
package com.meldatix.core.exception;

import java.io.IOException;

public class MessageIntegrityCheckFailed extends IOException {
    public MessageIntegrityCheckFailed(String message) {
        super(message);
    }

    public MessageIntegrityCheckFailed(String message, Throwable cause) {
        super(message, cause);
    }

}
