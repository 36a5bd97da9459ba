package com.valbetia.onedoortrail.rest.model;

/**
 * A checkpoint of an event. RunningSharedPreferences reads the cached ones back by these field
 * names: number, name, next, lat, lon and datetime.
 */
public class Checkpoint implements Comparable<Checkpoint> {
    private int number;
    private String name;
    private String next;
    private double lat;
    private double lon;
    private String datetime;

    public Checkpoint(int number, String name, String next, double lat, double lon) {
        this.number = number;
        this.name = name;
        this.next = next;
        this.lat = lat;
        this.lon = lon;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getNext() {
        return next;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    /**
     * Ordered by number.
     */
    @Override
    public int compareTo(Checkpoint other) {
        return Integer.compare(number, other.number);
    }
}
