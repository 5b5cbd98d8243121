package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.ConfigAppKml;
import com.zenrilix.ctm.model.LanguageName;
import com.zenrilix.ctm.utils.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the KML configuration list. Text collection starts at kmls and is never
 * switched off afterwards.
 */
public class ConfigAppKmlsHandler extends DefaultHandler{
	
	ConfigAppKmlsResponse response = null;
	private ConfigAppKml b;
	private List<ConfigAppKml> listConfigAppKmls;
	private Boolean buffering = false;
	private StringBuffer buff ;
	private LanguageName languageName;
	/**
	 * Set by the most recent name or description start tag. A LanguageName is filed according to
	 * this value when it closes.
	 */
	private boolean addInName = false;//Si esta a verdadero los LanguageName se añaden a los nombres, si no a las descripciones
	
	public ConfigAppKmlsResponse getResponse(){
		return response;
	}
	/*******************************************
	 ****************** PROCESO **********************
	 *******************************************/
	
	public void startDocument() throws SAXException {
		super.startDocument();
		buff = new StringBuffer("");
		response = new ConfigAppKmlsResponse();
		
	}
	
	public void startElement(String uri,String localName,String name,Attributes attributes) throws SAXException{
		super.startElement(uri, localName, name, attributes);
		// Text before this element, such as indentation between tags, is not part of its value.
		buff.setLength(0);
		
		if(localName.equals("kmls")){
			listConfigAppKmls = new ArrayList<ConfigAppKml>();
			buffering = true;
		}
		else if(localName.equals("KML")){
			b = new ConfigAppKml();
		}
		else if(localName.equals("LanguageName")){
			languageName = new LanguageName();
		}
		else if(localName.equals("name")){
			// Lower-case "name" only chooses the target list. Capitalised "Name" is the element
			// that carries the text.
			addInName = true;
		}
		else if(localName.equals("description")){
			addInName = false;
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
			if(localName.equals("kmls")){
				response.setConfigAppKmls(listConfigAppKmls);
			}
			else if(localName.equals("KML")){
				listConfigAppKmls.add(b);
			}
			else if(localName.equals("identifier")){
				b.setId(buff.toString());
			}
			else if(localName.equals("LanguageName")){
				// b's names and descriptions lists must already exist. The same languageName
				// object is stored, so its Language and Name must close before it.
				if(addInName){
					b.getNames().add(languageName);
				}
				else{
					b.getDescriptions().add(languageName);
				}
			}
			else if(localName.equals("Language")){
				languageName.setLanguage(buff.toString());
			}
			else if(localName.equals("Name")){
				languageName.setName(buff.toString());
			}
			else if(localName.equals("URL")){
				b.setUrl(buff.toString());
			}
			else if(localName.equals("URLIcon")){
				b.setUrlIcon(buff.toString());
			}
			else if(localName.equals("updateDate")){
				//Cuando tenemos que formatear a fecha
				DateFormat df = new SimpleDateFormat(Util.getDateFormatForKmlsAndBanner());
				Date updateDate;
				try
				{
					// On a parse failure the existing comment's fallback of the current time
					// applies. Compared with a cached date, that value will usually count as newer
					// and trigger a download.
					updateDate = df.parse(buff.toString());
				}catch (ParseException e){
					//Si capturamos excepcion ponemos la fecha actual. Es lo mejor para evitar null pointer exceptions
					updateDate = new Date();
					e.printStackTrace();
				}
				b.setUpdateDate(updateDate);
			}
			
			// The buffer is emptied after every closing tag, so each value holds only the text
			// read since the previous tag.
			buff.setLength(0);
		}		
	}

}
