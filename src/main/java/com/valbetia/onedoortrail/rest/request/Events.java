/*
 * Request body with only the account id, its auth token and the app version.
 */
package com.valbetia.onedoortrail.rest.request;

/**
 * Body of the events request.
 */
public class Events {
    private int id;
    private String authToken;
    private String version;

    public Events(int id, String authToken, String version) {
        this.id = id;
        this.authToken = authToken;
        this.version = version;
    }
}
