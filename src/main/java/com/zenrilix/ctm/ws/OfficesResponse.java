package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Office;

import java.util.List;

/**
 * Plain holder. offices stays null until the handler sees the closing "offices" tag.
 */
public class OfficesResponse {

    private List<Office> offices;

    public List<Office> getOffices() {
        return offices;
    }

    public void setOffices(List<Office> offices) {
        this.offices = offices;
    }

}
