package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
import java.util.ArrayList;
import java.util.List;

public class MultiGeometry extends Geometry {
    private final List<Geometry> geometryList = new ArrayList<>();

    public List<Geometry> getGeometryList() { return geometryList; }
}
