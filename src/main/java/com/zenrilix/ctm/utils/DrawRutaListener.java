/*
 * Callback that hands its listener a Line, a LineItinerary and two itinerary cycle code strings.
 */
package com.zenrilix.ctm.utils;

import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.LineItinerary;

public interface DrawRutaListener {
    public void onDrawRutaListener(String itinerary_cycle_code, Line line, LineItinerary itinerary, String other_itinerary_cycle_code);
}
