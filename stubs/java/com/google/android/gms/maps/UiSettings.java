package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps v2 (the old API the app calls is not served): the map's own controls,
 * which this map does not draw.
 */
public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
