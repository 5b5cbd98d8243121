package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
import java.util.ArrayList;
import java.util.List;

public abstract class Feature {
    private String name;
    private String description;
    private String styleUrl;
    private final List<StyleSelector> styleSelector = new ArrayList<>();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getStyleUrl() { return styleUrl; }

    public void setStyleUrl(String styleUrl) { this.styleUrl = styleUrl; }

    /** The Style and StyleMap children, in document order. */
    public List<StyleSelector> getStyleSelector() { return styleSelector; }
}
