package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps v2 (the old API the app calls is not served): a line kept on its map until removed.
 */
public final class Polyline {
    private final List<Polyline> owner;
    private final PolylineOptions options;

    /** Made by GoogleMap.addPolyline, which passes its polyline list. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public int getColor() {
        return options.color;
    }

    public void remove() {
        owner.remove(this);
    }
}
