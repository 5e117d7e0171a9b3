/*
 * Unchecked base for login failures that keeps the REST error response as its cause.
 */
package com.meldatix.core.exception;

import org.springframework.web.client.RestClientResponseException;

public class LoginException extends IllegalArgumentException {
    public LoginException(String message, RestClientResponseException cause) {
        super(message, cause);
    }
}
