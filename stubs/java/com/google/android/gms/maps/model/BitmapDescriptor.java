package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps v2 (the old API the app calls is not served): a marker image; this map
 * draws none.
 */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
