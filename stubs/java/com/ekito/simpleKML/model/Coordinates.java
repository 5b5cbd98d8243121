package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
import java.util.ArrayList;

/** Whitespace-separated "lon,lat[,alt]" tuples. */
public class Coordinates {
    private final ArrayList<Coordinate> list = new ArrayList<>();

    public Coordinates(String text) {
        for (String tuple : text.trim().split("\\s+")) {
            if (!tuple.isEmpty()) list.add(new Coordinate(tuple));
        }
    }

    public ArrayList<Coordinate> getList() { return list; }
}
