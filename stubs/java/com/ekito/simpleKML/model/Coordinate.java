package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
/** One KML tuple "lon,lat[,alt]". */
public class Coordinate {
    private final Double longitude;
    private final Double latitude;

    public Coordinate(String tuple) {
        String[] parts = tuple.trim().split(",");
        longitude = Double.valueOf(parts[0].trim());
        latitude = Double.valueOf(parts[1].trim());
    }

    public Double getLatitude() { return latitude; }

    public Double getLongitude() { return longitude; }
}
