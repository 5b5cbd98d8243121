/*
 * Builds an OfficesResponse from a SAX parse of an offices document. startDocument creates the
 * response and buffer, startElement starts the list at offices and a new Office at each Office,
 * characters gathers text, and endElement stores that text on the current Office by tag name.
 * Finished offices go into the list, which the response receives when offices closes.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Office;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OfficesHandler extends DefaultHandler {

    private StringBuffer buff;
    /**
     * Null until startDocument runs, so getResponse returns null before parsing begins.
     */
    OfficesResponse response = null;
    private Boolean buffering = false;

    List<Office> offices;
    Office o;

    public OfficesResponse getResponse() {
        return response;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        buff = new StringBuffer("");
        response = new OfficesResponse();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Text before this element, such as indentation between tags, is not part of its value.
        buff.setLength(0);
        if (localName.equals("offices")) {
            buffering = true;
            offices = new ArrayList<>();
        } else if (localName.equals("Office")) {
            o = new Office();
        }
    }

    @Override
    // get string betwenn data
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text outside the offices element is dropped, since buffering is only true between its
        // start and end tags.
        if (buffering) {
            // SAX may deliver one text node in several calls, so text is appended rather than
            // assigned.
            buff.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        if (buffering) {
            if (localName.equals("name")) {
                o.setName(buff.toString());
            } else if (localName.equals("address")) {
                o.setAddress(buff.toString());
            } else if (localName.equals("openTime")) {
                o.setOpenTime(buff.toString());
            } else if (localName.equals("type")) {
                o.setType(buff.toString());
            } else if (localName.equals("longitude")) {
                // Text such as -9.14 becomes the double -9.14; empty or non-numeric text makes
                // Double.parseDouble throw NumberFormatException, which stops the parse.
                o.setLongitude(Double.parseDouble(buff.toString()));
            } else if (localName.equals("latitude")) {
                o.setLatitude(Double.parseDouble(buff.toString()));
            } // close office
            else if (localName.equals("Office")) {
                offices.add(o);
                // close offices
            } else if (localName.equals("offices")) {
                // The list is only attached here, so if offices never closes, setOffices is never
                // called.
                response.setOffices(offices);
                buffering = false;
            }

            // esvazia o buffer
            buff.setLength(0);
        }
    }
}
