package com.ekito.simpleKML.model;


/*
 * Stand-in for the simpleKML library (not served by any registry): only the members the app
 * uses, filled by com.ekito.simpleKML.Serializer from real KML.
 */
public class Style extends StyleSelector {
    private LineStyle lineStyle;
    private IconStyle iconStyle;

    public LineStyle getLineStyle() { return lineStyle; }

    public void setLineStyle(LineStyle lineStyle) { this.lineStyle = lineStyle; }

    public IconStyle getIconStyle() { return iconStyle; }

    public void setIconStyle(IconStyle iconStyle) { this.iconStyle = iconStyle; }
}
