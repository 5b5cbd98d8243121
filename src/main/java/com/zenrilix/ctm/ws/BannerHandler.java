package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Banner;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a BannerResponse. Text is collected only between the start and end of
 * BannerResponse. getResponse returns null until startDocument has run.
 */
public class BannerHandler extends DefaultHandler{
	
	BannerResponse response = null;
	private Banner b;
	private List<Banner> banners;
	private Boolean buffering = false;
	private StringBuffer buff ;
	
	public BannerResponse getResponse(){
		return response;
	}
	/*******************************************
	 ****************** PROCESO **********************
	 *******************************************/
	
	public void startDocument() throws SAXException {
		super.startDocument();
		buff = new StringBuffer("");
		response = new BannerResponse();
		
	}
	
	public void startElement(String uri,String localName,String name,Attributes attributes) throws SAXException{
		super.startElement(uri, localName, name, attributes);
		// Text before this element, such as indentation between tags, is not part of its value.
		buff.setLength(0);
		
		// Matching uses localName and is case-sensitive, so "Banner" and "banners" are different
		// elements.
		if(localName.equals("BannerResponse")){
			buffering = true;
		}
		else if(localName.equals("banners")){
			banners = new ArrayList<Banner>();
		}
		else if(localName.equals("Banner")){
			b = new Banner();
		}
		
	}
	
		
	//Capturo los datos de los elementos
	public void characters(char[] ch, int start, int length) throws SAXException{
		// The parser may deliver one element's text in several chunks, so chunks are appended
		// rather than assigned.
		if(buffering){
			buff.append(ch, start, length);
		}
	}
		
	//Con los datos capturados y con parámetros como endElement (name, tags), les doy valor
	public void endElement(String uri,String localName,String name) throws SAXException{
		super.endElement(uri, localName, name);
		if(buffering){
			if(localName.equals("url")){
				b.setUrl(buff.toString());
			}
			else if(localName.equals("type")){
				b.setType(buff.toString());
			}
			else if(localName.equals("publishDate")){
				b.setPublishDate(buff.toString());
			}
			else if(localName.equals("visibleTime")){
				b.setVisibleTime(buff.toString());
			}
			else if(localName.equals("link")){
				b.setLink(buff.toString());
			}
			else if(localName.equals("Banner")){
				// The same Banner object is added, so its fields must all be set before its
				// closing tag.
				banners.add(b);
			}
			else if(localName.equals("banners")){
				response.setBanners(banners);
			}
			else if(localName.equals("max")){
				response.setMax(buff.toString());
			}
			else if(localName.equals("BannerResponse")){
				// Once BannerResponse closes, any later text is ignored.
				buffering = false;
			}
			
			// The buffer is emptied after every closing tag while buffering, so each element
			// starts with only the text read since the previous tag.
			buff.setLength(0);
		}		
	}

}
