/*
 * Login failure for an account that is not yet activated, keeping the REST error response as its
 * cause.
 */
package com.meldatix.core.exception;

import org.springframework.web.client.RestClientResponseException;

public class UserDeactivatedException extends LoginException {
    public UserDeactivatedException(RestClientResponseException cause) {
        super("User is not activated, check your mailbox for the activation link", cause);
    }
}
