package com.zenrilix.ctm.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * @brief Información de un Modo de dibujado de lineas
 * 
 */
public class Mode implements Serializable {

	private static final long serialVersionUID = 4266191927128246553L;

	/**
	 * @brief Codigo Modo
	 */
	private String code = "";
	/**
	 * @brief Nombre Modo
	 */
	private String name = "";

	/**
	 * @brief Lineas del modo
	 */
	private List<Line> lines;
	
	/**
	 * @brief Paradas asociadas al modo
	 */
	private List<Stop> pois;
	
	/**
	 * @brief Estado Pintar
	 */
	public Boolean pintar = false;

	/**
	 * @brief Estado Pintado
	 */
	public Boolean pintado = false;
	
	/**
	 * @brief Markers
	 */	
	public List<Marker> markers;
	
	
	/**
	 * @brief Switch que indica si un modo esta activo
	 */
	public Boolean activo = true;

		
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Line> getLines() {
		if (lines == null) {
		}
		return lines;
	}

	public void setLines(List<Line> lines) {
		this.lines = lines;
	}

	public List<Stop> getPois() {
		return pois;
	}

	public void setPois(List<Stop> pois) {
		this.pois = pois;
	}
	
	/**
	 * Only code and name are written, and both must be non-null.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		 oos.writeUTF(this.code);
		 oos.writeUTF(this.name);
	}
	
	/**
	 * Only code and name survive. Other fields, including lines, pois, markers and activo, do not
	 * come from the stream.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.code = ois.readUTF();
		this.name = ois.readUTF();		
		this.pintar = false;
		this.pintado = false;
		this.lines = null;
	}

	/**
	 * @brief Stops seleccionados para cargar Markers
	 */
	private List<Stop> poisToShow;
	
	/**
	 * @brief Centro de las paradas a mostrar
	 */
	private LatLng poisToShowCenter;
	
	public List<Stop> getPoisToShow() {
		return poisToShow;
	}

	public void setPoisToShow(List<Stop> poisToShow) {
		this.poisToShow = poisToShow;
	}

	public LatLng getPoisToShowCenter() {
		return poisToShowCenter;
	}

	public void setPoisToShowCenter(LatLng poisToShowCenter) {
		this.poisToShowCenter = poisToShowCenter;
	}
}
