package com.zenrilix.ctm.ws;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Plain holder. points stays null until the handler sees the closing "coordinates" tag.
 */
public class KmlResponse {

    private List<LatLng> points;

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

}
