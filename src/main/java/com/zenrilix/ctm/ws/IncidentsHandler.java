package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.IncidentAffectation;
import com.zenrilix.ctm.model.ShortStop;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the incident list. Text is collected from the start to the end of
 * incidentsAffectations.
 */
public class IncidentsHandler extends DefaultHandler{
	
	IncidentsResponse response = null;
	IncidentAffectation inc;
	List<IncidentAffectation> incidents;
	ShortStop s;
	List<ShortStop> stops;
	private Boolean buffering = false;
	private Boolean onStop = false;
	private StringBuffer buff ;
	
	public IncidentsResponse getResponse(){
		return response;
	}
	/*******************************************
	 ****************** PROCESO **********************
	 *******************************************/
	
	public void startDocument() throws SAXException {
		super.startDocument();
		buff = new StringBuffer("");
		response = new IncidentsResponse();
		
	}
	
	public void startElement(String uri,String localName,String name,Attributes attributes) throws SAXException{
		super.startElement(uri, localName, name, attributes);
		// Text before this element, such as indentation between tags, is not part of its value.
		buff.setLength(0);
		
		if(localName.equals("incidentsAffectations")){
			buffering = true;
			incidents = new ArrayList<IncidentAffectation>();
		}
		else if(localName.equals("IncidentAffectation")){
			inc = new IncidentAffectation();
		}
		else if(localName.equals("stopsAffectated")){
			// While inside stopsAffectated, closing tags go only to the current stop, so an
			// incident field appearing there is ignored.
			onStop = true;
			stops = new ArrayList<ShortStop>();
		}
		else if(localName.equals("ShortStop")){
			s = new ShortStop();
		}
		
	}
	
		
	//Capturo los datos de los elementos
	public void characters(char[] ch, int start, int length) throws SAXException{
		if(buffering){
			buff.append(ch, start, length);
		}
	}
		
	//Con los datos capturados y con parámetros como endElement (name, tags), les doy valor
	public void endElement(String uri,String localName,String name) throws SAXException{
		super.endElement(uri, localName, name);
		// onStop is tested first, so "name" inside a stop block sets the stop's name, not an
		// incident field.
		if(onStop){
			if(localName.equals("codStop")){
				s.setCodStop(buff.toString());
			}
			else if(localName.equals("name")){
				s.setName(buff.toString());
			}
			else if(localName.equals("ShortStop")){
				stops.add(s);
			}
			else if(localName.equals("stopsAffectated")){
				// A fresh list is created at each stopsAffectated start, so incidents never share
				// a stop list.
				inc.setStopsAffectated(stops);
				onStop = false;
			}
			
			// The buffer is emptied after every closing tag in either branch, so each value holds
			// only the text read since the previous tag.
			buff.setLength(0);
		}
		else if(buffering){
			if(localName.equals("codMode")){
				inc.setCodMode(buff.toString());
			}
			else if(localName.equals("codLine")){
				inc.setCodLine(buff.toString());
			}
			else if(localName.equals("type")){
				inc.setType(buff.toString());
			}
			else if(localName.equals("description")){
				inc.setDescription(buff.toString());
			}
			else if(localName.equals("engDescription")){
				inc.setEngDescription(buff.toString());
			}
			else if(localName.equals("IncidentAffectation")){
				// The same object is added, so all its fields, including stops, must close before
				// it.
				incidents.add(inc);
			}
			else if(localName.equals("incidentsAffectations")){
				response.setIncidents(incidents);
				buffering = false;
			}
			
			buff.setLength(0);
		}		
	}

}
