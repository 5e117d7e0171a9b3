/*
 * Login failure for a wrong username or password, keeping the REST error response as its cause.
 */
package com.meldatix.core.exception;

import org.springframework.web.client.RestClientResponseException;

public class BadCredentialsException extends LoginException {
    public BadCredentialsException(RestClientResponseException cause) {
        super("Invalid login or password", cause);
    }
}
