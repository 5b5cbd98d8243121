package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
import java.util.ArrayList;
import java.util.List;

public abstract class Container extends Feature {
    private final List<Feature> featureList = new ArrayList<>();

    /** The child features, in document order. */
    public List<Feature> getFeatureList() { return featureList; }
}
