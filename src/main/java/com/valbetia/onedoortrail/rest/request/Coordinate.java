/*
 * Request body with the account id, auth token, event id, a checkpoint count, the checkpoints and
 * the app version. The list reference is kept as passed, and checkpointCount is taken as given
 * rather than counted from it.
 */
package com.valbetia.onedoortrail.rest.request;

import com.valbetia.onedoortrail.rest.model.Checkpoint;

import java.util.List;

/**
 * Body of the coordinate request: the checkpoints checked in so far, with their times.
 */
public class Coordinate {
    private int id;
    private String authToken;
    private int eventId;
    private int checkpointCount;
    private List<Checkpoint> checkpoints;
    private String version;

    public Coordinate(int id, String authToken, int eventId, int checkpointCount, List<Checkpoint> checkpoints, String version) {
        this.id = id;
        this.authToken = authToken;
        this.eventId = eventId;
        this.checkpointCount = checkpointCount;
        this.checkpoints = checkpoints;
        this.version = version;
    }
}
