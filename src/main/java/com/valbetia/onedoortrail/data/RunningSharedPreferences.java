/*
 * Keeps the state of a run in progress in a private SharedPreferences file named after this class:
 * the active Event as Gson JSON, the current checkpoint number as an int, and a list of offline
 * checkpoints. The active event is written and read with Gson. The offline list is written with
 * Gson but read back by hand with org.json. clearAll drops all three entries, while
 * clearOfflineCheckpoints drops only the list.
 */
package com.valbetia.onedoortrail.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valbetia.onedoortrail.rest.model.Checkpoint;
import com.valbetia.onedoortrail.rest.model.Event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RunningSharedPreferences {

    private SharedPreferences runningData;

    public RunningSharedPreferences(Context context) {
        if (runningData == null) {
            runningData = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
        }
    }

    public void setActiveEvent(Event activeEvent) {
        String save = new Gson().toJson(activeEvent);
        runningData.edit().putString("activeEvent", save).apply();
    }

    public Event getActiveEvent() {
        String active = runningData.getString("activeEvent", null);
        // Returns null when no event is stored, so callers must check before use.
        if (active != null)
            return new Gson().fromJson(active, Event.class);
        else
            return null;
    }

    public void setActualCheckpoint(int actualCheckpoint) {
        runningData.edit().putInt("checkpoint", actualCheckpoint).apply();
    }

    public void setOfflineCheckpoints(List<Checkpoint> offlineCheckpoints) {
        Gson gson = new Gson();
        String list = gson.toJson(offlineCheckpoints);
        runningData.edit().putString("offline", list).apply();
    }

    public List<Checkpoint> getOfflineCheckpoints() {
        String list = runningData.getString("offline", null);
        List<Checkpoint> checkpoints = new ArrayList<>();
        if (list != null) {
            try {
                // Each element must carry the keys number, name, next, lat, lon and datetime, so
                // the names Gson writes for Checkpoint have to match these.
                JSONArray checkpointsJson = new JSONArray(list);
                for (int i=0; i<checkpointsJson.length(); i++) {
                    Checkpoint tempCheckpoint = new Checkpoint(
                            checkpointsJson.getJSONObject(i).getInt("number"),
                            checkpointsJson.getJSONObject(i).getString("name"),
                            checkpointsJson.getJSONObject(i).getString("next"),
                            checkpointsJson.getJSONObject(i).getDouble("lat"),
                            checkpointsJson.getJSONObject(i).getDouble("lon"));
                    // A parse failure keeps whatever was read so far. If the third element lacks
                    // datetime, the first two are returned.
                    tempCheckpoint.setDatetime(checkpointsJson.getJSONObject(i).getString("datetime"));
                    checkpoints.add(tempCheckpoint);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return checkpoints;
    }

    public int getActualCheckpoint() {
        // Returns 0 when nothing was set, and after clearAll.
        return runningData.getInt("checkpoint", 0);
    }

    public void clearAll() {
        // A null value removes the key whatever type it held, so the int stored under "checkpoint"
        // is cleared too.
        runningData.edit()
                .putString("activeEvent", null)
                .putString("checkpoint", null)
                .putString("offline", null)
                .apply();
    }

    public void clearOfflineCheckpoints() {
        runningData.edit()
                .putString("offline", null)
                .apply();
    }
}
