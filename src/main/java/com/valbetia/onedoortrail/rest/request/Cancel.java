/*
 * Request body with the account id, its auth token, the event to cancel and the app version, all
 * fixed at construction.
 */
package com.valbetia.onedoortrail.rest.request;

/**
 * Body of the cancel request.
 */
public class Cancel {
    private int id;
    private String authToken;
    private int eventId;
    private String version;

    public Cancel(int id, String authToken, int eventId, String version) {
        this.id = id;
        this.authToken = authToken;
        this.eventId = eventId;
        this.version = version;
    }
}
