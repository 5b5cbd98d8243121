/*
 * Holds one itinerary of a line: its code, name, direction, ordered stops and a '#'-separated list
 * of KML addresses, plus a view and polylines used by the map screen. The custom writeObject and
 * readObject persist only the four strings and the stops, in a fixed order, so the view and
 * polyline handles never reach the stream. getKml(Context, boolean, boolean) turns each KML
 * address into a local file, taking it from a raw resource of the app or downloading it when the
 * file is absent or a refresh is forced. It then parses the file as a zip archive through
 * KmlHandler and returns one KmlResponse slot per address.
 */
package com.zenrilix.ctm.model;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.model.Polyline;
import com.zenrilix.ctm.ws.KmlHandler;
import com.zenrilix.ctm.ws.KmlResponse;
import com.zenrilix.ctm.ws.WebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * @brief Itinerario por el que circula una linea
 * 
 */
public class LineItinerary implements Serializable {

	private static final long serialVersionUID = -8114655169135585269L;

	/**
	 * @brief Codigo Itinerario
	 */
	private String codItinerary = "";
	
	/**
	 * @brief Nombre del Itinerario
	 */
	private String name = "";
	
	/**
	 * @brief Direccion del Itinerario
	 */
	private String direction = "";
	
	/**
	 * @brief Lista de Paradas
	 */
	private List<ShortStop> stops;
	
	/**
	 * @brief url del fichero KML, URL1#URL2;
	 */
	private String kml = "";
	
	/**
	 * @brief Evento del botón pintar de la celda de la tabla
	 */
	public View bt_pintar = null;

	/**
	 * @brief polilineas activas del itinerario.
	 */
	public Polyline[] polyline = null;

	public String getCodItinerary() {
		return codItinerary;
	}

	public void setCodItinerary(String codItinerary) {
		this.codItinerary = codItinerary;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public List<ShortStop> getStops() {
		return stops;
	}

	public void setStops(List<ShortStop> stops) {
		this.stops = stops;
	}
	
	/**
	 * Field order here must match readObject exactly: four UTF strings, the stop count, then each
	 * ShortStop. stops must be non-null, and writeUTF rejects null strings, so setters must not
	 * leave null values before serialization.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		 oos.writeUTF(this.codItinerary);
		 oos.writeUTF(this.name);
		 oos.writeUTF(this.direction);
		 oos.writeUTF(this.kml);
		 oos.writeInt(this.stops.size());
		 for (int i=0;i<this.stops.size();i++) {
			 oos.writeObject(this.stops.get(i));
		 }
	}
	
	/**
	 * Rebuilds stops as a new ArrayList in stream order; bt_pintar and polyline are not read back
	 * and stay null.
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.codItinerary = ois.readUTF();
		this.name = ois.readUTF();		
		this.direction = ois.readUTF();		
		this.kml = ois.readUTF();		
		int size = ois.readInt();
		this.stops = new ArrayList<ShortStop>();
		for (int i=0;i<size;i++) {
			this.stops.add((ShortStop) ois.readObject());
		}		
	}

	/**
	 * url del fichero kml, URL1#URL2;
	 * @return
	 */
	public String getKml() {
		return this.kml;
	}

	public void setKml(String kml) {
		this.kml = kml;		
	}
	
	/**
	 * Carga los KML del itinerario, desde fichero local, recurso del APK o descarga.
	 */
	public List<KmlResponse> getKml(Context ctx, boolean internal, boolean forzed) {

		// Every ';' is removed before splitting, so "a.kmz#b.kmz;" yields two addresses. An empty
		// kml still yields one empty address, so the loop runs once.
		String[] url = this.kml.replace(";", "").split("#");

		List<KmlResponse> response = new ArrayList<KmlResponse>();
		for (int i=0;i<url.length;i++) {
			KmlResponse navigationDataSet = null;
			try {
				
				// The local name combines the itinerary code, with '-' turned into '_', and the
				// address index. For example, code "1-2" at index 0 gives "kml_1_2_0", stored
				// lowercased with a ".kml" suffix, so each address keeps its own cached file.
				String fileName = "kml_" + this.codItinerary.replace("-", "_") + "_" + i;
				
				String path;
				// internal chooses the app's private files directory; otherwise the external files
				// directory is used.
				if (!internal) {	
					path = ctx.getExternalFilesDir(null).getAbsolutePath() + "/" + fileName.toLowerCase() + ".kml";		
				} else {
					path = ctx.getFilesDir().getAbsolutePath() + "/" + fileName.toLowerCase() + ".kml";
				}				
				
				// An existing file is reused unless forzed is set. Forcing also skips the raw
				// resource, so a forced call always downloads.
				if (!new File(path).exists() || forzed) {
					// Miramos si el fichero esta en el APK
					int id = ctx.getResources().getIdentifier(fileName.toLowerCase(), "raw", ctx.getPackageName());
					// getIdentifier returns 0 when no raw resource has that name, which falls
					// through to the download.
					if ((id > 0) && !forzed) {
						InputStream in = ctx.getResources().openRawResource(id);
						OutputStream out = new FileOutputStream(new File(path));
						// Copies the bundled resource into the target path in 50-byte chunks until
						// read returns -1.
						byte[] bytes = new byte[50];
						int c = in.read(bytes);
						while (c != -1) {
							out.write(bytes, 0, c);
							c = in.read(bytes);
						}			
						in.close();
						out.close();
					} else {
						// Buscamos el fichero kml comprimido en cada una de las ubicaciones indicadas
						WebServices.DownloadFromUrl(url[i], path);
					}			
				}

				// The cached ".kml" file is read as a zip, and only its first entry is parsed. A
				// file that is not a zip, or an archive with no entries, throws here and is
				// handled by the catch below.
				ZipFile zip = new ZipFile(new File(path), ZipFile.OPEN_READ);
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// No resolver entidades externas del KML descargado
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) { }
				KmlHandler navSax2Handler = new KmlHandler();
				xr.setContentHandler(navSax2Handler); 
				xr.parse(new InputSource(zip.getInputStream((ZipEntry) zip.entries().nextElement())));
				navigationDataSet = navSax2Handler.getResponse();
				zip.close();
						
			} catch (Exception e) { }
			
			// Any failure above leaves null in this slot, and the slot is still added, so index i
			// of the result always matches address i.
			response.add(navigationDataSet);
		}

		return response;
		
	}
}
