/*
 * Holds the TimePlanning list that TimePlanningHandler sets when linesTimePlanning closes.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.TimePlanning;

import java.util.List;

public class TimePlanningResponse {

    private List<TimePlanning> times;

    public List<TimePlanning> getTimes() {
        return times;
    }

    public void setTimes(List<TimePlanning> times) {
        this.times = times;
    }

}
