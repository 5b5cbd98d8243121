package com.zenrilix.ctm.model;

import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.ar.MyModelManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * @brief Parada 
 * 
 */
public class ShortStop implements Serializable {

	/**
	 * Only codStop, shortCodStop and name are serialized. The resolved stop is not, so it is
	 * looked up again after reading.
	 */
	private static final long serialVersionUID = -8852484930164270454L;
	/**
	 * @brief Codigo Parada
	 */
	private String codStop = "";
	/**
	 * @brief Codigo corto Parada
	 */
	private String shortCodStop = "";
	/**
	 * @brief Nombre Parada
	 */
	private String name = "";
	
	public String getCodStop() {
		return codStop;
	}
	
	public void setCodStop(String codStop) {
		this.codStop = codStop;
	}	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}	
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		 oos.writeUTF(this.codStop);
		 oos.writeUTF(this.shortCodStop);
		 oos.writeUTF(this.name);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.codStop = ois.readUTF();
		this.shortCodStop = ois.readUTF();
		this.name = ois.readUTF();		
	}
	
	/**
	 * Stop information
	 */
	private Stop stop = null;
	
	/**
	 * Busca la parada completa en los modos del modelo, por codigo de parada.
	 * @return
	 */
	public Stop getStop() {
		
		if (stop == null) {
		
			List<Mode> modes = ((MyModelManager) VisionCore.core.model).modes;
			
			for (int i=0;i<modes.size();i++) {
				List<Stop> stops = modes.get(i).getPois(); 
				// A mode that was off at start-up has no stops loaded.
				if (stops == null) continue;
				for (int j=0;j<stops.size();j++) {
					if (stops.get(j).getCodStop().equals(this.codStop)) {
						stop = stops.get(j);
						break;
					}
				}
				if (stop != null) break;
			}
		}
		
		return stop;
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
