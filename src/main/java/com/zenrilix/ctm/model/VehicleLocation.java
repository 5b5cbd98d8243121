/*
 * Holds one vehicle's code, direction and position, together with the Line it runs on.
 */
package com.zenrilix.ctm.model;

/**
 * Plain holder for one vehicle position of a line.
 */
public class VehicleLocation {
	private String codVehicle;
	private String direction;
	private double longitude;
	private double latitude;
	/**
	 * The Line object itself is kept rather than a code, so the vehicle shares it with anything
	 * else that refers to that line.
	 */
	private Line line;

	public String getCodVehicle() {
		return codVehicle;
	}

	public void setCodVehicle(String codVehicle) {
		this.codVehicle = codVehicle;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public Line getLine() {
		return line;
	}

	public void setLine(Line line) {
		this.line = line;
	}
}
