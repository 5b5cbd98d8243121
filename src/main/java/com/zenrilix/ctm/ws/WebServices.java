/*
 * Wraps a SOAP transit-information web service as static request methods, plus helpers for AES
 * authentication, HTTP posting and file download. Each public request method builds an XML
 * envelope by string concatenation, posts it through sendRequest with its SOAPAction, and on HTTP
 * 200 streams the body into a SAX handler whose getResponse becomes the result; any other status
 * or any exception yields null. Most requests embed the block from getAuthentication, which shares
 * the static key and lastKey cache across all callers and may itself call getPublicKey first. The
 * request methods block on the network and so must run off the main thread.
 */
package com.zenrilix.ctm.ws;

import android.os.NetworkOnMainThreadException;
import android.util.Base64;
import android.util.Log;

import com.zenrilix.ctm.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class WebServices {

	/**
	 * Endpoint that every request method posts to; it is public and mutable, so a reassignment
	 * affects all later calls.
	 */
	public static String server="http://ws.transit.example:8080/WSMultimodalInformation/MultimodalInformation.svc";
	/**
	 * Public key cached from getPublicKey; null means the next getAuthentication call fetches a
	 * new one.
	 */
	public static String key=null;
	/**
	 * Its US-ASCII bytes become the AES key in getAuthentication, so it must encode to 16, 24 or
	 * 32 bytes or encryption fails and no authentication block is built.
	 */
	public static String privateKey="YOUR_PRIVATE_KEY_PLACEHOLDER_32B";
	/**
	 * Time of the last successful key fetch; while it is null the expiry check in
	 * getAuthentication is skipped.
	 */
	private static Date lastKey=null;
	
	/**
	 * Sends an empty PublicKeyRequest with no authentication block, since this call supplies the
	 * key that authentication is built from.
	 */
	public static PublicKeyResponse getPublicKey(){
		PublicKeyResponse res = null;
		try {
			String data =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:PublicKeyRequest/></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetPublicKey";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			// Any status other than 200 leaves res null and the body is not parsed.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				PublicKeyHandler pkh = new PublicKeyHandler();
				// The parser pushes elements into the handler as it reads the stream; the handler
				// assembles the response object returned below.
				saxP.parse(resEntity.getContent(), pkh);
				res = pkh.getResponse();
			}
		} catch (Exception e) {
			// Network, parser and handler failures all end here, so callers only ever see a null
			// result, never an exception.
			e.printStackTrace();
		}
		return res;
	}	
	
	/**
	 * Unauthenticated request whose banner type is chosen by the flag; the app name is fixed.
	 */
	public static BannerResponse getBanner(boolean redirigingTemplate){
		BannerResponse res = null;
		String app = "REALTIME";
		try {
			
			String type = "SPLASH";
			// True sends MENU, false keeps SPLASH.
			if(redirigingTemplate) type="MENU";
			
			String data =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:BannerRequest>" +
								"<geis:app>" + app + "</geis:app>" +
								"<geis:banner>" + type + "</geis:banner>" +
							"</geis:BannerRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetBanner";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				BannerHandler pkh = new BannerHandler();
				saxP.parse(resEntity.getContent(), pkh);
				res = pkh.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}		
	
	
	/**
	 * Builds the SOAP authentication block, fetching a new public key when the cached one has expired.
	 */
	public static String getAuthentication() {
		String authentication = null;
		// The key expires 54000 ms after it was fetched: fetched at t, a call at t+60000 clears
		// it, a call at exactly t+54000 still reuses it because the test is strictly greater.
		if(lastKey!=null && new Date().getTime()-lastKey.getTime()>54000L){
			key = null;
		}
		if(key == null){
			PublicKeyResponse resKey = getPublicKey();
			// On a failed fetch key stays null and lastKey keeps its old value, so every following
			// call retries the fetch.
			if(resKey != null){
				lastKey = new Date();
				key = resKey.getKey();
			}
		}
		if(key != null){
			// Java fills a new array with zeros, so the same public key and private key always
			// produce the same ciphertext.
			byte[] IV = new byte[16];
			// The server's public key is the plaintext and privateKey is the AES key; swapping the
			// arguments would change the result.
			byte[] testDataBytes = EncryptStringToBytes(key, privateKey, IV);			
			// Null means encryption threw, in which case this method returns null.
			if(testDataBytes!=null){
				String temp = new String(testDataBytes);
				// Base64.DEFAULT wraps lines and ends with a newline, which would break the
				// element text; for example 20 plaintext bytes pad to 32, encode to 44 characters
				// plus a trailing newline, and only those 44 characters remain.
				temp = temp.replace("\n", "");
				temp = temp.replace("\r", "");
				authentication = "<geis:authentication><geis:connectionKey>" + temp +
						"</geis:connectionKey></geis:authentication>";
			}
		}
		return authentication;
	}
	
	/**
	 * Requests transport modes; only whether companyOfStop is null matters, never its value.
	 */
	public static ModeResponse getMode(String companyOfStop){
		ModeResponse res = null;
		try {
			String data =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:ModeRequest>"+
		  						getAuthentication()+
		  						  "<geis:codMode>";
			// A non-null argument adds one code element with the fixed text 4; null sends an empty
			// codMode list.
			if(companyOfStop!=null){
			    data = data +
																			"   <geis:string>" + 
																					     "4</geis:string>";
			}
			data = data +
	  			  	  								   "</geis:codMode></geis:ModeRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetModes";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				ModeHandler mh = new ModeHandler();
				saxP.parse(resEntity.getContent(), mh);
				res = mh.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Requests lines filtered by mode, line, municipality and company.
	 */
	public static LinesResponse getLines(String mode,
												String line,
												String municipaly,
												String company){
		LinesResponse res = null;
		try {
			// Nulls become empty strings so each filter element is sent empty rather than
			// containing the text null.
			mode = mode==null?"":mode;
			line = line==null?"":line;
			municipaly = municipaly==null?"":municipaly;
			company = company==null?"":company;
			// A null authentication is concatenated as the four letters null inside the envelope.
			String data =   "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:LineRequest>"+
					   						  getAuthentication()+
					   						       "<geis:codMode>" + mode + "</geis:codMode>" +
																	"<geis:codLine>" + line + "</geis:codLine>" +
																	"<geis:codMunicipality>" + municipaly + "</geis:codMunicipality>" + 
																	"<geis:codCompany>" + company + "</geis:codCompany>" +														  
														     "</geis:LineRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetLines";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				LinesHandler lh = new LinesHandler();
				saxP.parse(resEntity.getContent(), lh);
				res = lh.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Same request as getLines with an extra updateDate element, so the same LinesHandler parses
	 * the answer.
	 */
	public static LinesResponse getLinesWithDateForCheckUpdate(String mode,
												String line,
												String municipaly,
												String company,
												Date changeDate){
		LinesResponse res = null;
		try {
			mode = mode==null?"":mode;
			line = line==null?"":line;
			municipaly = municipaly==null?"":municipaly;
			company = company==null?"":company;
			// The date pattern comes from Util; a null changeDate makes format throw, which the
			// catch turns into a null result.
			SimpleDateFormat sdfmt = new SimpleDateFormat(Util.getDateFormatForUpdates());
			String strDate = sdfmt.format(changeDate);			
			String data =   "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:LineRequest>"+
					   					  getAuthentication()+
					   						       "<geis:codMode>" + mode + "</geis:codMode>" +
																	"<geis:codLine>" + line + "</geis:codLine>" +
																	"<geis:codMunicipality>" + municipaly + "</geis:codMunicipality>" + 
																	"<geis:codCompany>" + company + "</geis:codCompany>" +	
					   						  						   "<geis:updateDate>" + strDate + "</geis:updateDate>" +
														     "</geis:LineRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetLines";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				LinesHandler lh = new LinesHandler();
				saxP.parse(resEntity.getContent(), lh);
				res = lh.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Requests stops for a line, municipality and stop code; null values are sent as empty
	 * elements.
	 */
	public static StopsResponse getStops(String mode,
												String line,
												String municipaly,
												String stop){
		StopsResponse res = null;
		try {
			line = line==null?"":line;
			municipaly = municipaly==null?"":municipaly;
			stop = stop==null?"":stop;
			String data =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:StopRequest>"+
													  getAuthentication()+
															 "<geis:codLine>" + line + "</geis:codLine>" +
															"<geis:codMunicipality>" + municipaly + "</geis:codMunicipality>" + 
															"<geis:codStop>" + stop + "</geis:codStop>" +														  
										  				     "</geis:StopRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetStops";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				StopsHandler sh = new StopsHandler();
				saxP.parse(resEntity.getContent(), sh);
				res = sh.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * The line code is inserted as given, with no null replacement, and the active flag is always
	 * sent as 1.
	 */
	public static LineItineraryResponse getItineraries(String line){
		LineItineraryResponse res = null;
		try {
			String data =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:LineItineraryRequest>"+
														getAuthentication()+
											    		   "<geis:codLine>" + line + "</geis:codLine>"+
											    		   				"<geis:active>1</geis:active>" +
													     "</geis:LineItineraryRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetLineItineraries";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				LineItineraryHandler lih = new LineItineraryHandler();
				saxP.parse(resEntity.getContent(), lih);
				res = lih.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	
	/**
	 * Requests incidents for one mode with an empty line list; mode is inserted without a null
	 * check.
	 */
	public static IncidentsResponse getIncidents(String mode){
		IncidentsResponse res = null;
		try {
			String data =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:IncidentsAffectationsRequest>" +
													 	   getAuthentication()+
											    		   "<geis:codMode>" + mode + "</geis:codMode>" +
											    		   "<geis:codLines></geis:codLines>" +
													     "</geis:IncidentsAffectationsRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetIncidentsAffectations";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				IncidentsHandler ih = new IncidentsHandler();
				saxP.parse(resEntity.getContent(), ih);
				res = ih.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Requests upcoming times at a stop, sending the fixed values 1, 1 and 3 for type, orderBy and
	 * stopTimesByIti.
	 */
	public static StopTimesResponse getStopTimes(String codMode,
												String stop){
		StopTimesResponse res = null;
		// Done before the try, so a null mode is sent as an empty element.
		String mode = codMode == null ? "" : codMode;
		try {
			String data =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:ShortStopTimesRequest>" +
									  	   getAuthentication()+
									  	   "<geis:codStop>" + stop + "</geis:codStop>" +
									  	   "<geis:type>1</geis:type>"+
									  	   "<geis:orderBy>1</geis:orderBy>" +
									  	   "<geis:codMode>" + mode + "</geis:codMode>" +
									  	   "<geis:stopTimesByIti>3</geis:stopTimesByIti>"+								
										     "</geis:ShortStopTimesRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetShortStopTimes";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				StopTimesHandler sth = new StopTimesHandler();
				saxP.parse(resEntity.getContent(), sth);
				res = sth.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static TimePlanningResponse getTimePlanning(String stop){
		TimePlanningResponse res = null;
		try {
			String data =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:TimePlanningRequest>"+
			 								   getAuthentication()+
				"<geis:codStop>" + stop + "</geis:codStop>" +						
											    		  "</geis:TimePlanningRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetTimePlanning";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				TimePlanningHandler tp = new TimePlanningHandler();
				saxP.parse(resEntity.getContent(), tp);
				res = tp.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Requests vehicle positions for a mode, line and stop, with an optional itinerary.
	 */
	public static VehicleLocationsResponse getVehicles(String mode,
												String codLine,
												String codItinerary,
												String codStop){
		VehicleLocationsResponse res = null;
		try {
			String data = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:LineLocationRequest>"+
						 		   getAuthentication()+
						 			 "<geis:codMode>" + mode + "</geis:codMode>" +
						 			 "<geis:codLine>" + codLine + "</geis:codLine>"+
								 ((codItinerary!=null)?(		 "<geis:codItinerary>"+codItinerary+"</geis:codItinerary>"):(""))+
								 "<geis:codStop>" + codStop + "</geis:codStop>" +				  	   
									 "</geis:LineLocationRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetLineLocation";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				VehicleLocationsHandler tp = new VehicleLocationsHandler();
				saxP.parse(resEntity.getContent(), tp);
				res = tp.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Requests offices with an empty type and the fixed filter values 3 and 7.
	 */
	public static OfficesResponse getOffices(){
		OfficesResponse res = null;
		try {
			String data1 = 
		         "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\"><soapenv:Header/><soapenv:Body><geis:OfficeRequest>" +
		 	   getAuthentication()+
		 			 "<geis:type></geis:type>" +
		 			 					    "<geis:filterOffices>3</geis:filterOffices>" +
		 			 					    "<geis:filterPoints>7</geis:filterPoints>" +
		 		   "</geis:OfficeRequest></soapenv:Body></soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetOffices";
			HttpResponse response = sendRequest(WebServices.server, data1, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				OfficesHandler tp = new OfficesHandler();
				saxP.parse(resEntity.getContent(), tp);
				res = tp.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	

	
	/**
	 * The envelope keeps its whitespace and a CRLF after the root tag; the app name is fixed as in
	 * getBanner.
	 */
	public static ConfigAppKmlsResponse getAppKmls(){
		ConfigAppKmlsResponse res = null;
		String app = "REALTIME";
		try {
			String data =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:geis=\"GEIS.MultimodalInfoWebService\">\r\n" + 
										                     "   <soapenv:Header/>" + 
										                     "   <soapenv:Body>" +
										                     "      <geis:AppsKMLsRequest>"+
										 														  getAuthentication()+
										                      "         <geis:appName>"+app+"</geis:appName>" +
												     			            "      </geis:AppsKMLsRequest>" + 
										  		                     "   </soapenv:Body>" + 
										                     "</soapenv:Envelope>";
			String action = "GEIS.MultimodalInfoWebService/MultimodalInformation/GetAppsKMLs";
			HttpResponse response = sendRequest(WebServices.server, data, action);	 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser(); 
				ConfigAppKmlsHandler cah = new ConfigAppKmlsHandler();
				saxP.parse(resEntity.getContent(), cah);
				res = cah.getResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}		
	
	/**
	 * Encrypts plainText with AES in CBC mode and PKCS5 padding, returning Base64-encoded bytes,
	 * or null if any step throws.
	 */
	public static byte[] EncryptStringToBytes(String plainText, String key, byte[] IV) {

		byte[] cipherData = null;
		try {				
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key length decides the AES variant: 16, 24 or 32 bytes are accepted, and any
			// other length makes init throw.
			byte[] newKey = key.getBytes("US-ASCII");
			SecretKey skeySpec = new SecretKeySpec(newKey, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
	
	    	cipher.init(Cipher.ENCRYPT_MODE,skeySpec,ivParameterSpec);
	    	// The result is Base64 text stored as bytes; callers convert it back to a String
	    	// themselves.
	    	cipherData=Base64.encode(cipher.doFinal(plainText.getBytes("US-ASCII")),Base64.DEFAULT);
		} catch(Exception e){
	
		}
		// Every exception is discarded without logging, so null is the only sign of failure.
		return cipherData;
	}	
	
	
	/**
	 * Posts the XML with a new client and returns the raw response; the caller checks the status
	 * and reads the entity.
	 */
	public static HttpResponse sendRequest(String serverToConnect, String data, String action) throws IOException, NetworkOnMainThreadException{
		HttpParams httpParameters = new BasicHttpParams();
		// 30000 ms limits apply separately to connecting and to each wait for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters,30000);
		// A new client per call means no connection or cookie state carries over between requests.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(serverToConnect);
		try {
			// If the charset were rejected the entity would stay unset and the post would go out
			// without a body.
			httppost.setEntity(new StringEntity(data,"UTF8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		httppost.addHeader("Content-type", "text/xml; charset=utf-8");
		// The SOAPAction header is added only for a non-null, non-empty action.
		if(action!=null && !action.equalsIgnoreCase("")){
			httppost.addHeader("SOAPAction", action);
		}
		// Blocks until the response arrives; Android throws NetworkOnMainThreadException when this
		// runs on the main thread, and IOException covers timeouts and connection failures.
		HttpResponse response = httpClient.execute(httppost);
		return response;
	}
	
	
	/**
	 * Downloads the whole resource into memory, then writes it to destFilePath, replacing any file
	 * already there.
	 */
	public static void DownloadFromUrl(String fileUrl, String destFilePath) {
		try {
		    URL url = new URL(fileUrl);
		    File file = new File(destFilePath);
		
		    long startTime = System.currentTimeMillis();
		    /* Open a connection to that URL. */
		    URLConnection ucon = url.openConnection();
		
		    /*
		     * Define InputStreams to read from the URLConnection.
		     */
		    InputStream is = ucon.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);
		
		    /*
		     * Read bytes to the Buffer until there is nothing more to read(-1).
		     */
		    ByteArrayBuffer baf = new ByteArrayBuffer(50);
		    int current = 0;
		    // Reads one byte at a time into a buffer that starts at capacity 50 and grows as bytes
		    // are appended.
		    while ((current = bis.read()) != -1) {
		    	baf.append((byte) current);
		    }
		    bis.close();
		    
		    // The file is opened only after the read completes, so a read failure leaves any
		    // existing file untouched.
		    FileOutputStream fos = new FileOutputStream(file);
		    fos.write(baf.toByteArray());
		    fos.close();
		} catch (IOException e) {
			// IOExceptions are only logged; the caller cannot tell whether the download succeeded.
			Log.i("CRTM","Error: "+ e);
		}
	}

	
}
