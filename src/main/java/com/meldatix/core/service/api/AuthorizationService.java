/*
 * Works as an Apache HttpClient request interceptor that adds an Authorization header to every
 * request except those whose URI ends in auth/login. The token and its expiry come from the
 * Authorization and Expires headers of the login response, passed in by ApiClient, or of a refresh
 * response. Expires is read as a number of seconds from now. Outgoing requests fail with
 * SecurityException if no token has been set or it has expired. Within five minutes of expiry, the
 * request first calls ApiClient.refreshToken and replaces the stored token.
 */
package com.meldatix.core.service.api;

import com.meldatix.core.service.TimeProvider;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AuthorizationService implements HttpRequestInterceptor {

    /**
     * Stays null until the first login; updateToken replaces the whole object rather than changing
     * its fields.
     */
    private Token token = null;

    @Autowired
    private TimeProvider timeProvider;
    @Autowired
    private ApiClient apiClient;
    /**
     * With Expires "3600" stored at time T, the token expires at T+60 minutes, and requests after
     * T+55 minutes trigger a refresh.
     */
    private static final long REFRESH_WINDOW_MINUTES = 5L;


    @Override
    public void process(HttpRequest request, HttpContext context) {
        if (requiresAuth(request)) {
            addToken(request, isRefreshRequest(request));
        }
    }

    void setTokenFrom(ResponseEntity<?> responseEntity) {
        updateToken(responseEntity.getHeaders());
    }

    private void addToken(HttpMessage message, boolean isRefreshRequest) {
        if (message == null) {return;}

        // The field is read once so that the checks and the header use the same token, unless a
        // refresh replaces it below.
        Token token = this.token;

        if (token == null) {
            throw new SecurityException("Authorization token has not been set. Sign in first.");
        }

        if (isExpired(token)) {
            throw new SecurityException("Session timed out.");
        }

        // The refresh request itself is excluded, so when it passes through this interceptor it
        // carries the current token and does not start another refresh.
        if (!isRefreshRequest && isTimeToRefresh(token)) {
            ResponseEntity<?> refreshResponse = apiClient.refreshToken();
            token = updateToken(refreshResponse.getHeaders());
        }
        message.addHeader(HttpHeaders.AUTHORIZATION, token.value);
    }

    private Token updateToken(HttpHeaders headers) {
        List<String> authEntries = headers.get(HttpHeaders.AUTHORIZATION);
        List<String> expiresEntries = headers.get(HttpHeaders.EXPIRES);

        // Both headers are required and only the first value of each is used; an Expires value
        // that is not a whole number makes parseLong throw NumberFormatException.
        if (CollectionUtils.isEmpty(authEntries) || CollectionUtils.isEmpty(expiresEntries)) {
            throw new SecurityException("Not authorized.");
        }

        Token token = new Token();
        token.value = authEntries.get(0);
        token.expirationTime = timeProvider.now().plusSeconds(Long.parseLong(expiresEntries.get(0)));
        this.token = token;

        return token;
    }

    private boolean isExpired(Token token) {
        // The comparison is strict, so a request at exactly the expiration time still counts as
        // valid.
        return timeProvider.now().isAfter(token.expirationTime);
    }

    private boolean isTimeToRefresh(Token token) {
        return timeProvider.now().isAfter(token.expirationTime.minusMinutes(REFRESH_WINDOW_MINUTES));
    }

    private boolean requiresAuth(HttpRequest request) {
        // Matched by URI suffix, so any path ending in auth/login is sent without a token.
        return !request.getRequestLine().getUri().endsWith("auth/login");
    }

    private boolean isRefreshRequest(HttpRequest request) {
        return request.getRequestLine().getUri().endsWith("auth/refresh");
    }

    private static class Token {
        String value;
        LocalDateTime expirationTime;
    }
}
