package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Line;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the line list. Text is collected from the start to the end of lines.
 */
public class LinesHandler extends DefaultHandler{
	
	LinesResponse response = null;
	List<Line> lines;
	Line l;
	private Boolean buffering = false;
	private StringBuffer buff ;
	
	public LinesResponse getResponse(){
		return response;
	}
	/*******************************************
	 ****************** PROCESO **********************
	 *******************************************/
	
	public void startDocument() throws SAXException {
		super.startDocument();
		buff = new StringBuffer("");
		response = new LinesResponse();
		
	}
	
	public void startElement(String uri,String localName,String name,Attributes attributes) throws SAXException{
		super.startElement(uri, localName, name, attributes);
		// Text before this element, such as indentation between tags, is not part of its value.
		buff.setLength(0);
		
		// Tag names are case-sensitive: "lines" is the list and "Line" is one entry.
		if(localName.equals("lines")){
			buffering = true;
			lines = new ArrayList<Line>();
		}
		else if(localName.equals("Line")){
			l = new Line();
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
		if(buffering){
			if(localName.equals("codLine")){
				l.setCodLine(buff.toString());
			}
			else if(localName.equals("shortDescription")){
				l.setShortDescription(buff.toString());
			}
			else if(localName.equals("description")){
				l.setDescription(buff.toString());
			}
			else if(localName.equals("codMode")){
				l.setCodMode(buff.toString());
			}
			else if(localName.equals("updateDate")){
				// The dates and the night-service flag are stored as the raw text, without
				// parsing.
				l.setUpdateDate(buff.toString());
			}
			else if(localName.equals("updateKmlDate")){
				l.setUpdateKmlDate(buff.toString());
			}
			else if(localName.equals("nightService")){
				l.setNightService(buff.toString());
			}
			else if(localName.equals("Line")){
				// The same Line object is added, so its fields must close before it does.
				lines.add(l);
			}
			else if(localName.equals("lines")){
				response.setLines(lines);
				buffering = false;
			}
			
			// The buffer is emptied after every closing tag, so each value holds only the text
			// read since the previous tag.
			buff.setLength(0);
		}		
	}

}
