package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
public abstract class Geometry {
}
