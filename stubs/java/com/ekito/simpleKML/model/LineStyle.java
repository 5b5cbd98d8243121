package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
public class LineStyle {
    private String color;

    /** The color text as written in the KML (aabbggrr). */
    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }
}
