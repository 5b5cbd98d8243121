package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
public abstract class StyleSelector {
    private String id;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }
}
