/*
 * Caches the event list as the raw JSON text given to setEventsJSON, in a private
 * SharedPreferences file named after this class, and rebuilds Event objects from that text on each
 * getEvents call. Each event gets its checkpoints and a team of Person objects. clearAll removes
 * the stored text.
 */
package com.valbetia.onedoortrail.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.valbetia.onedoortrail.rest.model.Checkpoint;
import com.valbetia.onedoortrail.rest.model.Event;
import com.valbetia.onedoortrail.rest.model.Person;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceSharedPreferences {
    private SharedPreferences attendanceData;

    public AttendanceSharedPreferences(Context context) {
        if (attendanceData == null) {
            attendanceData = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
        }
    }

    public void setEventsJSON(String events) {
        attendanceData.edit().putString("events", events).apply();
    }

    public List<Event> getEvents() {
        String events = attendanceData.getString("events", null);
        // Each event's start must match this pattern. It is parsed with the device's default
        // locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        List<Event> eventList = new ArrayList<>();
        // When nothing is stored, the result is an empty list, not null.
        if (events == null)
            return new ArrayList<>();
        else {
            try {
                JSONArray eventsJson = new JSONArray(events);
                for (int k=0; k<eventsJson.length(); k++) {
                    JSONObject event = eventsJson.getJSONObject(k);
                    Event eventNew = new Event();
                    List<Person> persons = new ArrayList<>();

                    // Keys id, start, palya, teljesites_mod, radius, checkpoints and csapattarsak
                    // are all required; the getters throw JSONException when one is missing.
                    eventNew.setId(event.getInt("id"));
                    eventNew.setStart(formatter.parse(event.getString("start")));
                    eventNew.setPalya(event.getString("palya"));
                    eventNew.setTeljesitesMod(event.getString("teljesites_mod"));
                    eventNew.setRadius(event.getInt("radius"));

                    List<Checkpoint> checkpoints = new ArrayList<>();
                    JSONArray checkpointsJson = event.getJSONArray("checkpoints");
                    for (int i=0; i<checkpointsJson.length(); i++) {
                        // The constructor takes number, name, next, lat and lon in that order.
                        checkpoints.add(new Checkpoint(
                                checkpointsJson.getJSONObject(i).getInt("number"),
                                checkpointsJson.getJSONObject(i).getString("name"),
                                checkpointsJson.getJSONObject(i).getString("next"),
                                checkpointsJson.getJSONObject(i).getDouble("lat"),
                                checkpointsJson.getJSONObject(i).getDouble("lon")));
                    }
                    eventNew.setCheckpoints(checkpoints);

                    JSONArray persList = event.getJSONArray("csapattarsak");
                    for (int a=0; a<persList.length(); a++) {
                        persons.add(new Person(
                                persList.getJSONObject(a).getInt("id"),
                                persList.getJSONObject(a).getString("name")
                        ));
                    }
                    eventNew.setTeam(persons);
                    eventList.add(eventNew);
                }
                // The catches sit outside the loop, so one bad event discards all of them. With
                // three events where the second has a malformed start, the result is an empty
                // list, not one event.
                return eventList;
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<>();
            } catch (ParseException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }
    }

    public void clearAll() {
        // Storing null removes the key, so the next getEvents returns an empty list.
        attendanceData.edit().putString("events", null).apply();
    }
}
