/*
 * Holds the service window of one itinerary of a line: line and itinerary codes, a type, start and
 * end of service and an active flag. Every value is kept as a string with getters and setters,
 * with no parsing or checks.
 */
package com.zenrilix.ctm.model;

public class TimePlanning {

	private String codLine;
	private String codItinerary;
	private String type;
	private String startService;
	private String endService;
	private String active;
	
	public String getCodLine() {
		return codLine;
	}
	public void setCodLine(String codLine) {
		this.codLine = codLine;
	}
	public String getCodItinerary() {
		return codItinerary;
	}
	public void setCodItinerary(String codItinerary) {
		this.codItinerary = codItinerary;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getStartService() {
		return startService;
	}
	public void setStartService(String startService) {
		this.startService = startService;
	}
	public String getEndService() {
		return endService;
	}
	public void setEndService(String endService) {
		this.endService = endService;
	}
	public String getActive() {
		return active;
	}
	public void setActive(String active) {
		this.active = active;
	}		
}
