package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
import java.util.ArrayList;
import java.util.List;

public class StyleMap extends StyleSelector {
    private final List<Pair> pairList = new ArrayList<>();

    /** The Pair children written directly under StyleMap, in document order. */
    public List<Pair> getPairList() { return pairList; }
}
