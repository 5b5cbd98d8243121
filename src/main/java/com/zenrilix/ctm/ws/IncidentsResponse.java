/*
 * Carries the incident list that IncidentsHandler sets once the incidentsAffectations element
 * closes; until then it is null.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.IncidentAffectation;

import java.util.List;

public class IncidentsResponse {
    private List<IncidentAffectation> incidents;

	public List<IncidentAffectation> getIncidents() {
		return incidents;
	}

	public void setIncidents(List<IncidentAffectation> incidents) {
		this.incidents = incidents;
	}
    
}
