package com.valbetia.onedoortrail.rest.response;

import org.json.JSONObject;

/**
 * The server's answer: success, a message for the user, the data object and an action, such as
 * "re_auth".
 */
public class Response {
    private boolean success;
    private String message;
    private JSONObject data;
    private String action;

    public Response(boolean success, String message, JSONObject data, String action) {
        this.success = success;
        this.message = message;
        this.data = data;
        this.action = action;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    public String getAction() {
        return action;
    }
}
