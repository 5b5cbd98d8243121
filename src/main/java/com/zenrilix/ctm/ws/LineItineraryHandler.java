/*
 * Builds a LineItineraryResponse from SAX events: text is collected only after an itineraries
 * element opens, and each closing tag copies the collected text into the current LineItinerary or
 * ShortStop. The onStop flag, set by a stops element, sends closing tags to the stop being built
 * until stops closes and the stop list is attached to its itinerary. The response gets its
 * itinerary list only when itineraries closes, so getResponse returns null before startDocument
 * and a response without a list if the document ends earlier.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.LineItinerary;
import com.zenrilix.ctm.model.ShortStop;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LineItineraryHandler extends DefaultHandler{
	
	LineItineraryResponse response = null;
	List<LineItinerary> itineraries;
	LineItinerary l;
	ShortStop s;
	List<ShortStop> stops;
	private Boolean buffering = false;
	private Boolean onStop = false;
	private StringBuffer buff ;
	
	public LineItineraryResponse getResponse(){
		return response;
	}
	/*******************************************
	 ****************** PROCESO **********************
	 *******************************************/
	
	public void startDocument() throws SAXException {
		super.startDocument();
		buff = new StringBuffer("");
		response = new LineItineraryResponse();
		
	}
	
	public void startElement(String uri,String localName,String name,Attributes attributes) throws SAXException{
		super.startElement(uri, localName, name, attributes);
		// Text before this element, such as indentation between tags, is not part of its value.
		buff.setLength(0);
		
		if(localName.equals("itineraries")){
			buffering = true;
			itineraries = new ArrayList<LineItinerary>();
		}
		else if(localName.equals("LineItinerary")){
			l = new LineItinerary();
		}
		else if(localName.equals("stops")){
			onStop = true;
			stops = new ArrayList<ShortStop>();
		}
		else if(localName.equals("ShortStop")){
			s = new ShortStop();
		}
		
	}
	
		
	//Capturo los datos de los elementos
	public void characters(char[] ch, int start, int length) throws SAXException{
		// Text is kept only inside itineraries; anything before it is dropped.
		if(buffering){
			buff.append(ch, start, length);
		}
	}
		
	//Con los datos capturados y con parámetros como endElement (name, tags), les doy valor
	public void endElement(String uri,String localName,String name) throws SAXException{
		super.endElement(uri, localName, name);
		// Checked before buffering so that a name inside stops sets the stop's name, not the
		// itinerary's.
		if(onStop){
			if(localName.equals("codStop")){
				s.setCodStop(buff.toString());
			}
			else if(localName.equals("shortCodStop")){
				s.setShortCodStop(buff.toString());
			}
			else if(localName.equals("name")){
				s.setName(buff.toString());
			}
			else if(localName.equals("ShortStop")){
				stops.add(s);
			}
			else if(localName.equals("stops")){
				// Clearing onStop sends later name and kml tags back to the itinerary.
				l.setStops(stops);
				onStop = false;
			}
			
			buff.setLength(0);
		}
		else if(buffering){
			if(localName.equals("codItinerary")){
				l.setCodItinerary(buff.toString());
			}
			else if(localName.equals("name")){
				l.setName(buff.toString());
			}
			else if(localName.equals("direction")){
				l.setDirection(buff.toString());
			}
			else if(localName.equals("kml")){
				l.setKml(buff.toString());
			}
			else if(localName.equals("LineItinerary")){
				itineraries.add(l);
			}
			else if(localName.equals("itineraries")){
				response.setItineraries(itineraries);
				// Ending buffering stops collecting any text after the list.
				buffering = false;
			}
			
			// The buffer is emptied after every closing tag, so each value holds only the text
			// read since the previous tag.
			buff.setLength(0);
		}		
	}

}
