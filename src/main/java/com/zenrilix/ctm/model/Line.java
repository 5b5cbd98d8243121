/*
 * Holds a transit line's codes, descriptions and dates, plus the view references and flags used
 * while showing it, and loads the line's itineraries on demand. Java serialization stores only the
 * seven string fields, through writeObject and readObject in a fixed order, so stops, itineraries
 * and the view fields are not kept. readItinerary looks for itineraries first in a .dat file in
 * the app's files directory, then in a raw resource of the same name, and last from WebServices
 * off the main thread, saving a downloaded result to that file. The two public getters differ only
 * in whether the result is kept in memory.
 */
package com.zenrilix.ctm.model;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenrilix.ctm.ws.LineItineraryResponse;
import com.zenrilix.ctm.ws.WebServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Line implements Serializable{
	private String codLine;
	private String shortDescription;
	private String description;
	private String codMode;
	private String updateDate;
	private String updateKmlDate;
	private String nightService;
	private List<Stop> stops;
	private List<LineItinerary> itineraries;
	

	/** Variables de presentacion */
	public int selCombo;
	public View bt_combo;
	public View bt_ruta;
	public View bt_incidencias;
	public View bt_mapa;
	public TextView tiempos;
	
	public boolean ruta;
	public boolean incidencias;
	

	private static final long serialVersionUID = -5387713174906009475L;

	/**
	 * All strings start as "" because writeUTF throws NullPointerException on null; a setter given
	 * null would make writeObject fail the same way.
	 */
	public Line() {
		codLine = "";
		shortDescription = "";
		description = "";
		codMode = "";
		updateDate = "";
		updateKmlDate = "";
		nightService = "";
		itineraries = null;
		selCombo = 0;
		ruta = false;
		incidencias = false;
	}


	public String getCodLine() {
		return codLine;
	}
	public void setCodLine(String codLine) {
		this.codLine = codLine;
	}
	public String getShortDescription() {
		return shortDescription;
	}
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCodMode() {
		return codMode;
	}
	public void setCodMode(String codMode) {
		this.codMode = codMode;
	}
	public String getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
	public String getUpdateKmlDate() {
		return updateKmlDate;
	}
	public void setUpdateKmlDate(String updateKmlDate) {
		this.updateKmlDate = updateKmlDate;
	}
	public List<Stop> getStops() {
		return stops;
	}
	public void setStops(List<Stop> stops) {
		this.stops = stops;
	}
	
	/**
	 * There is no defaultWriteObject call, so only these seven strings are written, and readObject
	 * must read them back in exactly this order.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeUTF(codLine);
		oos.writeUTF(shortDescription);
		oos.writeUTF(description);
		oos.writeUTF(codMode);
		oos.writeUTF(updateDate);
		oos.writeUTF(updateKmlDate);
		oos.writeUTF(nightService);
    }
	
	/**
	 * Line's constructor does not run on deserialization, so stops and itineraries come back null
	 * and readItinerary loads the itineraries again on first use.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		codLine = ois.readUTF();
		shortDescription = ois.readUTF();
		description = ois.readUTF();
		codMode = ois.readUTF();
		updateDate = ois.readUTF();
		updateKmlDate = ois.readUTF();
		nightService = ois.readUTF();
	}

	private List<LineItinerary> readItinerary(Context ctx, boolean savedInMemory) {
		if(itineraries == null)	//Comprueba si se necesita recuperar el itinerario
		{
			//Busca el fichero en local
			LineItineraryResponse res = null;
			// For example, code "L-5A" gives "line_iti_l_5a", stored as "line_iti_l_5a.dat" and
			// also tried as a raw resource name.
			String fileName = "line_iti_" + this.getCodLine().toLowerCase().replace("-", "_");
			String path = ctx.getFilesDir().getAbsolutePath() + "/" + fileName.toLowerCase() + ".dat";
			if (new File(path).exists()) {
				ObjectInputStream save = null; 
				FileInputStream saveFile = null;
				try {
					saveFile = new FileInputStream(path);
					save = new ObjectInputStream(saveFile);
					res = (LineItineraryResponse) save.readObject();
					save.close();
				} catch (Exception exc) {
					exc.printStackTrace();
					// An unreadable copy is closed and removed, and the itinerary is looked for
					// below as if there were none.
					try {
						if (saveFile != null) saveFile.close();
					} catch (IOException e) {
					}
					new File(path).delete();
				}
			}
			if (res == null) {
				// getIdentifier returns 0 when no raw resource has that name, which leads to the
				// web service branch.
				int id = ctx.getResources().getIdentifier(fileName.toLowerCase(), "raw", ctx.getPackageName());
				if (id > 0) {
					ObjectInputStream save;
					try {
						save = new ObjectInputStream(ctx.getResources().openRawResource(id));
						res = (LineItineraryResponse) save.readObject();
						save.close();
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				} else {
					//Muy mal, las rutas no estan en raw
					Log.d("CRTM", "getItineraries need download info from WS");
					// Looper.myLooper() is null on a thread without a looper, which also counts as
					// off the main thread, so the download runs there. On the main thread nothing
					// is fetched and the empty list below is returned.
					if(Looper.myLooper() != Looper.getMainLooper()) {
						//Solo se descarga fuera del hilo principal
						res = WebServices.getItineraries(this.codLine);
						if (res != null) {
							//Intenta guardar los datos para que, en la proxima conexion, se recuperen de forma local
							if (new File(path).exists()) {
								new File(path).delete();
							}

							FileOutputStream saveFile = null;
							try {
								saveFile = new FileOutputStream(path);
								ObjectOutputStream save = new ObjectOutputStream(saveFile);
								save.writeObject(res);
								save.close();
							} catch (Exception exc) {
								exc.printStackTrace();
								// A partial copy is closed and removed, so later reads don't find it.
								try {
									if (saveFile != null) saveFile.close();
								} catch (IOException e) {
								}
								new File(path).delete();
							}
						}
					}
				}
			}

			//No se ha podido recuperar el itinerario
			if(res == null)
			{
				Log.d("CRTM", "getItineraries is null");
				// itineraries stays null, so the next call tries all three sources again.
				return new ArrayList<LineItinerary>();
			}

			// Without savedInMemory the list is returned but not kept, so each such call reads a
			// source again.
			if(!savedInMemory) {
				return res.getItineraries();
			}
			else {
				itineraries = res.getItineraries();
			}
		}else {
			//Itineraries ya existe y se guardo en memoria, lo devuelve
			String fileName = "line_iti_" + this.getCodLine().toLowerCase().replace("-", "_");
		}
		
		return itineraries;
	}


	/**
	 * Loads once and keeps the result, so later calls return the same list without reading files.
	 */
	public List<LineItinerary> getItinerariesAndSaveItinerariesInMemory(Context ctx) {
		return readItinerary(ctx, true);
	}

	/**
	 * Returns the stored list if one was kept; otherwise it loads a list without storing it.
	 */
	public List<LineItinerary> getItineraries(Context ctx) {
		return readItinerary(ctx, false);
	}

	/**
	 * A non-null list is returned by both getters without loading; null makes the next call load
	 * again.
	 */
	public void setItineraries(List<LineItinerary> itineraries) {
		this.itineraries = itineraries;
	}


	public String getNightService() {
		return nightService;
	}


	public void setNightService(String nightService) {
		this.nightService = nightService;
	}
	

}
