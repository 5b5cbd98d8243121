package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Stop;

import java.util.List;

/**
 * Plain holder. stops stays null until the handler sees the closing "stops" tag.
 */
public class StopsResponse {

    private List<Stop> stops;

    public List<Stop> getStops() {
        return stops;
    }

    public void setStops(List<Stop> stops) {
        this.stops = stops;
    }

}
