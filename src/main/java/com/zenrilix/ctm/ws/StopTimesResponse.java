package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.StopTime;

import java.util.List;

/**
 * Plain holder. stopTimes stays null until the handler sees the closing "stopTimes" tag.
 */
public class StopTimesResponse {

    private List<StopTime> stopTimes;

    public List<StopTime> getStopTimes() {
        return stopTimes;
    }

    public void setStopTimes(List<StopTime> stopTimes) {
        this.stopTimes = stopTimes;
    }

}
