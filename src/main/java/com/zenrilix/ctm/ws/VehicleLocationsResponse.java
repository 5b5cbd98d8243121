package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.VehicleLocation;

import java.util.List;

/**
 * Plain holder. vehicleLocations stays null until the handler sees the closing "vehiclesLocation" tag.
 */
public class VehicleLocationsResponse {

    private List<VehicleLocation> vehicleLocations;

    public List<VehicleLocation> getVehicleLocations() {
        return vehicleLocations;
    }

    public void setVehicleLocations(List<VehicleLocation> vehicleLocations) {
        this.vehicleLocations = vehicleLocations;
    }

}
