/*
 * Describes a point of service, such as an office, tobacconist or cash machine, with name,
 * address, opening hours, a type string and coordinates, serialized by hand in a fixed order. The
 * type predicates compare type case-insensitively against the type constants. The static title
 * predicates test a map marker title by substring. isActive combines the type with the switches in
 * Configuration to decide whether the office is shown.
 */
package com.zenrilix.ctm.model;

import com.zenrilix.ctm.config.Configuration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * @brief Class with information about Office
 * 
 */
public class Office implements Serializable {
    
	private static final long serialVersionUID = 2720566572298010982L;
	
	/**
	 * Type values matched case-insensitively by isGestion, isInfor, isEstanco and isCajero.
	 */
	public static String GESTION = "gestion";
	public static String INFORMACION = "informacion";
	public static String ESTANCO = "estanco";
	public static String CAJERO = "cajero";
	
	/**
	 * Substrings searched by the isMarkerTitle methods; String.contains is case-sensitive, so the
	 * accents and case must match the marker title.
	 */
	public static String TITLE_GESTION = "Gestión";
	public static String TITLE_INFORMACION = "Información";
	public static String TITLE_ESTANCO = "estanco";
	public static String TITLE_CAJERO = "cajero";	
	
	private String name;	
	private String address;
	private String openTime;
	private String type;
	protected double latitude = 0.0D;	
	protected double longitude = 0.0D;
	
	public String getName() {
		return name;
	}	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAddress() {
		return address;
	}	
	public void setAddress(String address) {
		this.address = address;
	}

	public String getOpenTime() {
		return openTime;
	}	
	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}			
	
	/**
	 * Order must mirror readObject. Every string field must be non-null here, because writeUTF
	 * throws on null.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		 oos.writeUTF(this.name);
		 oos.writeUTF(this.address);
		 oos.writeUTF(this.openTime);		 
		 oos.writeUTF(this.type);
		 oos.writeDouble(this.latitude);
		 oos.writeDouble(this.longitude);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.name = ois.readUTF();
		this.address = ois.readUTF();
		this.openTime = ois.readUTF();
		this.type = ois.readUTF();
		this.latitude = ois.readDouble();
		this.longitude = ois.readDouble();
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;		
	}
	
	/**
	 * Requires a non-null type; "GESTION" and "gestion" both match.
	 */
	public Boolean isGestion() {		
		return this.getType().equalsIgnoreCase(GESTION) ? true : false;
	}
	public Boolean isInfor() {		
		return this.getType().equalsIgnoreCase(INFORMACION) ? true: false;		
	}	
	public Boolean isEstanco() {		
		return this.getType().equalsIgnoreCase(ESTANCO) ? true: false;		
	}
	public Boolean isCajero() {		
		return this.getType().equalsIgnoreCase(CAJERO) ? true: false;		
	}
	/**
	 * For example, a title "Oficina de Gestión" gives true; title must be non-null.
	 */
	public static Boolean isMarkerTitleGestion(String title) {		
		return title.contains(Office.TITLE_GESTION) ? true : false;
	}
	public static Boolean isMarkerTitleInfor(String title) {		
		return title.contains(Office.TITLE_INFORMACION) ? true : false;
	}
	public static Boolean isMarkerTitleEstanco(String title) {		
		return title.contains(Office.TITLE_ESTANCO) ? true : false;
	}
	public static Boolean isMarkerTitleCajero(String title) {		
		return title.contains(Office.TITLE_CAJERO) ? true : false;
	}
	/**
	 * Returns true as soon as an enabled switch matches the type. For example, type "cajero" with
	 * sw_cajeros on gives true even if every other switch is off.
	 */
	public Boolean isActive() {
		return (Configuration.sw_offices_gestion && isGestion()) ? true : (
				Configuration.sw_offices_infor && isInfor()) ? true : (
				Configuration.sw_estancos && isEstanco()) ? true : (
				Configuration.sw_cajeros && isCajero()) ? true : false;					
	}
}
