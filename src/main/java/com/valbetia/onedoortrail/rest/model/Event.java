/*
 * Plain holder for one event: an id, a start time, the palya and teljesitesMod strings, a radius,
 * the checkpoints and the team. Each setter stores its argument as is, with no checks and no copy,
 * so a list passed to setCheckpoints or setTeam is the same list its getter later returns.
 * Checkpoint orders by number, but nothing here sorts the list.
 */
package com.valbetia.onedoortrail.rest.model;

import java.util.Date;
import java.util.List;

/**
 * One event of the account, as AttendanceSharedPreferences parses it. Gson stores it whole, so the
 * field names are its stored form.
 */
public class Event {
    private int id;
    private Date start;
    private String palya;
    private String teljesitesMod;
    private int radius;
    private List<Checkpoint> checkpoints;
    private List<Person> team;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public String getPalya() {
        return palya;
    }

    public void setPalya(String palya) {
        this.palya = palya;
    }

    public String getTeljesitesMod() {
        return teljesitesMod;
    }

    public void setTeljesitesMod(String teljesitesMod) {
        this.teljesitesMod = teljesitesMod;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public List<Checkpoint> getCheckpoints() {
        return checkpoints;
    }

    public void setCheckpoints(List<Checkpoint> checkpoints) {
        this.checkpoints = checkpoints;
    }

    public List<Person> getTeam() {
        return team;
    }

    public void setTeam(List<Person> team) {
        this.team = team;
    }
}
