/*
 * Represents one expected passage at a stop: line code, direction, destination text and stop,
 * vehicle code and a time string. getDiffTime renders that time relative to a supplied current
 * time for display.
 */
package com.zenrilix.ctm.model;

import com.zenrilix.ctm.utils.Language;
import com.zenrilix.ctm.utils.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Time {

	private String codLine;
	private String direction;
	private String destination;
	private ShortStop destinationStop;
	private String time;
	private String codVehicle;
	
	
	public String getCodLine() {
		return codLine;
	}
	public void setCodLine(String codLine) {
		this.codLine = codLine;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public ShortStop getDestinationStop() {
		return destinationStop;
	}
	public void setDestinationStop(ShortStop destinationStop) {
		this.destinationStop = destinationStop;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	/**
	 * @return the codVehicle
	 */
	public String getCodVehicle() {
		return codVehicle;
	}
	/**
	 * @param codVehicle the codVehicle to set
	 */
	public void setCodVehicle(String codVehicle) {
		this.codVehicle = codVehicle;
	}
	
	/**
	 * Both strings are parsed with the same pattern from Util. A parse failure prints the stack
	 * trace and returns the empty string.
	 */
	public String getDiffTime(String actual) {
		
		String s = "";

		DateFormat df = new SimpleDateFormat(Util.getDateFormatForLinesAndTimes());
		
		try {

			// Search Time difference between the actual time and date
			Date now = df.parse(actual);
			Date t = df.parse(this.time);		
			
			// Integer division truncates toward zero: 90 seconds ahead gives 1, 30 seconds gives
			// 0, and past times give zero or negative values.
			long diffInMin = (t.getTime() - now.getTime()) / (1000 * 60);
			// Anything under one minute, including times already passed, shows the arrival label.
			if (diffInMin < 1) {
				s = ">> " + Language.getString("llegada");
			} else {
				// At 60 minutes or more, the clock time of t is shown using the hour pattern;
				// otherwise, for example, 12 gives "12 min".
				if (diffInMin >= 60) {
					DateFormat sdf = new SimpleDateFormat(Util.getHourFormatForTime());
					s = sdf.format(t);
				} else {
					s = diffInMin + " min";
				}
			}			

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return s;
	}	
}
