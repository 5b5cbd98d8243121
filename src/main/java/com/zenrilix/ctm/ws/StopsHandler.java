/*
 * Builds a StopsResponse from a SAX parse of a stops document. A new Stop is made at each Stop
 * start tag, its scalar fields are filled as their end tags arrive, and each closed Stop is added
 * to the list the response receives when stops closes. Inside codLines, the text of each Line goes
 * into a string list that is set on the current Stop.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Stop;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StopsHandler extends DefaultHandler {

    private StringBuffer buff;
    StopsResponse response = null;
    private Boolean buffering = false;
    /**
     * True from the codLines start tag to its end tag; it sends Line tags to the string list
     * instead of the Stop fields.
     */
    private Boolean onCodLines = false;
    List<String> codLines;
    List<Stop> stops;
    Stop s;

    public StopsResponse getResponse() {
        return response;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        buff = new StringBuffer("");
        response = new StopsResponse();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Text before this element, such as indentation between tags, is not part of its value.
        buff.setLength(0);
        if (localName.equals("stops")) {
            buffering = true;
            stops = new ArrayList<>();
        } else if (localName.equals("Stop")) {
            s = new Stop();
        } else if (localName.equals("codLines")) {
            onCodLines = true;
            codLines = new ArrayList<>();
        }
    }

    @Override
    // get string betwenn data
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text outside stops is dropped, and SAX may split a text node over several calls, so
        // pieces are appended.
        if (buffering) {
            buff.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // Tested before buffering, which is also true here, so tags inside codLines never reach
        // the Stop branch; <Line>1</Line><Line>3</Line> gives ["1", "3"].
        if (onCodLines) {
            if (localName.equals("Line")) {
                codLines.add(buff.toString());
            } else if (localName.equals("codLines")) {
                onCodLines = false;
                // A new list is made at each codLines start, so two stops never share one codLines
                // list.
                s.setCodLines(codLines);
            }
            buff.setLength(0);
        } else if (buffering) {
            if (localName.equals("codStop")) {
                s.setCodStop(buff.toString());
            } else if (localName.equals("shortCodStop")) {
                s.setShortCodStop(buff.toString());
            } else if (localName.equals("codMode")) {
                s.setCodMode(buff.toString());
            } else if (localName.equals("name")) {
                s.setName(buff.toString());
            } else if (localName.equals("address")) {
                s.setAddress(buff.toString());
            } else if (localName.equals("codMunicipality")) {
                s.setCodMunicipaly(buff.toString());
            } else if (localName.equals("longitude")) {
                // Empty or non-numeric longitude or latitude text makes Double.parseDouble throw
                // NumberFormatException, ending the parse.
                s.setLongitude(Double.parseDouble(buff.toString()));
            } else if (localName.equals("latitude")) {
                s.setLatitude(Double.parseDouble(buff.toString()));
            } else if (localName.equals("access")) {
                s.setAccess(buff.toString());
            } else if (localName.equals("park")) {
                s.setPark(buff.toString());
            } else if (localName.equals("nightLinesService")) {
                s.setNightLinesService(buff.toString());
            } // close Stop
            else if (localName.equals("Stop")) {
                // The same Stop object stays in s until the next Stop start tag replaces it.
                stops.add(s);
                // close stops
            } else if (localName.equals("stops")) {
                // Stops are only published here, so a document without a closing stops tag never
                // calls setStops.
                response.setStops(stops);
                buffering = false;
            }

            // esvazia o buffer
            buff.setLength(0);
        }
    }
}
