/*
 * Pairs one ShortStop with a list of Time entries and an actualDate string, as plain fields with
 * getters and setters and no logic.
 */
package com.zenrilix.ctm.model;

import java.util.List;

public class StopTime {

	private ShortStop stop;
	private String actualDate;
	private List<Time> times;
	
	public String getActualDate() {
		return actualDate;
	}
	public void setActualDate(String actualDate) {
		this.actualDate = actualDate;
	}
	public ShortStop getStop() {
		return stop;
	}
	public void setStop(ShortStop stop) {
		this.stop = stop;
	}
	public List<Time> getTimes() {
		return times;
	}
	public void setTimes(List<Time> times) {
		this.times = times;
	}
	
}
