package com.zenrilix.ctm.ws;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a KmlResponse from a route KML. The text of every "coordinates" element is read as
 * whitespace-separated "lon,lat[,alt]" tuples, and the points are kept in document order.
 */
public class KmlHandler extends DefaultHandler {

    private StringBuffer buff;
    KmlResponse response = null;
    private Boolean buffering = false;
    List<LatLng> points;

    public KmlResponse getResponse() {
        return response;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        buff = new StringBuffer("");
        response = new KmlResponse();
        points = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Text before this element, such as indentation between tags, is not part of its value.
        buff.setLength(0);
        if (localName.equals("coordinates")) {
            buffering = true;
            buff.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (buffering) {
            buff.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        if (buffering && localName.equals("coordinates")) {
            for (String tuple : buff.toString().trim().split("\\s+")) {
                String[] parts = tuple.split(",");
                // Non-numeric text throws NumberFormatException, which ends the parse.
                points.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
            }
            response.setPoints(points);
            buffering = false;
        }
    }
}
