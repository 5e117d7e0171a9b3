/*
 * Classifies a login and password pair into a single outcome with a user-facing message. The login
 * must loosely resemble an email address and the password must be non-empty, and null counts as
 * invalid for either.
 */
package com.meldatix.core.model;

import java.util.regex.Pattern;

import lombok.NonNull;

public enum CredentialsValidation {
    VALID(null),
    INVALID_USERNAME("Invalid username format"),
    INVALID_PASSWORD("Password cannot be empty"),
    TOTALLY_UNACCEPTABLE("Invalid login format. Password cannot be empty"),
    USERNAME_NOT_SPECIFIED("Username not specified");

    private final String message;

    private static final Pattern NAIVE_EMAIL_VALIDATOR = Pattern.compile("^.+@.*[^.]$");

    @NonNull
    public static CredentialsValidation check(CharSequence login, CharSequence password) {
        boolean invalidLogin = login == null || !isLoginFormatValid(login);
        boolean invalidPassword = password == null || !isPasswordFormatValid(password);

        return aggregate(invalidLogin, invalidPassword);
    }

    private static CredentialsValidation aggregate(boolean invalidLogin, boolean invalidPassword) {
        // Both checks failing takes precedence; for example, a null login with an empty password
        // gives TOTALLY_UNACCEPTABLE.
        if (invalidLogin && invalidPassword)
            return TOTALLY_UNACCEPTABLE;

        if (invalidLogin)
            return INVALID_USERNAME;

        if (invalidPassword)
            return INVALID_PASSWORD;

        return VALID;
    }

    /**
     * Matching a null login throws, which is why check tests for null before calling this.
     */
    public static boolean isLoginFormatValid(CharSequence login) {
        return NAIVE_EMAIL_VALIDATOR.matcher(login).matches();
    }

    public static boolean isPasswordFormatValid(CharSequence password) {
        return password.length() != 0;
    }

    CredentialsValidation(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
