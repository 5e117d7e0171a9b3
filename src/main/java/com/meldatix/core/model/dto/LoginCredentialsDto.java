/*
 * Holds the login and password pair that ApiClient.login sends. It is a mutable bean, filled
 * either by the two-value constructor or by the setters.
 */
package com.meldatix.core.model.dto;

public class LoginCredentialsDto {
    private String login;
    private String password;

    public String getLogin() {
        return this.login;
    }

    public String getPassword() {
        return this.password;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public LoginCredentialsDto(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * Leaves both fields null until the setters fill them.
     */
    public LoginCredentialsDto() {
    }
}
