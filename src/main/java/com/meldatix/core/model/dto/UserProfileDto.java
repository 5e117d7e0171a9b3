/*
 * Holds the profile that ApiClient.login returns: an id and an email; the email is what Example
 * prints and ApiJobsTest compares with the login.
 */
package com.meldatix.core.model.dto;

public class UserProfileDto {
    private Long id;
    private String email;

    public Long getId() {
        return this.id;
    }

    public String getEmail() {
        return this.email;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public UserProfileDto(Long id, String email) {
        this.id = id;
        this.email = email;
    }

    /**
     * Leaves id and email null.
     */
    public UserProfileDto() {
    }
}
