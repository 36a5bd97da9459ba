/*
 * Request body with the username, the password as the caller gives it, and the app version.
 */
package com.valbetia.onedoortrail.rest.request;

/**
 * Body of the login request.
 */
public class Login {
    private String username;
    private String password;
    private String version;

    public Login(String username, String password, String version) {
        this.username = username;
        this.password = password;
        this.version = version;
    }
}
