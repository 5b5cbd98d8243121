package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps v2 (the old API the app calls is not served): a marker kept on its map until removed.
 */
public final class Marker {
    private final List<Marker> owner;
    private final MarkerOptions options;
    private final Runnable showInfoWindow;

    /** Made by GoogleMap.addMarker, which passes its marker list and its info window action. */
    public Marker(List<Marker> owner, MarkerOptions options, Runnable showInfoWindow) {
        this.owner = owner;
        this.options = options;
        this.showInfoWindow = showInfoWindow;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void showInfoWindow() {
        showInfoWindow.run();
    }

    public void remove() {
        owner.remove(this);
    }
}
