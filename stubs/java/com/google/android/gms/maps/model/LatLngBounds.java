package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps v2 (the old API the app calls is not served): a box between two corners.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
