package com.valbetia.onedoortrail.rest.model;

/**
 * A team mate of an event.
 */
public class Person {
    private int id;
    private String name;

    public Person(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
