package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
public class IconStyle {
    private Icon icon;

    public Icon getIcon() { return icon; }

    public void setIcon(Icon icon) { this.icon = icon; }
}
