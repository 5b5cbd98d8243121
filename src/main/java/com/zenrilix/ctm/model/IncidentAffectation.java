/*
 * Plain data holder for how an incident affects one line: mode and line codes, a type, a
 * description, a second description field engDescription, and the affected stops, each read and
 * written through a getter and setter.
 */
package com.zenrilix.ctm.model;

import java.util.List;

public class IncidentAffectation {
	private String codMode;
	private String codLine;
	private String type;
	private String description;
	
	/**
	 * Null until setStopsAffectated is called; the getter hands back this same list, so a caller's
	 * changes show here.
	 */
	private List<ShortStop> stopsAffectated;
	private String engDescription;
	
	public String getCodMode() {
		return codMode;
	}
	public void setCodMode(String codMode) {
		this.codMode = codMode;
	}
	public String getCodLine() {
		return codLine;
	}
	public void setCodLine(String codLine) {
		this.codLine = codLine;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public List<ShortStop> getStopsAffectated() {
		return stopsAffectated;
	}

	public void setStopsAffectated(List<ShortStop> stopsAffectated) {
		this.stopsAffectated = stopsAffectated;
	}
	public String getEngDescription() {
		return engDescription;
	}
	public void setEngDescription(String engDescription) {
		this.engDescription = engDescription;
	}
	
	
}
