package com.zenrilix.ctm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief Información de la parada
 * 
 */

public class Stop implements Serializable, Comparable {

	private static final long serialVersionUID = 2196863577227284604L;

	/**
	 * @brief Codigo Parada
	 */
	private String codStop = "";

	/**
	 * @brief Codigo corto Parada
	 */
	private String shortCodStop = "";
	
	/**
	 * @brief nombre de la Parada
	 */
	private String name = "";

	/**
	 * @brief codigo de modo.
	 */
	private String codMode = "";

	/**
	 * @brief Direccion de la parada
	 */
	private String address = "";

	/**
	 * @brief codigo municipio.
	 */
	private String codMunicipaly = "";

	/**
	 * @brief Lineas que pasan por la parada
	 */
	private List<String> codLines;

	/**
	 * @brief Informacion acceso Parada
	 */
	private String access = "";

	/**
	 * @brief Informacion park de la Parada
	 */
	private String park = "";

	/**
	 * @brief Servicio de lineas nocturnas de la Parada
	 */
	private String nightLinesService = "";
	
	/**
	 * @brief latitud de la parada para GMaps
	 */
	protected double latitude = 0.0D;

	/**
	 * @brief longitud de la parada para GMaps
	 */
	protected double longitude = 0.0D;

	public String getCodStop() {
		return codStop;
	}

	public void setCodStop(String codeStop) {
		this.codStop = codeStop;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getCodMode() {
		return codMode;
	}

	public void setCodMode(String codMode) {
		this.codMode = codMode;
	}

	/**
	 * @brief Obtiene la direccion de la parada
	 * @return Direccion
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * @brief Establece la direccion de la parada
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @brief Obtiene el codigo del municipio donde se encuentra la parada.
	 * @return String
	 */
	public String getCodMunicipaly() {
		return this.codMunicipaly;
	}

	/**
	 * @brief Establece el codigo del municipio donde se encuentra la parada.
	 */
	public void setCodMunicipaly(String codMunicipaly) {
		this.codMunicipaly = codMunicipaly;
	}

	/**
	 * @brief Obtener la lista de codigos de lineas que pasan por una parada.
	 * @return List/String
	 */
	public List<String> getCodLines() {
		return this.codLines;
	}

	/**
	 * @brief Establece la lista de codigos de lineas que pasan por una parada.
	 */
	public void setCodLines(List<String> codLines) {
		this.codLines = codLines;
	}

	/**
	 * @brief Obtiene el acceso a la parada
	 * @return String
	 */
	public String getAccess() {
		return this.access;
	}

	/**
	 * @brief Establece el acceso a la parada
	 */
	public void setAccess(String access) {
		this.access = access;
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
	 * Write order must match readObject exactly. Each string must be non-null, and codLines must
	 * be a non-null list.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		 oos.writeUTF(this.codStop);
		 oos.writeUTF(this.shortCodStop);
		 oos.writeUTF(this.name);
		 oos.writeUTF(this.codMode);
		 oos.writeUTF(this.address);
		 oos.writeUTF(this.codMunicipaly);
		 oos.writeUTF(this.access);
		 oos.writeUTF(this.park);
		 oos.writeUTF(this.nightLinesService);
		 oos.writeDouble(this.latitude);
		 oos.writeDouble(this.longitude);
		 oos.writeInt(this.codLines.size());
		 for (int i=0;i<this.codLines.size();i++) {
			 oos.writeUTF(this.codLines.get(i));
		 }
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.codStop = ois.readUTF();		
		this.shortCodStop = ois.readUTF();
		this.name = ois.readUTF();
		this.codMode = ois.readUTF();
		this.address = ois.readUTF();
		this.codMunicipaly = ois.readUTF();
		this.access = ois.readUTF();
		this.park = ois.readUTF();
		this.nightLinesService = ois.readUTF();
		this.latitude = ois.readDouble();
		this.longitude = ois.readDouble();
		int size = ois.readInt();
		this.codLines = new ArrayList<String>();
		for (int i=0;i<size;i++) {
			this.codLines.add(ois.readUTF());
		}		
	}

	@Override
	public int compareTo(Object object) {
        Stop other = (Stop) object;
        return this.codStop.compareTo(other.getCodStop());
	}	
	
	public String getPark() {
		return park;
	}

	public void setPark(String park) {
		this.park = park;
	}

	/**
	 * Obtiene el servicio por noche de las lineas que pasan por la parada.
	 * @return
	 */
	public String getNightLinesService() {
		return nightLinesService;
	}

	/**
	 * Inserta/establece el servicio por noche de las lineas que pasan
	 * @param nightLinesService
	 */
	public void setNightLinesService(String nightLinesService) {
		this.nightLinesService = nightLinesService;
	}	
	
	/**
	 * Short Code of STOP
	 * @return
	 */
	public String getShortCodStop() {
		return shortCodStop;
	}

	/**
	 * Short Code of STOP
	 * @param shortCodStop
	 */
	public void setShortCodStop(String shortCodStop) {
		this.shortCodStop = shortCodStop;
	}
}
