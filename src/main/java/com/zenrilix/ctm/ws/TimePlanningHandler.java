/*
 * Builds a TimePlanningResponse from a SAX parse of a linesTimePlanning document. A new
 * TimePlanning is made at each TimePlanning start tag, its string fields are set from the text
 * gathered before each end tag, and each finished one is added to a list. The response receives
 * the list when linesTimePlanning closes.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.TimePlanning;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TimePlanningHandler extends DefaultHandler {

    private StringBuffer buff;
    /**
     * Null until startDocument runs, so getResponse returns null before parsing.
     */
    TimePlanningResponse response = null;
    private Boolean buffering = false;

    /**
     * Made at the linesTimePlanning start tag and filled in document order.
     */
    List<TimePlanning> times;
    TimePlanning t;

    public TimePlanningResponse getResponse() {
        return response;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        buff = new StringBuffer("");
        response = new TimePlanningResponse();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Text before this element, such as indentation between tags, is not part of its value.
        buff.setLength(0);
        if (localName.equals("linesTimePlanning")) {
            buffering = true;
            times = new ArrayList<>();
        } else if (localName.equals("TimePlanning")) {
            t = new TimePlanning();
        }
    }

    @Override
    // get string betwenn data
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Only text inside linesTimePlanning is kept, appended because SAX may split one text
        // node.
        if (buffering) {
            buff.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        if (buffering) {
            if (localName.equals("codLine")) {
                t.setCodLine(buff.toString());
            } else if (localName.equals("codItinerary")) {
                t.setCodItinerary(buff.toString());
            } else if (localName.equals("type")) {
                t.setType(buff.toString());
            } else if (localName.equals("startService")) {
                t.setStartService(buff.toString());
            } else if (localName.equals("endService")) {
                t.setEndService(buff.toString());
            } else if (localName.equals("active")) {
                // Stored as text, with no conversion.
                t.setActive(buff.toString());
            } else if (localName.equals("TimePlanning")) {
                times.add(t);
                // close linesTimePlanning
            } else if (localName.equals("linesTimePlanning")) {
                // The list only reaches the response here, and buffering is turned off so later
                // text and tags are ignored.
                response.setTimes(times);
                buffering = false;
            }

            // esvazia o buffer
            buff.setLength(0);
        }
    }
}
